/*
 * Callback typed by the VariableException subclass it receives.
 */
package com.welnemex.error;

/**
 * Receives the error of an asynchronous SDK call.
 */
public interface OnErrorListener<T extends VariableException> {
    void onError(T error);
}
