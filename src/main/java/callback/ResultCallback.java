/*
 * Callback that delivers an integer status together with the built update information.
 */
package callback;

import update.UpdateInfoBuilder;

public interface ResultCallback {
    void onResult(int status, UpdateInfoBuilder updateInfo);
}
