/*
 * Checked exception that carries only a message supplied by the caller.
 */
package com.ixvevel.mobile.exception;

public class OCNParameterException extends Exception {
    public OCNParameterException(String exception_message) {
        super(exception_message);
    }
}
