// The start: boots the program under Robolectric from its manifest (app.BaseApplication.onCreate
// runs in full), then acts as one caller of garlavex_server with the arguments in -Dstart.args:
//   dump ARGS...          prints what the service's dump writes
//   execute KEY ARGS...   sends typed arguments (i:1, s:text, b:true) and prints the reply pack
package host;

import android.os.SystemProperties;

import com.vivo.garlavex.common.ArgPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        Host.idle();
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        if ("dump".equals(args[0])) {
            // A device's owner allows the dump first.
            SystemProperties.set("persist.rms.allow_dump", "true");
            System.out.print(Host.dump(rest));
        } else if ("execute".equals(args[0]) && rest.length > 0) {
            List<Object> values = new ArrayList<>();
            for (String arg : Arrays.copyOfRange(rest, 1, rest.length)) {
                values.add(typed(arg));
            }
            ArgPack reply = Host.execute(rest[0], values.toArray());
            System.out.println(reply);
        } else {
            System.out.println("usage: dump ARGS... | execute KEY [i:INT|s:TEXT|b:BOOL]...");
        }
    }

    private static Object typed(String arg) {
        String value = arg.substring(2);
        switch (arg.substring(0, 2)) {
            case "i:":
                return Integer.valueOf(value);
            case "b:":
                return Boolean.valueOf(value);
            case "s:":
                return value;
            default:
                throw new IllegalArgumentException("expected i:, s: or b: in " + arg);
        }
    }
}
