package text;

import android.os.Build;
import android.text.Html;

/** Turns HTML text into styled text. */
public final class HtmlText {

    private HtmlText() {
    }

    /**
     * @param html  the HTML text; null gives ""
     * @param flags Html.FROM_HTML_* flags (63 is FROM_HTML_MODE_COMPACT)
     */
    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(String html, int flags) {
        if (html == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, flags);
        }
        return Html.fromHtml(html);
    }
}
