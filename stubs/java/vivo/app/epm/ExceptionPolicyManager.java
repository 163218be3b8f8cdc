// Stand-in for the vendor framework's exception policy manager (EPM): keeps and logs the events reported to it.
package vivo.app.epm;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ExceptionPolicyManager {
    private static final ExceptionPolicyManager instance = new ExceptionPolicyManager();

    /** One reported event, as received. */
    public static final class Event {
        public final int eventId;
        public final long time;
        public final ContentValues values;

        Event(int eventId, long time, ContentValues values) {
            this.eventId = eventId;
            this.time = time;
            this.values = values;
        }
    }

    private final List<Event> events = new ArrayList<>();

    public static ExceptionPolicyManager getInstance() {
        return instance;
    }

    public void reportEvent(int eventId, long time, ContentValues values) {
        Log.i("ExceptionPolicyManager", "reportEvent " + eventId + " at " + time + ": " + values);
        synchronized (events) {
            events.add(new Event(eventId, time, new ContentValues(values)));
        }
    }

    /** The events reported so far, oldest first. */
    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
