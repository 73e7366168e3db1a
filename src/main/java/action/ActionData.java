package action;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a notification's action button does: its type (for example "remindLater" or "navigate")
 * and the action's JSON as it came in the push. Travels in the action's intent as a Parcelable.
 */
public class ActionData implements Parcelable {

    public final String actionType;
    /** The action's JSON object as text, "{}" when it had none. */
    public final String data;

    public ActionData(String actionType, String data) {
        this.actionType = actionType;
        this.data = data == null ? "{}" : data;
    }

    protected ActionData(Parcel in) {
        actionType = in.readString();
        data = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actionType);
        dest.writeString(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActionData> CREATOR = new Creator<ActionData>() {
        @Override
        public ActionData createFromParcel(Parcel in) {
            return new ActionData(in);
        }

        @Override
        public ActionData[] newArray(int size) {
            return new ActionData[size];
        }
    };

    @Override
    public String toString() {
        return "ActionData{actionType='" + actionType + "', data=" + data + "}";
    }
}
