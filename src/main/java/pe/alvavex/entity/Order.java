/*
 * Holds one ride booking as a mutable bean: places, contact data, status, estimates, driver, fare
 * info and payment choices, set through setters and read through getters plus a few derived views.
 * It can be passed between Android components as a Parcelable. writeToParcel writes the fields in
 * a fixed sequence, and the private Parcel constructor, reached through CREATOR, reads them back
 * in that same sequence, so the two must change together. A null date or pickup time is sent as -1
 * and comes back as null. Status strings map to string resource ids through a static table filled
 * once when the class loads.
 */
package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pe.alvavex.R;
import pe.alvavex.fare.ApproximatedFareInfo;

public class Order implements Parcelable {
    private String orderId;
    private long cabId;
    private Place startLocation;
    private Place startGpsLocation;
    private Place endLocation;
    private String phone;
    private Date date;
    private String status;
    private boolean rating;
    private float ratioDriver;
    private float ratioCar;
    private String email;
    /**
     * Defaults to "FALSE". It is not written to the parcel, so an order rebuilt from a Parcel
     * keeps this default.
     */
    private String fakeJob = "FALSE";
    /**
     * isCorporate compares against this value ignoring case, so "Corporate" also matches.
     */
    public static final String PAYMENT_CORPORATE = "corporate";

    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_ARRIVED = "arrived";
    public static final String STATUS_STARTED = "started";
    public static final String STATUS_FINISHED = "finished";
    public static final String STATUS_CANCELED = "canceled";
    public static final String STATUS_NO_SERVICE = "Not Accepted";
    public static final String STATUS_ELAPSED = "Not Accepted";

    private int durationEstimated;
    private int distanceEstimated;
    private int costEstimated;
    private String taxipixiMessage;
    private Long pickupTimeRequested;
    private int isAsap;
    private Driver driver;
    private ApproximatedFareInfo approximatedFareInfo;
    private ArrayList<String> types;
    private int isEnglish = 0;
    private String countryPhoneCode;
    private int api_version;
    private String name;
    private String bookingType;
    private String packageType;
    private int days;
    private ArrayList<String> cab_types_desc;
    private String coupon;
    private OrderReceipt receipt;
    private String payment;
    private String costCenterId;
    private String costCenterComment;
    private String ratingComment;
    private boolean subvention;

    /**
     * Static lookup from status string to string resource id. Every Order shares it, and the
     * static block below fills it.
     */
    private static Map<String, Integer> status_description = new HashMap<>();
    /**
     * Looks up the given key, not this order's own status. A key missing from the table yields
     * null, and unboxing that to int throws NullPointerException, so pass only one of the STATUS_
     * constants.
     */
    public int getStatusDescription(String key)
    {
        return status_description.get(key);
    }
    static {
        status_description.put(STATUS_PENDING, R.string.order_status_pending);
        status_description.put(STATUS_ACCEPTED, R.string.order_status_accepted);
        status_description.put(STATUS_ARRIVED, R.string.order_status_arrived);
        status_description.put(STATUS_STARTED, R.string.order_status_started);
        status_description.put(STATUS_FINISHED, R.string.order_status_finished);
        status_description.put(STATUS_CANCELED, R.string.order_status_canceled);
        status_description.put(STATUS_ELAPSED, R.string.order_status_elapsed);
        status_description.put(STATUS_NO_SERVICE, R.string.order_status_not_accepted);
    }

    /**
     * New orders start with isAsap set to 1. The Parcel constructor takes isAsap from the parcel
     * instead.
     */
    public Order()
    {
        this.isAsap = 1;
    }

