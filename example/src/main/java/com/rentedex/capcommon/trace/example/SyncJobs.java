/*
 * The example's own bean: a traced job that starts a new trace, sets its trigger details and calls
 * a traced step as its child span, and a traced job that throws.
 */
package com.rentedex.capcommon.trace.example;

import com.rentedex.capcommon.trace.client.method.TraceMethod;
import com.rentedex.capcommon.trace.client.method.TraceMethodContext;
import com.rentedex.capcommon.trace.client.method.TraceTagContent;
import com.rentedex.capcommon.trace.client.model.TriggerJobType;

import org.springframework.beans.factory.annotation.Autowired;

public class SyncJobs {

    @Autowired
    private SyncJobs self;

    @TraceMethod(value = "0", spanName = "sync.run", traceName = "orders")
    public String run(String jobName, String orderId) {
        TraceTagContent content = new TraceTagContent();
        content.setTriggerId(jobName + "-trigger");
        content.setTriggerJobName(jobName);
        content.setTriggerJobType(TriggerJobType.TRIGGER);
        content.setTriggerOrigin("scheduler");
        content.setTriggerTarget("orders-db");
        content.setApplicationName("shop");
        TraceMethodContext.putTag(content);
        return self.copyOrder(TraceMethodContext.spanId(), orderId);
    }

    @TraceMethod(value = "parameter([0])", spanName = "parameter([1])")
    public String copyOrder(long parentSpanId, String orderId) {
        return "copied " + orderId;
    }

    @TraceMethod(value = "0", spanName = "sync.fail", traceName = "orders")
    public void fail(String orderId) {
        throw new IllegalStateException("order " + orderId + " is locked");
    }
}
