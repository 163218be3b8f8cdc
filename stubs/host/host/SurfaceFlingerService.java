// Host stand-in for the compositor service "SurfaceFlinger": keeps the program's layer-listener
// transactions, names the layer it knows for a package, and reports the frame period of the
// refresh rate that rms holds.
package host;

import android.os.Parcel;

import com.vivo.garlavex.common.ArgPack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SurfaceFlingerService extends RecordingService {
    public static final int BEGIN_LISTENER = 110005;
    public static final int END_LISTENER = 110006;
    public static final int GET_SURFACE_NAME = 110007;
    public static final int QUERY_FRAME_PERIOD = 110065;

    private final Map<String, String> layers = new ConcurrentHashMap<>();
    private final RmsService rms;

    public SurfaceFlingerService(RmsService rms) {
        super("android.ui.ISurfaceComposer");
        this.rms = rms;
    }

    /** A layer of this package is on screen under that name. */
    public void addLayer(String packageName, String layerName) {
        layers.put(packageName, layerName);
    }

    @Override
    protected boolean answer(int code, Parcel data, Parcel reply) {
        switch (code) {
            case GET_SURFACE_NAME: {
                data.readStrongBinder();
                String layer = layers.get(data.readString());
                if (layer == null) {
                    return false;
                }
                reply.writeInt(0);
                new ArgPack(layer).writeToParcel(reply, 0);
                return true;
            }
            case QUERY_FRAME_PERIOD: {
                int rate = rms.activeRate();
                reply.writeInt(1_000_000_000 / (rate > 0 ? rate : 60));
                return true;
            }
            default:
                return code == BEGIN_LISTENER || code == END_LISTENER;
        }
    }
}