    public ArrayList<String> getCabTypes() {
        return types;
    }
    public void setCabTypes(ArrayList<String> types) {
        this.types = types;
    }
    public Driver getDriver() {
        return driver;
    }
    public void setDriver(Driver driver) {
        this.driver = driver;
    }
    public String getStatus() {
        return status;
    }
    public ApproximatedFareInfo getApproximatedFareInfo() {
        return approximatedFareInfo;
    }
    public void setApproximatedFareInfo(ApproximatedFareInfo approximatedFareInfo) {
        this.approximatedFareInfo = approximatedFareInfo;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public Date getDate() {
        return date;
    }
    public void setDate(Date date) {
        this.date = date;
    }
    public String getOrderId() {
        return orderId;
    }
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    /**
     * Reads the cab id from the assigned driver rather than from the cabId field, so it throws
     * NullPointerException while no driver is set.
     */
    public String getCabId() {
        return driver.getCabId();
    }
    public Place getStartLocation() {
        return startLocation;
    }
    public void setStartLocation(Place startLocation) {
        this.startLocation = startLocation;
    }
    public Place getEndLocation() {
        return endLocation;
    }
    public void setEndLocation(Place endLocation) {
        this.endLocation = endLocation;
    }
    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public String getEmailId() {
        return email;
    }
    public void setEmailId(String email) {
        this.email = email;
    }
    public void setDurationEstimated(int duration) {
        this.durationEstimated = duration;
    }
    public int getDurationEstimated() {
        return durationEstimated;
    }
    public void setDistanceEstimated(int distanceEstimated) {
        this.distanceEstimated = distanceEstimated;
    }
    public void setCostEstimated(int costEstimated) {
        this.costEstimated = costEstimated;
    }
    public void setPickupTimeRequested(Long pickupTimeRequested) {
        this.pickupTimeRequested = pickupTimeRequested;
    }


    public int getDistanceEstimated() {
        return distanceEstimated;
    }

    public int getCostEstimated() {
        return costEstimated;
    }

    public Long getRequestedPickupTime() {
        return pickupTimeRequested;
    }

    /**
     * Integer division truncates: 150 gives 2 and 59 gives 0.
     */
    public int getDurationEstimatedMinutes()
    {
        return durationEstimated / 60;
    }

    /**
     * Integer division truncates: 2500 gives 2 and 999 gives 0.
     */
    public int getDistanceEstimatedKilometers()
    {
        return distanceEstimated / 1000;
    }

    /**
     * pickupTimeRequested is unboxed to long for DateFormat.format, so it must be set before this
     * call. A null value throws NullPointerException.
     */
    public CharSequence getPickupTimeRequestedString()
    {
        // HH is the 24-hour clock, so a pickup at 2:05 PM renders as 14:05.
        CharSequence format = "HH:mm";
        return (CharSequence) DateFormat.format(format, pickupTimeRequested);
    }

    public String getFakeJob() {
        return fakeJob;
    }

    public void setFakeJob(String phoneTest) {
        this.fakeJob = phoneTest;
    }

    public String getTaxipixiMessage() {
        return taxipixiMessage;
    }

    public void setTaxipixiMessage(String taxipixiMessage) {
        this.taxipixiMessage = taxipixiMessage;
    }

    public int isEnglish() {

        return isEnglish;
    }

    public void setEnglish(int english) {
        isEnglish = english;
    }

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        this.countryPhoneCode = countryPhoneCode;
    }

    public int getApi_version() {
        return api_version;
    }

