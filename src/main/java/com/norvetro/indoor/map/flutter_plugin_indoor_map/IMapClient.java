/*
 * Defines a two-method Binder interface for reporting a map-init result and data-logging records,
 * within or across processes. Stub is the receiving side: onTransact decodes incoming Parcels and
 * calls the implementation's methods. Proxy is the sending side: it encodes arguments and sends
 * them through a remote IBinder. asInterface chooses between the two, so callers use one interface
 * either way; both sides must agree on the descriptor, the transaction codes and the order of
 * fields in each Parcel.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IMapClient extends IInterface {

    /**
     * IMapClient.Stub 作为一个 Binder
     */
    abstract class Stub extends Binder implements IMapClient {

        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact; a
         * mismatch makes the incoming call fail.
         */
        private static final String DESCRIPTOR = "com.norvetro.indoor.map.flutter_plugin_indoor_map.IMapClient";

        /**
         * Method id
         */
        static final int TRANSACTION_onInitMapResult = (FIRST_CALL_TRANSACTION);
        /**
         * Codes start at FIRST_CALL_TRANSACTION so they stay clear of system codes such as
         * INTERFACE_TRANSACTION.
         */
        static final int TRANSACTION_onDataLogging = (FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface find it when
            // asInterface is given this binder in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object itself when it lives in this process,
         * and otherwise a Proxy that sends every call as a transaction.
         */
        public static IMapClient asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMapClient))) {
                return ((IMapClient) iin);
            }

            return new IMapClient.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * code implement
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return (true);
                }
                case TRANSACTION_onInitMapResult: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // The boolean travels as an int, written as 1 or 0 by Proxy, and any non-zero
                    // value reads as true.
                    _arg0 = (0 != data.readInt());
                    this.onInitMapResult(_arg0);
                    reply.writeNoException();
                    return (true);
                }
                case TRANSACTION_onDataLogging: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    Map _arg1;
                    java.lang.ClassLoader cl = this.getClass().getClassLoader();
                    // The map is read with this class's loader so that values of app-defined
                    // Parcelable types can be rebuilt.
                    _arg1 = data.readHashMap(cl);
                    this.onDataLogging(_arg0, _arg1);
                    reply.writeNoException();
                    return (true);
                }
            }

            // Unknown codes go to Binder's default handling.
            return (super.onTransact(code, data, reply, flags));
        }

        private static class Proxy implements IMapClient {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /*
             * Method implements
             */
            @Override
            public void onInitMapResult(boolean mapServiceAvailable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Field order here must match the reads in onTransact: interface token first,
                    // then the flag as 1 for true or 0 for false.
                    _data.writeInt(((mapServiceAvailable) ? (1) : (0)));
                    mRemote.transact(TRANSACTION_onInitMapResult, _data, _reply, 0);
                    // Rethrows an exception recorded on the receiving side; the finally returns
                    // both pooled Parcels even when transact or readException throws.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDataLogging(java.lang.String title, Map dataSources) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(title);
                    // Title first, then the map, which is the order onTransact reads them back.
                    _data.writeMap(dataSources);
                    mRemote.transact(TRANSACTION_onDataLogging, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

        }

    }

    /**
     * Method declare
     */
    void onInitMapResult(boolean mapServiceAvailable) throws RemoteException;

    void onDataLogging(java.lang.String title, Map dataSources) throws RemoteException;

}
