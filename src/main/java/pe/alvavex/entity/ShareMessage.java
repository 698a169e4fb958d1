/*
 * Holds a share title, message and image link, and moves them through a Parcel as three strings:
 * title first, then message, then image link.
 */
package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Text and picture to share a coupon with; field names are the JSON keys Gson reads.
 */
public class ShareMessage implements Parcelable {
    private String title;
    private String message;
    private String image_link;

    public ShareMessage() {
    }

    /**
     * Reads the three strings in the order writeToParcel writes them; any field added must be
     * written and read at the same position, or later values land in the wrong fields.
     */
    private ShareMessage(Parcel source) {
        title = source.readString();
        message = source.readString();
        image_link = source.readString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImage_link() {
        return image_link;
    }

    public void setImage_link(String image_link) {
        this.image_link = image_link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(image_link);
    }

    /**
     * Must stay public, static and named CREATOR, because the platform looks it up by that name
     * when it rebuilds the object from a Parcel.
     */
    public static final Parcelable.Creator<ShareMessage> CREATOR = new Parcelable.Creator<ShareMessage>() {
        @Override
        public ShareMessage createFromParcel(Parcel source) {
            return new ShareMessage(source);
        }

        @Override
        public ShareMessage[] newArray(int size) {
            return new ShareMessage[size];
        }
    };
}
