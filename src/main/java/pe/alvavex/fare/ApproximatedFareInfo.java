/*
 * Aggregates one trip estimate: distance, duration, a few display strings and two lists of
 * per-type fares, one regular and one corporate. Neither list is ever null, because both fields
 * start empty and the setters swap null for an empty list. Getters hand out copies, while setters
 * keep the given list itself. The lookup methods scan a list for the first entry whose type equals
 * the key and return null when none matches.
 */
package pe.alvavex.fare;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold all available information about fares and time matrices for a source-destination
 * pair such as arrival times and average costs for all available types approximated based on
 * travel distance.
 */
public class ApproximatedFareInfo implements Serializable {

    private List<ApproximatedFareForType> types = new ArrayList<>();
    private List<ApproximatedFareForType> typesCorporate = new ArrayList<>();
    private int distanceInMeters;
    private int durationInSeconds;
    private String economyNonACFare;
    private String disclaimer;
    private String bookingFees;
    private String nightCharges;
    private String countryCode;

    /**
     * Linear scan where the first match wins among duplicates. Every entry must have a non-null
     * type, because equals is called on it. With the parser's list, "premium" matches the fourth
     * entry and "any" returns null.
     */
    public ApproximatedFareForType getFareInfoForType(String type) {
        for (ApproximatedFareForType fareForType : types) {
            if (fareForType.getType().equals(type)) {
                return fareForType;
            }
        }
        return null;
    }

    public ApproximatedFareForType getFareInfoForTypeCorporate(String type) {
        for (ApproximatedFareForType fareForType : typesCorporate) {
            if (fareForType.getType().equals(type)) {
                return fareForType;
            }
        }
        return null;
    }

    /**
     * Adding to or removing from the returned copy leaves this object unchanged. The entries are
     * shared, though, so setter calls on them do show up here.
     */
    public List<ApproximatedFareForType> getTypes() {
        return new ArrayList<>(types);
    }

    /**
     * Keeps the caller's list by reference, so later changes the caller makes to that list are
     * visible through this object.
     */
    public void setTypes(List<ApproximatedFareForType> types) {
        this.types = types == null ? new ArrayList<ApproximatedFareForType>() : types;
    }

    public List<ApproximatedFareForType> getTypesCorporate() {
        return new ArrayList<>(typesCorporate);
    }

    public void setTypesCorporate(List<ApproximatedFareForType> types) {
        this.typesCorporate = types == null ? new ArrayList<ApproximatedFareForType>() : types;
    }

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(int distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    public int getDurationInSeconds() {
        return durationInSeconds;
    }

    public void setDurationInSeconds(int durationInSeconds) {
        this.durationInSeconds = durationInSeconds;
    }

    public String getEconomyNonACFare() {
        return this.economyNonACFare;
    }

    public void setEconomyNonACFare(String economyNonACFare) {
        this.economyNonACFare = economyNonACFare;
    }

    public String getBookingFees() {
        return this.bookingFees;
    }

    public void setBookingFees(String bookingFees) {
        this.bookingFees = bookingFees;
    }

    public String getDisclaimer() {
        return this.disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public String getNightCharges() {
        return nightCharges;
    }

    public void setNightCharges(String nightCharges) {
        this.nightCharges = nightCharges;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
