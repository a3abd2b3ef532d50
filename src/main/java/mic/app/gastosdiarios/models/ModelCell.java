/*
 * Backs one day cell of a calendar grid: it keeps the day's date, number, income, expense and
 * balance plus Sunday, today and calendar-day flags, and holds the views that show them.
 * setCellView must run first, because it binds the text views, the cell layout and the Theme that
 * the setCell, show and updateCellData methods use. The data setters only store values, and only
 * updateCellData writes text to the screen.
 */
package mic.app.gastosdiarios.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Theme;

public class ModelCell {
    private String date;
    private boolean isSunday, isToday, isCalendarDay;
    private int day;
    private double income, expense, balance;
    private final int id;
    private TextView textDay, textIncome, textExpense, textBalance;
    private LinearLayout layoutCell;
    private Theme theme;


    /**
     * The id is final and survives clear; date starts as an empty string rather than null.
     */
    public ModelCell(int id) {
        this.id = id;
        isSunday = false;
        isToday = false;
        isCalendarDay = false;
        date = "";
    }

    /**
     * Resets data and flags to their starting values but keeps the id and the bound views, so the
     * same cell can be refilled.
     */
    public void clear() {
        date = "";
        day = 0;
        income = 0;
        expense = 0;
        balance = 0;
        isSunday = false;
        isToday = false;
        isCalendarDay = false;
    }


    public double getBalance() {
        return this.balance;
    }

    public String getDate() {
        return this.date;
    }

    public int getDay() {
        return this.day;
    }

    public double getExpense() {
        return this.expense;
    }

    public int getId() {
        return this.id;
    }

    public double getIncome() {
        return this.income;
    }

    public LinearLayout getLayoutCell() {
        return this.layoutCell;
    }

    public boolean isCalendarDay() {
        return isCalendarDay;
    }

    public boolean isSunday() {
        return this.isSunday;
    }


    public boolean isToday() {
        return this.isToday;
    }

    public void setCalendarDay(boolean calendarDay) {
        isCalendarDay = calendarDay;
    }

    /**
     * Stores the values only; nothing on screen changes until updateCellData is called with their
     * text.
     */
    public void setCellData(String date, int day, double income, double expense, double balance) {

        this.date = date;
        this.day = day;
        this.income = income;
        this.expense = expense;
        this.balance = balance;
    }

    /**
     * Restores the theme backgrounds and makes the cell clickable again, which undoes
     * setCellUnused.
     */
    public void setCellNormal() {
        textBalance.setBackgroundResource(theme.getCellBalanceResource());
        layoutCell.setBackgroundResource(theme.getCellNormalResource());
        layoutCell.setClickable(true);
    }


    public void setCellSunday() {
        layoutCell.setBackgroundResource(theme.getCellSundayResource());
    }

    public void setCellToday() {
        layoutCell.setBackgroundResource(theme.getCellFocusedResource());
    }


    /**
     * Resource id 0 removes both backgrounds, and the cell stops responding to clicks.
     */
    public void setCellUnused() {
        textBalance.setBackgroundResource(0);
        layoutCell.setBackgroundResource(0);
        layoutCell.setClickable(false);
    }

    /**
     * Adds view to layout and then looks up its children, so view must contain the textDay,
     * textIncome, textExpense, textBalance and layoutCell ids, or the later calls on them fail.
     * The Theme is built from the same view, and the day number uses the Sunday text color.
     */
    public void setCellView(Context context, ViewGroup layout, View view) {

        layout.addView(view);
        textDay = view.findViewById(R.id.textDay);
        textIncome = view.findViewById(R.id.textIncome);
        textExpense = view.findViewById(R.id.textExpense);
        textBalance = view.findViewById(R.id.textBalance);

        textBalance.setClickable(false); // evita que se seleccione el círculo cuando se hace clic sólo al saldo

        theme = new Theme(context, view);

        layoutCell = view.findViewById(R.id.layoutCell);
        layoutCell.setClickable(true);

        textDay.setTextColor(theme.getCellSundayTextColor());
        textIncome.setTextColor(theme.getColorIncome());
        textExpense.setTextColor(theme.getColorExpense());
        textBalance.setTextColor(theme.getTextColor());

    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSunday(boolean sunday) {
        isSunday = sunday;
    }

    public void setToday(boolean today) {
        isToday = today;
    }

    /**
     * action goes straight to setVisibility, so it takes View.VISIBLE, INVISIBLE or GONE.
     */
    public void showExpense(int action) {
        textExpense.setVisibility(action);
    }

    public void showIncome(int action) {
        textIncome.setVisibility(action);
    }


    public void updateCellData(String day, String income, String expense, String balance) {
        textDay.setText(day);
        textIncome.setText(income);
        textExpense.setText(expense);
        textBalance.setText(balance);
    }

}
