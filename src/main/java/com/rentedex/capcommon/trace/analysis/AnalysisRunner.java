/*
 * Polls a Reader once a second on a background task and forwards each non-empty batch of
 * TableModel rows to a Sender, then reports each send's outcome back to the Reader by unique key.
 * Each run is a RunThread with its own random scan id, and starting a run first flags every
 * earlier run to stop. The executor has one daemon thread, so a new run waits until the previous
 * one sees its flag and returns, and an idle runner does not keep the JVM alive.
 */
package com.rentedex.capcommon.trace.analysis;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.rentedex.capcommon.trace.api.Sender;
import com.rentedex.capcommon.trace.api.SenderCall;
import com.rentedex.capcommon.trace.api.TableModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalysisRunner {
    private static final Logger log = LoggerFactory.getLogger(AnalysisRunner.class);

    private Sender sender;
    private Reader reader;

    /**
     * Every RunThread ever submitted stays here, so stopAnalysis reaches all of them.
     */
    private List<RunThread> runThreads;
    private ExecutorService executorService;

    {
        runThreads = new ArrayList<>();
        this.executorService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).build());
    }

    public AnalysisRunner(Sender sender, Reader reader) {
        this.sender = sender;
        this.reader = reader;
    }

    public void runAnalysis() {
        // The old loop ends within about one sleep plus one read, and only then does the single
        // worker pick up the new task.
        stopAnalysis();
        RunThread runThread = new RunThread(reader, sender);
        runThreads.add(runThread);
        executorService.submit(runThread);
    }

    public void stopAnalysis() {
        for (RunThread runThread : runThreads) {
            runThread.stop();
        }
    }

    private static class RunThread implements Runnable {
        private Sender sender;
        private Reader reader;

        private String scanId;

        /**
         * Marked volatile so a flag set from the caller's thread is seen by the worker loop.
         */
        private volatile boolean stopRun;

        RunThread(Reader reader, Sender sender) {
            this.sender = sender;
            this.reader = reader;
            this.scanId = UUID.randomUUID().toString();
            this.stopRun = false;
        }

        public void stop() {
            stopRun = true;
        }

        @Override
        public void run() {
            while (!stopRun) {
                try {
                    Thread.sleep(1000);
                    List<TableModel> valueList = reader.read(scanId);
                    // Rechecked after the read so rows fetched while a stop was requested are
                    // dropped rather than sent.
                    if (stopRun) {
                        break;
                    }
                    if (valueList != null && !valueList.isEmpty()) {
                        sender.send(valueList, new SenderCall() {
                            @Override
                            public void onSuccess(List<TableModel.Unique> uniques) {
                                reader.logSuccess(uniques);
                            }

                            @Override
                            public void onError(List<TableModel.Unique> uniques, Throwable e) {
                                reader.logError(uniques);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure is logged and the loop goes on to the next cycle.
                    log.error("RunThread fail",e);
                }
            }
        }
    }
}
