/*
 * Records one driver referral: the referred driver's phone, name and city, the referral date, its
 * progress status and the customer who made it. Status strings map to string resource ids through
 * a static table filled once at class load. As a Parcelable, writeToParcel and the private Parcel
 * constructor, reached through CREATOR, must keep the same field order, and a null referDate is
 * sent as -1.
 */
package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import pe.alvavex.R;

public class ReferDriver implements Parcelable {
    private long referID;
    private String driverPhone;
    private Long referDate;
    private String status;
    private String driverCity;
    private String driverName;
    private Customer customer;

    public static final String STATUS_RECEIVED = "received";
    public static final String STATUS_CONTACTED = "contacted";
    public static final String STATUS_JOINED = "joined";
    public static final String STATUS_REFUSED = "refused";
    public static final String STATUS_REJECTED = "rejected";

    /**
     * Shared by every instance, and keyed by the five STATUS_ constants.
     */
    private static Map<String, Integer> status_description = new HashMap<>();
    /**
     * Looks up the given key, not this object's status. An unknown key yields null, and unboxing
     * that to int throws NullPointerException.
     */
    public int getStatusDescription(String key)
    {
        return status_description.get(key);
    }
    static {
        status_description.put(STATUS_RECEIVED, R.string.refer_item_received);
        status_description.put(STATUS_CONTACTED, R.string.refer_item_contacted);
        status_description.put(STATUS_JOINED, R.string.refer_item_joined);
        status_description.put(STATUS_REFUSED, R.string.refer_item_refused);
        status_description.put(STATUS_REJECTED, R.string.refer_item_rejected);
    }

    public ReferDriver() {

    }

    public long getReferID() {
        return referID;
    }

    public void setReferID(long referID) {
        this.referID = referID;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public Long getReferDate() {
        return referDate;
    }

    public void setReferDate(Long referDate) {
        this.referDate = referDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverCity() {
        return driverCity;
    }

    public void setDriverCity(String driverCity) {
        this.driverCity = driverCity;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(referID);
        dest.writeString(driverPhone);
        // writeLong cannot carry null, so a missing date is written as -1 and read back as null.
        dest.writeLong(referDate == null ? -1 : referDate);
        dest.writeString(status);
        dest.writeString(driverCity);
        dest.writeString(driverName);
        // The customer is nested as a parcelable and read back with Customer's class loader at the
        // matching position.
        dest.writeParcelable(customer, flags);
    }

    public static final Parcelable.Creator<ReferDriver> CREATOR = new Parcelable.Creator<ReferDriver>() {
        @Override
        public ReferDriver createFromParcel(Parcel source) {
            return new ReferDriver(source);
        }

        @Override
        public ReferDriver[] newArray(int size) {
            return new ReferDriver[size];
        }
    };

    private ReferDriver(Parcel source) {
        referID = source.readLong();
        driverPhone = source.readString();
        // Holds the referral date as a raw long, where -1 means no date was set.
        long driver = source.readLong();
        referDate = driver == -1 ? null : driver;
        status = source.readString();
        driverCity = source.readString();
        driverName = source.readString();
        customer = source.readParcelable(Customer.class.getClassLoader());
    }
}
