/*
 * Bundles a place's id, description, reference, optional map coordinates and the user's current
 * country and city, and passes all six through a Parcel. The coordinate getters all delegate to
 * the nested MapCoordinates, which the three-argument constructor creates and the no-argument
 * constructor leaves null until setMapCoordinates is called. writeToParcel and the private
 * constructor share one field order, and CREATOR is how the platform rebuilds an instance from a
 * Parcel.
 */
package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Parcelable address with its coordinates. The user's current country and city travel with it
 * when it was built from the device's own position.
 */
public class Place implements Parcelable {
    private String id;
    private String description;
    private String reference;
    private MapCoordinates mapCoordinates;
    private String userCurrentCountry;
    private String userCurrentCity;

    public Place() {
    }

    /**
     * Wraps the two degree values in a new MapCoordinates; id, reference and the user's country
     * and city stay null.
     */
    public Place(String description, double latitude, double longitude) {
        this.description = description;
        MapCoordinates coords = new MapCoordinates();
        coords.setLatitude(latitude);
        coords.setLongitude(longitude);
        this.mapCoordinates = coords;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private Place(Parcel source) {
        id = source.readString();
        description = source.readString();
        reference = source.readString();
        // The class loader lets the nested parcelable's class be found; a null written by
        // writeToParcel reads back as null, so a Place without coordinates survives the trip.
        mapCoordinates = source.readParcelable(MapCoordinates.class.getClassLoader());
        userCurrentCountry = source.readString();
        userCurrentCity = source.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public MapCoordinates getMapCoordinates() {
        return mapCoordinates;
    }

    /**
     * Keeps the given instance itself, so later changes made to it show through this place.
     */
    public void setMapCoordinates(MapCoordinates mapCoordinates) {
        this.mapCoordinates = mapCoordinates;
    }

    /**
     * Throws NullPointerException while no coordinates are set, like getLatitude and
     * getLongitude.
     */
    public LatLng getLatLng() {
        return mapCoordinates.getLatLng();
    }

    public double getLatitude() {
        return mapCoordinates.getLatitude();
    }

    public double getLongitude() {
        return mapCoordinates.getLongitude();
    }

    public String getUserCurrentCountry() {
        return userCurrentCountry;
    }

    public void setUserCurrentCountry(String userCurrentCountry) {
        this.userCurrentCountry = userCurrentCountry;
    }

    public String getUserCurrentCity() {
        return userCurrentCity;
    }

    public void setUserCurrentCity(String userCurrentCity) {
        this.userCurrentCity = userCurrentCity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(description);
        dest.writeString(reference);
        // Passes the flags on to the nested MapCoordinates; writeParcelable writes its class name
        // before its two doubles, which readParcelable then uses to find its creator.
        dest.writeParcelable(mapCoordinates, flags);
        dest.writeString(userCurrentCountry);
        dest.writeString(userCurrentCity);
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
