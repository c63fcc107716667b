// Stand-in for the Facebook SDK's FacebookRequestError: a failed GraphRequest, with the HTTP status
// (-1 when no answer came), the Graph error message and an exception carrying it.
package com.facebook;

public final class FacebookRequestError {
    private final int requestStatusCode;
    private final String errorMessage;
    private final FacebookException exception;

    FacebookRequestError(int requestStatusCode, String errorMessage, Throwable cause) {
        this.requestStatusCode = requestStatusCode;
        this.errorMessage = errorMessage;
        this.exception = new FacebookException(errorMessage, cause);
    }

    public int getRequestStatusCode() {
        return requestStatusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public FacebookException getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + requestStatusCode + ", errorMessage: " + errorMessage + "}";
    }
}
