/*
 * Holds the parsed config version and the list of supported games. It answers whether a package
 * supports an interpolation mode by asking each game with that package.
 */
package evdarix;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FrameInterGamesInfo {
    private final List<FrameInterSupportGame> gameList;
    private int version;

    public FrameInterGamesInfo() {
        this.version = -1;
        this.gameList = new ArrayList();
    }

    /**
     * Appends under the list's lock, and null or empty input leaves the list unchanged.
     */
    public void addGames(List<FrameInterSupportGame> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        synchronized (this.gameList) {
            this.gameList.addAll(list);
        }
    }

    /**
     * Returns true if any game with exactly this package name has values for mode i, trying every
     * entry with that name. A null or empty name gives false.
     */
    public boolean isSupported(String str, int i) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        synchronized (this.gameList) {
            if (!this.gameList.isEmpty()) {
                for (FrameInterSupportGame frameInterSupportGame : this.gameList) {
                    if (TextUtils.equals(str, frameInterSupportGame.getPkgName()) && frameInterSupportGame.hasValues(i)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    }

    public void setVersion(int i) {
        this.version = i;
    }

    @Override
    public String toString() {
        return "FrameInterGamesInfo{version=" + this.version + ", gameList=" + this.gameList + '}';
    }
}
