// A process the test starts under the name surfaceflinger: the compositor's binder threads and its
// RenderEngine thread, as ps -T lists them on a device. It ends when its stdin closes.
public class FakeSurfaceFlinger {
    public static void main(String[] args) throws Exception {
        long pid = ProcessHandle.current().pid();
        for (String name : new String[] {"Binder:" + pid + "_1", "Binder:" + pid + "_2", "RenderEngine"}) {
            Thread thread = new Thread(() -> {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    // ends with the process
                }
            }, name);
            thread.setDaemon(true);
            thread.start();
        }
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() != -1) {
            // wait for the test to close the pipe
        }
    }
}
