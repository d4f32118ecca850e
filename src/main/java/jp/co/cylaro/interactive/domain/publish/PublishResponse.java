/*
 * Result of one send: an optional status code and an optional text message. The message-only
 * constructor leaves status null, so hasStatus must be checked before getStatus().getCode().
 */
package jp.co.cylaro.interactive.domain.publish;

public class PublishResponse {
    private ResponseStatus status;
    private ResponseMessage message;

    public PublishResponse(ResponseStatus status, ResponseMessage message) {
        this.status = status;
        this.message = message;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public ResponseMessage getMessage() {
        return message;
    }

    public static class ResponseMessage {
        private String text;

        public String getText() {
            return text;
        }

        public ResponseMessage(String text) {
            this.text = text;
        }
    }

    public boolean hasStatus() {
        return status != null;
    }

    /**
     * Used for errors with no HTTP status, as HttpPublishChannel does when an exception is caught.
     */
    public PublishResponse(ResponseMessage message) {
        this.message = message;
    }

    public String toString() {
        // A missing status or message prints as "null". For example, "[status]200,[text]null".
        return "[status]"+(status != null ? status.getCode() : null)+",[text]"+(message != null ? message.getText() : null);
    }

    public static class ResponseStatus {
        private int code;

        public int getCode() {
            return code;
        }

        public ResponseStatus(int code) {
            this.code = code;
        }
    }
}
