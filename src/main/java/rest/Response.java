package rest;

/**
 * What the server answered: the HTTP status and the body text (the error body for a failed
 * status). A call that never reached the server has code -1 and a null body.
 */
public class Response {
    public final int responseCode;
    public final String responseBody;

    public Response(int responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    /** A 2xx status. */
    public boolean isSuccessful() {
        return responseCode >= 200 && responseCode < 300;
    }

    @Override
    public String toString() {
        return "Response{code=" + responseCode + ", body=" + responseBody + "}";
    }
}
