/*
 * Holds the result of a nearest-cab search: the cab found, if any, and its distance stored as a
 * float in meters, read back as truncated whole meters or kilometers.
 */
package pe.alvavex.cabs;

import pe.alvavex.entity.SingleCabLocation;

public class ClosestCabInfo {
    private float distanceInMeters;
    private SingleCabLocation cabLocation;

    public void setDistanceInMeters(float distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    public void setCabLocation(SingleCabLocation cabLocation) {
        this.cabLocation = cabLocation;
    }

    public long getDistanceInMeters() {
        return (long) distanceInMeters;
    }

    /**
     * Truncates toward zero; e.g. 1999.6 m gives 1 km here, while getDistanceInMeters gives 1999.
     */
    public long getDistanceInKilometers() {
        return (long) (distanceInMeters / 1000.0);
    }

    /**
     * Call this only when anyTaxiAvailable is true; with no cab set it throws
     * NullPointerException.
     */
    public String getTypeOfClosestTaxi() {
        return cabLocation.getType();
    }

    public boolean anyTaxiAvailable() {
        return cabLocation != null;
    }
}
