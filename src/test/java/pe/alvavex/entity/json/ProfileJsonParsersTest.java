/*
 * Checks that customer, city and payment data survive the ways the app moves them: Parcelable
 * extras in a Bundle, the JSON sent to the server, and parsing back. The payment test also checks
 * that a chosen cost center and its comment survive two separate parcel round trips.
 */
package pe.alvavex.entity.json;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pe.alvavex.entity.City;
import pe.alvavex.entity.CostCenter;
import pe.alvavex.entity.Customer;
import pe.alvavex.entity.Payment;

@RunWith(RobolectricTestRunner.class)
public class ProfileJsonParsersTest {

    @Test
    public void customerHandedOnAsExtraAndSentToServerParsesBack() throws Exception {
        Customer customer = new Customer();
        customer.setName("Ana Torres");
        customer.setPhone("+51987654321");
        customer.setEmail("ana@example.com");
        customer.setPassword("secreto123");
        customer.setCity("Lima");
        Bundle extras = new Bundle();
        // The customer goes into a Bundle and the Bundle into a Parcel, the way an Intent extra
        // would travel.
        extras.putParcelable("customer_signup", customer);
        Parcel parcel = Parcel.obtain();
        extras.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The class loader lets the Bundle rebuild the Customer from the parcel.
        Customer received = parcel.readBundle(Customer.class.getClassLoader()).getParcelable("customer_signup");
        parcel.recycle();

        // The five extra arguments are fixed strings here, and only the customer fields are
        // checked.
        JSONObject sent = new CustomerJsonParser().toJSON(received, "PE", "Pixel", "dev-1", "es", "14");
        Customer back = new CustomerJsonParser().parse(sent);

        // The password and city must reach the outgoing JSON even after the parcel trip.
        assertEquals("secreto123", sent.getString("password"));
        assertEquals("Lima", sent.getString("city"));
        assertEquals("Ana Torres", back.getName());
        assertEquals("+51987654321", back.getPhone());
        assertEquals("ana@example.com", back.getEmail());
    }

    @Test
    public void cityRoundTrip() throws Exception {
        City city = new City();
        city.setName("Arequipa");
        CityJsonParser parser = new CityJsonParser();

        assertEquals("Arequipa", parser.parse(parser.asJson(city)).getName());
    }

    @Test
    public void corporatePaymentKeepsChosenCostCenterAndCommentThroughParcels() throws Exception {
        Payment payment = new PaymentJsonParser().parse(new JSONObject("{\"img\":\"corp.png\",\"name\":\"Empresa\","
                + "\"type\":\"corporate\",\"default\":0,\"cost_center\":["
                + "{\"id\":\"cc1\",\"code\":\"A-01\",\"description\":\"Ventas\",\"default\":0},"
                + "{\"id\":\"cc2\",\"code\":\"B-02\",\"description\":\"Logistica\",\"default\":1}]}"));
        CostCenterJsonParser parser = new CostCenterJsonParser();
        // cc2 has default 1, so getCostCenterByDefault is expected to pick it, and the asJson and
        // parse round trip must keep its code, description and default.
        CostCenter chosen = parser.parse(parser.asJson(payment.getCostCenterByDefault()));
        assertEquals("B-02", chosen.getCode());
        assertEquals("Logistica", chosen.getDescription());
        assertEquals(1, chosen.getDefaultValue());

        // The comment is set only after the JSON round trip, so only the parcel path carries it.
        chosen.setComment("Proyecto 7");
        payment.setCostCenterSelected(throughParcel(chosen, CostCenter.CREATOR));
        Payment back = throughParcel(payment, Payment.CREATOR);

        assertEquals(2, back.getCostCenter().size());
        assertEquals("cc2", back.getCostCenterSelected().getId());
        assertEquals("Proyecto 7", back.getCostCenterSelected().getComment());
    }

    /**
     * Writes the value, rewinds to position 0 so the creator reads from the start, and recycles
     * the parcel once the copy is built.
     */
    private static <T extends android.os.Parcelable> T throughParcel(T value, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T back = creator.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }
}
