/*
 * One row of a single-amount report, holding either data (concept, label, date, sign, amount,
 * detail, optionally account and ISO code) or an ad (an AdView and a date). isAd separates the two
 * kinds, and getIndex returns whichever text field setIndex selects, defaulting to concept.
 */
package mic.app.gastosdiarios.models;

import com.google.android.gms.ads.AdView;

public class ModelReportSimple {

    private final boolean isAd;
    private AdView adView;
    private String concept, label, date, sign, detail, indexColumn, account, isoCode;
    private double amount;


    /**
     * Full data row; indexColumn starts as "concept".
     */
    public ModelReportSimple(String concept, String label, String date, String sign, double amount, String detail,
                             String account, String isoCode) {

        this.label = label;
        this.date = date;
        this.concept = concept;
        this.sign = sign;
        this.amount = amount;
        this.detail = detail;
        this.account = account;
        this.isoCode = isoCode;

        this.indexColumn = "concept";
        isAd = false;
    }


    /**
     * Short form: detail becomes an empty string, while account and isoCode stay null.
     */
    public ModelReportSimple(String concept, String label, String date, String sign, double amount) {

        this.label = label;
        this.date = date;
        this.concept = concept;
        this.sign = sign;
        this.amount = amount;
        this.detail = "";

        this.indexColumn = "concept";
        isAd = false;
    }


    /**
     * Ad rows leave concept null and indexColumn empty, so getIndex returns null unless setIndex
     * picks "date".
     */
    public ModelReportSimple(AdView adView, String date) {
        isAd = true;
        this.adView = adView;
        this.date = date;
        this.indexColumn = "";
    }


    public String getAccount() {
        return this.account;
    }

    public AdView getAdView() {
        return this.adView;
    }

    public double getAmount() {
        return this.amount;
    }

    public String getConcept() {
        return this.concept;
    }

    public String getDate() {
        return this.date;
    }

    public String getDetail() {
        return this.detail;
    }

    /**
     * "label" and "date" select those fields, and "concept" or any other value selects concept.
     * For example, after setIndex("label"), a row built with label "Food" returns "Food".
     */
    public String getIndex() {

        String indexColumnString = concept;

        if (indexColumn.equals("label")) {
            indexColumnString = this.label;
        }
        if (indexColumn.equals("date")) {
            indexColumnString = this.date;
        }
        if (indexColumn.equals("concept")) {
            indexColumnString = this.concept;
        }

        return indexColumnString;
    }

    public String getIsoCode() {
        return this.isoCode;
    }

    public String getLabel() {
        return this.label;
    }

    public String getSign() {
        return this.sign;
    }


    public boolean isAd() {
        return this.isAd;
    }

    /**
     * amount, date, detail and sign stay editable after construction, unlike isAd.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setIndex(String index) {
        this.indexColumn = index;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

}
