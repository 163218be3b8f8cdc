/*
 * Receives binder transactions for the SP service interface and sends each transaction code to the
 * matching abstract ISpServiceManager method, which a subclass implements. Every handled code
 * first checks the interface descriptor, then reads its arguments in the order the caller wrote
 * them and calls the method. It then writes a no-exception header followed by the result. On the
 * client side, asInterface hands back the in-process object directly when the binder is local and
 * otherwise wraps it in SpServiceProxy.
 */
package com.sp.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.sp.sdk.log.SdkLog;
import com.sp.sdk.observer.SpActivityObserverStub;
import com.sp.sdk.observer.SpMiscObserverStub;
import com.sp.sdk.observer.SpProcessObserverStub;
import com.sp.sdk.proc.SpNativeProcessRecord;
import com.sp.sdk.proc.SpProcessRecord;
import com.sp.sdk.proc.SpRecentTask;
import com.sp.sdk.util.ParcelUtils;

import java.util.List;

public abstract class SpServiceStub extends Binder implements ISpServiceManager {
	/**
	 * Attaching this object under the descriptor lets queryLocalInterface in asInterface return it
	 * directly to callers in the same process, so their calls skip parceling.
	 */
	public SpServiceStub() {
		attachInterface(this, "com.vivo.common.SpServer");
	}

