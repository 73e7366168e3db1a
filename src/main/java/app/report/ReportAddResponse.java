/*
 * Immutable value that records whether a report add succeeded, with equality, hash code and string
 * form all derived from that single flag.
 */
package app.report;

public final class ReportAddResponse {
    private final boolean success;

    public ReportAddResponse(boolean isSuccess) {
        this.success = isSuccess;
    }

    public final boolean isSuccess() {
        return this.success;
    }

    @Override
    public boolean equals(Object other) {
        // The same reference is equal at once; otherwise only another ReportAddResponse with the
        // same flag matches, so null or another type gives false.
        if (this != other) {
            if (other instanceof ReportAddResponse) {
                ReportAddResponse that = (ReportAddResponse)other;
                if (this.success == that.success) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        int result;
        if (this.success) {
            result = 1;
        } else {
            result = 0;
        }

        // Result is already 0 or 1 (true gives 1, false gives 0), so equal flags always hash
        // alike.
        if (result != 0) {
            result = 1;
        }

        return result;
    }

    @Override
    public String toString() {
        return "ReportAddResponse(isSuccess=" + this.success + ")";
    }
}
