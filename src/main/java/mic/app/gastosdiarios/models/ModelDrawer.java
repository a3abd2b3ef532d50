/*
 * Represents one navigation drawer row, which is a menu item, a header image or a divider line.
 * For every instance built by these constructors, exactly one of those three flags is true.
 */
package mic.app.gastosdiarios.models;

public class ModelDrawer {
    private boolean isPRO, isLine, isHeaderImage, isItem, checked = false;
    private int resource, string;


    /**
     * Menu item with an icon resource and a string resource id that getItem returns; checked
     * starts false.
     */
    public ModelDrawer(int resource, int string, boolean isPRO) {
        this.isLine = false;
        this.isHeaderImage = false;
        this.resource = resource;
        this.string = string;
        this.isPRO = isPRO;
        this.isItem = true;
    }


    /**
     * Only the exact string "header" yields a header image, and any other value yields a divider
     * line. A null argument throws NullPointerException.
     */
    public ModelDrawer(String line) {
        this.isPRO = false;
        this.isLine = false;
        this.isHeaderImage = false;
        this.isItem = false;

        if (line.equals("header")) {
            this.isHeaderImage = true;
        } else {
            this.isLine = true;
        }
    }


    public int getItem() {
        return this.string;
    }

    public int getResource() {
        return this.resource;
    }


    public boolean isChecked() {
        return this.checked;
    }

    public boolean isHeaderImage() {
        return this.isHeaderImage;
    }

    public boolean isItem() {
        return this.isItem;
    }

    public boolean isLine() {
        return this.isLine;
    }

    public boolean isPRO() {
        return this.isPRO;
    }


    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
