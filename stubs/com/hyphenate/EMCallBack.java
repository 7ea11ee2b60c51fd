/* Stand-in for the Hyphenate SDK (chat and voice conferences), which can't be had here. */
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
