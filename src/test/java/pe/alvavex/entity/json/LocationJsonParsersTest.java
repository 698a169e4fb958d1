/*
 * Checks the location parsers against replies shaped as the server sends them, and checks an Order
 * passed through a Parcel. Each test builds its input inline and compares plain fields and LatLng
 * values, which match only when both coordinates are equal.
 */
package pe.alvavex.entity.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pe.alvavex.entity.Order;
import pe.alvavex.entity.Place;
import pe.alvavex.entity.SingleCabLocation;

@RunWith(RobolectricTestRunner.class)
public class LocationJsonParsersTest {

    @Test
    public void favouritePostedAsJsonIsReadBackWithTheIdTheServerGaveIt() throws Exception {
        Place place = new Place("Av. Larco 345, Miraflores", -12.1211, -77.0297);
        place.setReference("ref-larco");
        // The place is turned into JSON and reparsed from its text, and then it is given the id
        // the server assigns on saving.
        JSONObject stored = new JSONObject(new PlaceJsonParser().asJson(place).toString());
        stored.put("id", "fav-1");

        Place back = new PlaceJsonParser().parse(stored);

        assertEquals("fav-1", back.getId());
        assertEquals("Av. Larco 345, Miraflores", back.getDescription());
        assertEquals("ref-larco", back.getReference());
        assertEquals(new LatLng(-12.1211, -77.0297), back.getLatLng());
    }

    @Test
    public void travelListNestsCoordinatesUnderLocation() throws Exception {
        JSONArray reply = new JSONArray("["
                + "{\"id\":\"t1\",\"address\":\"Aeropuerto\",\"location\":{\"latitude\":-12.0219,\"longitude\":-77.1143}},"
                + "{\"id\":\"t2\",\"address\":\"Plaza de Armas\",\"location\":{\"latitude\":-12.0464,\"longitude\":-77.0302}}]");

        // PlaceJsonParser2 reads the coordinates from a nested location object and the description
        // from address.
        List<Place> places = new JsonArrayParser<Place>().getParsedArray(reply, new PlaceJsonParser2());

        assertEquals(2, places.size());
        assertEquals("t2", places.get(1).getId());
        assertEquals("Plaza de Armas", places.get(1).getDescription());
        assertEquals(new LatLng(-12.0464, -77.0302), places.get(1).getLatLng());
    }

    @Test
    public void cabsReplyComesInMicroDegreesWithStatusDefaultingToOne() throws Exception {
        // Coordinates come as integers scaled by a million: -12121100 / 1,000,000 = -12.1211,
        // which is what the first assertion expects.
        JSONArray reply = new JSONArray("["
                + "{\"current_location\":{\"latitude\":-12121100,\"longitude\":-77029700},\"current_status\":\"2\",\"image_id\":3,\"cab_type\":\"sedan\"},"
                + "{\"current_location\":{\"latitude\":-12046400,\"longitude\":-77030200},\"cab_type\":\"van\"}]");

        // The second cab has no current_status and no image_id.
        List<SingleCabLocation> cabs = new JsonArrayParser<SingleCabLocation>().getParsedArray(reply, new CabLocationJsonParser());

        assertEquals(new LatLng(-12.1211, -77.0297), cabs.get(0).getLatLng());
        assertEquals("2", cabs.get(0).getAvailabilityStatus());
        assertEquals(3, cabs.get(0).getImage_id());
        assertEquals("sedan", cabs.get(0).getType());
        assertEquals(new LatLng(-12.0464, -77.0302), cabs.get(1).getLatLng());
        // The missing status is expected to read as 1, given as text.
        assertEquals("1", cabs.get(1).getAvailabilityStatus());
        assertEquals("van", cabs.get(1).getType());
    }

    @Test
    public void orderCarriesItsPlacesThroughAParcel() {
        Place start = new Place("Av. Larco 345", -12.1211, -77.0297);
        start.setId("p1");
        start.setReference("ref-larco");
        start.setUserCurrentCountry("Peru");
        start.setUserCurrentCity("Lima");
        Order order = new Order();
        order.setStartLocation(start);
        order.setEndLocation(new Place("Plaza de Armas", -12.0464, -77.0302));

        // Writes the order out and reads it back through the Order creator, then checks that each
        // nested place keeps every field set on it.
        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        // Reading starts where writing ended unless the position is first reset to zero.
        parcel.setDataPosition(0);
        Order back = Order.CREATOR.createFromParcel(parcel);
        // Recycled only after createFromParcel, since the read needs the parcel's data.
        parcel.recycle();

        Place startBack = back.getStartLocation();
        assertEquals("p1", startBack.getId());
        assertEquals("Av. Larco 345", startBack.getDescription());
        assertEquals("ref-larco", startBack.getReference());
        assertEquals(new LatLng(-12.1211, -77.0297), startBack.getLatLng());
        assertEquals("Peru", startBack.getUserCurrentCountry());
        assertEquals("Lima", startBack.getUserCurrentCity());
        assertEquals(new LatLng(-12.0464, -77.0302), back.getEndLocation().getLatLng());
        // Never set on the order, so it must come back as null.
        assertNull(back.getStartGpsLocation());
    }
}
