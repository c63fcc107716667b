package com.zentania.sdk;

/**
 * Thrown when the SDK is used in a way it does not support.
 */
public class ZentaniaException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public ZentaniaException(String message) {
        super(message);
    }
}
