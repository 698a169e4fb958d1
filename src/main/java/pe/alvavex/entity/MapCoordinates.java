/*
 * Holds a latitude and longitude as doubles, turns them into a maps LatLng on request, and passes
 * them through a Parcel as two doubles.
 */
package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Parcelable latitude/longitude pair in degrees; both default to 0 until set.
 */
public class MapCoordinates implements Parcelable {
    private double latitude;
    private double longitude;

    public MapCoordinates() {
    }

    /**
     * Reads latitude and then longitude, the order writeToParcel writes them; swapping the two
     * would turn 12.0, -77.0 into -77.0, 12.0.
     */
    private MapCoordinates(Parcel source) {
        latitude = source.readDouble();
        longitude = source.readDouble();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Builds a new LatLng on each call, so later setter calls leave one already handed out
     * unchanged; LatLng clamps latitude into -90..90 and wraps longitude, so 190 becomes -170.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Parcelable.Creator<MapCoordinates> CREATOR = new Parcelable.Creator<MapCoordinates>() {
        @Override
        public MapCoordinates createFromParcel(Parcel source) {
            return new MapCoordinates(source);
        }

        @Override
        public MapCoordinates[] newArray(int size) {
            return new MapCoordinates[size];
        }
    };
}
