/*
 * Pairs a category name with its icon and a checked flag that setChecked can change. The icon is
 * given either as a drawable resource id or as an icon string, and only one of the two forms is
 * set per instance.
 */
package mic.app.gastosdiarios.models;

public class ModelCategoryIcon {

    private final String category;
    private boolean isChecked;
    private final int imageResource;
    private final String icon;


    /**
     * Resource-based icon, unchecked; icon is set to an empty string rather than left null.
     */
    public ModelCategoryIcon(String category, int imageResource) {
        this.category = category;
        this.imageResource = imageResource;
        this.isChecked = false;
        this.icon = "";
    }

    public ModelCategoryIcon(String category, int imageResource, boolean isChecked) {
        this.category = category;
        this.imageResource = imageResource;
        this.isChecked = isChecked;
        this.icon = "";
    }


    /**
     * String-based icon; imageResource is 0, so getImageResource returns 0.
     */
    public ModelCategoryIcon(String category, String icon) {
        this.category = category;
        this.icon = icon;
        this.isChecked = false;
        this.imageResource = 0;
    }


    public String getCategory() {
        return this.category;
    }

    public String getIcon() {
        return this.icon;
    }

    public int getImageResource() {
        return this.imageResource;
    }


    public boolean isChecked() {
        return this.isChecked;
    }


    public void setChecked(boolean checked) {
        this.isChecked = checked;
    }
}
