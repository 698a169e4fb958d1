package pe.alvavex.entity;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where one cab is and what it is: its type, its availability status and, when the server names
 * one, the image to draw it with (0 = none).
 */
public class SingleCabLocation {
    /**
     * Null for a cab without a location; check it before calling getLatLng.
     */
    private MapCoordinates coordinates;
    /**
     * Kept as the server's text, without parsing.
     */
    private String availabilityStatus;
    /**
     * Named as the server's key. An int left unset stays 0, which means no image.
     */
    private int image_id;
    private String type;

    public MapCoordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(MapCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * Throws NullPointerException for a cab that came without a location.
     */
    public LatLng getLatLng() {
        return coordinates.getLatLng();
    }

    public String getAvailabilityStatus() {
        return availabilityStatus;
    }

    public void setAvailabilityStatus(String availabilityStatus) {
        this.availabilityStatus = availabilityStatus;
    }

    public int getImage_id() {
        return image_id;
    }

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
