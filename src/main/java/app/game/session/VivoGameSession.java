/*
 * Behaves exactly like DefaultGameSession; the factory only gives it a separate type.
 */
package app.game.session;

import java.io.OutputStream;

public class VivoGameSession extends DefaultGameSession
{
    public VivoGameSession(int pid, String packageName, OutputStream outputStream)
    {
        super(pid, packageName, outputStream);
    }
}
