/*
 * Base for operations built from a wrapper callback. It keeps the task id, the raw header JSON and
 * the raw body. The header is parsed on every getMdsHeader call. The body is decoded as UTF-8, and
 * a null body reads as "".
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;

import java.nio.charset.Charset;

abstract class MdsResponseOperationBase<T> extends MdsOperation<T> {
    private static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");

    protected final int taskId;
    private final String header;
    private final byte[] body;

    MdsResponseOperationBase(int taskId,
                             String headerJson,
                             byte[] data,
                             MdsOperationHandler mdsOperationHandler) {
        super(mdsOperationHandler);
        this.taskId = taskId;
        this.header = headerJson;
        this.body = data;
    }

    MdsHeader getMdsHeader() throws MdsException {
        // Parsing happens when the operation runs, not in the callback. A malformed header
        // therefore surfaces as an MdsException inside the operation's run or error path.
        return MdsHeader.fromJsonString(header);
    }

    protected String getData() {
        return body == null ? "" : new String(body, UTF_8_CHARSET);
    }
}
