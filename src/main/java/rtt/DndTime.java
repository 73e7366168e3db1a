package rtt;

/**
 * The do-not-disturb window sent with a sync: start and end as "HH:mm" in the device's time.
 * Empty strings mean no window.
 */
public class DndTime {
    private final String start;
    private final String end;

    public DndTime(String start, String end) {
        this.start = start == null ? "" : start;
        this.end = end == null ? "" : end;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DndTime)) return false;
        DndTime other = (DndTime) o;
        return start.equals(other.start) && end.equals(other.end);
    }

    @Override
    public int hashCode() {
        return start.hashCode() * 31 + end.hashCode();
    }

    @Override
    public String toString() {
        return "DndTime{start='" + start + "', end='" + end + "'}";
    }
}
