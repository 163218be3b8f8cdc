/*
 * Declares a Binder callback for process events (foreground activity changes, foreground service
 * changes, process death and process creation), plus a Stub that turns incoming transactions 1 to
 * 4 into calls on those four abstract methods. A subclass of Stub implements the callbacks. Its
 * onTransact reads each argument from the parcel in parameter order and writes no reply.
 * ParcelHelper decodes the optional ComponentName, which only the activity callback carries.
 */
package android.app;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IVivoProcessObserver extends IInterface {
    String DESCRIPTOR = "android.app.IVivoProcessObserver";
    /**
     * The four type values are distinct single bits (1, 2, 4, 8), so they can be combined in one
     * int with bitwise OR.
     */
    int TYPE_ACTIVITY = 1;
    int TYPE_SERVICE = 2;
    int TYPE_DIE = 4;
    int TYPE_CREATED = 8;

    void onForegroundActivitiesChanged(int pid, int uid, boolean foreground, String processName, String packageName, ComponentName component);

    void onForegroundServicesChanged(int pid, int uid, int serviceType, String processName, String packageName);

    void onProcessDied(int pid, int uid, String processName, String packageName);

    void onProcessCreated(int pid, int uid, String processName, String packageName);

    public abstract static class Stub extends Binder implements IVivoProcessObserver {
        public Stub() {
            // Registering this object under the descriptor lets a same-process lookup of that
            // descriptor return it directly instead of a proxy.
            this.attachInterface(this, "android.app.IVivoProcessObserver");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only ordinary call codes carry an interface token, so system codes such as
            // INTERFACE_TRANSACTION are dispatched without the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("android.app.IVivoProcessObserver");
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("android.app.IVivoProcessObserver");
                    return true;
                case 1:
                    // Java evaluates arguments left to right, so the reads happen in wire order:
                    // pid, uid, a boolean sent as an int where any non-zero value means true, two
                    // strings, then the flagged ComponentName. Swapping any argument would misread
                    // the parcel.
                    onForegroundActivitiesChanged(data.readInt(), data.readInt(), data.readInt() != 0, data.readString(), data.readString(), (ComponentName) IVivoProcessObserver.ParcelHelper.readParcelable(data, ComponentName.CREATOR));
                    return true;
                case 2:
                    onForegroundServicesChanged(data.readInt(), data.readInt(), data.readInt(), data.readString(), data.readString());
                    return true;
                case 3:
                    // Death and creation share the same four-field layout, so only the transaction
                    // code, 3 or 4, tells them apart.
                    onProcessDied(data.readInt(), data.readInt(), data.readString(), data.readString());
                    return true;
                case 4:
                    onProcessCreated(data.readInt(), data.readInt(), data.readString(), data.readString());
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    abstract class ParcelHelper {
        // A leading non-zero int marks a present parcelable, zero means null
        static Object readParcelable(Parcel p, Parcelable.Creator c) {
            return (p.readInt() != 0) ? c.createFromParcel(p) : null;
        }
    }
}
