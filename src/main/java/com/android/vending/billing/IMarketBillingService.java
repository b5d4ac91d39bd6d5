/*
 * Carries the single in-app billing v2 call, sendBillingRequest, across a Binder. Stub.asInterface
 * returns the local object when one is registered for DESCRIPTOR, otherwise a Proxy. Both
 * directions send the Bundle as an int presence flag followed by the Bundle when the flag is
 * non-zero.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Google Play's in-app billing v2 interface (MarketBillingService), written out as the aidl tool
 * would generate it from IMarketBillingService.aidl: one call, sendBillingRequest(in Bundle).
 */
public interface IMarketBillingService extends IInterface {

    public Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
        /**
         * Only one transaction exists, so it is the first call code.
         */
        static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an IMarketBillingService, generating a proxy if needed.
         */
        public static IMarketBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check guards against a local object registered under this descriptor
            // that does not implement the interface; such a binder falls through to a Proxy.
            if ((iin != null) && (iin instanceof IMarketBillingService)) {
                return (IMarketBillingService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_sendBillingRequest:
                // The interface token written by Proxy must match before the Bundle is read;
                // otherwise SecurityException is thrown.
                data.enforceInterface(DESCRIPTOR);
                Bundle arg0 = null;
                // Flag 0 means the caller passed null, so the implementation can receive a null
                // request.
                if (data.readInt() != 0) {
                    arg0 = Bundle.CREATOR.createFromParcel(data);
                }
                Bundle result = this.sendBillingRequest(arg0);
                // The exception header goes first because Proxy calls readException before reading
                // the result flag.
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMarketBillingService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public Bundle sendBillingRequest(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null request is sent as 0 with no Bundle, which the Stub reads back as
                    // null.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_sendBillingRequest, data, reply, 0);
                    // Rethrows an exception written by the service, so a failure is not read as a
                    // result flag.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // result was read before finally recycled reply, so it stays valid here.
                return result;
            }
        }
    }
}
