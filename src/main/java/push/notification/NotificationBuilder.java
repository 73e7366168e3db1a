package push.notification;

import android.R;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import action.ActionData;

import com.moengage.pushbase.MoEPushReceiver;
import com.moengage.pushbase.push.MoEPushWorker;

import content.ActionButton;
import content.DisplayText;
import content.TextContent;

import java.util.List;

import logger.Logger;

import model.NotificationPayload;

import text.HtmlText;

import utils.CoreUtils;
import utils.StringUtils;

/**
 * Builds a notification from a parsed payload. The display texts are computed once in the
 * constructor, so changes to the payload text after construction are not shown.
 */
public class NotificationBuilder {

    private Context context;
    private int notificationId;
    private Intent intent;
    private NotificationPayload payload;
    private DisplayText style;

    public NotificationBuilder(Context context, NotificationPayload payload, int notificationId, Intent intent) {
        this.context = context;
        this.payload = payload;
        this.notificationId = notificationId;
        this.intent = intent;
        this.style = createStyle();
    }

    /**
     * Adds all the actions to the builder that were specified in the payload.
     *
     * @param builder the {@link NotificationCompat.Builder} builder for the notification.
     */
    private void addActions(NotificationCompat.Builder builder) {
        List<ActionButton> actions = payload.actions;
        if (actions == null || actions.size() == 0) {
            // no actions for the push.
            return;
        }
        // The request code is notificationId + 1000 + index. For notification 5 the buttons get
        // 1005, 1006 and so on, so FLAG_UPDATE_CURRENT doesn't overwrite another button's extras.
        // Skipped actions still use up an index.
        for (int index = 0; index < payload.actions.size(); index++) {
            ActionButton action = payload.actions.get(index);
            ActionData actionMeta = action.actionData;
            if (actionMeta == null) {
                continue;
            }
            Intent actionIntent;
            // "remindLater" opens the dialog tracker. Every other action type goes through the
            // plain tracker.
            if ("remindLater".equals(actionMeta.actionType)) {
                actionIntent = NotificationUtils.getDialogClickIntent(context, payload.payload, notificationId);

            } else
                actionIntent = NotificationUtils.getTrackerIntent(context, payload.payload, notificationId);

            actionIntent.putExtra("moe_action_id", action.actionId);
            actionIntent.putExtra("moe_action", new ActionData[]{action.actionData});
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId + 1000 + index, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(new NotificationCompat.Action(getImageResourceId(action.icon), action.title, pendingIntent));
        }

    }


    /**
     * Resolves a drawable resource id by name, first from the app's resources, then from the
     * Android framework drawables.
     *
     * @param resourceName name of the drawable
     * @return the resource id, or 0 if it could not be resolved
     */
    private int getImageResourceId(String resourceName) {

        // 0 is returned for no icon, and actions are still added with it.
        if (CoreUtils.isEmptyString(resourceName)) {
            return 0;
        }
        try {
            int resId = context.getResources().getIdentifier(
                    resourceName, "drawable", context.getPackageName());
            if (resId > 0) {
                return resId;
            }
            // Falls back to android.R.drawable by field name. An unknown name throws, is logged,
            // and gives 0.
            resId = R.drawable.class.getField(resourceName).getInt(null);
            if (resId > 0) {
                return resId;
            }
        } catch (Exception e) {
            Logger.error("PushBase_5.0.03_NotificationBuilder getImageResourceId() : ", e);
        }
        return 0;
    }

    /**
     * Get the texts for the notification, parsed as HTML when the payload requires it.
     *
     * @return DisplayText style.
     */
    private DisplayText createStyle() {
        // Plain texts are used as they are unless HTML is enabled for the payload or its template.
        if ((!payload.htmlEnabled && !payload.templateHtmlEnabled)) {
            TextContent text = this.payload.text;
            return new DisplayText(text.title, text.message, text.summary);
        }

        CharSequence title = HtmlText.fromHtml(payload.text.title, Html.FROM_HTML_MODE_COMPACT);
        CharSequence message = HtmlText.fromHtml(payload.text.message, Html.FROM_HTML_MODE_COMPACT);
        // An empty summary becomes "" rather than being parsed. Title and message are always
        // parsed.
        CharSequence summary = CoreUtils.isEmptyString(payload.text.summary) ? "" : HtmlText.fromHtml(payload.text.summary, Html.FROM_HTML_MODE_COMPACT);
        return new DisplayText(title, message, summary);
    }

