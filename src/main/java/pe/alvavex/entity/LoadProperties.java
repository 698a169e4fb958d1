/*
 * Holds app-wide booking settings that are loaded together: flags, time limits, the Android
 * version and store link, default cab types and the list of payment methods. It is Parcelable,
 * with writeToParcel and the private Parcel constructor sharing one field order.
 * getPaymentByDefault chooses the payment method to preselect, and getDefault builds a minimal
 * instance with a single cash payment.
 */
package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pe.alvavex.fare.ApproximatedFareForType;

public class LoadProperties implements Parcelable{
	private int allowMultipleBookings;
	private int allowOneStepBooking;
	private List<String> defaultCabTypes;
	private int asapTimeLag;
	private int downtime;
	private String appVersionAndroid;
	private String storeUrlAndroid;
	private int maxPickupTime;
	private List<Payment> payment;
	private int allowCorporateOnlyRegularCabType;
	private List<ApproximatedFareForType> lstCabTypes;
	private int showPromotion;
	private int showFreeTravel;
	
	public LoadProperties()
	{
		 
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(allowMultipleBookings);
		dest.writeInt(allowOneStepBooking);
		dest.writeStringList(defaultCabTypes);
		dest.writeInt(asapTimeLag);
		dest.writeInt(downtime);
		dest.writeString(appVersionAndroid);
		dest.writeString(storeUrlAndroid);
		dest.writeInt(maxPickupTime);
		dest.writeTypedList(payment);
		dest.writeInt(allowCorporateOnlyRegularCabType);
		dest.writeInt(showPromotion);
		dest.writeInt(showFreeTravel);
	}
	
	public static final Parcelable.Creator<LoadProperties> CREATOR = new Parcelable.Creator<LoadProperties>() {

        @Override
        public LoadProperties createFromParcel(Parcel source) {
            return new LoadProperties(source);
        }
        
        @Override
        public LoadProperties[] newArray(int size) {
            return new LoadProperties[size];
        }
    };
    
    private LoadProperties(Parcel source)
    {
    	allowMultipleBookings = source .readInt();
    	allowOneStepBooking   = source.readInt();
    	// the read*List calls fill an existing list
    	defaultCabTypes       = new ArrayList<String>();
    	source.readStringList(defaultCabTypes);
    	asapTimeLag           = source.readInt();
    	downtime              = source.readInt();
    	appVersionAndroid     = source.readString();
    	storeUrlAndroid       = source.readString();
    	maxPickupTime         = source.readInt();
    	payment               = new ArrayList<Payment>();
    	source.readTypedList(payment,Payment.CREATOR);
    	allowCorporateOnlyRegularCabType = source.readInt();
    	showPromotion = source.readInt();
    	showFreeTravel = source.readInt();
    }
	
	
	public int getAllowMultipleBookings() {
		return allowMultipleBookings;
	}
	public void setAllowMultipleBookings(int allowMultipleBookings) {
		this.allowMultipleBookings = allowMultipleBookings;
	}
	public int getAllowOneStepBooking() {
		return allowOneStepBooking;
	}
	public void setAllowOneStepBooking(int allowOneStepBooking) {
		this.allowOneStepBooking = allowOneStepBooking;
	}
	public List<String> getDefaultCabTypes() {
		return defaultCabTypes;
	}
	public void setDefaultCabTypes(List<String> defaultCabTypes) {
		this.defaultCabTypes = defaultCabTypes;
	}
	public int getAsapTimeLag() {
		return asapTimeLag;
	}
	public void setAsapTimeLag(int asapTimeLag) {
		this.asapTimeLag = asapTimeLag;
	}
	public int getDowntime() {
		return downtime;
	}
	public void setDowntime(int downtime) {
		this.downtime = downtime;
	}
	public String getAppVersionAndroid() {
		return appVersionAndroid;
	}
	public void setAppVersionAndroid(String appVersionAndroid) {
		this.appVersionAndroid = appVersionAndroid;
	}
	public String getStoreUrlAndroid() {
		return storeUrlAndroid;
	}
	public void setStoreUrlAndroid(String storeUrlAndroid) {
		this.storeUrlAndroid = storeUrlAndroid;
	}
	public int getMaxPickupTime() {
		return maxPickupTime;
	}
	public void setMaxPickupTime(int maxPickupTime) {
		this.maxPickupTime = maxPickupTime;
	}
	public List<Payment> getPayment() {
		return payment;
	}
	public void setPayment(List<Payment> payment) {
		this.payment = payment;
	}
	public int getAllowCorporateOnlyRegularCabType() {
		return allowCorporateOnlyRegularCabType;
	}
	public void setAllowCorporateOnlyRegularCabType(
			int allowCorporateOnlyRegularCabType) {
		this.allowCorporateOnlyRegularCabType = allowCorporateOnlyRegularCabType;
	}
	public List<ApproximatedFareForType> getLstCabTypes() {
		return lstCabTypes;
	}
	public void setLstCabTypes(List<ApproximatedFareForType> lstCabTypes) {
		this.lstCabTypes = lstCabTypes;
	}
	public int getShowPromotion() {
		return showPromotion;
	}
	public void setShowPromotion(int showPromotion) {
		this.showPromotion = showPromotion;
	}
	public int getShowFreeTravel() {
		return showFreeTravel;
	}
	public void setShowFreeTravel(int showFreeTravel) {
		this.showFreeTravel = showFreeTravel;
	}
		
	/**
	 * Returns the first payment whose default value is 1 and stops scanning there. If none is
	 * flagged, it falls back to the last corporate payment seen, or to index 0 when there is none;
	 * for [cash, corporate, card, corporate] with no flag, index 3 is chosen. Returns null for a
	 * null or empty list.
	 */
	public Payment getPaymentByDefault(){
		Payment bean = null;
		if(payment!=null && payment.size() > 0){
			int counter = 0;
			// Starts at 0 so the fallback lands on the first payment when no corporate entry
			// exists.
			int positionCorporate = 0;
			for(Payment p : payment){
				if(p.getDefaultValue() == 1){
					bean = p;
					break;
				}
				
				// Overwritten on each corporate match, which is why the last corporate entry wins.
				if(p.isCorporate()){
					positionCorporate = counter;
				}
				
				counter++;
			}
			
			if(bean == null){
				bean = payment.get(positionCorporate);
			}
			
			// When the chosen payment is corporate, its default cost center is stored as the
			// selected one. This changes the Payment object held in this list, so later readers of
			// that object see the selection.
			if(bean.isCorporate()){
				CostCenter cc = bean.getCostCenterByDefault();
				bean.setCostCenterSelected(cc);
			}
		}
		return bean;
	}
	
	/**
	 * Builds a fallback with one cash payment flagged as default, so getPaymentByDefault on it
	 * returns that payment; every other setting stays zero or null.
	 */
	public static LoadProperties getDefault(){
		LoadProperties load = new LoadProperties();
		List<Payment> payments = new ArrayList<Payment>();
		Payment pay = new Payment();
		pay.setDefaultValue(1);
		pay.setType("cash");
		pay.setName("Efectivo");
		payments.add(pay);
		load.setPayment(payments);
		return load;
	}
	
}
