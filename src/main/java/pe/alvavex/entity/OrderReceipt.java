/*
 * Carries the charge breakdown of an order and moves it between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor, reached through CREATOR, must keep
 * the same field order. fare and corporateCredit are boxed Doubles that may be null in memory, but
 * writing the receipt to a parcel replaces a null in either with 0.0.
 */
package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderReceipt implements Parcelable {

    private String id;
    private double chargeAmount;
    private double couponAmount;
    private Double fare;
    private int waitingCost;
    private int waitingTime;
    private Double corporateCredit;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getChargeAmount() {
        return chargeAmount;
    }

    public void setChargeAmount(double chargeAmount) {
        this.chargeAmount = chargeAmount;
    }

    public double getCouponAmount() {
        return couponAmount;
    }

    public void setCouponAmount(double couponAmount) {
        this.couponAmount = couponAmount;
    }

    public Double getFare() {
        return fare;
    }

    public void setFare(Double fare) {
        this.fare = fare;
    }

    public int getWaitingCost() {
        return waitingCost;
    }

    public void setWaitingCost(int waitingCost) {
        this.waitingCost = waitingCost;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    public Double getCorporateCredit() {
        return corporateCredit;
    }

    public void setCorporateCredit(Double corporateCredit) {
        this.corporateCredit = corporateCredit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writing replaces a null corporateCredit or fare with 0.0 on this object itself. After
        // parceling, the getters here and on the rebuilt copy return 0.0, not null. writeDouble
        // below unboxes corporateCredit, so it must not be null by then.
        if (this.corporateCredit == null)
            corporateCredit = 0.0D;
        if (this.fare == null)
            fare = 0.0D;
        parcel.writeString(id);
        parcel.writeDouble(chargeAmount);
        parcel.writeDouble(couponAmount);
        // writeValue tags the value with its type, so the reader must use readValue, not
        // readDouble, to stay aligned with later fields.
        parcel.writeValue(fare);
        parcel.writeInt(waitingCost);
        parcel.writeInt(waitingTime);
        // Written as a plain double. The reader boxes it back, so a rebuilt receipt never has a
        // null corporateCredit.
        parcel.writeDouble(corporateCredit);
    }

    public static final Parcelable.Creator<OrderReceipt> CREATOR
            = new Parcelable.Creator<OrderReceipt>() {
        public OrderReceipt createFromParcel(Parcel in)
        {
            return new OrderReceipt(in);
        }

        public OrderReceipt[] newArray(int size)
        {
            return new OrderReceipt[size];
        }
    };

    public OrderReceipt() {

    }

    private OrderReceipt(Parcel in)
    {
        id = in.readString();
        chargeAmount = in.readDouble();
        couponAmount = in.readDouble();
        // Must pair with writeValue above. The Double class loader resolves the tagged value
        // before the cast.
        fare = (Double)in.readValue(Double.class.getClassLoader());
        waitingCost = in.readInt();
        waitingTime = in.readInt();
        corporateCredit = in.readDouble();
    }
}
