// Host stand-in for the 4D game vibrator service "vivo_4d_game_vibrator_service": keeps the
// package and number of each game event it receives.
package host;

import com.vivo.framework.vivo4dgamevibrator.IVivo4DGameVibratorService;

import java.util.ArrayList;
import java.util.List;

public class GameVibratorService extends IVivo4DGameVibratorService.Stub {
    private final List<String> events = new ArrayList<>();

    @Override
    public synchronized void gameEvent(String packageName, int event) {
        events.add(packageName + " " + event);
    }

    /** The events so far, each as "package number". */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }
}
