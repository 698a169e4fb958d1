package pe.alvavex.entity;

/**
 * A city known to the server, identified by its name only.
 */
public class City {
    /**
     * Null until set; the name is all that identifies a city.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
