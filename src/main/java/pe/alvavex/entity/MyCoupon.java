/*
 * Holds one coupon as mapped from JSON by Gson, together with three optional share messages; the
 * description field is read from the key in_app_description. It is Parcelable, with writeToParcel
 * and the private Parcel constructor sharing one field order.
 */
package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MyCoupon implements Parcelable {

    /**
     * Named like the JSON keys, so Gson maps them without annotations; renaming a field changes
     * the key it reads.
     */
    private String coupon_code;
    private long created_at;
    private boolean valid;
    private String expiration_date;
    @SerializedName("in_app_description")
    private String description;
    private ShareMessage facebook;
    private ShareMessage twitter;
    private ShareMessage generic;

    public MyCoupon() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(coupon_code);
        parcel.writeLong(created_at);
        parcel.writeInt(valid ? 1 : 0);
        parcel.writeString(expiration_date);
        parcel.writeString(description);
        parcel.writeParcelable(facebook, i);
        parcel.writeParcelable(twitter, i);
        parcel.writeParcelable(generic, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MyCoupon> CREATOR = new Parcelable.Creator<MyCoupon>() {

        @Override
        public MyCoupon createFromParcel(Parcel source) {
            return new MyCoupon(source);
        }

        @Override
        public MyCoupon[] newArray(int size) {
            return new MyCoupon[size];
        }
    };
    /**
     * Reads in write order; valid is true only for a stored 1. Each ShareMessage is rebuilt with
     * its own class loader so the parcel can find its creator, and it is null wherever null was
     * written.
     */
    private MyCoupon(Parcel source) {
        coupon_code     = source.readString();
        created_at      = source.readLong();
        valid           = source.readInt() == 1;
        expiration_date = source.readString();
        description     = source.readString();
        facebook        = source.readParcelable(ShareMessage.class.getClassLoader());
        twitter         = source.readParcelable(ShareMessage.class.getClassLoader());
        generic         = source.readParcelable(ShareMessage.class.getClassLoader());
    }

    public String getCoupon_code() {
        return coupon_code;
    }

    public void setCoupon_code(String coupon_code) {
        this.coupon_code = coupon_code;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getExpiration_date() {
        return expiration_date;
    }

    public void setExpiration_date(String expiration_date) {
        this.expiration_date = expiration_date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ShareMessage getFacebook() {
        return facebook;
    }

    public void setFacebook(ShareMessage facebook) {
        this.facebook = facebook;
    }

    public ShareMessage getTwitter() {
        return twitter;
    }

    public void setTwitter(ShareMessage twitter) {
        this.twitter = twitter;
    }

    public ShareMessage getGeneric() {
        return generic;
    }

    public void setGeneric(ShareMessage generic) {
        this.generic = generic;
    }
}
