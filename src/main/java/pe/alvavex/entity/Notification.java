/*
 * Plain mutable holder for one notification: its id, title, message, link, action, related order
 * id and creation time, with a compareTo so a list can be put in time order by Collections.sort.
 */
package pe.alvavex.entity;

/**
 * A message from the server's inbox. Natural order is by createdAt (seconds), oldest first.
 */
public class Notification implements Comparable<Notification> {
    private String id;
    private String title;
    private String message;
    private String url;
    private String action;
    private String orderId;
    /**
     * Stays 0 when never set, which sorts it before any positive time.
     */
    private long createdAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public int compareTo(Notification other) {
        // Compares instead of subtracting, since the difference of two longs can overflow and flip
        // the sign; 5 against 3 gives 1, and equal times give 0, so a stable sort keeps such
        // notifications in their prior order.
        return createdAt < other.createdAt ? -1 : (createdAt == other.createdAt ? 0 : 1);
    }
}
