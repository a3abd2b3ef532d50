/*
 * Carries either one account list entry or one currency total, depending on which constructor
 * builds it. Fields that the chosen constructor does not set keep Java defaults: null strings,
 * zero resource and total, and false selection.
 */
package mic.app.gastosdiarios.models;

public class ModelAccounts {

    private String account;
    private boolean isSelected;
    private int resource;
    private double total;
    private String isoCode;
    private String symbol;


    /**
     * Builds a list entry from an account name, a drawable resource id and the initial selection;
     * isoCode, symbol and total stay null or zero.
     */
    public ModelAccounts(String account, int resource, boolean isSelected) {
        this.account = account;
        this.resource = resource;
        this.isSelected = isSelected;
    }


    /**
     * Builds a per-currency total, so account stays null and getAccount returns null for these
     * instances.
     */
    public ModelAccounts(double total, String isoCode, String symbol) {
        this.isoCode = isoCode;
        this.symbol = symbol;
        this.total = total;
    }


    public String getAccount() {
        return this.account;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public int getResource() {
        return this.resource;
    }


    public String getSymbol() {
        return symbol;
    }

    public double getTotal() {
        return total;
    }


    public boolean isSelected() {
        return this.isSelected;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
