// Stand-in for the online audio service's Android SDK, written from this app's calls. Not the vendor's code.
// The answer to one CommonRequest call, delivered on the main looper.
package com.ximalaya.ting.android.opensdk.datatrasfer;

public interface IDataCallBack<T> {
    void onSuccess(T object);

    void onError(int code, String message);
}
