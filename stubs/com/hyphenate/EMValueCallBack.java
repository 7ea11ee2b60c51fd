/* Stand-in for the Hyphenate SDK (chat and voice conferences), which can't be had here. */
package com.hyphenate;

public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
