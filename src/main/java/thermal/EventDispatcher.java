package thermal;

/**
 * Element type of the listener sets in PowerConnectionReceiver, DeviceEventReceiver,
 * MultiWindowStatusManager and ThermalFpsAdjuster2. Nothing adds to those sets, so these calls
 * are never reached; they do nothing.
 */
public final class EventDispatcher {
    private EventDispatcher() {}

    public static void dispatch(Object listener) {}

    public static void check(Object listener) {}
}
