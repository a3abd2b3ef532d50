/*
 * Carries one category row: its name, a sign string, the owning account, a drawable resource id
 * and a selection flag. All fields are mutable through setters, so one instance can be edited in
 * place, for example toggled with setSelected.
 */
package mic.app.gastosdiarios.models;

public class ModelCategories {

    private String category, sign, account;
    private int resource;
    private boolean isSelected;


    /**
     * Stores every argument as given, without checking or normalizing any of them.
     */
    public ModelCategories(String category, String sign, String account, int resource, boolean isSelected) {

        this.category = category;
        this.sign = sign;
        this.account = account;
        this.resource = resource;
        this.isSelected = isSelected;

    }


    public String getAccount() {
        return this.account;
    }

    public String getCategory() {
        return this.category;
    }

    public int getResource() {
        return this.resource;
    }

    public String getSign() {
        return this.sign;
    }


    public boolean isSelected() {
        return this.isSelected;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

}
