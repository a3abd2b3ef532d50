/*
 * Store entry for an icon: a fixed string id and an int image resource, plus a purchased flag. The
 * flag is the only mutable field and can change after construction through setPurchased.
 */
package mic.app.gastosdiarios.models;

public class ModelIconStore {

    private final String id;
    private final int image;
    private boolean purchased;

    public ModelIconStore(String id, int image, boolean purchased) {
        this.id = id;
        this.image = image;
        this.purchased = purchased;
    }

    public String getId() {
        return id;
    }

    public int getImage() {
        return image;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
