// Stand-in for the vendor framework's input monitor (vivo.util.FtInputMonitorUtil): the host has no input, so no event is delivered.
package vivo.util;

import android.content.Context;
import android.view.InputEvent;

public class FtInputMonitorUtil {
    public interface MonitorInputListener {
        boolean onInputEvent(InputEvent event);
    }

    public FtInputMonitorUtil(Context context) {
    }

    public void registerInputMoniter(MonitorInputListener listener) {
    }

    public void unRegisterInputMoniter() {
    }
}
