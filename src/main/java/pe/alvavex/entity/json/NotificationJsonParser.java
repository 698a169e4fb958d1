/*
 * Builds a Notification from a JSON object by copying each known key that is present and leaving
 * the rest at their defaults; the parser holds no state.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.Notification;

public class NotificationJsonParser implements JsonParser<Notification> {
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String URL = "url";
    public static final String ACTION = "action";
    public static final String ORDER_ID = "order_id";
    public static final String CREATED_AT = "created_at";

    @Override
    public Notification parse(JSONObject json) throws JSONException {
        Notification notification = new Notification();

        if (json.has(ID)) {
            notification.setId(json.getString(ID));
        }
        if (json.has(TITLE)) {
            notification.setTitle(json.getString(TITLE));
        }
        if (json.has(MESSAGE)) {
            notification.setMessage(json.getString(MESSAGE));
        }
        if (json.has(URL)) {
            notification.setUrl(json.getString(URL));
        }
        if (json.has(ACTION)) {
            notification.setAction(json.getString(ACTION));
        }
        if (json.has(ORDER_ID)) {
            notification.setOrderId(json.getString(ORDER_ID));
        }
        if (json.has(CREATED_AT)) {
            // A null created_at is skipped because getLong on a JSON null throws; a present value
            // is stored as read, with no unit conversion.
            if (!(json.isNull(CREATED_AT)))
                notification.setCreatedAt(json.getLong(CREATED_AT));
        }
        return notification;
    }

}
