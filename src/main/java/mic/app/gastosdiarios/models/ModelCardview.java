/*
 * Describes one dashboard card: its id, its position index and whether it is shown, plus the title
 * string, layout and name that the constructor derives from the id. The id is matched against the
 * private CARD_ constants, so callers pass the raw numbers, 0 to 8 or 99.
 */
package mic.app.gastosdiarios.models;

import mic.app.gastosdiarios.R;

public class ModelCardview {
    private final boolean isVisible;
    private final int idCard, index;
    private int title, layout;
    private String cardName;

    /**
     * Card ids accepted by the constructor; ids 0 to 8 are consecutive and 99 marks the empty
     * card. Each constant's name is also the cardName string stored for it.
     */
    private static final int
            CARD_FLOW_RECENT_DAYS = 0,
            CARD_BALANCE = 1,
            CARD_BALANCE_REMAINING = 2,
            CARD_LAST_TEN_RECORDS = 3,
            CARD_SUMMARY_BY_CATEGORY = 4,
            CARD_CHART_PIE = 5,
            CARD_BUTTONS_ADD_01 = 6,
            CARD_BUTTONS_ADD_02 = 7,
            CARD_BUTTONS_ADD_03 = 8,
            CARD_EMPTY = 99;


    /**
     * Maps idCard to a title string resource, a layout resource and a name. An id that matches no
     * case leaves title and layout at 0 and cardName null, so getLayout then returns 0.
     */
    public ModelCardview(int idCard, int index, boolean isVisible) {

        this.idCard = idCard;
        this.index = index;
        this.isVisible = isVisible;

        switch (idCard) {

            case CARD_FLOW_RECENT_DAYS:
                title = R.string.card_flow_recent_days;
                layout = R.layout.card_flow_recent_days;
                cardName = "CARD_FLOW_RECENT_DAYS";
                break;

            case CARD_BALANCE:
                title = R.string.card_balance_monthly;
                layout = R.layout.card_balance;
                cardName = "CARD_BALANCE";
                break;

            case CARD_BALANCE_REMAINING:
                title = R.string.card_balance_previous_monthly;
                layout = R.layout.card_balance_remainings;
                cardName = "CARD_BALANCE_REMAINING";
                break;

            case CARD_LAST_TEN_RECORDS:
                title = R.string.card_last_ten_records;
                layout = R.layout.card_list;
                cardName = "CARD_LAST_TEN_RECORDS";
                break;

            case CARD_SUMMARY_BY_CATEGORY:
                title = R.string.card_summary_by_category_monthly;
                layout = R.layout.card_summary_by_category;
                cardName = "CARD_SUMMARY_BY_CATEGORY";
                break;

            case CARD_CHART_PIE:
                title = R.string.card_chart_pie_monthly;
                layout = R.layout.card_chart;
                cardName = "CARD_CHART_PIE";
                break;

            // The three button cards share one title and differ only in layout and name; for
            // example, id 7 gives card_buttons_02.
            case CARD_BUTTONS_ADD_01:
                title = R.string.card_buttons_add;
                layout = R.layout.card_buttons_01;
                cardName = "CARD_BUTTONS_ADD_01";
                break;

            case CARD_BUTTONS_ADD_02:
                title = R.string.card_buttons_add;
                layout = R.layout.card_buttons_02;
                cardName = "CARD_BUTTONS_ADD_02";
                break;

            case CARD_BUTTONS_ADD_03:
                title = R.string.card_buttons_add;
                layout = R.layout.card_buttons_03;
                cardName = "CARD_BUTTONS_ADD_03";
                break;

            // Id 99 selects the empty card, which uses the text_empty string and the card_empty
            // layout.
            case CARD_EMPTY:
                title = R.string.text_empty;
                layout = R.layout.card_empty;
                cardName = "CARD_EMPTY";
                break;
        }

    }


    public String getCardName() {
        return cardName;
    }

    public int getIdCard() {
        return idCard;
    }

    public int getIndex() {
        return index;
    }

    public int getLayout() {
        return layout;
    }

    public int getTitle() {
        return title;
    }

    public boolean isVisible() {
        return isVisible;
    }

}
