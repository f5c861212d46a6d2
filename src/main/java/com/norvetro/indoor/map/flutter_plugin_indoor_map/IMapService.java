/*
 * Carries the map service's calls across a Binder. asInterface gives a caller either the service
 * object itself or a Proxy. Each Proxy method writes the interface token and its arguments into a
 * Parcel and transacts under a fixed code. Stub.onTransact checks that token, reads the arguments
 * back and calls the implementing method, writing the no-exception marker and any String result
 * into the reply. The seven getters take no arguments, and on each side they share a single
 * getString path that is selected by the code.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of MapService, in the shape AIDL generates, beside IMapClient: clients join and
 * leave the map and query the SDK's lists, which come back as JSON (the POI list as the path of a
 * file holding it). The local Stub and the remote Proxy agree on the codes and the argument order.
 */
public interface IMapService extends IInterface {

    abstract class Stub extends Binder implements IMapService {

        private static final String DESCRIPTOR = "com.norvetro.indoor.map.flutter_plugin_indoor_map.IMapService";

        /**
         * Each code is an offset from FIRST_CALL_TRANSACTION. The Proxy sends these numbers and
         * the Stub switches on the same ones, so renumbering any of them changes which method a
         * given code runs.
         */
        static final int TRANSACTION_leavePMPMap = (FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_joinPMPMap = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setLangId = (FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getPoiList = (FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getCategoryList = (FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getTagList = (FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getHotSearchTags = (FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getFloorList = (FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getAreasList = (FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getPoiListWithDurationAndDistance = (FIRST_CALL_TRANSACTION + 9);

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
            // finds it when the binder lives in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is an IMapService returns that
         * object, so calls run directly with no Parcel. Any other binder is wrapped in a new Proxy
         * on each call.
         */
        public static IMapService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMapService))) {
                return ((IMapService) iin);
            }
            return new IMapService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query. It has no token to enforce because the
                // query carries no arguments.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return (true);
                }
                case TRANSACTION_leavePMPMap: {
                    // Reads the token that writeInterfaceToken put first and throws a
                    // SecurityException when it doesn't match DESCRIPTOR. It must come before any
                    // argument read.
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder in the Parcel becomes a null client here, as Proxy.leavePMPMap
                    // writes null for a null client.
                    this.leavePMPMap(IMapClient.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return (true);
                }
                case TRANSACTION_joinPMPMap: {
                    data.enforceInterface(DESCRIPTOR);
                    // The reads follow Proxy.joinPMPMap's writes exactly: binder, int, then four
                    // strings. Swapping two string reads would silently hand each value to the
                    // other parameter.
                    IMapClient _arg0 = IMapClient.Stub.asInterface(data.readStrongBinder());
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    this.joinPMPMap(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return (true);
                }
                case TRANSACTION_setLangId: {
                    data.enforceInterface(DESCRIPTOR);
                    // setLangId carries no client binder, so the int is the first value after the
                    // token.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    this.setLangId(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return (true);
                }
                case TRANSACTION_getPoiList:
                case TRANSACTION_getCategoryList:
                case TRANSACTION_getTagList:
                case TRANSACTION_getHotSearchTags:
                case TRANSACTION_getFloorList:
                case TRANSACTION_getAreasList:
                // All seven getters take no arguments and return one String, so they share this
                // branch.
                case TRANSACTION_getPoiListWithDurationAndDistance: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getString(code);
                    // The marker must precede the string because Proxy.getString calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return (true);
                }
            }
            // Codes not listed above get the Binder base class's handling.
            return (super.onTransact(code, data, reply, flags));
        }

        /** Runs the no-argument getter that code names. */
        private String getString(int code) throws RemoteException {
            // Only the seven getter codes reach this switch from onTransact, so the default branch
            // stands for TRANSACTION_getPoiListWithDurationAndDistance.
            switch (code) {
                case TRANSACTION_getPoiList:
                    return this.getPoiList();
                case TRANSACTION_getCategoryList:
                    return this.getCategoryList();
                case TRANSACTION_getTagList:
                    return this.getTagList();
                case TRANSACTION_getHotSearchTags:
                    return this.getHotSearchTags();
                case TRANSACTION_getFloorList:
                    return this.getFloorList();
                case TRANSACTION_getAreasList:
                    return this.getAreasList();
                default:
                    return this.getPoiListWithDurationAndDistance();
            }
        }

        /**
         * Each call obtains a fresh pair of Parcels and recycles both in finally, so a
         * RemoteException from transact still returns them to the pool.
         */
        private static class Proxy implements IMapService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder and not this Proxy, so the handle can be written into
                // another Parcel.
                return mRemote;
            }

            @Override
            public void leavePMPMap(IMapClient client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null client is sent as a null binder, which the Stub turns back into null.
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    // Flags 0 makes the call synchronous, so the caller blocks until the service
                    // has written its reply.
                    mRemote.transact(TRANSACTION_leavePMPMap, _data, _reply, 0);
                    // Rethrows an exception that the service side wrote into the reply; after
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void joinPMPMap(IMapClient client, int langId, String userId, String pushToken, String platform,
                                   String mainActivityName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    // The int and the four strings go in the order that onTransact reads them
                    // back.
                    _data.writeInt(langId);
                    _data.writeString(userId);
                    _data.writeString(pushToken);
                    _data.writeString(platform);
                    _data.writeString(mainActivityName);
                    mRemote.transact(TRANSACTION_joinPMPMap, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLangId(int langId, String userId, String pushToken, String platform) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Unlike joinPMPMap, no client binder is written, so the Parcel holds the
                    // token, the int and three strings.
                    _data.writeInt(langId);
                    _data.writeString(userId);
                    _data.writeString(pushToken);
                    _data.writeString(platform);
                    mRemote.transact(TRANSACTION_setLangId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** The getters below differ only in their code. */
            private String getString(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The Parcel holds only the token; the code alone tells the Stub which getter
                    // to run.
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    // The string is read only after readException has passed, which matches the
                    // Stub's write order.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPoiList() throws RemoteException {
                // Each getter differs only in the code it passes to getString.
                return getString(TRANSACTION_getPoiList);
            }

            @Override
            public String getCategoryList() throws RemoteException {
                return getString(TRANSACTION_getCategoryList);
            }

            @Override
            public String getTagList() throws RemoteException {
                return getString(TRANSACTION_getTagList);
            }

            @Override
            public String getHotSearchTags() throws RemoteException {
                return getString(TRANSACTION_getHotSearchTags);
            }

            @Override
            public String getFloorList() throws RemoteException {
                return getString(TRANSACTION_getFloorList);
            }

            @Override
            public String getAreasList() throws RemoteException {
                return getString(TRANSACTION_getAreasList);
            }

            @Override
            public String getPoiListWithDurationAndDistance() throws RemoteException {
                return getString(TRANSACTION_getPoiListWithDurationAndDistance);
            }
        }
    }

    void leavePMPMap(IMapClient client) throws RemoteException;

    /**
     * The parameter order here sets the Parcel layout that both Proxy and Stub follow.
     */
    void joinPMPMap(IMapClient client, int langId, String userId, String pushToken, String platform,
                    String mainActivityName) throws RemoteException;

    void setLangId(int langId, String userId, String pushToken, String platform) throws RemoteException;

    /** The path of a file that holds the POI list as JSON. */
    String getPoiList() throws RemoteException;

    String getCategoryList() throws RemoteException;

    String getTagList() throws RemoteException;

    String getHotSearchTags() throws RemoteException;

    String getFloorList() throws RemoteException;

    String getAreasList() throws RemoteException;

    String getPoiListWithDurationAndDistance() throws RemoteException;
}
