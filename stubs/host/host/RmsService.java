// Host stand-in for the system service "rms" (resource manager): decodes the program's bundles
// and refresh-rate requests and keeps them; reads paths for the program as the service would.
package host;

import android.os.Bundle;
import android.os.Parcel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RmsService extends RecordingService {
    public static final int GET_PSS = 4;
    public static final int SET_BUNDLE = 6;
    public static final int READ_PATH = 11;
    public static final int ACQUIRE_REFRESH_RATE = 23;
    public static final int RELEASE_REFRESH_RATE = 24;
    public static final int CREATE_REFRESH_RATE_SCENE = 25;
    public static final int GET_ACTIVE_REFRESH_RATE = 26;
    public static final int SET_DISPLAY_CONFIG_BITS = 30;
    public static final int ACQUIRE_REFRESH_RATE_V2 = 31;
    public static final int FIX_REFRESH_RATE_CONFIG_BITS = 32;

    /** One refresh-rate request as the program sent it. */
    public static final class Request {
        public long token;
        public String scene;
        public String packageName;
        public int fps;
        public int pid;
        public int flags;

        @Override
        public String toString() {
            return scene + "/" + packageName + "@" + fps;
        }
    }

    private final Map<String, List<Bundle>> bundles = new LinkedHashMap<>();
    private final Map<Long, Request> active = new LinkedHashMap<>();

    public RmsService() {
        super(null);
    }

    @Override
    protected synchronized boolean answer(int code, Parcel data, Parcel reply) {
        switch (code) {
            case SET_BUNDLE: {
                String category = data.readString();
                Bundle bundle = Bundle.CREATOR.createFromParcel(data);
                bundle.size();
                bundles.computeIfAbsent(category, k -> new ArrayList<>()).add(bundle);
                notifyAll();
                reply.writeInt(1);
                reply.writeNoException();
                return true;
            }
            case ACQUIRE_REFRESH_RATE:
            case ACQUIRE_REFRESH_RATE_V2: {
                if (data.dataAvail() == 0) {
                    return true;
                }
                Request request = new Request();
                request.token = data.readLong();
                request.scene = data.readString();
                request.packageName = data.readString();
                if (code == ACQUIRE_REFRESH_RATE) {
                    request.fps = data.readInt();
                    data.readInt();
                    data.readInt();
                    request.pid = data.readInt();
                    data.readInt();
                    request.flags = data.readInt();
                } else {
                    data.readInt();
                    data.readInt();
                    request.fps = data.readInt();
                    for (int i = 0; i < 5; i++) {
                        data.readInt();
                    }
                    request.pid = data.readInt();
                    data.readInt();
                    request.flags = data.readInt();
                }
                active.put(request.token, request);
                notifyAll();
                return true;
            }
            case RELEASE_REFRESH_RATE: {
                data.readInt();
                active.remove(data.readLong());
                notifyAll();
                return true;
            }
            case CREATE_REFRESH_RATE_SCENE:
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            case GET_ACTIVE_REFRESH_RATE:
                reply.writeNoException();
                reply.writeFloat(activeRate());
                return true;
            case FIX_REFRESH_RATE_CONFIG_BITS:
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            case READ_PATH: {
                List<String> lines = null;
                try {
                    lines = Files.readAllLines(Paths.get(data.readString()));
                } catch (IOException | RuntimeException e) {
                    // an unreadable path gives no lines
                }
                reply.writeStringList(lines);
                return true;
            }
            case SET_DISPLAY_CONFIG_BITS:
                return true;
            default:
                return false;
        }
    }

    /** The highest rate among the requests in force, 0 when there is none. */
    public synchronized int activeRate() {
        int rate = 0;
        for (Request request : active.values()) {
            rate = Math.max(rate, request.fps);
        }
        return rate;
    }

    /** The requests in force, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(active.values());
    }

    /** The bundles received under this category, oldest first. */
    public synchronized List<Bundle> bundles(String category) {
        return new ArrayList<>(bundles.getOrDefault(category, new ArrayList<>()));
    }

    public synchronized void reset() {
        bundles.clear();
        active.clear();
        clear();
    }
}
