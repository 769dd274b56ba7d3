package au.com.dallazo.util;

/**
 * A failure reduced to what the screens show: errorCode is the HTTP status (400, 401, 404,
 * 500...), 1 when the network could not be reached, 0 otherwise; errorMessage is the server's
 * text, when it sent one.
 */
public final class ErrorHelper {

    public final int errorCode;
    public final String errorMessage;

    public ErrorHelper(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "ErrorHelper{errorCode=" + errorCode + ", errorMessage=" + errorMessage + "}";
    }
}
