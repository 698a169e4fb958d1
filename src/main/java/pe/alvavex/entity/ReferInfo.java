/*
 * Holds a referral reward amount, its currency and a list of message strings, and passes them
 * between Android components as a Parcelable.
 */
package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ReferInfo implements Parcelable {

    /**
     * Package-private, so other classes in pe.alvavex.entity can read these fields without the
     * getters.
     */
    int referAmt;
    String currency;
    ArrayList<String> messages;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getReferAmt() {
        return referAmt;
    }

    public void setReferAmt(int referAmt) {
        this.referAmt = referAmt;
    }

    /**
     * Declared with the raw ArrayList type, so callers get elements as Object. The stored list
     * itself is returned, so callers that change it change this object.
     */
    public ArrayList getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<String> messages) {
        this.messages = messages;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Currency is written before the amount, unlike the field declaration order, and the
        // Parcel constructor reads in that same sequence.
        dest.writeString(currency);
        dest.writeInt(referAmt);
        // A null message list is written as null, and createStringArrayList restores it as null.
        dest.writeStringList(messages);
    }

    public static final Parcelable.Creator<ReferInfo> CREATOR = new Parcelable.Creator<ReferInfo>() {
        @Override
        public ReferInfo createFromParcel(Parcel source) {
            return new ReferInfo(source);
        }

        @Override
        public ReferInfo[] newArray(int size) {
            return new ReferInfo[size];
        }
    };

    public ReferInfo() {
    }

    private ReferInfo(Parcel source) {
        // read in the same order as writeToParcel
        currency = source.readString();
        referAmt = source.readInt();
        messages = source.createStringArrayList();
    }
}
