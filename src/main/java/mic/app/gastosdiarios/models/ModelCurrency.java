/*
 * Describes one selectable currency with a final ISO code, symbol and icon string, and a selection
 * flag that setSelected can toggle in place.
 */
package mic.app.gastosdiarios.models;

public class ModelCurrency {

    private final String isoCode, symbol, icon;
    private boolean isSelected;


    /**
     * Keeps the given strings as passed; nothing here ties the symbol or icon to the code.
     */
    public ModelCurrency(String isoCode, String symbol, String icon, boolean isSelected) {
        this.isoCode = isoCode;
        this.symbol = symbol;
        this.icon = icon;
        this.isSelected = isSelected;
    }


    public String getIcon() {
        return this.icon;
    }

    public String getIsoCode() {
        return this.isoCode;
    }

    public String getSymbol() {
        return this.symbol;
    }


    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

}
