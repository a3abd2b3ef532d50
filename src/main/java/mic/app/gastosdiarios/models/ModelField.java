/*
 * Immutable pair of a name string and a type string, both fixed in the constructor and read
 * through getters.
 */
package mic.app.gastosdiarios.models;

public class ModelField {

    private final String name;
    private final String type;

    public ModelField(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
