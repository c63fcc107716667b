package com.zentania.newsflash.common.asynctasks;

/**
 * Callback of an asynchronous action, given its result (which may be null).
 */
public interface OnActionListener<T> {
    /**
     * Implementations must accept a null result.
     */
    void onComplete(T result);
}
