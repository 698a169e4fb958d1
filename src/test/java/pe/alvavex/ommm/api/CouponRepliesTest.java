/*
 * Checks how coupon replies become objects along three paths: the hand-written JSON parsers, a
 * Parcel round trip of parsed share messages, and Retrofit's Gson converter reading raw bodies.
 * Every input is built inline, so no network is involved.
 */
package pe.alvavex.ommm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pe.alvavex.entity.Coupon;
import pe.alvavex.entity.MyCoupon;
import pe.alvavex.entity.json.MyCouponResponseJsonParser;

import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

@RunWith(RobolectricTestRunner.class)
public class CouponRepliesTest {

    @Test
    public void accountCouponsReply() throws Exception {
        // The second coupon sends nulls for amount and valid and leaves out the other keys, to
        // exercise the parser's defaults.
        AccountCouponResponse reply = new AccountCouponResponseJsonParser().parse(new JSONObject("{\"my_coupon\":\"ana10\","
                + "\"ommm_credit\":\"12.50\",\"coupons\":["
                + "{\"id\":\"k1\",\"amount\":\"10.00\",\"balance\":\"4.50\",\"coupon_code\":\"BIENVENIDO\",\"description\":\"Primer viaje\","
                + "\"payment_instructions\":null,\"title\":\"Bienvenida\",\"type\":\"amount\",\"type_benefit\":\"discount\","
                + "\"user_id\":\"c1\",\"valid\":true,\"end_on\":\"31/12/2026\"},"
                + "{\"id\":\"k2\",\"amount\":null,\"coupon_code\":\"VERANO\",\"valid\":null}]}"));

        assertEquals("ana10", reply.getMyCoupon());
        // The string "12.50" must arrive as a BigDecimal of the same scale, because
        // BigDecimal.equals compares scale and 12.5 would not match.
        assertEquals(new BigDecimal("12.50"), reply.getOmmmCredit());
        assertEquals(2, reply.getCoupons().size());
        CouponResponse first = reply.getCoupons().get(0);
        assertEquals("k1", first.getId());
        assertEquals(new BigDecimal("10.00"), first.getAmount());
        assertEquals(new BigDecimal("4.50"), first.getBalance());
        assertEquals("BIENVENIDO", first.getCouponCode());
        assertEquals("Primer viaje", first.getDescription());
        // A JSON null for payment_instructions becomes "".
        assertEquals("", first.getPaymentInstructions());
        assertEquals("Bienvenida", first.getTitle());
        assertEquals("amount", first.getType());
        assertEquals("discount", first.getTypeBenefit());
        assertEquals("c1", first.getUserId());
        assertTrue(first.isValid());
        assertEquals("31/12/2026", first.getEndOn());
        CouponResponse second = reply.getCoupons().get(1);
        // A null amount defaults to zero with scale 1, so the parser must yield exactly 0.0, not 0
        // or 0.00.
        assertEquals(new BigDecimal("0.0"), second.getAmount());
        // A null valid reads as false.
        assertFalse(second.isValid());
    }

    @Test
    public void myCouponShareMessagesSurviveAParcel() throws Exception {
        MyCoupon parsed = new MyCouponResponseJsonParser().parse(new JSONObject("{\"coupon_code\":\"ANA10\","
                + "\"created_at\":1700000000,\"valid\":true,\"expiration_date\":\"31/12/2026\",\"description\":\"Invita y gana\","
                + "\"facebook\":{\"title\":\"Viaja gratis\",\"message\":\"Usa ANA10\",\"image_link\":\"https://example.com/fb.png\"},"
                + "\"twitter\":{\"message\":\"Usa ANA10 #taxi\"},\"generic\":null}"));

        // Reading back needs the position rewound to 0 after writing, and recycle returns the
        // Parcel to the pool once the copy exists.
        Parcel parcel = Parcel.obtain();
        parsed.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MyCoupon back = MyCoupon.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("ANA10", back.getCoupon_code());
        assertEquals("Viaja gratis", back.getFacebook().getTitle());
        assertEquals("Usa ANA10", back.getFacebook().getMessage());
        assertEquals("https://example.com/fb.png", back.getFacebook().getImage_link());
        assertEquals("Usa ANA10 #taxi", back.getTwitter().getMessage());
        // Twitter had no title in the JSON, and it stays null after the round trip rather than
        // becoming "".
        assertNull(back.getTwitter().getTitle());
        // The JSON null generic block comes back as null.
        assertNull(back.getGeneric());
    }

    @Test
    public void couponServiceBodiesAsRetrofitReadsThem() throws Exception {
        GsonConverter converter = new GsonConverter(new Gson());

        // Fully qualified because this test's own package also has a CouponResponse class, and the
        // cast is needed because fromBody returns Object.
        pe.alvavex.entity.CouponResponse list = (pe.alvavex.entity.CouponResponse) converter.fromBody(json("{\"coupons\":["
                + "{\"coupon_code\":\"BIENVENIDO\",\"amount\":10.5,\"title\":\"Bienvenida\",\"description\":\"Primer viaje\",\"end_on\":\"31/12/2026\"}]}"),
                pe.alvavex.entity.CouponResponse.class);
        Coupon coupon = list.getCoupons().get(0);
        assertEquals("BIENVENIDO", coupon.getCoupon_code());
        // Gson reads the JSON number 10.5 straight into a BigDecimal.
        assertEquals(new BigDecimal("10.5"), coupon.getAmount());
        assertEquals("Bienvenida", coupon.getTitle());
        assertEquals("Primer viaje", coupon.getDescription());
        assertEquals("31/12/2026", coupon.getEnd_on());

        MyCoupon mine = (MyCoupon) converter.fromBody(json("{\"coupon_code\":\"ANA10\",\"in_app_description\":\"Invita y gana\","
                + "\"facebook\":{\"title\":\"Viaja gratis\",\"message\":\"Usa ANA10\",\"image_link\":\"https://example.com/fb.png\"}}"),
                MyCoupon.class);
        // Through Gson the description comes from in_app_description, whereas the parser test
        // above sent description.
        assertEquals("Invita y gana", mine.getDescription());
        assertEquals("https://example.com/fb.png", mine.getFacebook().getImage_link());
    }

    /**
     * Wraps a string as the body Retrofit hands the converter, encoded as UTF-8 to match the
     * charset named in the MIME type.
     */
    private static TypedByteArray json(String body) {
        return new TypedByteArray("application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
