// Stand-in for the Hyphenate chat SDK (com.hyphenate), which no registry here serves.
// The answer to an asynchronous chat call such as EMClient.login: success, or an error code and message.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
