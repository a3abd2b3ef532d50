/*
 * One row of a two-amount report, holding either data (title, label, date, income, expense) or an
 * ad (an AdView and a date), with isAd telling them apart. getIndex returns the text of whichever
 * field setIndex names.
 */
package mic.app.gastosdiarios.models;

import com.google.android.gms.ads.AdView;

public class ModelReportDouble {

    private final boolean isAd;
    private AdView adView;
    private String title, label, date, indexColumn;
    private double expense, income;


    public ModelReportDouble(String title, String label, String date, double income, double expense) {

        this.title = title;
        this.label = label;
        this.date = date;
        this.income = income;
        this.expense = expense;

        this.indexColumn = "title";
        isAd = false;
    }


    /**
     * Ad rows have an empty indexColumn and a null title, so getIndex returns null for them.
     */
    public ModelReportDouble(AdView adView, String date) {
        isAd = true;
        this.adView = adView;
        this.date = date;
        this.indexColumn = "";
    }


    public AdView getAdView() {
        return this.adView;
    }

    public String getDate() {
        return this.date;
    }

    public double getExpense() {
        return this.expense;
    }

    public double getIncome() {
        return this.income;
    }

    /**
     * "label" or "date" picks that field, and "title" or any other string gives the title. For
     * example, after setIndex("date") on a data row, getIndex returns its date.
     */
    public String getIndex() {

        String indexColumnString = this.title;

        if (indexColumn.equals("label")) {
            indexColumnString = this.label;
        }
        if (indexColumn.equals("date")) {
            indexColumnString = this.date;
        }
        if (indexColumn.equals("title")) {
            indexColumnString = this.title;
        }

        return indexColumnString;
    }

    public String getLabel() {
        return this.label;
    }

    public String getTitle() {
        return this.title;
    }


    public boolean isAd() {
        return isAd;
    }


    public void setDate(String date) {
        this.date = date;
    }

    public void setExpense(double expense) {
        this.expense = expense;
    }

    public void setIncome(double income) {
        this.income = income;
    }

    public void setIndex(String index) {
        this.indexColumn = index;
    }

}
