/*
 * Kryo round trips through SerializeUtil, from bytes and from a stream, and its null and empty cases.
 */
package com.rentedex.capcommon.trace.util;

import com.rentedex.capcommon.trace.client.model.QueryPage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SerializeUtilTest {

    @Test
    void objectsRoundTrip() {
        QueryPage page = new QueryPage();
        page.setLimit(10);
        page.setMaxCount(1);
        QueryPage.Query query = new QueryPage.Query();
        query.setTriggerId("T-1");
        query.setTriggerTimes("3");
        page.setQueries(new ArrayList<>(List.of(query)));

        byte[] bytes = SerializeUtil.serialize(page);
        assertEquals(page, SerializeUtil.deserialize(bytes, QueryPage.class));
        assertEquals(page, SerializeUtil.deserialize(new ByteArrayInputStream(bytes), QueryPage.class));
    }

    @Test
    void nullAndEmptyGiveNothing() {
        assertArrayEquals(new byte[0], SerializeUtil.serialize(null));
        assertNull(SerializeUtil.deserialize(new byte[0], QueryPage.class));
        assertNull(SerializeUtil.deserialize((byte[]) null, QueryPage.class));
    }
}
