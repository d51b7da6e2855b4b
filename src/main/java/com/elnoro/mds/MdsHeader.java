/*
 * Holds a response header parsed from a JSON object. fromJsonString builds it through the
 * package-private constructor, and isSuccess classifies its status. All fields are final, so a
 * header never changes after parsing.
 */
package com.elnoro.mds;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class MdsHeader {
    private final int status;
    private final String uri;
    private final String reason;
    private final int contentLength;
    private final String contentType;
    private final String location;
    private final long taskId;

    MdsHeader(int status, String uri, String reason, int contentLength, String contentType, String location, long taskId) {
        this.status = status;
        this.uri = uri;
        this.reason = reason;
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.location = location;
        this.taskId = taskId;
    }

    public int getStatus() {
        return status;
    }

    public String getUri() {
        return uri;
    }

    public String getReason() {
        return reason;
    }

    public int getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public String getLocation() {
        return location;
    }

    public long getTaskId() {
        return taskId;
    }

    /**
     * Integer division keeps only the hundreds digit, so 200, 204 and 299 all count as success,
     * 300 gives 3 and fails, and the parse default of -1 gives 0 and fails.
     */
    public boolean isSuccess() {
        return status == 100 || status / 100 == 2;
    }

    @Override
    public String toString() {
        return "SdsHeader{" +
                "status=" + status +
                ", uri='" + uri + '\'' +
                ", reason='" + reason + '\'' +
                ", contentLength=" + contentLength +
                ", contentType='" + contentType + '\'' +
                ", location='" + location + '\'' +
                ", taskId=" + taskId +
                '}';
    }

    /**
     * Missing keys do not throw: a missing Status becomes -1, other strings become empty and other
     * numbers 0. Only text that is not a valid JSON object throws, and that error is rethrown as
     * an MdsException.
     */
    public static MdsHeader fromJsonString(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int status = jsonObject.optInt("Status", -1);
            String uri = jsonObject.optString("Uri");
            String reason = jsonObject.optString("Reason");
            int contentLength = jsonObject.optInt("Content-Length");
            String contentType = jsonObject.optString("Content-Type");
            String location = jsonObject.optString("Location");
            long taskId = jsonObject.optLong("TaskId");

            return new MdsHeader(status, uri, reason, contentLength, contentType, location, taskId);
        } catch (JSONException error) {
            throw new MdsException(error);
        }
    }
}
