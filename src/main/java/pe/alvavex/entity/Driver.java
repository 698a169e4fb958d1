/*
 * Carries the details of one driver and car, with the country phone code, currency and day and
 * night start hours preset to default values. It moves between Android components as a Parcelable,
 * so writeToParcel and the private Parcel constructor must list the fields in the same order.
 * getPhone is the only accessor that derives its result: it adds the country code to numbers that
 * lack a leading plus.
 */
package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;

/* Info about a driver set after accepting job */
public class Driver implements Parcelable {
	private String name;
	private String phone;
	private String cabId;
	private String car;
	private String registration;
	private int smsBased;
	private int inactive;
	private String cabType;
	private String displayCategoryName;
	private String companyName;
    /**
     * These two hours, and the country code and currency below, start with defaults that hold
     * until a setter runs; a parcel round trip carries whatever value is current, default or not.
     */
    private int startDayHr=5;
    private int startNightHr=23;
    private String countryPhoneCode = "+91"; //default country code
    private String currency = "RS";
    private String driverImageLink;
    private String carRerence;
    private String carPlate;
    private String carYear;
    private String carColor;
    private String carImageLink;
    
    /**
     * Leaves every field null or zero except the four preset ones.
     */
    public Driver() {
	}
	
	@Override
	public int describeContents() {
		 return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(name);
		dest.writeString(phone);
		dest.writeString(cabId);
		dest.writeString(car);
		dest.writeString(registration);
		dest.writeString(cabType);
		dest.writeInt(smsBased);
		dest.writeString(displayCategoryName);
		dest.writeString(companyName);
		dest.writeInt(startDayHr);
		dest.writeInt(startNightHr);
		dest.writeString(countryPhoneCode);
		dest.writeString(currency);
		dest.writeString(driverImageLink);
		dest.writeString(carRerence);
		dest.writeString(carPlate);
		dest.writeString(carYear);
		dest.writeString(carColor);
		dest.writeString(carImageLink);
	}
	
	/**
	 * Android rebuilds a Driver through this creator, which delegates to the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Driver> CREATOR = new Parcelable.Creator<Driver>() {

        @Override
        public Driver createFromParcel(Parcel source) {
            return new Driver(source);
        }
        
        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, and the values read replace the
     * field defaults.
     */
    private Driver(Parcel source)
    {
    	name              = source.readString();
    	phone             = source.readString();
    	cabId             = source.readString();
    	car               = source.readString();
    	registration      = source.readString();
    	cabType           = source.readString();
    	smsBased          = source.readInt();
    	displayCategoryName      = source.readString();
    	companyName       = source.readString();
        startDayHr        = source.readInt();
        startNightHr      = source.readInt();
        countryPhoneCode  = source.readString();
        currency          = source.readString();
        driverImageLink   = source.readString();
        carRerence        = source.readString();
        carPlate          = source.readString();
        carYear           = source.readString();
        carColor          = source.readString();
        carImageLink      = source.readString();
    }
    
    
	public String getCabType() {
		return cabType;
	}

	public void setCabType(String cabType) {
		this.cabType = cabType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		// Returns the number as stored if it already begins with +, and otherwise prefixes
		// countryPhoneCode; with the default code, 9876543210 becomes +919876543210. The phone
		// must be set first, because its value is dereferenced.
		return (phone.startsWith("+")) ? phone : countryPhoneCode + phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCabId() {
		return cabId;
	}

	public void setCabId(String cabId) {
		this.cabId = cabId;
	}

	public String getCar() {
		return car;
	}

	public void setCar(String car) {
		this.car = car;
	}

	public String getRegistration() {
		return registration;
	}

	public void setRegistration(String registration) {
		this.registration = registration;
	}

	public int getSMSBased() {
		return smsBased;
	}

	public void setSmsBased(int smsBased) {
		this.smsBased = smsBased;
	}

	public int getInactive() {
		return inactive;
	}

	public void setInactive(int inactive) {
		this.inactive = inactive;
	}

	public String getDisplayCategoryName() {
		return displayCategoryName;
	}

	public void setDisplayCategoryName(String displayCategoryName) {
		this.displayCategoryName = displayCategoryName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public int getStartDayHr() {
		return startDayHr;
	}

	public void setStartDayHr(int startDayHr) {
		this.startDayHr = startDayHr;
	}

	public int getStartNightHr() {
		return startNightHr;
	}

	public void setStartNightHr(int startNightHr) {
		this.startNightHr = startNightHr;
	}

	public String getCountryPhoneCode() {
		return countryPhoneCode;
	}

	/**
	 * getPhone reads this on every call, so changing it changes how stored numbers without a
	 * leading + are returned.
	 */
	public void setCountryPhoneCode(String countryPhoneCode) {
		this.countryPhoneCode = countryPhoneCode;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getDriverImageLink() {
		return driverImageLink;
	}

	public void setDriverImageLink(String driverImageLink) {
		this.driverImageLink = driverImageLink;
	}

	public String getCarRerence() {
		return carRerence;
	}

	public void setCarRerence(String carRerence) {
		this.carRerence = carRerence;
	}

	public String getCarYear() {
		return carYear;
	}

	public void setCarYear(String carYear) {
		this.carYear = carYear;
	}

	public String getCarPlate() {
		return carPlate;
	}

	public void setCarPlate(String carPlate) {
		this.carPlate = carPlate;
	}

	public String getCarColor() {
		return carColor;
	}

	public void setCarColor(String carColor) {
		this.carColor = carColor;
	}

	public String getCarImageLink() {
		return carImageLink;
	}

	public void setCarImageLink(String carImageLink) {
		this.carImageLink = carImageLink;
	}
}
