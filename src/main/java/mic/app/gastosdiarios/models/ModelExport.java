/*
 * Holds one row of export data, and each constructor fills a different subset of period, date,
 * time, account, category, detail, concept and amounts, leaving the rest null or zero. getDate and
 * getTime turn the stored date and time strings into a java.util.Date, so they need an instance
 * built with both.
 */
package mic.app.gastosdiarios.models;

import java.util.Calendar;
import java.util.Date;

public class ModelExport {

    private String date, time, account, category, detail, concept;
    private double income, expense, balance, amount;
    private int period;


    public ModelExport(int period, String date, String time, double income, double expense) {

        this.period = period;
        this.date = date;
        this.time = time;
        this.income = income;
        this.expense = expense;

    }

    public ModelExport(int period, String date, String time, String account, String category,
                       String detail, double income, double expense) {

        this.period = period;
        this.date = date;
        this.time = time;
        this.account = account;
        this.category = category;
        this.detail = detail;
        this.amount = income;
        this.balance = expense;

        this.income = income;
        this.expense = expense;

    }


    public ModelExport(String concept, String category, double amount) {

        this.concept = concept;
        this.category = category;
        this.amount = amount;
    }


    /**
     * The concept string is copied into date as well.
     */
    public ModelExport(int period, String concept, double income, double expense, String detail) {

        this.period = period;
        this.concept = concept;
        this.income = income;
        this.expense = expense;

        this.date = concept;
        this.detail = detail;
    }


    public ModelExport(int period, String concept, double amount) {

        this.period = period;
        this.concept = concept;
        this.amount = amount;
   }


    public ModelExport(int period, double income, double expense, double balance) {

        this.period = period;
        this.income = income;
        this.expense = expense;
        this.balance = balance;
    }


    public String getAccount() {
        return this.account;
    }

    public double getAmount() {
        return this.amount;
    }

    public double getBalance() {
        return this.balance;
    }

    public String getCategory() {
        return this.category;
    }

    public String getConcept() {
        return this.concept;
    }

    /**
     * Reads fixed positions: day from characters 0-1, month 3-4 and year 6-9 of date, then hour
     * 0-1, minute 3-4 and the marker 6-7 of time. Date must therefore look like dd?mm?yyyy and
     * time like hh:mm plus one character and lowercase am or pm. Shorter strings throw
     * StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public Date getDate() {

        int day = Integer.parseInt(date.substring(0,2));
        // Calendar months are zero-based, so "03" becomes 2.
        int month = Integer.parseInt(date.substring(3,5)) - 1;
        int year = Integer.parseInt(date.substring(6,10));
        int hour = Integer.parseInt(time.substring(0, 2));
        int minute = Integer.parseInt(time.substring(3,5));

        // convert the 12-hour time (hh:mm am/pm) to 24-hour
        if (time.substring(6, 8).equals("pm") && hour !=12) { hour += 12; }
        // For example, "12:15 am" gives hour 0, "03:40 pm" gives 15 and "12:05 pm" stays 12.
        if (time.substring(6, 8).equals("am") && hour == 12) { hour = 0; }

        // set covers fields only down to seconds, so milliseconds keep the value from the current
        // instant.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, 0);

        return calendar.getTime();
    }

    public String getDetail() {
        return this.detail;
    }

    public double getExpense() {
        return this.expense;
    }

    public double getIncome() {
        return this.income;
    }

    public int getPeriod() {
        return this.period;
    }

    /**
     * Returns the same Date as getDate, combining both date and time.
     */
    public Date getTime() {
        return getDate();
    }

}
