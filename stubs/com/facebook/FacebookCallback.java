// Stand-in for the com.facebook FacebookCallback. The real SDK cannot be had here.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
