/*
 * Holds one row of a category report: category, sign, account, amount, total, entry counter and a
 * transfer flag. Category, sign, account, total and the transfer flag are fixed in the
 * constructor. Amount, counter and display title stay mutable, so a caller can build a row and
 * then keep accumulating into it or rename it.
 */
package mic.app.gastosdiarios.models;

public class ModelReportCategory {

    private final String category;
    private final String sign;
    private final String account;
    /**
     * Mutable, unlike total, so the row's amount can be updated after construction through
     * setAmount.
     */
    private double amount;
    private final double total;
    /**
     * Number of entries counted in this row; replaced wholesale through setCounter, never
     * incremented here.
     */
    private int counter;
    private String title;
    private final boolean isTransfer;

    public ModelReportCategory(String category, String sign, String account, double amount,
                               double total, int counter, boolean isTransfer) {
        this.category = category;
        this.sign = sign;
        this.account = account;
        this.amount = amount;
        this.total = total;
        this.counter = counter;
        // The display title starts as the category name and differs from it only after setTitle is
        // called.
        this.title = category;
        this.isTransfer = isTransfer;
    }

    public String getAccount() {
        return account;
    }

    public double getAmount() {
        return amount;
    }

    public String getCategory() {
        return category;
    }

    public int getCounter() {
        return counter;
    }

    public String getSign() {
        return sign;
    }

    public String getTitle() {
        return title;
    }

    public double getTotal() {
        return total;
    }

    public boolean isTransfer() {
        return isTransfer;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
