/*
 * Callback for receiving a downloaded batch of cab positions along with the cab type string that
 * was requested.
 */
package pe.alvavex.cabs;

import java.util.List;

import pe.alvavex.entity.SingleCabLocation;

public interface CabLocationsListener {
    public void onNewCabsPositions(List<SingleCabLocation> cabLocations, String type);
}
