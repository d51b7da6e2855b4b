/*
 * Turns the JSON body of an incoming resource request, together with its numeric call type, into
 * an immutable value holding a request type, URI and contract string, or a stream chunk, or an
 * error message. Parsing never throws: every failure comes back as an ERROR instance, so callers
 * branch on getRequestType before reading the other fields. Construction goes only through parse,
 * which picks one of the three private constructors.
 */
package com.elnoro.mds.internal.operation;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

class WbResourceRequestBody {

    private static final String TAG = WbResourceRequestBody.class.getSimpleName();

    private static final String CONTRACT_FIELD_SUBSCRIPTION = "Subscription";
    private static final String CONTRACT_FIELD_UNSUBSCRIPTION = "Unsubscription";
    private static final String CONTRACT_FIELD_CONTENT = "Content";
    private static final String CONTRACT_FIELD_STREAM_CONTENT = "Stream";
    private static final String CONTRACT_FIELD_STREAM_TRANSMITTED = "Transmitted";
    private static final String CONTRACT_FIELD_STREAM_LENGTH = "Length";


    /**
     * ERROR marks a body that could not be turned into a request; its message is in getError.
     */
    enum RequestType {
        GET,
        PUT,
        POST,
        DEL,
        SUBSCRIBE,
        UNSUBSCRIBE,
        PUT_STREAM,
        ERROR
    }

    private final RequestType requestType;
    private final Uri requestUri;
    private final String contract;
    /**
     * Stream fields are only filled for PUT_STREAM; other kinds carry null data and zero offset
     * and length.
     */
    private final byte [] streamData;
    private final long streamOffset;
    private final long streamTotalLength;
    /**
     * Empty unless requestType is ERROR.
     */
    private final String error;

    RequestType getRequestType() {
        return requestType;
    }

    Uri getRequestUri() {
        return requestUri;
    }

    String getContract() {
        return contract;
    }

    byte[] getStreamData() {
        return streamData;
    }

    long getStreamOffset() {
        return streamOffset;
    }

    long getStreamTotalLength() {
        return streamTotalLength;
    }

    String getError() {
        return error;
    }

    /**
     * Used for every kind that carries a JSON contract string.
     */
    private WbResourceRequestBody(RequestType requestType, Uri requestUri, String contract) {
        this.requestType = requestType;
        this.requestUri = requestUri;
        this.contract = contract;
        this.streamData = null;
        this.streamOffset = 0;
        this.streamTotalLength = 0;
        this.error = "";
    }

    /**
     * Stream chunk of a PUT; there is no contract, so it is left empty.
     */
    private WbResourceRequestBody(Uri requestUri, byte[] streamData, long streamOffset, long streamTotalLength) {
        this.requestType = RequestType.PUT_STREAM;
        this.requestUri = requestUri;
        this.contract = "";
        this.streamData = streamData;
        this.streamOffset = streamOffset;
        this.streamTotalLength = streamTotalLength;
        this.error = "";
    }

    /**
     * The URI stays null here, so a caller must check for ERROR before using getRequestUri.
     */
    private WbResourceRequestBody(String error) {
        this.requestType = RequestType.ERROR;
        this.requestUri = null;
        this.contract = "";
        this.streamData = null;
        this.streamOffset = 0;
        this.streamTotalLength = 0;
        this.error = error;
    }

