package org.jalvirix.net.protocol.http;

public class HTTPConstants {

    /**
     * The HTTP answers the update system knows.
     */
    public static enum ResponseCode {
        OK(200),
        PARTIAL_CONTENT(206),
        BAD_REQUEST(400),
        FORBIDDEN(403),
        NOT_FOUND(404),
        PROXY_AUTH_REQUIRED(407),
        RANGE_NOT_SATISFIABLE(416),
        LOCKED(423),
        INTERNAL_SERVER_ERROR(500),
        BAD_GATEWAY(502),
        SERVICE_UNAVAILABLE(503),
        GATEWAY_TIMEOUT(504);

        private final int code;

        private ResponseCode(int code) {
            this.code = code;
        }

        /**
         * @return the constant for code, or null for an unknown code
         */
        public static ResponseCode get(int code) {
            for (ResponseCode c : values()) {
                if (c.code == code) { return c; }
            }
            return null;
        }
    }
}
