/*
 * Static entry to the local store through one WriteHandler. write turns each finished span into a
 * ZipkinSpans row and a ZipkinProperties row filled from its TraceTag tags; a span with an error
 * tag is stored with success "0" and that error text. query and saveFormDefinition pass straight
 * through to the handler.
 */
package com.rentedex.capcommon.trace.client.local;

import com.rentedex.capcommon.trace.client.TraceTag;
import com.rentedex.capcommon.trace.client.model.DBModel;
import com.rentedex.capcommon.trace.client.model.FormDefinition;
import com.rentedex.capcommon.trace.client.model.QueryPage;
import com.rentedex.capcommon.trace.client.model.ZipkinProperties;
import com.rentedex.capcommon.trace.client.model.ZipkinSpans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zipkin2.Span;

public class LocalWriteHandler {

    private static final WriteHandler writeHandler = new WriteHandler();

    public static void write(List<Span> spans) {
        List<DBModel> models = new ArrayList<>();
        for (Span span : spans) {
            // A 128-bit trace id is split into its high and low 16 hex characters.
            String traceId = span.traceId();
            String traceIdHigh = traceId.length() > 16 ? traceId.substring(0, traceId.length() - 16) : "";
            traceId = traceId.substring(traceIdHigh.length());

            ZipkinSpans zipkinSpans = new ZipkinSpans();
            zipkinSpans.setUid(traceIdHigh + traceId + span.id());
            zipkinSpans.setTraceIdHigh(traceIdHigh);
            zipkinSpans.setTraceId(traceId);
            zipkinSpans.setSpanId(span.id());
            // Every column is non-null, since SQLiteReader reads each one as text.
            zipkinSpans.setParentId(Objects.toString(span.parentId(), ""));
            zipkinSpans.setServiceName(Objects.toString(span.localServiceName(), ""));
            zipkinSpans.setName(Objects.toString(span.name(), ""));
            zipkinSpans.setStartTime(String.valueOf(span.timestampAsLong() / 1000));
            zipkinSpans.setDuration(String.valueOf(span.durationAsLong() / 1000));
            models.add(zipkinSpans);

            Map<String, String> tags = span.tags();
            ZipkinProperties properties = new ZipkinProperties();
            properties.setTraceIdHigh(traceIdHigh);
            properties.setTraceId(traceId);
            properties.setSpanId(span.id());
            properties.setApplicationName(tags.get(TraceTag.APPLICATION_NAME.getKey()));
            properties.setTriggerJobName(tags.get(TraceTag.TRIGGER_JOB_NAME.getKey()));
            properties.setTriggerJobType(tags.get(TraceTag.TRIGGER_JOB_TYPE.getKey()));
            properties.setTriggerOrigin(tags.get(TraceTag.TRIGGER_ORIGIN.getKey()));
            properties.setTriggerTarget(tags.get(TraceTag.TRIGGER_TARGET.getKey()));
            properties.setTriggerId(tags.get(TraceTag.TRIGGER_ID.getKey()));
            properties.setContentBefore(tags.get(TraceTag.CONTENT_BEFORE.getKey()));
            properties.setContentAfter(tags.get(TraceTag.CONTENT_AFTER.getKey()));
            if (tags.containsKey("error")) {
                properties.setSuccess("0");
                properties.setError(tags.get("error"));
            }
            models.add(properties);
        }
        writeHandler.write(models, null);
    }

    public static QueryPage query(int limit, int offset, String triggerJobName, String applicationName, Long startTimeLong, Long endTimeLong) {
        return writeHandler.queryPage(limit, offset, triggerJobName, applicationName, startTimeLong, endTimeLong);
    }

    public static void saveFormDefinition(List<FormDefinition> formDefinitionList) {
        writeHandler.write(formDefinitionList, null);
    }
}
