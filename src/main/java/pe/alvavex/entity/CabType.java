/*
 * Holds the pricing and scheduling settings of one cab type: names, day and night fares, initial
 * fees, waiting fare, cancel and no-show costs, and the hours that mark day and night. It moves
 * between Android components as a Parcelable, so writeToParcel and the private Parcel constructor
 * must handle the same fields in the same order. It is also saved to disk with Java serialization.
 * saveObject and getObject share one file, cab_type in the app's files directory, so only the most
 * recently saved cab type is kept there, and any instance can read it back.
 */
package pe.alvavex.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/* CabType is a bean class which holds all the info on a particular cab type used for booking */
public class CabType implements Parcelable, Serializable {
	/**
	 * Kept at 1 so a file written by saveObject can still be read after compatible field changes;
	 * a stored file that no longer matches the class makes getObject return null.
	 */
	private static final long serialVersionUID = 1L;

	String id;
    String country;
    String city;
    String category;
    String displayCategoryName;
    double dayFare;
    double nightFare;
    int initialFeeDay;
    int initialFeeNight;
    double minDistance;
    String distanceUnit;
    String currency;
    String cabModels;  //as informative 
    double fee;
    int availability;
    int startDayHr, startNightHr;
    String language;
    int imageID; //locally specified imageID
    double noShowCost;
    double cancelCost;
    int alarm;
    
    int minHrsToAcceptJob = -1; //-1 means not set
    
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;  
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeString(id);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeString(category);
        dest.writeString(displayCategoryName);
        dest.writeString(currency);
        dest.writeString(distanceUnit);
        dest.writeString(language);
        dest.writeString(cabModels);

        dest.writeDouble(dayFare);
        dest.writeDouble(nightFare);
        dest.writeDouble(minDistance);
        dest.writeDouble(fee);
        dest.writeDouble(cancelCost);
        dest.writeDouble(noShowCost);