    /**
     * The body must be a JSON object with a non-empty "Uri" string. A missing Uri, a contract
     * field that is not a JSON object, or malformed Base64 all throw, and the catch below turns
     * the exception message into an ERROR result.
     */
    static WbResourceRequestBody parse(int sdsCallType, String body) {
        try {
            final JSONObject bodyObject = new JSONObject(body);

            final String bodyUri = bodyObject.getString("Uri");
            // An empty URI is rejected before the call type is looked at.
            if (bodyUri.isEmpty()) {
                return new WbResourceRequestBody("Invalid request uri.");
            }

            // Call types: 0 = request (post/subscribe), 1 = get, 2 = put, 3 = delete/unsubscribe
            switch (sdsCallType) {
                case 0:
                    // Content is checked before Subscription, so a body holding both becomes a
                    // POST.
                    if (bodyObject.has(CONTRACT_FIELD_CONTENT)) {
                        // The contract is the nested object serialized back to a JSON string.
                        return new WbResourceRequestBody(
                                RequestType.POST,
                                Uri.parse(bodyUri),
                                bodyObject.getJSONObject(CONTRACT_FIELD_CONTENT).toString());
                    } else if (bodyObject.has(CONTRACT_FIELD_SUBSCRIPTION)) {
                        return new WbResourceRequestBody(
                                RequestType.SUBSCRIBE,
                                Uri.parse(bodyUri),
                                bodyObject.getJSONObject(CONTRACT_FIELD_SUBSCRIPTION).toString());
                    } else {
                        return new WbResourceRequestBody("Invalid request body.");
                    }

                case 1:
                    // A get needs a Content object; anything else is an error.
                    if (bodyObject.has(CONTRACT_FIELD_CONTENT)) {
                        return new WbResourceRequestBody(
                                RequestType.GET,
                                Uri.parse(bodyUri),
                                bodyObject.getJSONObject(CONTRACT_FIELD_CONTENT).toString());
                    } else {
                        return new WbResourceRequestBody("Invalid request body.");
                    }

                case 2:
                    if (bodyObject.has(CONTRACT_FIELD_CONTENT)) {
                        return new WbResourceRequestBody(
                                RequestType.PUT,
                                Uri.parse(bodyUri),
                                bodyObject.getJSONObject(CONTRACT_FIELD_CONTENT).toString());
                    } else if (bodyObject.has(CONTRACT_FIELD_STREAM_CONTENT)
                            && bodyObject.has(CONTRACT_FIELD_STREAM_TRANSMITTED)
                            && bodyObject.has(CONTRACT_FIELD_STREAM_LENGTH)) {
                        // Transmitted is the end offset after this chunk. The start is that offset
                        // minus the decoded size: for example, Transmitted 300 with a payload
                        // decoding to 100 bytes gives a start of 200. Length is the total size of
                        // the whole stream.
                        final long bytesEndPointer = bodyObject.optLong(CONTRACT_FIELD_STREAM_TRANSMITTED);
                        final byte[] payload = Base64.decode(bodyObject.optString(CONTRACT_FIELD_STREAM_CONTENT), Base64.DEFAULT);
                        final long bytesStartPointer = bytesEndPointer - payload.length;
                        final long totalWrittenLength = bodyObject.optLong(CONTRACT_FIELD_STREAM_LENGTH);

                        return new WbResourceRequestBody(
                                Uri.parse(bodyUri),
                                payload,
                                bytesStartPointer,
                                totalWrittenLength);
                    } else {
                        return new WbResourceRequestBody("Invalid request body.");
                    }

                case 3:
                    // Content wins over Unsubscription, so a body holding both becomes a DEL.
                    if (bodyObject.has(CONTRACT_FIELD_CONTENT)) {
                        return new WbResourceRequestBody(
                                RequestType.DEL,
                                Uri.parse(bodyUri),
                                bodyObject.getJSONObject(CONTRACT_FIELD_CONTENT).toString());
                    } else if (bodyObject.has(CONTRACT_FIELD_UNSUBSCRIPTION)) {
                        return new WbResourceRequestBody(
                                RequestType.UNSUBSCRIBE,
                                Uri.parse(bodyUri),
                                bodyObject.getJSONObject(CONTRACT_FIELD_UNSUBSCRIPTION).toString());
                    } else {
                        return new WbResourceRequestBody("Invalid request body.");
                    }

                // Any other call type falls through to the generic error after the switch.
                default:
                    break;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Parsing of body for resource request failed with exception", t);
            return new WbResourceRequestBody(t.getMessage());
        }

        return new WbResourceRequestBody("Request could not be parsed.");
    }
}
