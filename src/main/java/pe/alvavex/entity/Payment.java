/*
 * Represents one payment method offered to the user, with its corporate cost centers, and tracks
 * the chosen method and cost center through check flags. The chosen cost center is stored as flags
 * on the CostCenter entries themselves. setCostCenterSelected sets those flags, and
 * isCostCenterSelected and getCostCenterSelected read them back. Parcelling carries img, name,
 * type, defaultValue and the cost-center list. image and check are not written, so a rebuilt
 * payment has a null image and check false.
 */
package pe.alvavex.entity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Payment implements Parcelable {
    private String img;
    private String name;
    private String type;
    /**
     * Starts as an empty list because the Parcel constructor's readTypedList fills an existing
     * list in place and does not create one.
     */
    private List<CostCenter> costCenter = new ArrayList<>();
    private Bitmap image;
    private boolean check;
    private int defaultValue;

    public Payment() {
    }

    private Payment(Parcel source) {
        img = source.readString();
        name = source.readString();
        type = source.readString();
        defaultValue = source.readInt();
        // Reads into the list made by the field initializer. Its position after defaultValue
        // matches writeToParcel.
        source.readTypedList(this.costCenter, CostCenter.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(img);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeInt(defaultValue);
        dest.writeTypedList(costCenter);
    }

    public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel source) {
            return new Payment(source);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    /**
     * Two payments are equal when both name and type match ignoring case, so this.name and
     * this.type must be non-null. Any non-Payment argument, null included, falls back to identity
     * comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Payment) {
            Payment payment = (Payment) o;
            return this.name.equalsIgnoreCase(payment.getName())
                    && this.type.equalsIgnoreCase(payment.getType());
        }

        return super.equals(o);
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<CostCenter> getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(List<CostCenter> costCenter) {
        this.costCenter = costCenter;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Uses the same literal as Order.PAYMENT_CORPORATE, ignoring case. A null type gives false.
     */
    public boolean isCorporate() {
        return "corporate".equalsIgnoreCase(type);
    }

    /**
     * True as soon as any entry is checked. A null or empty list gives false.
     */
    public boolean isCostCenterSelected() {
        boolean result = false;
        List<CostCenter> costCenterList = getCostCenter();
        if (costCenterList != null && costCenterList.size() > 0) {
            for (CostCenter costCenter : costCenterList) {
                if (costCenter.isCheck()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Walks this payment's own list. Every entry equal to the argument is checked and takes the
     * argument's comment, and every other entry is unchecked. A null or empty list is left as it
     * is.
     */
    public void setCostCenterSelected(CostCenter costCenterSelected) {
        List<CostCenter> costCenterList = getCostCenter();
        if (costCenterList != null && costCenterList.size() > 0) {
            for (CostCenter costCenter : costCenterList) {
                if (costCenter.equals(costCenterSelected)) {
                    costCenter.setCheck(true);
                    costCenter.setComment(costCenterSelected.getComment());
                } else
                    costCenter.setCheck(false);
            }
        }

    }

    /**
     * Returns the first checked entry, or null when none is checked or the list is null or empty.
     */
    public CostCenter getCostCenterSelected() {
        CostCenter result = null;
        List<CostCenter> costCenterList = getCostCenter();
        if (costCenterList != null && costCenterList.size() > 0) {
            for (CostCenter costCenter : costCenterList) {
                if (costCenter.isCheck()) {
                    result = costCenter;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the first entry whose defaultValue is 1. If no entry has it, as with defaultValues
     * [0, 0], the first entry is returned. A null or empty list yields null.
     */
    public CostCenter getCostCenterByDefault() {
        CostCenter result = null;
        List<CostCenter> costCenterList = getCostCenter();
        if (costCenterList != null && costCenterList.size() > 0) {
            for (CostCenter costCenter : costCenterList) {
                if (costCenter.getDefaultValue() == 1) {
                    result = costCenter;
                    break;
                }
            }

            if (result == null)
                result = costCenterList.get(0);
        }
        return result;
    }

    /**
     * Copies state from source but leaves img unchanged. setCostCenter shares source's list
     * reference rather than copying it. It must run before setCostCenterSelected, which marks the
     * selection inside the list this payment now holds.
     */
    public void equalsWith(Payment source) {
        this.setCheck(source.isCheck());
        this.setType(source.getType());
        this.setName(source.getName());
        this.setDefaultValue(source.getDefaultValue());
        this.setCostCenter(source.getCostCenter());
        this.setImage(source.getImage());
        this.setCostCenterSelected(source.getCostCenterSelected());
    }
}
