package com.galravan.radar.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * 内存分析服务的 Binder 接口，按 aidl 工具为
 * {@code String analyze(in List<String> keyList, String filePath)} 生成的代码手写（构建没有 aidl 步骤）。
 */
public interface ILeakAnalyzeInterface extends IInterface {

    /**
     * 服务端基类：同进程时 asInterface 直接返回本地对象，跨进程时返回经 transact 调用的 Proxy。
     */
    abstract class Stub extends Binder implements ILeakAnalyzeInterface {
        private static final String DESCRIPTOR = "com.galravan.radar.core.ILeakAnalyzeInterface";
        static final int TRANSACTION_analyze = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ILeakAnalyzeInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILeakAnalyzeInterface) {
                return (ILeakAnalyzeInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_analyze:
                    data.enforceInterface(DESCRIPTOR);
                    List<String> keyList = data.createStringArrayList();
                    String filePath = data.readString();
                    String result = this.analyze(keyList, filePath);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILeakAnalyzeInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String analyze(List<String> keyList, String filePath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringList(keyList);
                    data.writeString(filePath);
                    mRemote.transact(TRANSACTION_analyze, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    String analyze(List<String> keyList, String filePath) throws RemoteException;
}
