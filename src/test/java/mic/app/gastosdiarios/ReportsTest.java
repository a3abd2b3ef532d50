/*
 * Robolectric tests of the report screens, the graph activity, trends and Home's cards, run
 * against four records written in setUp: Food 100 and Drinks 50 in January, then Food 30 and
 * Salary 200 of income in February. Each test sets the report preferences first and opens a drawer
 * section through openSection, which waits until loading ends. It then reads the list models, the
 * total texts or what a view draws. Drawings are checked through RecordingCanvas, which notes each
 * rectangle, arc, circle, path and text with its paint colour, so the tests assert on shapes and
 * proportions instead of pixels. Trends results are read through FragmentTrends' static getters
 * after the chooser saves its selection.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mic.app.gastosdiarios.activities.ActivityGraph;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileManager;
import mic.app.gastosdiarios.fragments.FragmentTrends;
import mic.app.gastosdiarios.graphics.ChartView;
import mic.app.gastosdiarios.graphics.FlowView;
import mic.app.gastosdiarios.graphics.ViewGraphics;
import mic.app.gastosdiarios.holders.HolderBalanceRemainings;
import mic.app.gastosdiarios.holders.HolderFlowRecentDays;
import mic.app.gastosdiarios.holders.HolderSummaryByCategory;
import mic.app.gastosdiarios.models.ModelCategoryIcon;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.models.ModelReportDouble;
import mic.app.gastosdiarios.models.ModelReportSimple;
import mic.app.gastosdiarios.models.ModelTrends;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

/** Reports by date and by category, the graph screen, trends and Home's pie-chart card. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Drawer positions of the sections that openSection opens.
     */
    private static final int HOME = 1;
    private static final int REPORT_BY_DATE = 7;
    private static final int REPORT_BY_CATEGORY = 8;
    private static final int TRENDS = 9;

    /**
     * The colours the report graph is expected to paint income and expense with; the
     * RecordingCanvas queries filter draws by them.
     */
    private static final int COLOR_INCOME = Color.rgb(0, 51, 153);
    private static final int COLOR_EXPENSE = Color.rgb(185, 41, 38);

    private Activity main;
    private Database database;
    private SharedPreferences preferences;
    private Currency currency;
    private String cash;

    @Before
    public void setUp() {
        // Built but never created, the splash serves only as a Context to reach the shared
        // preferences before the app starts.
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).get();
        new Functions(splash).getSharedPreferences().edit().putBoolean("first_open", false).commit();
        main = AppRunner.start();
        assertTrue(main instanceof ActivityMain);
        database = new Database(main);
        preferences = new Functions(main).getSharedPreferences();
        currency = new Currency(main);
        // The localized name of the default account, which the setUp records are written to.
        cash = main.getString(R.string.cash);

        // Two expense categories over two months of 2023, and one income
        addRecord(cash, "Food", "100", "-", "10/01/2023");
        addRecord(cash, "Drinks", "50", "-", "20/01/2023");
        addRecord(cash, "Food", "30", "-", "05/02/2023");
        addRecord(cash, "Salary", "200", "+", "15/02/2023");
    }

    // region Jobs

    @Test
    public void reportByDateShowsMonthlyIncomeAndExpenseTotals() {
        // Period 5 with a year number shows one row per month of that year, and type 0 gives
        // income and expense per row, as ModelReportDouble.
        preferences.edit().putInt("report_date_period", 5).putInt("report_date_type", 0)
                .putInt("report_date_year_number", 2023).commit();
        openSection(REPORT_BY_DATE);

        ListView list = view(R.id.listReports);
        // Only January and February have records, so the months without any give no row.
        assertEquals(2, list.getAdapter().getCount());
        ModelReportDouble january = (ModelReportDouble) list.getAdapter().getItem(0);
        ModelReportDouble february = (ModelReportDouble) list.getAdapter().getItem(1);
        assertEquals(monthName(1), january.getTitle());
        assertEquals(0, january.getIncome(), 0.001);
        // January's expense is 100 + 50 = 150 with no income; the footer shows income 200, expense
        // 150 + 30 = 180 and balance 200 - 180 = 20.
        assertEquals(150, january.getExpense(), 0.001);
        assertEquals(200, february.getIncome(), 0.001);
        assertEquals(30, february.getExpense(), 0.001);
        assertEquals(currency.format(200.0), text(R.id.textIncome));
        assertEquals(currency.format(180.0), text(R.id.textExpense));
        assertEquals(currency.format(20.0), text(R.id.textBalance));
    }

    @Test
    public void reportByCategoryShowsTotalsPerCategory() {
        // Type 1 reports expenses per category, and each title carries its record count.
        preferences.edit().putInt("report_category_period", 5).putInt("report_category_type", 1)
                .putInt("report_category_year_number", 2023).commit();
        openSection(REPORT_BY_CATEGORY);

        ListView list = view(R.id.listReports);
        assertEquals(2, list.getAdapter().getCount());
        ModelReportCategory first = (ModelReportCategory) list.getAdapter().getItem(0);
        ModelReportCategory second = (ModelReportCategory) list.getAdapter().getItem(1);
        assertEquals("Food (2)", first.getTitle());
        // Food sums 100 + 30 = 130 from two records and Drinks 50 from one; the footer shows all
        // the spending, 180, and leaves out Salary, an income.
        assertEquals(130, first.getAmount(), 0.001);
        assertEquals("Drinks (1)", second.getTitle());
        assertEquals(50, second.getAmount(), 0.001);
        assertEquals(currency.format(180.0), text(R.id.textBalance));
        // the row shows the title and amount the user reads
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Food (2)", ((TextView) row.findViewById(R.id.textCategory)).getText().toString());
        assertEquals(currency.format(130.0), ((TextView) row.findViewById(R.id.textAmount)).getText().toString());
        // and its ViewMeasurer fills 130 of the 180 spent
        ViewGroup frame = row.findViewById(R.id.frameLayout);
        // The bar is the first child of the row's frame, drawn at 300 by 40; its cyan rectangle
        // should span 130 / 180, about 0.72 of the width or about 217 pixels.
        List<RectF> bar = draw(frame.getChildAt(0), 300, 40).rects(Color.CYAN);
        assertEquals(1, bar.size());
        assertEquals(130.0 / 180.0, bar.get(0).width() / 300, 0.01);
    }

    @Test
    public void graphOfReportByDateDrawsExpenseBarsToScale() {
        preferences.edit().putInt("report_date_period", 5).putInt("report_date_type", 0)
                .putInt("report_date_year_number", 2023).commit();
        openSection(REPORT_BY_DATE);

        RecordingCanvas canvas = drawGraph();
        List<RectF> expenses = canvas.rects(COLOR_EXPENSE);
        List<RectF> incomes = canvas.rects(COLOR_INCOME);
        // Two expense bars, one per month, but only one income bar, since only February has
        // income.
        assertEquals(2, expenses.size());
        assertEquals(1, incomes.size());
        // January 150 against February 30, on the same scale
        assertEquals(5.0, expenses.get(0).height() / expenses.get(1).height(), 0.2);
        assertTrue(canvas.texts.contains(monthName(1)));
    }

    @Test
    public void graphOfReportByCategoryDrawsOneSlicePerCategory() {
        preferences.edit().putInt("report_category_period", 5).putInt("report_category_type", 1)
                .putInt("report_category_year_number", 2023).commit();
        openSection(REPORT_BY_CATEGORY);

        RecordingCanvas canvas = drawGraph();
        List<Float> sweeps = canvas.filledSweeps();
        // Only filled arcs count, one per category, and each sweep is that category's share of 360
        // degrees.
        assertEquals(2, sweeps.size());
        assertEquals(260f, sweeps.get(0), 1f);  // Food 130 of 180
        assertEquals(100f, sweeps.get(1), 1f);  // Drinks 50 of 180
        assertTrue(canvas.texts.contains("Food"));
        assertTrue(canvas.texts.contains(currency.format(50.0)));
    }

    @Test
    public void trendsShowChosenCategoriesPerMonth() {
        new PurchaseManager(main).setLicense(true);
        preferences.edit().putInt("trends_year", 2023).commit();
        openSection(TRENDS);

        // choose Food and Drinks in the category chooser
        view(R.id.spinnerCategories).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = dialog.findViewById(R.id.listView);
        // clickRow finds the rows by name, so the test does not depend on the chooser's row order.
        clickRow(choices, "Food");
        clickRow(choices, "Drinks");
        dialog.findViewById(R.id.buttonOk).performClick();
        waitUntilLoaded();

        // OK saves the choice as a string set in preferences, and FragmentTrends then loads it.
        assertEquals(new HashSet<>(Arrays.asList("Food", "Drinks")), preferences.getStringSet("trends_categories", null));
        List<String> chosen = FragmentTrends.getListChosenCategories();
        assertEquals(2, chosen.size());
        // Twelve labels, one per month of the chosen year, including the months with no records.
        assertEquals(12, FragmentTrends.getListLabels().size());
        String january = FragmentTrends.getListLabels().get(0);
        String february = FragmentTrends.getListLabels().get(1);
        String march = FragmentTrends.getListLabels().get(2);
        // Each amount is the category's spending in that month: January has Food 100 and Drinks
        // 50, February Food 30 and Drinks 0, and March 0, so the maximum is 100.
        assertEquals(100, trend(january, "Food"), 0.001);
        assertEquals(50, trend(january, "Drinks"), 0.001);
        assertEquals(30, trend(february, "Food"), 0.001);
        assertEquals(0, trend(february, "Drinks"), 0.001);
        assertEquals(0, trend(march, "Food"), 0.001);
        assertEquals(100, FragmentTrends.getMaxValue(), 0.001);

        ListView list = view(R.id.listTrends);
        assertEquals(2, list.getAdapter().getCount());
        // The balance totals only the chosen categories: 130 + 50 = 180.
        assertEquals(currency.format(180.0), text(R.id.textBalance));
        assertEquals(View.VISIBLE, view(R.id.buttonGraph).getVisibility());

        // the graph draws one line per category, a point per month
        RecordingCanvas canvas = drawGraph();
        // points counts distinct x positions, so 12 for each colour means one point per month on
        // each of the two lines.
        assertEquals(12, canvas.points(main.getResources().getColor(R.color.blue_500)).size());
        assertEquals(12, canvas.points(main.getResources().getColor(R.color.red_500)).size());
        assertTrue(canvas.texts.contains("Food"));
        assertTrue(canvas.texts.contains("Drinks"));
    }

    @Test
    public void trendsExportWritesEachMonthWithItsCategories() throws Exception {
        new PurchaseManager(main).setLicense(true);
        // The categories and the year are preset in preferences, so the chooser is skipped.
        preferences.edit().putStringSet("trends_categories", new HashSet<>(Arrays.asList("Food", "Drinks")))
                .putInt("trends_year", 2023).commit();
        openSection(TRENDS);

        view(R.id.buttonExport).performClick();
        Screens.click(ShadowDialog.getLatestDialog().findViewById(R.id.buttonSend));

        File[] files = new FileManager(main).getFolderDocuments().listFiles();
        assertNotNull(files);
        // Exactly one file is expected in the documents folder: the workbook just written.
        assertEquals(1, files.length);
        Sheet sheet = Workbook.getWorkbook(files[0]).getSheet(0);
        String january = FragmentTrends.getListLabels().get(0);
        int row = 0;
        while (row < sheet.getRows() && !sheet.getCell(0, row).getContents().equals(january)) row++;
        assertTrue("no row for " + january, row < sheet.getRows());
        // the month's group line, then one line per chosen category with its amount
        List<String> lines = new ArrayList<>();
        // The two rows after the month hold the chosen categories, read as a name and an amount;
        // containsAll accepts them in either order.
        for (int i = row + 1; i <= row + 2; i++) {
            lines.add(sheet.getCell(1, i).getContents() + " " + ((NumberCell) sheet.getCell(2, i)).getValue());
        }
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("Food 100.0", "Drinks 50.0")));
    }

    @Test
    public void homeCardsDrawThisMonthsExpensesPerCategoryAndRecentDays() {
        // Card 0 is switched on directly in the table so that its FlowView is shown.
        database.update("table_cardviews", "show", "1", "id_card='0'");  // flow of recent days
        // Home shows the current month: this month's expenses, not its income nor last year's
        String today = new Functions(main).getDate();
        addRecord(cash, "Food", "130", "-", today);
        addRecord(cash, "Drinks", "50", "-", today);
        addRecord(cash, "Salary", "200", "+", today);
        // Builds the first day of the current month one year earlier, as "01" plus "/mm/" from
        // today plus the year minus one, so Food 999 falls outside the month the card shows.
        addRecord(cash, "Food", "999", "-", "01" + today.substring(2, 6) + (Integer.parseInt(today.substring(6)) - 1));
        openSection(HOME);

        // the summary card's ChartView: a slice per category of this month's expenses
        FrameLayout frame = findCard(HolderSummaryByCategory.class).frameLayout;
        // The chart is the last child added to the card's frame.
        View chartView = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(chartView instanceof ChartView);
        List<Float> sweeps = draw(chartView, 400, 400).filledSweeps();
        Collections.sort(sweeps);
        assertEquals(2, sweeps.size());
        assertEquals(100f, sweeps.get(0), 1f);  // Drinks 50 of 180
        assertEquals(260f, sweeps.get(1), 1f);  // Food 130 of 180

        // the flow card's FlowView: today's income and expense bars, 200 against 180
        frame = findCard(HolderFlowRecentDays.class).frameLayout;
        View flowView = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(flowView instanceof FlowView);
        RecordingCanvas canvas = draw(flowView, 700, 300);
        // Income bars are drawn in blue_500 and expense bars in blue_grey_700; bars drops
        // zero-height rectangles, which leaves today's one bar of each.
        List<RectF> incomes = canvas.bars(main.getResources().getColor(R.color.blue_500));
        List<RectF> expenses = canvas.bars(main.getResources().getColor(R.color.blue_grey_700));
        assertEquals(1, incomes.size());
        assertEquals(1, expenses.size());
        // Expense over income is 180 / 200 = 0.9.
        assertEquals(0.9, expenses.get(0).height() / incomes.get(0).height(), 0.02);
    }

    @Test
    public void homeCardsSwipedToThePreviousDayOpenThatDaysReport() {
        // Yesterday in dd/mm/yyyy, the same form as the stored views_date it is compared with.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        String yesterday = String.format("%02d/%02d/%d", calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
        preferences.edit().putInt("views_period", 0).commit();
        openSection(HOME);

        // swipe the balance card (shown by default) from left to right: the cards go back one day
        HolderBalanceRemainings balance = findCard(HolderBalanceRemainings.class);
        RecyclerView recyclerView = main.findViewById(R.id.recyclerView);
        // The touch runs across the vertical middle of the balance card.
        float y = balance.itemView.getTop() + balance.itemView.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moves in 30-pixel steps from 40 to the full width, and each move event's time grows with
        // its x.
        for (int x = 40; x <= recyclerView.getWidth(); x += 30) {
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, recyclerView.getWidth(), y, 0));
        // Keeps advancing the clock until views_date reads yesterday.
        AppRunner.advanceClockUntil(30, 20, () -> yesterday.equals(preferences.getString("views_date", "")));
        assertEquals(yesterday, preferences.getString("views_date", ""));
        waitUntilLoaded();

        // Tapping the card opens the report by date for the card's day, and the test reads that
        // day back from report_date_date.
        findCard(HolderBalanceRemainings.class).cardView.performClick();
        waitUntilLoaded();
        assertEquals(yesterday, preferences.getString("report_date_date", ""));
    }

    // endregion

    // region Rules and error paths

    @Test
    public void expenseOnlyReportGraphDrawsNoIncomeBars() {
        // Type 2 reports expenses only, and each row is a ModelReportSimple with a single amount.
        preferences.edit().putInt("report_date_period", 5).putInt("report_date_type", 2)
                .putInt("report_date_year_number", 2023).commit();
        openSection(REPORT_BY_DATE);

        ListView list = view(R.id.listReports);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(150, ((ModelReportSimple) list.getAdapter().getItem(0)).getAmount(), 0.001);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(currency.format(150.0), ((TextView) row.findViewById(R.id.textAmount)).getText().toString());
        assertEquals(currency.format(180.0), text(R.id.textExpense));

        RecordingCanvas canvas = drawGraph();
        assertEquals(2, canvas.rects(COLOR_EXPENSE).size());
        // No income rectangle is drawn at all, not even an empty one, while both months still get
        // an expense bar.
        assertEquals(0, canvas.rects(COLOR_INCOME).size());
    }

    @Test
    public void swipingTheDateGraphTurnsBarsIntoPointsAndAreas() throws Exception {
        preferences.edit().putInt("report_date_period", 5).putInt("report_date_type", 0)
                .putInt("report_date_year_number", 2023).commit();
        openSection(REPORT_BY_DATE);
        View graph = openGraph();

        // The first swipe turns bars into points: no expense rectangles, and two distinct x
        // positions per colour, one per month, even though January's income is 0.
        swipe(graph);
        RecordingCanvas points = draw(graph, 720, 480);
        assertEquals(0, points.rects(COLOR_EXPENSE).size());
        assertEquals(2, points.points(COLOR_EXPENSE).size());
        assertEquals(2, points.points(COLOR_INCOME).size());

        // The second swipe turns the points into filled areas, drawn as paths in both colours.
        swipe(graph);
        RecordingCanvas areas = draw(graph, 720, 480);
        assertEquals(0, areas.points(COLOR_EXPENSE).size());
        assertTrue(areas.paths.contains(COLOR_EXPENSE));
        assertTrue(areas.paths.contains(COLOR_INCOME));

        // The third swipe comes back to bars, so the chart kinds cycle in three steps.
        swipe(graph);
        assertEquals(2, draw(graph, 720, 480).rects(COLOR_EXPENSE).size());
    }

    @Test
    public void rowsInAnotherCurrencyLeaveTheReportsTotalsInItsOwnCurrency() {
        // Adds and selects a Travel account in EUR, then writes one Food record of 10 to it.
        database.writeAccount(0, "Travel", "", 0, "+", "EUR", 2, "bank", 0, 0, 0, 0, 0, true, true, false);
        database.selectAccount("Travel");
        addRecord("Travel", "Food", "10", "-", "31/01/2023");
        // iso_code_visible makes amounts show their ISO code, and period 0 with report_date_date
        // lists a single day, whose row the test reads as day.
        preferences.edit().putBoolean("iso_code_visible", true).putInt("account_selection", 3)
                .putInt("report_date_period", 0).putInt("report_date_type", 2)
                .putString("report_date_date", "31/01/2023").putInt("report_date_year_number", 2023).commit();
        // Rebuilt after the preferences change, so the expected strings follow the new ISO-code
        // setting.
        currency = new Currency(main);
        openSection(REPORT_BY_DATE);
        ListView list = view(R.id.listReports);
        View day = list.getAdapter().getView(0, null, list);
        // The day's row shows the record in its own currency, so its text starts with EUR.
        assertTrue(((TextView) day.findViewById(R.id.textAmount)).getText().toString().startsWith("EUR"));

        // the same screen turned to months: its rows and totals are in the report's currency
        view(R.id.spinnerPeriod).performClick();
        ListView periods = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Row 5 of the period chooser is months, the same period the other tests use.
        periods.performItemClick(null, 5, 5);
        waitUntilLoaded();
        ModelReportSimple january = (ModelReportSimple) list.getAdapter().getItem(0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(currency.format(january.getAmount()), ((TextView) row.findViewById(R.id.textAmount)).getText().toString());
        // The footer total stays in the report's currency and never shows EUR.
        assertFalse(text(R.id.textExpense).contains("EUR"));

        // January's detail lists its records, one in euros: the next detail's total is in the report's currency
        for (int open = 0; open < 2; open++) {
            list.performItemClick(row, 0, 0);
            Dialog detail = ShadowDialog.getLatestDialog();
            ListView records = detail.findViewById(R.id.listDetail);
            // Every record row is rendered before the total is checked.
            for (int i = 0; i < records.getAdapter().getCount(); i++) records.getAdapter().getView(i, null, records);
            assertEquals(currency.format(january.getAmount()), ((TextView) detail.findViewById(R.id.textTotal)).getText().toString());
            detail.findViewById(R.id.buttonClose).performClick();
        }
    }

    @Test
    public void reportsCountOnlyTheSelectedAccount() {
        // A second account in the default currency holds a Food record of 1000, which the default
        // selection must leave out.
        database.writeAccount(0, "Bank", "", 0, "+", database.getISOCode(), 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        addRecord("Bank", "Food", "1000", "-", "12/01/2023");
        preferences.edit().putInt("report_category_period", 5).putInt("report_category_type", 1)
                .putInt("report_category_year_number", 2023).commit();
        openSection(REPORT_BY_CATEGORY);
        // With only the cash account counted, the total is still the 180 from setUp.
        assertEquals(currency.format(180.0), text(R.id.textBalance));

        // the toolbar's account button: choose "all accounts" (last row of the popup)
        ActivityMain.actionButtonAccount.performClick();
        // The account button opens a popup window whose content view is the list of accounts.
        ListView accounts = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int last = accounts.getAdapter().getCount() - 1;
        accounts.performItemClick(null, last, last);
        waitUntilLoaded();
        // With all accounts the total is 180 + 1000 = 1180, and Food is 130 + 1000 = 1130.
        assertEquals(currency.format(1180.0), text(R.id.textBalance));
        ModelReportCategory food = (ModelReportCategory) ((ListView) view(R.id.listReports)).getAdapter().getItem(0);
        assertEquals(1130, food.getAmount(), 0.001);
    }

    @Test
    public void emptyPeriodShowsEmptyMessageWithoutGraph() {
        // A year without any records.
        preferences.edit().putInt("report_date_period", 5).putInt("report_date_year_number", 2020).commit();
        openSection(REPORT_BY_DATE);
        assertEquals(View.VISIBLE, view(R.id.layoutEmpty).getVisibility());
        assertEquals(View.GONE, view(R.id.listReports).getVisibility());
        // The graph button is INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, view(R.id.buttonGraph).getVisibility());

        preferences.edit().putInt("report_category_period", 5).putInt("report_category_year_number", 2020).commit();
        openSection(REPORT_BY_CATEGORY);
        assertEquals(View.VISIBLE, view(R.id.layoutEmpty).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.buttonGraph).getVisibility());
    }

    @Test
    public void trendsWithoutLicenseAskForItAndChooseNothing() {
        openSection(TRENDS);
        assertEquals(View.VISIBLE, view(R.id.layoutEmpty).getVisibility());
        view(R.id.spinnerCategories).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.textBenefits));
        // The benefits dialog replaces the chooser: it has no category list, and nothing is saved.
        assertNull(dialog.findViewById(R.id.listView));
        assertNull(preferences.getStringSet("trends_categories", null));
    }

    @Test
    public void trendsChooserStopsAtFiveCategories() {
        new PurchaseManager(main).setLicense(true);
        openSection(TRENDS);
        view(R.id.spinnerCategories).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = dialog.findViewById(R.id.listView);
        // Six taps on the first six rows; the sixth is refused with a toast.
        for (int i = 0; i < 6; i++) choices.performItemClick(null, i, i);
        assertEquals(main.getString(R.string.message_trends_max_categories), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.buttonOk).performClick();
        waitUntilLoaded();
        // Only five categories are saved and loaded.
        assertEquals(5, preferences.getStringSet("trends_categories", null).size());
        assertEquals(5, FragmentTrends.getTotalCategories());
    }

    // endregion

    // region Helpers

    private void addRecord(String account, String category, String amount, String sign, String date) {
        Functions functions = new Functions(main);
        // Each record is written at ten o'clock with the date index Functions computes from its
        // date and time, not 0.
        database.writeMovement(0, account, category, amount, sign, "", date, "10:00",
                functions.getDateIdx(date, "10:00:00"), "", "", true, false);
    }

    private void openSection(int position) {
        Screens.openDrawerSection(main, position);
        waitUntilLoaded();
    }

    private void waitUntilLoaded() {
        // First waits for the section's progress layout to be gone, or passes if the section has
        // none.
        AppRunner.waitFor(250, 20, () -> {
            View progress = view(R.id.layoutProgress);
            return progress == null || progress.getVisibility() == View.GONE;
        });
        AppRunner.idle();
        // Home's cards load on their own thread
        AppRunner.waitFor(250, 20, () -> {
            RecyclerView recyclerView = main.findViewById(R.id.recyclerView);
            // More than one child means the cards are bound; sections without a RecyclerView pass
            // at once.
            return recyclerView == null || recyclerView.getChildCount() > 1;
        });
        AppRunner.idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A view of the shown section (the toolbar has views with the same ids). */
    private <T extends View> T view(int id) {
        return main.findViewById(R.id.frameContainer).findViewById(id);
    }

    private String monthName(int month) {
        // Month numbers are 1-based, while the array is indexed from 0.
        return main.getResources().getStringArray(R.array.months)[month - 1];
    }

    private static void clickRow(ListView listView, String category) {
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (((ModelCategoryIcon) listView.getAdapter().getItem(i)).getCategory().equals(category)) {
                listView.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test with the missing name instead of silently clicking nothing.
        throw new AssertionError("no row " + category);
    }

    private static double trend(String label, String category) {
        // The order of the chosen list gives each category's index into the month's ModelTrends
        // list; a category that was not chosen gives -1, and get then throws.
        int index = FragmentTrends.getListChosenCategories().indexOf(category);
        List<ModelTrends> list = FragmentTrends.getListDataTrends().get(label);
        assertNotNull(label, list);
        return list.get(index).getAmount();
    }

    /** Clicks the graph button of the shown report and returns the chart ActivityGraph shows. */
    private View openGraph() {
        View button = view(R.id.buttonGraph);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The graph opens as a new activity, and AppRunner.next returns it.
        Activity graph = AppRunner.next(main);
        assertTrue(graph instanceof ActivityGraph);
        // The chart is the first child of the activity's content view.
        View view = ((ViewGroup) graph.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof ViewGraphics);
        return view;
    }

    private RecordingCanvas drawGraph() {
        return draw(openGraph(), 720, 480);
    }

    private static RecordingCanvas draw(View view, int width, int height) {
        // Lays the view out at the given size first, since what it draws depends on its bounds.
        view.layout(0, 0, width, height);
        // Backed by a real bitmap, so each super call can still draw.
        RecordingCanvas canvas = new RecordingCanvas(width, height);
        view.draw(canvas);
        return canvas;
    }

    /** A slow sideways swipe, the gesture that changes the kind of chart. */
    private static void swipe(View view) throws InterruptedException {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 600, 200, 0));
        // A real pause between down and up, with event times 200 ms apart, for a slow swipe of 500
        // pixels to the left.
        Thread.sleep(200);
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 100, 210, 0));
    }

    private <T> T findCard(Class<T> type) {
        RecyclerView recyclerView = main.findViewById(R.id.recyclerView);
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            // Scrolling to each position binds its holder; findViewHolderForAdapterPosition
            // returns null for a holder that is not laid out.
            recyclerView.scrollToPosition(i);
            AppRunner.idle();
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (type.isInstance(holder)) return type.cast(holder);
        }
        throw new AssertionError("no card " + type.getSimpleName());
    }

    /** A canvas that notes what is drawn on it, with the paint colour of each call. */
    private static final class RecordingCanvas extends Canvas {
        /**
         * Each entry holds the RectF and the paint colour.
         */
        final List<Object[]> rects = new ArrayList<>();
        /**
         * Each entry holds the sweep angle, the paint style and the colour.
         */
        final List<Object[]> arcs = new ArrayList<>();
        /**
         * Each entry holds the centre x and the colour; y and radius are not kept.
         */
        final List<Object[]> circles = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        /**
         * Only the colour of each path is kept.
         */
        final List<Integer> paths = new ArrayList<>();

        RecordingCanvas(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            rects.add(new Object[]{new RectF(left, top, right, bottom), paint.getColor()});
            super.drawRect(left, top, right, bottom, paint);
        }

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            arcs.add(new Object[]{sweepAngle, paint.getStyle(), paint.getColor()});
            super.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles.add(new Object[]{cx, paint.getColor()});
            super.drawCircle(cx, cy, radius, paint);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            paths.add(paint.getColor());
            super.drawPath(path, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }

        /** Outer rectangles of the bars drawn in {@code color} (each bar is an outline plus a fill). */
        List<RectF> rects(int color) {
            List<RectF> list = new ArrayList<>();
            // Every drawRect in that colour, outlines and fills alike, in drawing order.
            for (Object[] rect : rects) if ((int) rect[1] == color) list.add((RectF) rect[0]);
            return list;
        }

        /** Rectangles of some height drawn in {@code color}. */
        List<RectF> bars(int color) {
            List<RectF> list = new ArrayList<>();
            // Keeps the rectangles with positive height and drops the flat ones.
            for (RectF rect : rects(color)) if (rect.height() > 0) list.add(rect);
            return list;
        }

        List<Float> filledSweeps() {
            List<Float> list = new ArrayList<>();
            // Only FILL arcs count, so stroked arcs are left out.
            for (Object[] arc : arcs) if (arc[1] == Paint.Style.FILL) list.add((Float) arc[0]);
            return list;
        }

        /** Distinct x positions of the circles drawn in {@code color}. */
        Set<Float> points(int color) {
            Set<Float> set = new HashSet<>();
            // A set, so several circles at one x count once; a line with a point per month gives
            // one entry per month.
            for (Object[] circle : circles) if ((int) circle[1] == color) set.add((Float) circle[0]);
            return set;
        }
    }

    // endregion
}
