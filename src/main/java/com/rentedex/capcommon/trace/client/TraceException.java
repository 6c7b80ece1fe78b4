/*
 * Checked exception TraceHandler throws when a needed tracer or span is missing or mismatched.
 */
package com.rentedex.capcommon.trace.client;

public class TraceException extends Exception {
    public TraceException(String message) {
        super(message);
    }
}
