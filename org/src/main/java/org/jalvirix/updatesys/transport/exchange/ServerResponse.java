/*
 * Base for responses written as text: the status name first, then each value from getFields.
 * Subclasses supply the values in the order their readers expect, and getBytes decides how each
 * value is written.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.IOException;
import java.util.List;

import org.jalvirix.updatesys.transport.exchange.interfaces.ServerResponseInterface;

/**
 * @description server response, starting always with a ResponseStatus ID
 */
public abstract class ServerResponse implements ServerResponseInterface {

    public static final String NL = "\r\n";

    private ResponseStatus     status;

    public ServerResponse(final ResponseStatus status) {
        this.status = status;
    }

    /**
     * Each value is written after a CRLF. For example, fields {42, true, "x"} under status URL
     * give "URL\r\n42\r\n1\r\nx".
     */
    public byte[] getBytes() throws IOException {
        StringBuilder sb = new StringBuilder();

        sb.append(this.getStatus().name());
        final Object[] fields = this.getFields();
        if (fields != null) {
            for (final Object o : fields) {
                // Booleans are written as "1" or "0", the form PackageResponse reads back as its
                // encryption flag.
                if (o instanceof Boolean) {
                    sb.append(ServerResponse.NL);
                    if (Boolean.TRUE.equals(o)) {
                        sb.append("1");
                    } else {
                        sb.append("0");
                    }
                } else if (o instanceof List) {
                    for (final Object x : ((List<?>) o)) {
                        sb.append(ServerResponse.NL);
                        sb.append(x);
                    }
                } else {
                    sb.append(ServerResponse.NL);
                    sb.append(o);
                }
            }
        }
        return sb.toString().getBytes("UTF-8");
    }

    /**
     * May return null; getBytes() then writes the status only.
     */
    abstract public Object[] getFields();

    @Override
    public ResponseStatus getStatus() {
        return status;
    }

    protected void setStatus(ResponseStatus status) {
        this.status = status;
    }

}
