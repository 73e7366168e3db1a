package network;

/**
 * The outcome of a server call: successful with its parsed data, or failed (no data).
 */
public class NetworkResult<T> {
    private final boolean successful;
    private final T data;

    private NetworkResult(boolean successful, T data) {
        this.successful = successful;
        this.data = data;
    }

    public static <T> NetworkResult<T> success(T data) {
        return new NetworkResult<>(true, data);
    }

    public static <T> NetworkResult<T> failure() {
        return new NetworkResult<>(false, null);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getData() {
        return data;
    }
}
