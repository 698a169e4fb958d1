/*
 * Holds a route as an ordered list of map points with a distance and two estimated times, and lets
 * it pass between Android components as a Parcel. writeToParcel writes the points, distance,
 * pickup time and arrival time in that order, and CREATOR hands the parcel to the private
 * constructor, which reads them back in the same order.
 */
package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Route implements Parcelable {
    private List<MapCoordinates> pointsList;
    private int distance;
    /**
     * Both estimates start at zero, and they come back as zero after parceling when no setter was
     * called.
     */
    private long estimatedPickupTime = 0;
    private long estimatedArrivalTime = 0;

    public Route() {
        pointsList = new ArrayList<MapCoordinates>();
    }

    /**
     * The reads must keep the order and types of writeToParcel; swapping any two would shift every
     * later field, for example putting the pickup time into distance.
     */
    private Route(Parcel parcel) {
        pointsList = new ArrayList<MapCoordinates>();
        parcel.readTypedList(pointsList, MapCoordinates.CREATOR);
        distance = parcel.readInt();
        estimatedPickupTime = parcel.readLong();
        estimatedArrivalTime = parcel.readLong();
    }

    /**
     * Points keep insertion order, and duplicates are kept as separate entries.
     */
    public void addPoint(MapCoordinates location) {
        pointsList.add(location);
    }

    public void addAllPoints(List<MapCoordinates> list) {
        pointsList.addAll(list);
    }

    /**
     * Returns the live list rather than a copy, so a caller that adds to it changes this route and
     * what is later written to a parcel.
     */
    public List<MapCoordinates> getPointsList() {
        return pointsList;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public long getEstimatedPickupTime() {
        return estimatedPickupTime;
    }

    public void setEstimatedPickupTime(long estimatedPickupTime) {
        this.estimatedPickupTime = estimatedPickupTime;
    }

    public long getEstimatedArrivalTime() {
        return estimatedArrivalTime;
    }

    public void setEstimatedArrivalTime(long estimatedArrivalTime) {
        this.estimatedArrivalTime = estimatedArrivalTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(pointsList);
        dest.writeInt(distance);
        dest.writeLong(estimatedPickupTime);
        dest.writeLong(estimatedArrivalTime);
    }

    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel parcel) {
            return new Route(parcel);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };
}
