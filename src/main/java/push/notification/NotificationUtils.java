package push.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import analytics.PropertiesBuilder;

import com.moe.pushlibrary.MoEHelper;
import com.moengage.pushbase.activities.PushClickDialogTracker;
import com.moengage.pushbase.activities.PushTracker;

import executor.Task;
import executor.TaskExecutor;

import filter.MessageFilter;

import java.util.Iterator;

import logger.Logger;

import model.NotificationPayload;
import model.TemplateMeta;

import org.json.JSONObject;

import parser.PayloadParser;

import app.storage.FileManager;

import utils.CoreUtils;

/*
Notifications util class
*/

public final class NotificationUtils {

    /**
     * Add attributes to the builder.
     * This will add all the attributes including cid, gcm payload etc to the builder.
     *
     * @param extras  bundle containing the payload.
     * @param builder to which the attributes will be added.
     */
    public static void addAttributes(Bundle extras, PropertiesBuilder builder) {
        // Null extras add nothing. Any later exception is logged and swallowed, so attributes
        // added before the failure stay on the builder.
        if (extras == null) {
            return;
        }
        try {
            if (extras.containsKey("shownOffline")) {
                builder.addAttribute("shownOffline", Boolean.TRUE);
            }
            if (extras.containsKey("moe_push_source")) {
                builder.addAttribute("source", extras.getString("moe_push_source"));
            }
            if (extras.containsKey("from_appOpen")) {
                // Only the string "true" (any case) gives true. A missing or other value gives
                // false.
                builder.addAttribute("from_appOpen", Boolean.parseBoolean(extras.getString("from_appOpen")));
            }

            if (extras.containsKey("moe_template_meta")) {
                TemplateMeta templateMeta = extras.getParcelable("moe_template_meta");
                if (templateMeta != null) {
                    if (!CoreUtils.isEmptyString(templateMeta.templateName)) {
                        builder.addAttribute("template_name", templateMeta.templateName);
                    }
                    // -1 marks an id that is not set, so it is not reported.
                    if (templateMeta.cardId != -1)
                        builder.addAttribute("card_id", templateMeta.cardId);
                    if (templateMeta.widgetId != -1)
                        builder.addAttribute("widget_id", templateMeta.widgetId);
                }
            }
            // Campaign context is optional and must be a JSON object string. Each of its values is
            // added as a string under its own key.
            if (!extras.containsKey("moe_cid_attr"))
                return;
            JSONObject campaignContext = new JSONObject(extras.getString("moe_cid_attr"));
            // An empty object adds no attributes.
            if (campaignContext.length() == 0) {
                return;
            }
            for (Iterator<String> iterator = campaignContext.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                builder.addAttribute(key, campaignContext.getString(key));
            }


        } catch (Exception exception) {
            Logger.error("PushBase_5.0.03_MoEngageNotificationUtils addAttributesToBuilder() : ", exception);
        }
    }

    /**
     * Adds the notification to the inbox unless the payload asks to skip it.
     *
     * @param context for the inbox helper.
     * @param extras  for the message.
     */
    public static void addNotificationToInbox(Context context, Bundle extras) {
        try {
            Logger.verbose("PushBase_5.0.03_MoEngageNotificationUtils addNotificationToInboxIfRequired() : Will try to add notification to inbox.");
            // A parse failure is logged like any other exception, and nothing is added to the
            // inbox.
            NotificationPayload payload = new PayloadParser().parse(extras);
            if (payload.ignoreInbox) {
                Logger.verbose("PushBase_5.0.03_MoEngageNotificationUtils addNotificationToInboxIfRequired() : Will not add notification to the inbox. Skip key added.");
                return;
            }
            MoEInboxHelper.Companion.getInstance(context, com.moengage.core.b_2.a()).addToInbox(payload);
        } catch (Exception exception) {
            Logger.error("PushBase_5.0.03_MoEngageNotificationUtils addNotificationToInboxIfRequired() : Exception ", exception);
        }
    }

