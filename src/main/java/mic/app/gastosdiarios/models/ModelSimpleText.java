/*
 * Immutable pair of a text string and a selected flag, both fixed in the constructor.
 */
package mic.app.gastosdiarios.models;

public class ModelSimpleText {

    private final String text;
    private final boolean selected;

    public ModelSimpleText(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }
}
