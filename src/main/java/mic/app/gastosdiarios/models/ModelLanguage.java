/*
 * Describes one language choice as a code string, an int key and a display value, plus a selection
 * flag. The three descriptive fields are fixed at construction and only the selection can change.
 */
package mic.app.gastosdiarios.models;

public class ModelLanguage {

    private final String code;
    private final int key;
    private final String value;
    private boolean selected;

    public ModelLanguage(String code, int key, String value) {
        this.code = code;
        this.key = key;
        this.value = value;
        // Every instance starts unselected, whatever the caller passes; only setSelected turns the
        // flag on.
        this.selected = false;
    }

    public String getCode() {
        return code;
    }

    public int getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
