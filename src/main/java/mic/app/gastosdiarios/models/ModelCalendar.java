/*
 * Holds one calendar entry: the account, category and date string, the day, month and year as
 * numbers, and that day's income, expense and balance. Every field is final except day, which
 * setDay can change after construction.
 */
package mic.app.gastosdiarios.models;

public class ModelCalendar {

    private final String account, category, date;
    private final double dayIncome, dayExpense, dayBalance;
    private final int month, year;
    private int day;


    /**
     * Stores values as given; the balance is not derived from income and expense here, so callers
     * must pass a matching value.
     */
    public ModelCalendar(String account, String category, String date, int day, int month, int year,
                         double dayIncome, double dayExpense, double dayBalance) {

        this.account = account;
        this.category = category;
        this.date = date;

        this.day = day;
        this.month = month;
        this.year = year;

        this.dayIncome = dayIncome;
        this.dayExpense = dayExpense;
        this.dayBalance = dayBalance;

    }


    public String getAccount() {
        return account;
    }

    public String getCategory() {
        return category;
    }

    public String getDate() {
        return date;
    }

    public int getDay() {
        return day;
    }

    public double getDayBalance() {
        return dayBalance;
    }

    public double getDayExpense() {
        return dayExpense;
    }

    public double getDayIncome() {
        return dayIncome;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }


    public void setDay(int day) {
        this.day = day;
    }

}
