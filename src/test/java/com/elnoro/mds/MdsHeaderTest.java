package com.elnoro.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MdsHeaderTest {

    private static MdsHeader status(int status) {
        return MdsHeader.fromJsonString("{\"Status\":" + status + "}");
    }

    @Test
    public void successIsOneHundredOrAnyTwoHundredStatus() {
        for (int status : new int[]{100, 200, 201, 204, 299}) {
            assertTrue(String.valueOf(status), status(status).isSuccess());
        }
        for (int status : new int[]{101, 199, 300, 400, 404, 500, -1}) {
            assertFalse(String.valueOf(status), status(status).isSuccess());
        }
    }

    @Test
    public void allFieldsAreReadAndAbsentOnesTakeTheirDefaults() {
        MdsHeader full = MdsHeader.fromJsonString("{\"Status\":201,\"Uri\":\"selrozo://x\",\"Reason\":\"Created\","
                + "\"Content-Length\":12,\"Content-Type\":\"application/json\",\"Location\":\"MDS/EventListener/3\",\"TaskId\":3}");
        assertEquals(201, full.getStatus());
        assertEquals("selrozo://x", full.getUri());
        assertEquals("Created", full.getReason());
        assertEquals(12, full.getContentLength());
        assertEquals("application/json", full.getContentType());
        assertEquals("MDS/EventListener/3", full.getLocation());
        assertEquals(3, full.getTaskId());

        MdsHeader empty = MdsHeader.fromJsonString("{}");
        assertEquals(-1, empty.getStatus());
        assertFalse(empty.isSuccess());
        assertEquals("", empty.getUri());
        assertEquals("", empty.getLocation());
        assertEquals(0, empty.getContentLength());
        assertEquals(0, empty.getTaskId());
    }

    @Test(expected = MdsException.class)
    public void unparsableJsonThrowsMdsException() {
        MdsHeader.fromJsonString("Status: 200");
    }
}
