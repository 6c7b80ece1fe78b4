/*
 * Kryo round trips through SerializeUtil, from bytes and from a stream, on several threads at once,
 * and its null and empty cases.
 */
package com.rentedex.capcommon.trace.util;

import com.rentedex.capcommon.trace.client.model.QueryPage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SerializeUtilTest {

    /**
     * The queries list is a mutable ArrayList, not the fixed List.of result.
     */
    static QueryPage page(String triggerId) {
        QueryPage page = new QueryPage();
        page.setLimit(10);
        page.setMaxCount(1);
        QueryPage.Query query = new QueryPage.Query();
        query.setTriggerId(triggerId);
        query.setTriggerTimes("3");
        page.setQueries(new ArrayList<>(List.of(query)));
        return page;
    }

    @Test
    void objectsRoundTrip() {
        QueryPage page = page("T-1");
        byte[] bytes = SerializeUtil.serialize(page);
        // Both overloads, bytes and InputStream, must rebuild an object equal to the original;
        // QueryPage equality decides the match.
        assertEquals(page, SerializeUtil.deserialize(bytes, QueryPage.class));
        assertEquals(page, SerializeUtil.deserialize(new ByteArrayInputStream(bytes), QueryPage.class));
    }

    @Test
    void threadsSharingTheSerializerGetTheirOwnObjectsBack() throws Exception {
        // Four threads each make 2000 round trips through the static SerializeUtil. Every page has
        // a distinct trigger id, so any object crossing between threads fails equals.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            int thread = t;
            results.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    QueryPage page = page("T-" + thread + "-" + i);
                    if (!page.equals(SerializeUtil.deserialize(SerializeUtil.serialize(page), QueryPage.class))) {
                        // Stops this thread at its first mismatch; the assertion below then fails.
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) {
            // get waits for the task and rethrows any exception it raised, wrapped in
            // ExecutionException.
            assertTrue(result.get());
        }
        pool.shutdown();
    }

    @Test
    void nullAndEmptyGiveNothing() {
        // null serializes to an empty array, and empty or null bytes deserialize to null. The cast
        // picks the byte[] overload over the InputStream one.
        assertArrayEquals(new byte[0], SerializeUtil.serialize(null));
        assertNull(SerializeUtil.deserialize(new byte[0], QueryPage.class));
        assertNull(SerializeUtil.deserialize((byte[]) null, QueryPage.class));
    }
}
