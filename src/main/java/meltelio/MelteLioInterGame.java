/*
 * Holds one package's configured interpolation level and whether support was confirmed for it. An
 * unconfirmed entry reports gear 0 and is never supported, whatever its level.
 */
package meltelio;

public class MelteLioInterGame {
    String pkg;
    int level;
    boolean hasConfig;

    public MelteLioInterGame(String pkg, int melteLioTargetLevel, boolean hasConfig) {
        this.pkg = pkg;
        this.level = melteLioTargetLevel;
        this.hasConfig = hasConfig;
    }

    public int getGear() {
        if (this.hasConfig) {
            return this.level;
        }
        return 0;
    }

    public boolean isSupported() {
        return this.level > 0 && this.hasConfig;
    }

    @Override
    public String toString() {
        return "MelteLioInterGame{pkg='" + this.pkg + "', melteLioTargetLevel=" + this.level + ", melteLioInterLevelHaveConfig=" + this.hasConfig + '}';
    }
}
