// Host stand-in for another process's binder service: keeps each transaction it receives (code
// and the arguments after the interface token) so a run can read them in the order the program
// wrote them. Subclasses answer the codes whose reply the program reads.
package host;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class RecordingService extends Binder {
    private final String descriptor;
    private final List<Call> calls = new ArrayList<>();

    public static final class Call {
        public final int code;
        public final Parcel data;

        Call(int code, Parcel data) {
            this.code = code;
            this.data = data;
        }
    }

    public RecordingService(String descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == INTERFACE_TRANSACTION || code == DUMP_TRANSACTION) {
            return false;
        }
        if (descriptor != null) {
            data.enforceInterface(descriptor);
        }
        int start = data.dataPosition();
        Parcel copy = Parcel.obtain();
        copy.appendFrom(data, start, data.dataAvail());
        copy.setDataPosition(0);
        synchronized (calls) {
            calls.add(new Call(code, copy));
            calls.notifyAll();
        }
        data.setDataPosition(start);
        return answer(code, data, reply);
    }

    /** Writes the reply of a code the program reads; false for a code this service doesn't serve. */
    protected boolean answer(int code, Parcel data, Parcel reply) {
        return true;
    }

    /** The arguments of every call with this code so far, each positioned at its start. */
    public List<Parcel> calls(int code) {
        List<Parcel> result = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.code == code) {
                    call.data.setDataPosition(0);
                    result.add(call.data);
                }
            }
        }
        return result;
    }

    public void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }
}
