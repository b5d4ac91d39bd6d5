/*
 * Carries in-app billing v3 calls across a Binder. A caller gets an implementation from
 * Stub.asInterface, which returns the object itself when the binder was created in this process
 * and otherwise wraps it in a Proxy. Proxy writes each call's arguments into a Parcel after the
 * interface token, sends it under the method's transaction code and reads the reply.
 * Stub.onTransact, on the service side, reads the same fields in the same order and calls the real
 * method. Both sides must agree on the descriptor, the codes and the field order, or a call
 * reaches the wrong method or misreads its arguments.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Google Play's in-app billing v3 interface (InAppBillingService), written out as the aidl tool
 * would generate it from IInAppBillingService.aidl, with the calls BillingHelper makes. The
 * transaction numbers follow the order of the methods in Play's aidl file.
 */
public interface IInAppBillingService extends IInterface {

    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle may be null; on the wire it is an int flag (1 present, 0 absent) followed by the
     * Bundle only when the flag is 1.
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * Both the interface token written by Proxy and the check in onTransact use this string,
         * so it must match the service's own descriptor exactly.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /**
         * Codes count up by one from FIRST_CALL_TRANSACTION, one per method. For example,
         * getBuyIntent is sent and dispatched as FIRST_CALL_TRANSACTION + 2, so shifting an offset
         * sends calls to another method.
         */
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it, so callers in the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an IInAppBillingService, generating a proxy if needed.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface gives the local object only for a binder made in this process;
            // for a remote binder it is null and a new Proxy is returned.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IInAppBillingService)) {
                return (IInAppBillingService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers a descriptor query with DESCRIPTOR, without reading any arguments.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_isBillingSupported: {
                // enforceInterface compares the token that Proxy wrote with writeInterfaceToken; a
                // mismatch throws SecurityException before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                int apiVersion = data.readInt();
                String packageName = data.readString();
                String type = data.readString();
                int result = this.isBillingSupported(apiVersion, packageName, type);
                // The no-exception header must precede the result, because Proxy calls
                // readException before readInt.
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_getSkuDetails: {
                data.enforceInterface(DESCRIPTOR);
                int apiVersion = data.readInt();
                String packageName = data.readString();
                String type = data.readString();
                Bundle skusBundle = null;
                // A flag of 0 means the caller passed null; this mirrors the 1/0 flag that Proxy
                // writes.
                if (data.readInt() != 0) {
                    skusBundle = Bundle.CREATOR.createFromParcel(data);
                }
                writeBundle(reply, this.getSkuDetails(apiVersion, packageName, type, skusBundle));
                return true;
            }
            case TRANSACTION_getBuyIntent: {
                data.enforceInterface(DESCRIPTOR);
                int apiVersion = data.readInt();
                String packageName = data.readString();
                String sku = data.readString();
                String type = data.readString();
                String developerPayload = data.readString();
                writeBundle(reply, this.getBuyIntent(apiVersion, packageName, sku, type, developerPayload));
                return true;
            }
            case TRANSACTION_getPurchases: {
                data.enforceInterface(DESCRIPTOR);
                int apiVersion = data.readInt();
                String packageName = data.readString();
                String type = data.readString();
                String continuationToken = data.readString();
                writeBundle(reply, this.getPurchases(apiVersion, packageName, type, continuationToken));
                return true;
            }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Writes the reply layout that Proxy.readBundle expects: the no-exception header, then 1
         * followed by the Bundle, or just 0 for a null result.
         */
        private static void writeBundle(Parcel reply, Bundle result) {
            reply.writeNoException();
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }

        private static class Proxy implements IInAppBillingService {
            /**
             * Binder of the billing service; every call goes through its transact.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                // Parcels come from the shared pool and are recycled in finally, so they go back
                // even when transact throws RemoteException.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    remote.transact(Stub.TRANSACTION_isBillingSupported, data, reply, 0);
                    // If the service wrote an exception in place of writeNoException,
                    // readException rethrows it here, so the failure is not read as the result
                    // int.
                    reply.readException();
                    // The result is copied to a local before finally recycles reply, so the
                    // returned value survives the recycle.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // A null skusBundle is sent as a single 0 with no payload, matching the Stub's
                    // flag check.
                    if (skusBundle != null) {
                        data.writeInt(1);
                        skusBundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_getSkuDetails, data, reply, 0);
                    // The return expression is evaluated before finally runs, so the Bundle is
                    // read while reply is still valid.
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(sku);
                    data.writeString(type);
                    // Written in the order sku, type, developerPayload, the same order in which
                    // the Stub's getBuyIntent case reads them.
                    data.writeString(developerPayload);
                    remote.transact(Stub.TRANSACTION_getBuyIntent, data, reply, 0);
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    data.writeString(continuationToken);
                    remote.transact(Stub.TRANSACTION_getPurchases, data, reply, 0);
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns null when the service answered null (flag 0); any exception header is
             * rethrown first.
             */
            private static Bundle readBundle(Parcel reply) {
                reply.readException();
                if (reply.readInt() != 0) {
                    return Bundle.CREATOR.createFromParcel(reply);
                }
                return null;
            }
        }
    }
}
