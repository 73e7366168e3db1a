package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which template a push was drawn with: the template's name and, where set, the card and widget
 * ids (-1 when not set). Travels in the notification's extras as a Parcelable.
 */
public class TemplateMeta implements Parcelable {

    public final String templateName;
    public final int cardId;
    public final int widgetId;

    public TemplateMeta(String templateName, int cardId, int widgetId) {
        this.templateName = templateName;
        this.cardId = cardId;
        this.widgetId = widgetId;
    }

    protected TemplateMeta(Parcel in) {
        templateName = in.readString();
        cardId = in.readInt();
        widgetId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateName);
        dest.writeInt(cardId);
        dest.writeInt(widgetId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TemplateMeta> CREATOR = new Creator<TemplateMeta>() {
        @Override
        public TemplateMeta createFromParcel(Parcel in) {
            return new TemplateMeta(in);
        }

        @Override
        public TemplateMeta[] newArray(int size) {
            return new TemplateMeta[size];
        }
    };
}
