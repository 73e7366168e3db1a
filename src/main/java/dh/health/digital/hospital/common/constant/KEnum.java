/*
 * Gathers the string keys that the app's components pass to each other: intent extras, call and
 * notification extras, notification types and service actions. Each enum constant wraps one fixed
 * lower-case key, and getValue() returns that key, so the code that sends a value and the code
 * that reads it use the same spelling.
 */
package dh.health.digital.hospital.common.constant;

public class KEnum {

    public enum IntentKey {
        Url("url"),
        Title("title"),
        AppbarVisibilty("appbar_visibility"),
        BackEnabled("back_enabled");

        private final String value;

        IntentKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum NotificationKey {
        CallActivityPopup("call_activity_popup"),
        CallCancelCall("call_cancel_call"),
        CallReceiveCall("call_receive_call"),
        CallResponseActionKey("call_response_action"),
        DataKey("data"),
        DirectCallUI("direct_call_ui"),
        /**
         * FloatingCallService sets this extra and DirectCallUI to true when its view is tapped and
         * it reopens CallPopActivity.
         */
        FromFloatingView("from_floating_view"),
        NotificationIdKey("notification_id"),
        OpenActivity("open_activity"),
        RemoteMessageKey("remote_message"),
        ShouldTriggerFromFlutter("should_trigger_from_flutter"),
        VideoData("video_data");

        private final String value;

        NotificationKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum NotificationType {
        /**
         * The single notification type in this enum.
         */
        VideoCall("video_call");

        private final String value;

        NotificationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ACTION {
        STOPFOREGROUND_ACTION("stop_foreground_action");

        private final String value;

        ACTION(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
