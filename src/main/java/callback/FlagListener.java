/*
 * Callback invoked with a flag's key and its new on/off state.
 */
package callback;

public interface FlagListener {
    void onFlagChanged(String key, boolean enabled);
}
