package content;

/** The texts that a notification shows, after any HTML was turned into styled text. */
public class DisplayText {

    private final CharSequence title;
    private final CharSequence message;
    private final CharSequence summary;

    public DisplayText(CharSequence title, CharSequence message, CharSequence summary) {
        this.title = title;
        this.message = message;
        this.summary = summary;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getMessage() {
        return message;
    }

    public CharSequence getSummary() {
        return summary;
    }
}
