package content;

/** The texts of a push as they came in: title, message and summary (each may hold HTML). */
public class TextContent {

    public final String title;
    public final String message;
    public final String summary;

    public TextContent(String title, String message, String summary) {
        this.title = title;
        this.message = message;
        this.summary = summary;
    }
}
