/*
 * Turns a coupon JSON object into a MyCoupon, copying only the keys that are present. Text fields
 * turn a JSON null into an empty string. Numeric and boolean fields skip a null and keep the
 * object's default. The three optional nested share objects (facebook, twitter and generic) are
 * each read the same way into a ShareMessage, which is attached only when its key is present and
 * non-null. The parser holds no fields, so one instance can be reused across calls.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.MyCoupon;
import pe.alvavex.entity.ShareMessage;

public class MyCouponResponseJsonParser implements JsonParser<MyCoupon> {

    /**
     * Keys expected in the top-level coupon object; the title, message and image_link keys are
     * looked up inside each nested share object instead.
     */
    public static final String BALANCE = "balance";
    public static final String COUPON_CODE = "coupon_code";
    public static final String CREATED_AT = "created_at";
    public static final String VALID = "valid";
    public static final String END_ON = "end_on";
    public static final String EXPIRATION_DATE = "expiration_date";
    public static final String DESCRIPTION = "description";
    public static final String SHARE_MESSAGE_TITLE = "title";
    public static final String SHARE_MESSAGE_MESSAGE = "message";
    public static final String SHARE_MESSAGE_IMAGE_LINK = "image_link";
    public static final String SHARE_MESSAGE_GENERIC = "generic";
    public static final String SHARE_MESSAGE_FACEBOOK = "facebook";
    public static final String SHARE_MESSAGE_TWITTER = "twitter";


    @Override
    public MyCoupon parse(JSONObject json) throws JSONException {
        MyCoupon response = new MyCoupon();

        if (json.has(COUPON_CODE)) {
            // A null coupon code becomes "" rather than null, so callers get a string whenever the
            // key was sent.
            response.setCoupon_code(json.isNull(COUPON_CODE) ? "" : json.getString(COUPON_CODE));
        }

        if (json.has(CREATED_AT)) {
            // A null timestamp is skipped rather than read, since getLong on a JSON null throws a
            // JSONException and would abort the whole parse.
            if (!(json.isNull(CREATED_AT)))
                response.setCreated_at(json.getLong(CREATED_AT));
        }

        if (json.has(VALID)) {
            if (!(json.isNull(VALID)))
                response.setValid(json.getBoolean(VALID));
        }

        if (json.has(EXPIRATION_DATE)) {
            response.setExpiration_date(json.isNull(EXPIRATION_DATE) ? "" : json.getString(EXPIRATION_DATE));
        }

        if (json.has(DESCRIPTION)) {
            response.setDescription(json.isNull(DESCRIPTION) ? "" : json.getString(DESCRIPTION));
        }

        // The facebook share object is optional; when it is missing or null, the coupon's facebook
        // field stays at its default.
        if (json.has(SHARE_MESSAGE_FACEBOOK)) {
            if (!(json.isNull(SHARE_MESSAGE_FACEBOOK))) {
                // getJSONObject throws if the value is not an object, for example a plain string,
                // so a malformed share entry ends the whole coupon parse with a JSONException.
                JSONObject jsonFacebook = json.getJSONObject(SHARE_MESSAGE_FACEBOOK);

                if (jsonFacebook != null) {
                    ShareMessage facebook = new ShareMessage();

                    // Inside the share object, each of title, message and image_link becomes ""
                    // when null and is left unset when absent, the same as the top-level text
                    // fields.
                    if (jsonFacebook.has(SHARE_MESSAGE_TITLE)) {
                        facebook.setTitle(jsonFacebook.isNull(SHARE_MESSAGE_TITLE) ?
                                "" : jsonFacebook.getString(SHARE_MESSAGE_TITLE));
                    }

                    if (jsonFacebook.has(SHARE_MESSAGE_MESSAGE)) {
                        facebook.setMessage(jsonFacebook.isNull(SHARE_MESSAGE_MESSAGE) ?
                                "" : jsonFacebook.getString(SHARE_MESSAGE_MESSAGE));
                    }

                    if (jsonFacebook.has(SHARE_MESSAGE_IMAGE_LINK)) {
                        facebook.setImage_link(jsonFacebook.isNull(SHARE_MESSAGE_IMAGE_LINK) ?
                                "" : jsonFacebook.getString(SHARE_MESSAGE_IMAGE_LINK));
                    }
                    response.setFacebook(facebook);
                }
            }
        }


        // Same structure as the facebook block, built into its own ShareMessage so the two entries
        // never share an instance.
        if (json.has(SHARE_MESSAGE_TWITTER)) {
            if (!(json.isNull(SHARE_MESSAGE_TWITTER))) {
                JSONObject jsonTwitter = json.getJSONObject(SHARE_MESSAGE_TWITTER);

                if (jsonTwitter != null) {
                    ShareMessage twitter = new ShareMessage();

                    if (jsonTwitter.has(SHARE_MESSAGE_TITLE)) {
                        twitter.setTitle(jsonTwitter.isNull(SHARE_MESSAGE_TITLE) ?
                                "" : jsonTwitter.getString(SHARE_MESSAGE_TITLE));
                    }

                    if (jsonTwitter.has(SHARE_MESSAGE_MESSAGE)) {
                        twitter.setMessage(jsonTwitter.isNull(SHARE_MESSAGE_MESSAGE) ?
                                "" : jsonTwitter.getString(SHARE_MESSAGE_MESSAGE));
                    }

                    if (jsonTwitter.has(SHARE_MESSAGE_IMAGE_LINK)) {
                        twitter.setImage_link(jsonTwitter.isNull(SHARE_MESSAGE_IMAGE_LINK) ?
                                "" : jsonTwitter.getString(SHARE_MESSAGE_IMAGE_LINK));
                    }
                    response.setTwitter(twitter);
                }
            }
        }

        // The generic share message is independent of the other two; any subset of the three may
        // appear in the input.
        if (json.has(SHARE_MESSAGE_GENERIC)) {
            if (!(json.isNull(SHARE_MESSAGE_GENERIC))) {
                JSONObject jsonGeneric = json.getJSONObject(SHARE_MESSAGE_GENERIC);

                if (jsonGeneric != null) {
                    ShareMessage generic = new ShareMessage();

                    if (jsonGeneric.has(SHARE_MESSAGE_TITLE)) {
                        generic.setTitle(jsonGeneric.isNull(SHARE_MESSAGE_TITLE) ?
                                "" : jsonGeneric.getString(SHARE_MESSAGE_TITLE));
                    }

                    if (jsonGeneric.has(SHARE_MESSAGE_MESSAGE)) {
                        generic.setMessage(jsonGeneric.isNull(SHARE_MESSAGE_MESSAGE) ?
                                "" : jsonGeneric.getString(SHARE_MESSAGE_MESSAGE));
                    }

                    if (jsonGeneric.has(SHARE_MESSAGE_IMAGE_LINK)) {
                        generic.setImage_link(jsonGeneric.isNull(SHARE_MESSAGE_IMAGE_LINK) ?
                                "" : jsonGeneric.getString(SHARE_MESSAGE_IMAGE_LINK));
                    }
                    response.setGeneric(generic);
                }
            }
        }

        // The result is never null; an empty JSON object yields a MyCoupon holding only default
        // values.
        return response;
    }
}
