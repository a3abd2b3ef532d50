/*
 * Holds one trend entry: a category name, an int image resource, a sign string and an amount. Only
 * the amount can change after construction.
 */
package mic.app.gastosdiarios.models;

public class ModelTrends {
    private final String category;
    private final String sign;
    private double amount;
    private final int imageResource;

    public ModelTrends(String category, int imageResource, double amount, String sign) {
        this.category = category;
        this.imageResource = imageResource;
        this.amount = amount;
        this.sign = sign;
    }

    public double getAmount() {
        return amount;
    }

    public String getCategory() {
        return category;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getSign() {
        return sign;
    }

    /**
     * This is the only mutator, so an existing entry's amount can be replaced without rebuilding
     * the object.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }
}