    public void setApi_version(int api_version) {
        this.api_version = api_version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBookingType() {
        return bookingType;
    }

    public void setBookingType(String bookingType) {
        this.bookingType = bookingType;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public int getDays() {
        // A stored count of 0 is reported as 1. Any other value, negative included, is returned as
        // stored.
        return days == 0 ? 1 : days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public ArrayList<String> getCab_types_desc() {
        return cab_types_desc;
    }

    public void setCab_types_desc(ArrayList<String> cab_types_desc) {
        this.cab_types_desc = cab_types_desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each write here pairs with one read at the same position in the Parcel constructor.
     * Inserting, removing or reordering a field on only one side shifts every later read onto the
     * wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeLong(cabId);
        dest.writeParcelable(startLocation, flags);
        dest.writeParcelable(this.startGpsLocation, flags);
        dest.writeParcelable(endLocation, flags);
        dest.writeString(phone);
        // writeLong cannot carry null, so a missing date is sent as -1, and the reader turns -1
        // back into null.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(status);
        dest.writeInt(durationEstimated);
        dest.writeInt(distanceEstimated);
        dest.writeInt(costEstimated);
        // Uses the same -1 sentinel for a missing pickup time.
        dest.writeLong((pickupTimeRequested != null) ? pickupTimeRequested : -1);
        dest.writeParcelable(driver, flags);
        // Written with Java serialization, so everything ApproximatedFareInfo holds must also be
        // serializable or this write fails at runtime.
        dest.writeSerializable(approximatedFareInfo);
        // writeStringList accepts null, and the matching createStringArrayList returns null for
        // it, so a missing list survives the round trip.
        dest.writeStringList(types);
        dest.writeString(email);
        dest.writeString(taxipixiMessage);
        dest.writeInt(isEnglish);
        dest.writeInt(api_version);
        dest.writeString(countryPhoneCode);
        dest.writeString(name);
        dest.writeString(bookingType);
        dest.writeString(packageType);
        dest.writeInt(days);
        dest.writeStringList(cab_types_desc);
        dest.writeInt(isAsap);
        dest.writeString(coupon);
        dest.writeParcelable(receipt, flags);
        dest.writeString(payment);
        dest.writeString(costCenterId);
        dest.writeString(costCenterComment);
        dest.writeString(this.ratingComment);
        // Booleans are sent as ints, 1 for true and 0 for false.
        dest.writeInt(this.subvention ? 1 : 0);
        dest.writeFloat(ratioDriver);
        dest.writeFloat(ratioCar);
        dest.writeInt(this.rating ? 1 : 0);
    }

    /**
     * Android finds this factory by the exact name CREATOR, so it must stay public, static and
     * named this way.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them. fakeJob appears on neither side,
     * so it keeps its field initializer.
     */
    private Order(Parcel source) {
        orderId = source.readString();
        cabId = source.readLong();
        // Nested parcelables need a class loader that can resolve their class. Place's own loader
        // is used for both start places and the end place.
        startLocation = source.readParcelable(Place.class.getClassLoader());
        startGpsLocation = source.readParcelable(Place.class.getClassLoader());
        endLocation = source.readParcelable(Place.class.getClassLoader());
        phone = source.readString();
        long date_ms = source.readLong();
        date = date_ms == -1 ? null : new Date(date_ms);
        status = source.readString();
        durationEstimated = source.readInt();
        distanceEstimated = source.readInt();
        costEstimated = source.readInt();
        // Boxed into the Long field first. The next line then swaps the -1 sentinel for null.
        pickupTimeRequested = source.readLong();
        pickupTimeRequested = (pickupTimeRequested != -1) ? pickupTimeRequested : null;
        driver = source.readParcelable(Driver.class.getClassLoader());
        approximatedFareInfo = (ApproximatedFareInfo)source.readSerializable();
        types = source.createStringArrayList();
        email = source.readString();
        taxipixiMessage = source.readString();
        isEnglish = source.readInt();
        api_version = source.readInt();
        countryPhoneCode = source.readString();
        name = source.readString();
        bookingType = source.readString();
        packageType = source.readString();
        days = source.readInt();
        cab_types_desc = source.createStringArrayList();
        isAsap = source.readInt();
        coupon = source.readString();
        receipt = (OrderReceipt) source.readParcelable(OrderReceipt.class.getClassLoader());
        payment = source.readString();
        costCenterId = source.readString();
        costCenterComment = source.readString();
        ratingComment = source.readString();
        // Only 1 reads back as true, matching the 1/0 encoding used when writing.
        subvention = source.readInt() == 1;
        ratioDriver = source.readFloat();
        ratioCar = source.readFloat();
        rating = source.readInt() == 1;
    }

    public String getCostCenterComment() {
        return costCenterComment;
    }

    public void setCostCenterComment(String costCenterComment) {
        this.costCenterComment = costCenterComment;
    }

    public float getRatioDriver() {
        return ratioDriver;
    }

    public void setRatioDriver(float ratio_driver) {
        ratioDriver = ratio_driver;
    }

    public float getRatioCar() {
        return ratioCar;
    }

    public void setRatioCar(float ratio_car) {
        ratioCar = ratio_car;
    }

    public boolean isRating() {
        return rating;
    }

    public void setRating(boolean rating) {
        this.rating = rating;
    }

    /**
     * Holds 1 for orders built with the public constructor unless set otherwise. Orders rebuilt
     * from a Parcel hold the parceled value.
     */
    public int getIsAsap() {
        return isAsap;
    }

    public void setIsAsap(int isAsap) {
        this.isAsap = isAsap;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public OrderReceipt getReceipt() {
        return receipt;
    }

    public void setReceipt(OrderReceipt receipt) {
        this.receipt = receipt;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(String costCenterId) {
        this.costCenterId = costCenterId;
    }

    public Place getStartGpsLocation() {
        return startGpsLocation;
    }

    public void setStartGpsLocation(Place startGpsLocation) {
        this.startGpsLocation = startGpsLocation;
    }

    public String getRatingComment() {
        return this.ratingComment;
    }

    public void setRatingComment(String ratingComment) {
        this.ratingComment = ratingComment;
    }

    public boolean isSubvention() {
        return subvention;
    }

    public void setSubvention(boolean subvention) {
        this.subvention = subvention;
    }

    /**
     * A null payment gives false, and the comparison ignores case.
     */
    public boolean isCorporate() {
        return this.payment != null && this.payment.equalsIgnoreCase(PAYMENT_CORPORATE);
    }
}
