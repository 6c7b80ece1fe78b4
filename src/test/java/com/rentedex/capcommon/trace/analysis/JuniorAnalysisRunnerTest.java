/*
 * JuniorAnalysisRunner's polling loop over a temporary SQLite store: one loop per start, and the
 * longer wait once stored spans are read.
 */
package com.rentedex.capcommon.trace.analysis;

import com.rentedex.capcommon.trace.client.local.SqliteWriter;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JuniorAnalysisRunnerTest {

    /**
     * The source line at which each polling loop sleeps: the extra wait when spans were read, the
     * regular one otherwise.
     */
    static List<Integer> pollingLoopLines() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .filter(frame -> frame.getClassName().equals(JuniorAnalysisRunner.Runner.class.getName()))
                .map(StackTraceElement::getLineNumber).toList();
    }

    @Test
    void startsOneLoopAndWaitsLongerOnceSpansAreStored(@TempDir Path dir) throws Exception {
        SqliteWriter.initDBPath(dir.resolve("junior.db").toString());
        JuniorAnalysisRunner.startRun();
        JuniorAnalysisRunner.startRun();
        Thread.sleep(300);
        List<Integer> empty = pollingLoopLines();
        assertEquals(1, empty.size());

        JuniorAnalysisRunner.stopRun();
        AnalysisRunnerTest.storeSpan("00000000000000d1", "orders");
        JuniorAnalysisRunner.startRun();
        Thread.sleep(300);
        List<Integer> both = pollingLoopLines();
        JuniorAnalysisRunner.stopRun();
        assertEquals(2, both.size());
        assertEquals(1, both.stream().filter(empty::contains).count());
    }
}