	public static ISpServiceManager asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		IInterface local = binder.queryLocalInterface("com.vivo.common.SpServer");
		// If a local interface is registered under this descriptor but does not implement
		// ISpServiceManager, the binder is wrapped in a proxy instead.
		if (local != null && local instanceof ISpServiceManager ) {
			SdkLog.i("local same package");
			return (ISpServiceManager) local;
		}
		SdkLog.i("remote diff package");
		return new SpServiceProxy(binder);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch(code) {
			// The framework's descriptor query carries no interface header, so it is answered with
			// the descriptor string alone and enforceInterface is not called.
			case INTERFACE_TRANSACTION:
				reply.writeString("com.vivo.common.SpServer");
				return true;
			case 1: {
				// enforceInterface rejects a parcel whose header names a different descriptor
				// before any argument is read.
				data.enforceInterface("com.vivo.common.SpServer");
				int apiVersion = getApiVersion();
				// The exception header goes before the payload because the reading side checks it
				// first.
				reply.writeNoException();
				reply.writeInt(apiVersion);
				return true;
			}

			//ProcessObserver
			case 2001: {
				data.enforceInterface("com.vivo.common.SpServer");
				String packageName = ParcelUtils.readString(data);
				// Parcel order is package name, observer binder, then string list. asInterface
				// gives the stub the local observer when it lives in this process.
				boolean result = registerProcessObserver(packageName,
						SpProcessObserverStub.asInterface(data.readStrongBinder()),
						data.createStringArrayList());
				reply.writeNoException();
				// Booleans travel as ints, 1 for true and 0 for false.
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case 2002: {
				data.enforceInterface("com.vivo.common.SpServer");
				boolean result = unregisterProcessObserver(
						SpProcessObserverStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}

			//Process and package records
			case 2003: {
				data.enforceInterface("com.vivo.common.SpServer");
				int pid = data.readInt();
				// includeAll is true only when the int is exactly 1, so 2 reads as false.
				boolean includeAll = data.readInt() == 1;
				SpProcessRecord processRecord = getProcessRecord(pid,
						includeAll);
				reply.writeNoException();
				// writeTypedObject writes a presence marker first, so a null record goes out as a
				// single 0 and the reader gets null.
				reply.writeTypedObject(processRecord, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case 2004: {
				data.enforceInterface("com.vivo.common.SpServer");
				String process = ParcelUtils.readString(data);
				boolean includeAll = data.readInt() == 1;
				List processRecords = getProcessRecordByName(
						process, includeAll);
				reply.writeNoException();
				// writeTypedList writes the count and then each element, and a null list is
				// written as count -1.
				reply.writeTypedList(processRecords);
				return true;
			}
			case 2005: {
				data.enforceInterface("com.vivo.common.SpServer");
				boolean includeAll = data.readInt() == 1;
				List processRecords = getForegroundProcessRecord(
						includeAll);
				reply.writeNoException();
				reply.writeTypedList(processRecords);
				return true;
			}
			case 2006: {
				data.enforceInterface("com.vivo.common.SpServer");
				boolean includeAll = data.readInt() == 1;
				List processRecords = getAllProcessRecord(
						includeAll);
				reply.writeNoException();
				reply.writeTypedList(processRecords);
				return true;
			}
			case 2007: {
				data.enforceInterface("com.vivo.common.SpServer");
				String packageName = ParcelUtils.readString(data);
				boolean includeAll = data.readInt() == 1;
				List packageRecords = getPackageRecord(
						packageName, includeAll);
				reply.writeNoException();
				reply.writeTypedList(packageRecords);
				return true;
			}
			case 2008: {
				data.enforceInterface("com.vivo.common.SpServer");
				int uid = data.readInt();
				boolean includeAll = data.readInt() == 1;
				List packageRecords = getPackageRecordByUid(
						uid, includeAll);
				reply.writeNoException();
				reply.writeTypedList(packageRecords);
				return true;
			}
			case 2009: {
				data.enforceInterface("com.vivo.common.SpServer");
				boolean includeAll = data.readInt() == 1;
				List packageRecords = getAllPackageRecord(
						includeAll);
				reply.writeNoException();
				reply.writeTypedList(packageRecords);
				return true;
			}
			case 2012: {
				data.enforceInterface("com.vivo.common.SpServer");
				SpRecentTask reResult = getRecentTask();
				reply.writeNoException();
				reply.writeTypedObject(reResult, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case 2013: {
				data.enforceInterface("com.vivo.common.SpServer");
				String packageName  = ParcelUtils.readString(data);
				List nativeProcessRecords = getNativeProcessRecordByName(packageName);
				reply.writeNoException();
				reply.writeTypedList(nativeProcessRecords);
				return true;
			}
			case 2014: {
				data.enforceInterface("com.vivo.common.SpServer");
				int pid  = data.readInt();
				SpNativeProcessRecord nativeProcessRecord = getNativeProcessRecordByPid(pid);
				reply.writeNoException();
				reply.writeTypedObject(nativeProcessRecord, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case 2015: {
				data.enforceInterface("com.vivo.common.SpServer");
				// Same 1-means-true flag as the other record queries.
				boolean includeAll = (data.readInt() == 1);
				List nativeProcessRecords = getAllNativeProcessRecords(includeAll);
				reply.writeNoException();
				reply.writeTypedList(nativeProcessRecords);
				return true;
			}

			//ActivityObserver
			case 3001: {
				data.enforceInterface("com.vivo.common.SpServer");
				String packageName  = ParcelUtils.readString(data);
				boolean result = registerActivityObserver(packageName,
						SpActivityObserverStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case 3002: {
				data.enforceInterface("com.vivo.common.SpServer");
				boolean result = unregisterActivityObserver(
						SpActivityObserverStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case 3003: {
				data.enforceInterface("com.vivo.common.SpServer");
				boolean result = isMonkeyTesting();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case 3004: {
				data.enforceInterface("com.vivo.common.SpServer");
				String pkgName = ParcelUtils.readString(data);
				String className = ParcelUtils.readString(data);
				int optType = data.readInt();
				int type = data.readInt();
				int optValue = data.readInt();
				// Arguments are read as two strings and then three ints, in the order package,
				// class, optType, type, optValue. The reply holds only the exception header.
				setGameSecen(pkgName, className, optType, type, optValue);
				reply.writeNoException();
				return true;
			}

			//Bundle getter/setter
			case 3005: {
				data.enforceInterface("com.vivo.common.SpServer");
				String name = ParcelUtils.readString(data);
				Bundle bundle = new Bundle();
				// The Bundle is read in place from the rest of the parcel, so the caller must
				// write it right after the name.
				bundle.readFromParcel(data);
				boolean result = setBundle(name, bundle);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case 3006: {
				data.enforceInterface("com.vivo.common.SpServer");
				String type = ParcelUtils.readString(data);
				Bundle bundle = getBundle(type);
				reply.writeNoException();
				// A null result is replaced by an empty Bundle, so the reply always holds a Bundle
				// for the reader to unparcel.
				if (bundle == null) {
					bundle = new Bundle();
				}
				bundle.writeToParcel(reply, 0);
				return true;
			}
			case 3007: {
				data.enforceInterface("com.vivo.common.SpServer");
				String pkgName = ParcelUtils.readString(data);
				boolean result = registerMiscObserver(pkgName,
						SpMiscObserverStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case 3008: {
				data.enforceInterface("com.vivo.common.SpServer");
				boolean result = unregisterMiscObserver(
						SpMiscObserverStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			default: {
				// Codes not listed above go to Binder.onTransact, which handles framework codes
				// and returns false for the rest.
				return super.onTransact(code, data, reply, flags);
			}
		}
	}

}
