/*
 * Checks how WbResourceRequestBody.parse turns a call type and a JSON body into a request type, a
 * contract, a URI, a stream chunk or an error text. Call types 0 to 3 select the POST, GET, PUT
 * and DEL families. The body's Content, Subscription, Unsubscription or Stream fields then pick
 * the variant within a family.
 */
package com.elnoro.mds.internal.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.elnoro.mds.internal.operation.WbResourceRequestBody.RequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WbResourceRequestBodyTest {
    private static final String URI = "\"Uri\":\"selrozo://Garvono/Res.wbr\"";

    /**
     * Wraps the given fields into an object after the fixed Uri field; an empty string gives a
     * body holding only Uri.
     */
    private static WbResourceRequestBody parse(int callType, String fields) {
        return WbResourceRequestBody.parse(callType, "{" + URI + (fields.isEmpty() ? "" : "," + fields) + "}");
    }

    @Test
    public void eachCallTypeGivesItsRequestTypeAndContentWinsOverTheOtherFields() {
        String content = "\"Content\":{\"a\":1}";
        // With Content present, call type 0 gives POST even when Subscription is also there, and
        // type 3 gives DEL even when Unsubscription is there. Without Content they give SUBSCRIBE
        // and UNSUBSCRIBE.
        assertEquals(RequestType.POST, parse(0, content + ",\"Subscription\":{}").getRequestType());
        assertEquals(RequestType.SUBSCRIBE, parse(0, "\"Subscription\":{\"b\":2}").getRequestType());
        assertEquals(RequestType.GET, parse(1, content).getRequestType());
        assertEquals(RequestType.PUT, parse(2, content).getRequestType());
        assertEquals(RequestType.DEL, parse(3, content + ",\"Unsubscription\":{}").getRequestType());
        assertEquals(RequestType.UNSUBSCRIBE, parse(3, "\"Unsubscription\":{}").getRequestType());

        WbResourceRequestBody get = parse(1, content);
        assertEquals("{\"a\":1}", get.getContract());
        assertEquals("selrozo://Garvono/Res.wbr", get.getRequestUri().toString());
        assertEquals("", get.getError());
        // For a subscription, the contract is the text of the Subscription object.
        assertEquals("{\"b\":2}", parse(0, "\"Subscription\":{\"b\":2}").getContract());
    }

    @Test
    public void aStreamPutGivesTheChunkAndItsOffsetFromTheTransmittedCount() {
        byte[] chunk = {1, 2, 3, 4, 5};
        // DEFAULT ends the encoded text with a newline, which trim removes.
        String stream = Base64.encodeToString(chunk, Base64.DEFAULT).trim();
        WbResourceRequestBody put = parse(2, "\"Stream\":\"" + stream + "\",\"Transmitted\":25,\"Length\":40");
        assertEquals(RequestType.PUT_STREAM, put.getRequestType());
        assertArrayEquals(chunk, put.getStreamData());
        // The offset is Transmitted minus the chunk size: 25 - 5 = 20.
        assertEquals(20, put.getStreamOffset());
        assertEquals(40, put.getStreamTotalLength());

        // Without Transmitted the offset can't be worked out, and the body is an error.
        assertEquals(RequestType.ERROR, parse(2, "\"Stream\":\"" + stream + "\",\"Length\":40").getRequestType());
    }

    @Test
    public void bodiesThatCannotBeServedAreErrors() {
        // A body with no usable field for its call type, such as Subscription on a get, gives
        // "Invalid request body". An unknown call type such as 7 gives "Request could not be
        // parsed".
        assertEquals("Invalid request body.", parse(0, "").getError());
        assertEquals("Invalid request body.", parse(1, "\"Subscription\":{}").getError());
        assertEquals("Invalid request body.", parse(3, "").getError());
        assertEquals("Request could not be parsed.", parse(7, "\"Content\":{}").getError());
        WbResourceRequestBody emptyUri = WbResourceRequestBody.parse(1, "{\"Uri\":\"\",\"Content\":{}}");
        assertEquals(RequestType.ERROR, emptyUri.getRequestType());
        assertEquals("Invalid request uri.", emptyUri.getError());
        assertEquals(RequestType.ERROR, WbResourceRequestBody.parse(1, "{\"Content\":{}}").getRequestType());
        assertEquals(RequestType.ERROR, WbResourceRequestBody.parse(1, "not json").getRequestType());
    }
}