    /**
     * Appends extras to the uri.
     *
     * @param extras whose non-null values are appended as query parameters.
     * @param uri    to append data to.
     */
    public static void appendExtrasToUri(Bundle extras, Uri.Builder uri) {
        try {
            // Null or empty extras leave the uri unchanged.
            if (extras == null || extras.isEmpty()) {
                return;
            }
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Keys with null values are skipped, so they don't appear as the text "null".
                // Other values are written with String.valueOf.
                if (value == null) {
                    continue;
                }
                uri.appendQueryParameter(key, String.valueOf(value));
            }
        } catch (Exception exception) {
            // An exception stops the loop, so only the keys already appended stay on the builder.
            Logger.error("PushBase_5.0.03_MoEngageNotificationUtils getMoEngageExtrasAsUriParam :", exception);
        }
    }

    /**
     * Convert bundle to a json string.
     *
     * @param extras to be converted.
     * @return json string representation of the bundle.
     */
    public static String convertBundleToJson(Bundle extras) {
        // extras must not be null. This line is outside any try, so a null bundle throws to the
        // caller.
        Iterator<String> iterator = extras.keySet().iterator();
        JSONObject jsonObject = new JSONObject();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                // A key that fails is logged and left out. The other keys are still converted.
                jsonObject.put(key, extras.get(key));
            } catch (Exception e) {
                Logger.error("PushBase_5.0.03_MoEngageNotificationUtils convertBundleToJsonString() : ", e);
            }
        }
        return jsonObject.toString();
    }

    /**
     * Deletes the images stored for the campaign unless the payload asks to keep them.
     *
     * @param context Context for the file manager.
     * @param extras  of the notification for clicking or clearing.
     */
    public static void deleteImagesIfRequired(final Context context, final Bundle extras) {
        // The campaign's image directory is deleted on the executor, off the calling thread. The
        // bundle is read when the task runs, not when it is submitted.
        try {
            // The deletion runs as a task on the executor.
            Task task = new Task() {
                @Override
                public void execute() {
                    try {

                        NotificationPayload payload = new PayloadParser().parse(extras);
                        // Without a campaign id there is no directory to look up.
                        if (payload == null || CoreUtils.isEmptyString(payload.campaignId))
                            return;

                        // The payload can ask to keep its images, for example for later display.
                        if (payload.keepImages) {
                            return;
                        }
                        FileManager fileManager = new FileManager(context);
                        if (fileManager.doesDirectoryExist(payload.campaignId))
                            fileManager.deleteDirectory(payload.campaignId);
                    } catch (Exception exception) {
                        Logger.error("PushBase_5.0.03_MoEngageNotificationUtils execute() : ", exception);
                    }
                }
            };
            TaskExecutor.getInstance().submit(task);
        } catch (Exception exception) {
            Logger.error("PushBase_5.0.03_MoEngageNotificationUtils deleteImagesIfRequired() : ", exception);
        }
    }

    /**
     * Get the NotificationAction Intent for remind later dialog
     *
     * @param context   for intent
     * @param notificationId of displayed notification
     * @param extras    containing all data
     * @return Intent opening the remind later dialog
     */
    public static Intent getDialogClickIntent(Context context, Bundle extras, int notificationId) {

        Intent intent = new Intent(context, PushClickDialogTracker.class);
        // CLEAR_TASK with NEW_TASK starts the dialog in a fresh task rather than on top of an
        // existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(extras).putExtra("MOE_NOTIFICATION_ID", notificationId);
        return intent;
    }

    /**
     * Get the Intent for tracking notification action
     *
     * @param context   for intent
     * @param notificationId of displayed notification
     * @param extras    containing all data
     * @return {@link Intent}
     */
    public static Intent getTrackerIntent(Context context, Bundle extras, int notificationId) {
        Intent intent = new Intent(context, PushTracker.class);
        // A unique action makes every tracker intent distinct under Intent.filterEquals. Pending
        // intents with the same request code then don't resolve to an older one.
        intent.setAction(System.currentTimeMillis() + "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras).putExtra("MOE_NOTIFICATION_ID", notificationId);
        return intent;
    }

    /**
     * For below OREO returns true
     * For OREO returns true if notification channel available else false
     *
     * @param context for android system service
     * @param channelId for notification channel
     * @return Boolean - channel available or not
     */
    public static boolean isChannelAvailable(Context context, String channelId) {
        // Notification channels exist only from API 26, so older devices always count as having
        // the channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification service means the channel can't be confirmed, so it is treated as
        // missing.
        if (notificationManager == null) {
            return false;
        }

        NotificationChannel notificationChannel =
                notificationManager.getNotificationChannel(channelId);
        return notificationChannel != null;
    }

    /**
     * Whether the payload is marked for re-notification.
     *
     * @param extras of the notification.
     * @return true if the re-notify flag is set.
     */
    public static boolean isReNotify(Bundle extras) {
        // Missing key means the payload is not a re-notification.
        return extras.getBoolean("moe_re_notify", false);
    }

    /**
     * When the image to be displayed in big picture is not square. The image is shown as a wide illusion.
     * To avoid this the image needs to be scaled to the device specs.
     *
     * @param context To get the display metrics for calculations.
     * @param bitmap  bitmap to be scaled.
     * @return scaled bitmap or null.
     */
    public static Bitmap scaleBitmapToDeviceSpecs(Context context, Bitmap bitmap) {
        if (bitmap == null)
            return null;
        // Only landscape images are scaled. Square and portrait bitmaps are returned unchanged.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // the image is wider than it is tall, scale it to the screen width.
            int height = (metrics.widthPixels * bitmap.getHeight()) / bitmap.getWidth();
            try {
                return Bitmap.createScaledBitmap(bitmap, metrics.widthPixels, height, true);
            } catch (Exception exception) {
                Logger.error("PushBase_5.0.03_MoEngageNotificationUtils scaleBitmapToDeviceSpecs", exception);
                // If scaling fails, the unscaled bitmap is used rather than none.
                return bitmap;
            }
        }
        return bitmap;
    }

    /**
     * Log the notification received event after Notification is shown
     *
     * @param context for tracking the event
     * @param extras  of the notification
     */
    static public void logNotificationImpression(Context context, Bundle extras) {
        try {
            if(!MessageFilter.getInstance().isValidPayload(extras)) {
                return ;
            }

            // A missing id defaults to "", so the empty check covers both cases.
            String campaignId = extras.getString("gcm_campaign_id", "");
            if (CoreUtils.isEmptyString(campaignId)) {
                Logger.verbose("PushBase_5.0.03_MoEngageNotificationUtils logNotificationImpression() : Either campaign id is not present or empty string.");
                return;
            }
            PropertiesBuilder builder = new PropertiesBuilder();
            builder.setNonInteractive();
            String sanitizedCampaignId = campaignId;
            // Everything from the first "DTSDK" onward is dropped, so "abc12DTSDKx" becomes
            // "abc12". The trimmed id is written back into the caller's bundle.
            if (campaignId.contains("DTSDK")) {
                sanitizedCampaignId = campaignId.substring(0, campaignId.indexOf("DTSDK"));
                extras.putString("gcm_campaign_id", sanitizedCampaignId);
            }
            // This reads the bundle after the write-back, so it always sees the trimmed id.
            builder.addAttribute("gcm_campaign_id", extras.getString("gcm_campaign_id"));// the tracking is based on the extras received.
            NotificationUtils.addAttributes(extras, builder);
            MoEHelper.b(context).u("NOTIFICATION_RECEIVED_MOE", builder);
        } catch (Exception e) {
            Logger.error("PushMessageListener:trackNotification", e);
        }
    }

    /**
     * Helper method for logging notification clicked event
     */
    static public void logNotificationClick(Context context, Intent intent) {
        try {
            Logger.verbose("PushBase_5.0.03_MoEngageNotificationUtils logNotificationClick() : Will log notification click.");
            if (intent == null)
                return;
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            if(!MessageFilter.getInstance().isValidPayload(extras)) {
                return ;
            }

            String campaignId = extras.getString("gcm_campaign_id", "");
            if (CoreUtils.isEmptyString(campaignId)) {
                Logger.warn("PushBase_5.0.03_MoEngageNotificationUtils logNotificationClick() : Either campaign id is not present or empty string.");
                return;
            }

            PropertiesBuilder builder = new PropertiesBuilder();
            String sanitizedCampaignId = campaignId;
            if (campaignId.contains("DTSDK")) {
                // The caller's bundle is changed as well, so the inbox update below and later
                // readers get the trimmed id.
                sanitizedCampaignId = campaignId.substring(0, campaignId.indexOf("DTSDK"));
                extras.putString("gcm_campaign_id", sanitizedCampaignId);
            }
            builder.addAttribute("gcm_campaign_id", sanitizedCampaignId);
            if (extras.containsKey("moe_action_id")) {
                builder.addAttribute("gcm_action_id", extras.getString("moe_action_id"));
            }
            NotificationUtils.addAttributes(extras, builder);
            // These keys are removed from the intent only after addAttributes has turned them into
            // event attributes.
            intent.removeExtra("moe_template_meta");
            intent.removeExtra("shownOffline");
            intent.removeExtra("moe_push_source");
            intent.removeExtra("from_appOpen");
            intent.removeExtra("moe_cid_attr");
            MoEHelper.b(context).u("NOTIFICATION_CLICKED_MOE", builder);
            // Runs after the click event is tracked, with the trimmed campaign id.
            NotificationUtils.handleInboxEvent(context, extras);

        } catch (Exception e) {
            Logger.error("PushBase_5.0.03_MoEngageNotificationUtils logNotificationClicked", e);
        }
    }

    /**
     * Has no exception handling of its own; failures reach the caller.
     */
    public static void handleInboxEvent(Context context, Bundle extras) {
        MoEInboxHelper.Companion.getInstance(context, com.moengage.core.b_2.a()).markClicked(extras);
    }
}
