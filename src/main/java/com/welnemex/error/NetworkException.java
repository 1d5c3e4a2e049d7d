/*
 * Exception carrying an integer code, with optional message and cause, each handed unchanged to
 * VariableException.
 */
package com.welnemex.error;

public class NetworkException extends VariableException {
    public NetworkException(int code) {
        super(code);
    }

    public NetworkException(int code, String message) {
        super(code, message);
    }

    public NetworkException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
