package pe.alvavex.entity;

/**
 * The server's record of a saved feedback: its id and the phone to call back.
 */
public class Feedback {
    /**
     * Set from the server's reply; null until a saved feedback is read back.
     */
    private String id;
    private String phone;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
