/*
 * Immutable record of an int id, a name and an account name.
 */
package mic.app.gastosdiarios.server;

public class Value {

    private final int id;
    private final String name;
    private final String nameAccount;

    public Value(int id, String name) {
        // The two-argument form sets the account name to an empty string, never null.
        this(id, name, "");
    }

    public Value(int id, String name, String nameAccount) {
        this.id = id;
        this.name = name;
        this.nameAccount = nameAccount;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameAccount() {
        return nameAccount;
    }
}
