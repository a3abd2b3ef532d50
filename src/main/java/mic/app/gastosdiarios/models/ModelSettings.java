/*
 * Immutable row for a settings list: three int values for icon, title and explanation, plus a flag
 * that marks the row as a header.
 */
package mic.app.gastosdiarios.models;

public class ModelSettings {
    private final int explanation;
    private final int icon;
    private final boolean isHeader;
    private final int title;

    /**
     * The parameter order (icon, title, explanation) differs from the field order, so callers must
     * pass arguments in this order.
     */
    public ModelSettings(int icon, int title, int explanation, boolean isHeader) {
        this.icon = icon;
        this.title = title;
        this.explanation = explanation;
        this.isHeader = isHeader;
    }

    public int getExplanation() {
        return explanation;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitle() {
        return title;
    }

    public boolean isHeader() {
        return isHeader;
    }

}
