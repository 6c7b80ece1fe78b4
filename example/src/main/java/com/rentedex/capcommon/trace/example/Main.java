/*
 * Example host application: starts a Spring context that scans the trace client with tracing on
 * for the service "orders", runs traced jobs, prints the trigger statistics, saves two form
 * definitions and hands the stored spans to a printing Sender through AnalysisRunner.
 */
package com.rentedex.capcommon.trace.example;

import com.rentedex.capcommon.trace.analysis.AnalysisRunner;
import com.rentedex.capcommon.trace.analysis.sqlite.SQLiteReader;
import com.rentedex.capcommon.trace.api.Sender;
import com.rentedex.capcommon.trace.api.TableModel;
import com.rentedex.capcommon.trace.client.NameList;
import com.rentedex.capcommon.trace.client.TraceContext;
import com.rentedex.capcommon.trace.client.local.LocalBuffer;
import com.rentedex.capcommon.trace.client.local.SqliteWriter;
import com.rentedex.capcommon.trace.client.local.WriteHandler;
import com.rentedex.capcommon.trace.client.model.FormDefinition;
import com.rentedex.capcommon.trace.client.model.QueryPage;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs every step on the main thread in a fixed order: configure, start the context, make traced
 * calls, query the statistics, save forms, hand stored spans to a Sender, then shut down.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // Set before the context is refreshed, so the scanned trace beans find tracing on; the
        // include list holds only orders, the traceName that SyncJobs' root spans use.
        System.setProperty("trace.enable", "true");
        System.setProperty("trace.includeServices", "orders,");
        // The store path must be set before any span or form is written, so every run starts with
        // an empty store in a new temporary directory.
        SqliteWriter.initDBPath(Files.createTempDirectory("trace-example").resolve("trace.db").toString());
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.scan("com.rentedex.capcommon.trace.client");
        // Registered before refresh so the bean is created with the rest of the context and its
        // @TraceMethod methods are advised like those of the client beans.
        context.registerBean(SyncJobs.class);
        context.refresh();

        // Taken from the context so each call goes through the advised bean; SyncJobs calls
        // copyOrder through its injected self for the same reason.
        SyncJobs jobs = context.getBean(SyncJobs.class);
        // Both nightly-sync runs set the trigger id nightly-sync-trigger, so the statistics group
        // their spans under one row, and hourly-report gets a row of its own.
        System.out.println(jobs.run("nightly-sync", "A-1"));
        System.out.println(jobs.run("nightly-sync", "A-2"));
        System.out.println(jobs.run("hourly-report", "R-7"));
        // The traced method's exception is rethrown to the caller, and its span is stored with
        // success "0" and the exception message as the error.
        try {
            jobs.fail("L-3");
        } catch (IllegalStateException e) {
            System.out.println("failed: " + e.getMessage());
        }
        // Finished spans reach the local buffer on the reporter's thread.
        Thread.sleep(1500);
        // Pushes what the buffer holds into SQLite so the queries below can see the spans.
        LocalBuffer.flush();
        // Limit 10 and offset 0 with no filters, so every trigger row is listed; the second query
        // keeps only the rows whose job name is nightly-sync.
        print("all triggers", TraceContext.getQuery(10, 0, null, null, null, null));
        print("job nightly-sync", TraceContext.getQuery(10, 0, "nightly-sync", null, null, null));

        // Stored in the same SQLite file as the spans.
        TraceContext.saveFormDefinition(List.of(form("f1", "order"), form("f2", "invoice")));
        System.out.println("saved form definitions f1, f2");

        // Released by the first batch the Sender gets, so main can wait for the background reader
        // without a fixed sleep.
        CountDownLatch received = new CountDownLatch(1);
        Sender sender = (valueList, senderCall) -> {
            for (TableModel model : valueList) {
                System.out.println("sender got " + model.getTableName() + " " + model.getParam().get("service_name")
                        + " span " + model.getParam().get("name") + " uid " + model.getUnique().getUid());
                // Reporting success per row logs that row's outcome under its uid and scan id.
                senderCall.onSuccess(List.of(model.getUnique()));
            }
            // Counted down once the whole batch is printed, so main continues only after the first
            // batch is complete.
            received.countDown();
        };
        // The reader gets the context's NameList, so only rows of included services are handed
        // over; a billing row, for example, is not.
        AnalysisRunner runner = new AnalysisRunner(sender,
                new SQLiteReader(context.getBean(NameList.class), new SqliteWriter(), new WriteHandler()));
        // Returns at once; batches reach the Sender on another thread.
        runner.runAnalysis();
        // The result is ignored: if nothing arrives within 10 seconds, the example shuts down
        // anyway.
        received.await(10, TimeUnit.SECONDS);
        runner.stopAnalysis();
        // Closing the context also closes the trace reporter, so no spans can be reported after
        // this line.
        context.close();
        // exec:java would wait for the library's daemon threads, such as LocalBuffer's watcher, so the
        // example ends the JVM itself.
        System.exit(0);
    }

    /**
     * maxCount is the number of all matching triggers, not the number of rows on this page.
     */
    private static void print(String title, QueryPage page) {
        System.out.println(title + ": " + page.getMaxCount() + " trigger(s)");
        for (QueryPage.Query query : page.getQueries()) {
            // Times are in milliseconds, because spans are stored with their microsecond durations
            // divided by 1000; averageMs is the mean of the grouped spans' durations.
            System.out.println("  " + query.getTriggerId() + " job=" + query.getJobName() + " app=" + query.getApplicationName()
                    + " times=" + query.getTriggerTimes() + " totalMs=" + query.getInvokeTimeLong()
                    + " averageMs=" + query.getAverageTimeLong());
        }
    }

    /**
     * Only id and name are filled in; every other field keeps its default.
     */
    private static FormDefinition form(String id, String name) {
        FormDefinition form = new FormDefinition();
        form.setId(id);
        form.setName(name);
        return form;
    }
}
