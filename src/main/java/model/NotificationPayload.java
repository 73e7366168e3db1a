package model;

import android.os.Bundle;

import java.util.List;

import content.ActionButton;
import content.TextContent;

/**
 * A push of the engagement SDK, parsed (parser.PayloadParser) from the Bundle of its data.
 * payload is that Bundle itself; it goes on into the notification's intents.
 */
public class NotificationPayload {

    /** The push's data as it came in. */
    public final Bundle payload;
    public final String campaignId;
    public final TextContent text;
    /** The channel to post on; NotificationBuilder replaces it when that channel is missing. */
    public String channelId;
    public final String imageUrl;
    public final String largeIconUrl;
    /** The name of a raw resource to play, or null. */
    public final String sound;
    /** Epoch seconds at which the notification is dismissed, -1 for never. */
    public final long autoDismissTime;
    public final boolean htmlEnabled;
    public final boolean templateHtmlEnabled;
    public final boolean ignoreInbox;
    public final boolean keepImages;
    public final List<ActionButton> actions;

    public NotificationPayload(Bundle payload, String campaignId, TextContent text, String channelId,
                               String imageUrl, String largeIconUrl, String sound, long autoDismissTime,
                               boolean htmlEnabled, boolean templateHtmlEnabled, boolean ignoreInbox,
                               boolean keepImages, List<ActionButton> actions) {
        this.payload = payload;
        this.campaignId = campaignId;
        this.text = text;
        this.channelId = channelId;
        this.imageUrl = imageUrl;
        this.largeIconUrl = largeIconUrl;
        this.sound = sound;
        this.autoDismissTime = autoDismissTime;
        this.htmlEnabled = htmlEnabled;
        this.templateHtmlEnabled = templateHtmlEnabled;
        this.ignoreInbox = ignoreInbox;
        this.keepImages = keepImages;
        this.actions = actions;
    }
}
