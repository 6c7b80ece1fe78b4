/*
 * A Zipkin Call that hands its encoded spans to LocalBuffer instead of sending them. After execute
 * or enqueue it drops the list, so a second run passes null, which addList ignores; enqueue then
 * reports success to its callback.
 */
package com.rentedex.capcommon.trace.client.local;

import java.io.IOException;
import java.util.List;

import zipkin2.Call;
import zipkin2.Callback;

public class LocalCall extends Call {
    private List<byte[]> encodedSpans;
    private boolean isCanceled=false;
    public LocalCall(List<byte[]> encodedSpans) {
        this.encodedSpans=encodedSpans;
    }
    @Override
    public Object execute() throws IOException {
        LocalBuffer.addList(encodedSpans);
        encodedSpans=null;
        return 0l;
    }

    @Override
    public void enqueue(Callback callback) {
        LocalBuffer.addList(encodedSpans);
        encodedSpans=null;
        callback.onSuccess(0l);
    }

    @Override
    public void cancel() {
        encodedSpans=null;
        isCanceled=true;

    }

    @Override
    public boolean isCanceled() {
        return isCanceled;
    }

    @Override
    public Call clone() {
        // A clone made after execution or cancel wraps a null list.
        return new LocalCall(encodedSpans);
    }
}
