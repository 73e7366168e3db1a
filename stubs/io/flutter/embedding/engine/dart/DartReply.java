// Part of the Flutter host stand-in, not a real Flutter class: what the Dart side gets back for
// one method call (success with a value, error, or not implemented), recorded when it comes.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodChannel;

public class DartReply implements MethodChannel.Result {
    public enum Kind { PENDING, SUCCESS, ERROR, NOT_IMPLEMENTED }

    private Kind kind = Kind.PENDING;
    private Object value;
    private String errorCode;
    private String errorMessage;

    public Kind getKind() {
        return kind;
    }

    public boolean isAnswered() {
        return kind != Kind.PENDING;
    }

    /** The success value, or the error details. */
    public Object getValue() {
        return value;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public void success(Object result) {
        answer(Kind.SUCCESS);
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer(Kind.ERROR);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        value = errorDetails;
    }

    @Override
    public void notImplemented() {
        answer(Kind.NOT_IMPLEMENTED);
    }

    private void answer(Kind newKind) {
        // Like the real engine, a reply may be sent only once.
        if (kind != Kind.PENDING) {
            throw new IllegalStateException("Reply already submitted");
        }
        kind = newKind;
    }

    @Override
    public String toString() {
        switch (kind) {
            case SUCCESS:
                return "success: " + value;
            case ERROR:
                return "error: " + errorCode + " " + errorMessage + " " + value;
            case NOT_IMPLEMENTED:
                return "not implemented";
            default:
                return "pending";
        }
    }
}