        dest.writeInt(initialFeeDay);
        dest.writeInt(initialFeeNight);
        dest.writeInt(availability);
        dest.writeInt(startDayHr);
        dest.writeInt(startNightHr);
        dest.writeInt(imageID);
        dest.writeInt(alarm);
        dest.writeInt(minHrsToAcceptJob);
        // waitingFare and waitingTime are declared further down the class but are written last,
        // matching the last two reads in the constructor.
        dest.writeInt(waitingFare);
        dest.writeInt(waitingTime);
        
    }
    
    /**
     * Android rebuilds a CabType from a parcel through this creator; createFromParcel delegates to
     * the private constructor, and newArray only allocates an empty typed array.
     */
    public static final Parcelable.Creator<CabType> CREATOR = new Parcelable.Creator<CabType>() {

        @Override
        public CabType createFromParcel(Parcel source) {
            return new CabType(source);
        }
        
        @Override
        public CabType[] newArray(int size) {
            return new CabType[size];
        }
    };
    
    /**
     * Mirror of writeToParcel: each read must take the same type at the same position as its
     * matching write.
     */
    private CabType(Parcel source) {
        id = source.readString();
        country = source.readString();
        city = source.readString();
        category = source.readString();
        displayCategoryName = source.readString();
        currency = source.readString();
        distanceUnit = source.readString();
        language = source.readString();
        cabModels = source.readString();
        
        dayFare = source.readDouble();
        nightFare = source.readDouble();
        minDistance = source.readDouble();
        fee = source.readDouble();
        cancelCost = source.readDouble();
        noShowCost = source.readDouble();

        initialFeeDay = source.readInt();
        initialFeeNight = source.readInt();
        availability = source.readInt();
        startDayHr = source.readInt();
        startNightHr = source.readInt();
        imageID = source.readInt();
        alarm = source.readInt();
        minHrsToAcceptJob = source.readInt();
        waitingFare=source.readInt();
        waitingTime=source.readInt();
    }
    
    
    /**
     * Leaves every field at its Java default except minHrsToAcceptJob, which starts at -1.
     */
    public CabType() {
    }
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    public String getDisplayCategoryName() {
        return displayCategoryName;
    }
    public void setDisplayCategoryName(String displayCategoryName) {
        this.displayCategoryName = displayCategoryName;
    }
    public double getDayFare() {
        return dayFare;
    }
    public void setDayFare(double dayFare) {
        this.dayFare = dayFare;
    }
    public double getNightFare() {
        return nightFare;
    }
    public void setNightFare(double nightFare) {
        this.nightFare = nightFare;
    }
    public double getMinDistance() {
        return minDistance;
    }
    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }
    public String getDistanceUnit() {
        return distanceUnit;
    }
    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }
    public String getCurrency() {
        return currency;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public double getFee() {
        return fee;
    }
    public void setFee(double fee) {
        this.fee = fee;
    }
    public int getAvailability() {
        return availability;
    }
    public void setAvailability(int availability) {
        this.availability = availability;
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

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getImageID() {
        return imageID;
    }

    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    public double getNoShowCost() {
        return noShowCost;
    }

    public void setNoShowCost(double noShowCost) {
        this.noShowCost = noShowCost;
    }

    public double getCancelCost() {
        return cancelCost;
    }

    public void setCancelCost(double cancelCost) {
        this.cancelCost = cancelCost;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public int getMinHrsToAcceptJob() {
        // Turns the unset marker -1 into 999, so an unset limit reads as a large number of hours;
        // a stored -1 returns 999, while a stored 0 returns 0.
        return (minHrsToAcceptJob == -1) ? 999 : minHrsToAcceptJob;
    }

    public void setMinHrsToAcceptJob(int minHrsToAcceptJob) {
        this.minHrsToAcceptJob = minHrsToAcceptJob;
    }
    
    /**
     * The check is null-safe, exact and case-sensitive, so a null language or a differently cased
     * value such as english gives false.
     */
    public boolean isEnglish() {
    	String language = getLanguage();
    	return language != null && language.equals("English");
    }

	public String getCabModels() {
		return cabModels;
	}

	public void setCabModels(String cabModels) {
		this.cabModels = cabModels;
	}
    
    /**
     * Returns the int fee widened to double, unlike getInitialFeeNight, which returns int; the
     * setter takes int, so only whole values are stored.
     */
    public double getInitialFeeDay()
    {
    	return initialFeeDay;
    }

    public void setInitialFeeDay(int initialFeeDay)
    {
    	this.initialFeeDay = initialFeeDay;
    }
    
    public int getInitialFeeNight()
    {
    	return initialFeeNight;
    }
    
    public void setInitialFeeNight(int initialFeeNight)
    {
    	this.initialFeeNight = initialFeeNight;
    }
    
    /**
     * Declared apart from the other fields but still parceled as the last two ints and included in
     * serialization.
     */
    int waitingFare;
    int waitingTime;
	public int getWaitingFare() {
		return waitingFare;
	}

	public void setWaitingFare(int waitingFare) {
		this.waitingFare = waitingFare;
	}

	public int getWaitingTime() {
		return waitingTime;
	}

	public void setWaitingTime(int waitingTime) {
		this.waitingTime = waitingTime;
	}
	
	/**
	 * Serializes this whole object to cab_type in the app's files directory, replacing any earlier
	 * file, and returns true on success. On any exception it returns false and, after closing the
	 * streams, deletes the file so that a partly written object is not left for getObject.
	 */
	public boolean saveObject(Context context) {
    	boolean status = true;
        File suspend_f = new File(context.getFilesDir(), "cab_type");
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try
		{
			fos = new FileOutputStream(suspend_f);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
		}
		catch(Exception ex)
		{
			status = false;
		}
		finally
		{
			try
			{
				// The object stream is closed before the file stream so its buffered bytes reach
				// the file; the delete runs only after both are closed.
				if (oos != null)   oos.close();
				if (fos != null)   fos.close();
		        if (!status)       suspend_f.delete();
			}
			catch(Exception ex)
			{
				/* do nothing */
			}
		}
        return status;
	}
	
	/**
	 * Reads back whatever saveObject last stored and returns it as a separate instance, so the
	 * receiver's own fields play no part. Returns null when the file is missing or unreadable, or
	 * when it holds something other than a CabType, because every exception is swallowed.
	 */
	public CabType getObject(Context context)
	{
		CabType zone = null;
        File suspend_f = new File(context.getFilesDir(), "cab_type");
		FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;

		try
		{
			fileIn   = new FileInputStream(suspend_f);
			objectIn = new ObjectInputStream(fileIn);
	    	zone     = (CabType)objectIn.readObject();
		}
		catch(Exception ex)
		{
			ex.getMessage();
		}
		finally
		{
			try
			{
				if(fileIn   != null) fileIn.close();
				if(objectIn != null) objectIn.close();
			}
			catch(Exception ex)
			{
				/* do nothing */
			}
		}
	    return  zone;		
    }
}
