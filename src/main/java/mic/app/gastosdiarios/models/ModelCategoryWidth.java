/*
 * Immutable pair of a category name and an integer text width, both fixed in the constructor and
 * read through getters.
 */
package mic.app.gastosdiarios.models;

public class ModelCategoryWidth {

    private final String category;
    private final int textWidth;


    public ModelCategoryWidth(String category, int textWidth) {
        this.category = category;
        this.textWidth = textWidth;
    }

    public String getCategory() {
        return this.category;
    }

    public int getTextWidth() {
        return this.textWidth;
    }

}
