/*
 * Holds the income and expense totals for one date string. The date is fixed at construction,
 * while both amounts stay mutable, so a caller can create an entry and then adjust its totals
 * through the setters.
 */
package mic.app.gastosdiarios.models;

public class ModelFlow {

    private final String date;
    private double income;
    private double expense;

    public ModelFlow(String date, double income, double expense) {
        this.date = date;
        this.income = income;
        this.expense = expense;
    }

    public String getDate() {
        return date;
    }

    public double getExpense() {
        return expense;
    }

    public double getIncome() {
        return income;
    }

    public void setExpense(double expense) {
        this.expense = expense;
    }

    public void setIncome(double income) {
        this.income = income;
    }
}
