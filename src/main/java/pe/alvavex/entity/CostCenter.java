package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A corporate cost center offered with a payment type. Two cost centers are equal when their ids
 * are, so a copy that went through a Bundle still matches the entry it came from.
 */
public class CostCenter implements Parcelable {
    private String id;
    private String code;
    private String description;
    private int defaultValue;
    /**
     * Travels in a Parcel as the int 1 or 0.
     */
    private boolean check;
    private String comment;

    public CostCenter() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private CostCenter(Parcel source) {
        id = source.readString();
        code = source.readString();
        description = source.readString();
        defaultValue = source.readInt();
        // Any value but 1 reads as false; writeToParcel writes only 1 or 0.
        check = source.readInt() == 1;
        comment = source.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Compares ids only; null (or a cost center of null id against one with an id) is unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof CostCenter))
            return false;
        CostCenter other = (CostCenter) o;
        // Two null ids are equal, so all cost centers without an id match each other.
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: the id alone, with 0 for a null id, so hash sets and maps find
        // copies.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor; a new field goes into both at the same
        // position.
        dest.writeString(id);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeInt(defaultValue);
        dest.writeInt(check ? 1 : 0);
        dest.writeString(comment);
    }

    /**
     * The platform looks this field up by the name CREATOR to rebuild cost centers from a Parcel.
     */
    public static final Parcelable.Creator<CostCenter> CREATOR = new Parcelable.Creator<CostCenter>() {
        @Override
        public CostCenter createFromParcel(Parcel source) {
            return new CostCenter(source);
        }

        @Override
        public CostCenter[] newArray(int size) {
            return new CostCenter[size];
        }
    };
}