    /**
     * Use this method to set large icon.
     * Sdk supports large icon only for android lollipop version
     *
     * @param builder the {@link NotificationCompat.Builder} builder for the notification.
     */
    private void addLargeIcon(NotificationCompat.Builder builder) {
        //Set large icon only for android lollipop version and greater
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // The large icon is added only when the config enables it.
        if (!com.moengage.core.b_2.a().d.b().f()) {
            return;
        }
        Bitmap largeIconBitmap;
        // A remote URL takes priority over the configured resource. A null bitmap from either
        // source leaves the large icon unset.
        if (!CoreUtils.isEmptyString(payload.largeIconUrl)) {
            largeIconBitmap = CoreUtils.loadBitmap(payload.largeIconUrl);
        } else {
            largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), com.moengage.core.b_2.a().d.b().a(), null);
        }
        if (largeIconBitmap != null) {
            builder.setLargeIcon(largeIconBitmap);
        }
    }

    private void addSmallIcon(NotificationCompat.Builder builder) {
        int smallIcon;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            smallIcon = com.moengage.core.b_2.a().d.b().a();

        } else {
            smallIcon = com.moengage.core.b_2.a().d.b().c();

        }

        // -1 means no icon is configured, so the builder's icon is left as it was.
        if(smallIcon != -1){
            builder.setSmallIcon(smallIcon);
        }
    }

    /**
     * Set notification channel id dynamically
     * <p>
     * Perform checks- Whether channel is available or not
     * and set default channel id when the given channel is not available
     * </p>
     */
    private void setChannelId() {
        // Re-notifications always go to "moe_rich_content", whatever channel the payload asked
        // for. This changes payload.channelId itself.
        if (NotificationUtils.isReNotify(payload.payload)) {
            payload.channelId = "moe_rich_content";

        } else if(!NotificationUtils.isChannelAvailable(context, payload.channelId)) {
            payload.channelId = "moe_default_channel";
        }
    }

    /**
     * Schedules an alarm that dismisses the notification at the payload's dismiss time.
     */
    public void addAutoDismiss() {

        // -1 means the payload has no auto dismiss.
        if (payload.autoDismissTime == -1) {
            return;
        }
        Logger.verbose("PushBase_5.0.03_NotificationBuilder addAutoDismissIfAny() : Dismiss time: " + payload.autoDismissTime);
        Intent receiverIntent = new Intent(context, MoEPushReceiver.class);
        receiverIntent.putExtra("MOE_ACTION_NOTIFICATION_AUTO_DISMISS", notificationId);
        receiverIntent.setAction("MOE_ACTION_NOTIFICATION_AUTO_DISMISS");
        // The request code is the notification id, so a later alarm for the same notification
        // replaces this one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // autoDismissTime is in epoch seconds. RTC_WAKEUP expects milliseconds, so 1,000 s becomes
        // 1,000,000 ms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, payload.autoDismissTime * 1000, pendingIntent);
    }

    /**
     * Add the delete intent and the content intent to the builder.
     *
     * @param builder notification builder.
     */
    public void addClearAction(NotificationCompat.Builder builder) {
        Intent deleteAction = new Intent(context, MoEPushWorker.class);
        deleteAction.putExtras(payload.payload);
        deleteAction.setAction("ACTION_NOTIFICATION_CLEARED");
        // The request code adds 0x1f5 to the id, so each notification keeps its own delete intent. For id 2 this gives 503.
        builder.setDeleteIntent(PendingIntent.getService(context, 0x1f5 + notificationId, deleteAction, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * This will add the big picture style to the builder.
     *
     * @param builder notification builder.
     * @return builder with big picture set. return the original builder if the bitmap for big picture could not be resolved.
     */
    public NotificationCompat.Builder addBigPicture(NotificationCompat.Builder builder) {
        // A null or failed download returns the builder unchanged, without the big picture style.
        Bitmap bitmap = NotificationUtils.scaleBitmapToDeviceSpecs(context, CoreUtils.loadBitmap(payload.imageUrl));
        if (bitmap == null) {
            return builder;
        }
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.bigPicture(bitmap);
        bigPictureStyle.setBigContentTitle(style.getTitle());
        // On API 24 and up, or when there is no summary, the message is used as the summary line.
        // Otherwise the summary is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || StringUtils.isEmpty(style.getSummary())) {
            bigPictureStyle.setSummaryText(style.getMessage());
        } else {
            bigPictureStyle.setSummaryText(style.getSummary());
        }

        builder.setStyle(bigPictureStyle).setChannelId("moe_rich_content");
        return builder;
    }

    /*
     * Build the notification using all the props
     */
    public NotificationCompat.Builder build() {

        // Must run before the builder is created, because the builder takes payload.channelId at
        // construction.
        setChannelId();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, payload.channelId);

        builder.setContentTitle(style.getTitle()).setContentText(style.getMessage());


        // sub text is added only when present
        if (!StringUtils.isEmpty(style.getSummary())) {
            builder.setSubText(style.getSummary());
        }

        addSmallIcon(builder);

        addLargeIcon(builder);

        // Set the configured color, if any
        if (com.moengage.core.b_2.a().d.b().b() != -1) {
            builder.setColor(context.getResources().getColor(com.moengage.core.b_2.a().d.b().b()));
        }

        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.setBigContentTitle(style.getTitle()).bigText(style.getMessage());
        if (!StringUtils.isEmpty(style.getSummary())) {
            textStyle.setSummaryText(style.getSummary());
        }
        // This text style applies unless addBigPicture later replaces it.
        builder.setStyle(textStyle);

        // Re-notifications get no custom sound.
        if (!CoreUtils.isEmptyString(payload.sound) && !NotificationUtils.isReNotify(payload.payload)) {
            Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + payload.sound);
            if (sound != null) {
                builder.setSound(sound);
            }
        }

        addActions(builder);

        return builder;
    }

}
