/*
 * Writes an Excel workbook with the jxl library from a list of ModelExport rows, on one sheet
 * named after the title. create() lays out a fixed grid: the title on row 0, the subtitle or
 * today's date on row 1 and the selected accounts on row 2, each merged across as many columns as
 * there are headers. Headers go on row 4, data starts on row 5, and a totals row follows after one
 * blank row. The type argument picks which fields fill which columns and which totals are written.
 * Errors from writing are shown in a dialog and turned into a false result.
 */
package mic.app.gastosdiarios.files;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.DateFormats;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;

public class FileXLS {

    private final static String TAG = "FILE_XLS";

    /**
     * Values for the type argument of create(); any other value still gets the title block and
     * headers, but no data cells and no totals.
     */
    private static final int MOVEMENT_LIST = 0, REPORT_BY_CATEGORY = 1, REPORT_BY_DATE = 2, REPORT_BY_DATE_DAY = 3, AGENDA = 4, TRENDS_BY_CATEGORY = 5;

    private final Context context;
    private final CustomDialog customDialog;
    private final Functions functions;
    private final String title;
    /**
     * Not final because writeCurrentDate() replaces an empty subtitle with the formatted current
     * date, so later calls on the same instance reuse that date.
     */
    private String subtitle;
    /**
     * The header count sets how many columns the title, date and account rows are merged across.
     */
    private final List<String> listHeaders;
    private final List<ModelExport> listExport;

    /**
     * The lists are stored as passed, so changes the caller makes before create() runs show up in
     * the file.
     */
    FileXLS(Context context, String title, String subtitle, List<ModelExport> list, List<String> listHeaders) {

        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
        this.listExport = list;
        this.listHeaders = listHeaders;

        customDialog = new CustomDialog(context);
        functions = new Functions(context);
    }

    /**
     * Builds a new format on each call from a type key. "text", or any key not matched, keeps the
     * plain Tahoma 10 format with a thin gray border. "date", "time", "number" and "money" start
     * from a jxl display format, and "total" is built separately.
     */
    private WritableCellFormat getCellFormat(String type) {

        WritableFont times10pt = new WritableFont(WritableFont.TAHOMA, 10);

        WritableCellFormat cellFormat = new WritableCellFormat(times10pt);

        try {

            // These are separate ifs rather than else-ifs, but each compares against a different
            // literal, so at most one of them replaces the format.
            if (type.equals("date")) {

                cellFormat = new WritableCellFormat(DateFormats.FORMAT2);
            }

            if (type.equals("time")) {

                cellFormat = new WritableCellFormat(DateFormats.FORMAT7);
            }

            if (type.equals("number")) {

                cellFormat = new WritableCellFormat(NumberFormats.FLOAT);
            }

            if (type.equals("money")) {

                NumberFormat nf = new NumberFormat("0.00");
                cellFormat = new WritableCellFormat(nf);
            }

            // Runs after the number or date format is chosen, so every non-total format gets the
            // same thin gray border and Tahoma 10 font.
            cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50);
            cellFormat.setFont(times10pt);

            // Replaces the format built above completely, so totals get a double black border, a
            // pale blue fill, a bold font and two decimals, with no gray border.
            if (type.equals("total")) {

                WritableFont times10ptBoldUnderline = new WritableFont(WritableFont.TAHOMA, 10, WritableFont.BOLD);

                NumberFormat nf = new NumberFormat("0.00");
                cellFormat = new WritableCellFormat(nf);
                cellFormat.setBorder(Border.ALL, BorderLineStyle.DOUBLE, Colour.BLACK);
                cellFormat.setBackground(Colour.PALE_BLUE);
                cellFormat.setFont(times10ptBoldUnderline);
            }

        } catch(WriteException e) {

            // On a WriteException, the format built up to the failing step is returned, possibly
            // without its border or font.
            Log.i(TAG, "error: " + e.getMessage());
        }

        return cellFormat;
    }

    /**
     * Get ISO Code
     *
     * @return ISO Code
     */
    private String getIsoCode() {

        // requireNonNull throws a NullPointerException when the telephony service is unavailable,
        // and create() does not catch it.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Objects.requireNonNull(telephony);

        // The network country code becomes the language of the workbook Locale in create().
        String country = telephony.getNetworkCountryIso();

        return country;
    }

    /**
     * Calculate the total export amount
     *
     * @return Export total amount
     */
    private double getTotalAmount() {

        // Adds getAmount() over every row in list order; an empty list gives 0. Example: amounts
        // 10.5 and 4.25 give 14.75.
        double total = 0;

        for (int i = 0; i < listExport.size(); i++) {

            total = total + listExport.get(i).getAmount();
        }

        return total;
    }

    /**
     * Calculate the total export expense amount
     *
     * @return Export total expense amount
     */
    private double getTotalExpense() {

        // Same running sum as getTotalAmount() but over getExpense(); used in the expense column
        // of the totals row.
        double total = 0;

        for (int i = 0; i < listExport.size(); i++) {

            total = total + listExport.get(i).getExpense();
        }

        return total;
    }

    /**
     * Calculate the total export income amount
     *
     * @return Export total income amount
     */
    private double getTotalIncome() {

        // Same running sum over getIncome(); used in the income column of the totals row.
        double total = 0;

        for (int i = 0; i < listExport.size(); i++) {

            total = total + listExport.get(i).getIncome();
        }

        return total;
    }

    /**
     * Write the system current date
     *
     * @param sheet {@link WritableSheet}
     */
    private void writeCurrentDate(WritableSheet sheet) {

        WritableFont times12pt = new WritableFont(WritableFont.TAHOMA, 11, WritableFont.NO_BOLD);
        WritableCellFormat timesTitle = new WritableCellFormat(times12pt);

        try {

            // subtitle must not be null here; an empty subtitle is replaced by today's date as
            // formatted by Functions.
            if (subtitle.equals("")) {

                subtitle = functions.getCompleteDate(functions.getDate());
            }

            timesTitle.setAlignment(Alignment.CENTRE);
            // Merges row 1 from column 0 to the last header column; with 8 headers that is columns
            // 0 to 7.
            sheet.mergeCells(0,1, listHeaders.size() - 1,1);
            sheet.addCell(new jxl.write.Label(0, 1, subtitle, timesTitle));

        } catch (WriteException e) {

            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    /**
     * Writes the headers or column names
     *
     * @param sheet {@link WritableSheet}
     */
    private void writeHeaders(WritableSheet sheet) {

        // Fills row 4 with bold, centered headers on a pale blue fill, leaving row 3 empty between
        // the account line and the table.
        WritableFont times11ptBold = new WritableFont(WritableFont.TAHOMA, 11, WritableFont.BOLD);
        WritableCellFormat headerTitle = new WritableCellFormat(times11ptBold);

        try {

            headerTitle.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
            headerTitle.setAlignment(Alignment.CENTRE);
            headerTitle.setBackground(Colour.PALE_BLUE);

            for (int i = 0; i < listHeaders.size(); i++) {

                // Header i goes in column i, so the header list order must match the column order
                // that create() uses for the chosen type.
                sheet.addCell(new Label(i, 4, listHeaders.get(i), headerTitle));
            }

        } catch (WriteException e) {

            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    /**
     * Writes the selected account
     *
     * @param sheet {@link WritableSheet}
     */
    private void writeSelectedAccount(WritableSheet sheet) {

        WritableFont times12pt = new WritableFont(WritableFont.TAHOMA, 11, WritableFont.NO_BOLD);
        WritableCellFormat timesTitle = new WritableCellFormat(times12pt);

        try {

            timesTitle.setAlignment(Alignment.CENTRE);
            // Merges row 2 across the header width, as the title and date rows do, and puts the
            // text from getSelectedAccounts in its first cell.
            sheet.mergeCells(0,2, listHeaders.size() - 1,2);
            Database db = new Database(context);
            String account = functions.getSelectedAccounts(db);
            sheet.addCell(new jxl.write.Label(0, 2, account, timesTitle));

        } catch (WriteException e) {

            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    /**
     * Writes the title
     *
     * @param sheet {@link WritableSheet}
     */
    private void writeTitle(WritableSheet sheet) {

        WritableFont times14ptBold = new WritableFont(WritableFont.TAHOMA, 14, WritableFont.BOLD);
        WritableCellFormat timesTitle = new WritableCellFormat(times14ptBold);

        try {

            timesTitle.setAlignment(Alignment.CENTRE);
            // Merges row 0 across all header columns so the 14-point bold title is centered over
            // the table.
            sheet.mergeCells(0,0, listHeaders.size() - 1,0);
            sheet.addCell(new jxl.write.Label(0, 0, title, timesTitle));

        } catch (WriteException e) {

            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    /**
     * Create an XLS file
     *
     * @param xlsFile File
     * @param type    Type of file
     */
    public boolean create(File xlsFile, int type) {

        // Data starts on row 5, right below the header row that writeHeaders() fills at row 4.
        int row = 5;

        try {

            WorkbookSettings workbookSettings = new WorkbookSettings();
            // The locale is built from the country code that getIsoCode() returns.
            workbookSettings.setLocale(new Locale(getIsoCode()));

            // Creates the workbook on the given file, with a single sheet named after the title at
            // index 0.
            WritableWorkbook writableWorkbook = Workbook.createWorkbook(xlsFile, workbookSettings);
            WritableSheet writableSheet = writableWorkbook.createSheet(title, 0);

            SheetSettings sheetSettings = writableSheet.getSettings();
            // Turns off grid lines so only the cell borders show, and sets the default column
            // width to 15.
            sheetSettings.setShowGridLines(false);
            sheetSettings.setDefaultColumnWidth(15);

            // The formats are created once and shared by every cell of the same kind.
            WritableCellFormat cellFormatText = getCellFormat("text");
            WritableCellFormat cellFormatMoney = getCellFormat("money");
            // A second text format instance, so centering it on the next line does not also center
            // the account, category and detail cells.
            WritableCellFormat cellFormatTextTotal = getCellFormat("text");
            WritableCellFormat cellFormatDate = getCellFormat("date");
            WritableCellFormat cellFormatTime = getCellFormat("time");
            WritableCellFormat cellFormatTotal = getCellFormat("total");

            cellFormatTextTotal.setAlignment(Alignment.CENTRE);

            // WRITE TITLES
            writeTitle(writableSheet);
            writeCurrentDate(writableSheet);
            writeSelectedAccount(writableSheet);
            writeHeaders(writableSheet);

            // With an empty list only the title block and headers are written, and create() still
            // returns true.
            if (!listExport.isEmpty()) {

                // WRITE FILE
                for (int i = 0; i < listExport.size(); i++) {

                    ModelExport mExport = listExport.get(i);

                    switch (type) {

                        // Eight columns in order: period, date, time, account, category, income,
                        // expense and detail; period is a number shown in the centered text
                        // format.
                        case MOVEMENT_LIST:

                            // 0 - PERIOD
                            writableSheet.addCell(new Number(0, row, mExport.getPeriod(), cellFormatTextTotal));

                            // 1 - DATE
                            writableSheet.addCell(new DateTime(1, row, mExport.getDate(), cellFormatDate));

                            // 2 - TIME
                            writableSheet.addCell(new DateTime(2, row, mExport.getTime(), cellFormatTime));

                            // 3 - ACCOUNT
                            writableSheet.addCell(new Label(3, row, mExport.getAccount(), cellFormatText));

                            // 4 - CATEGORY
                            writableSheet.addCell(new Label(4, row, mExport.getCategory(), cellFormatText));

                            // 5 - INCOME
                            writableSheet.addCell(new Number(5, row, mExport.getIncome(), cellFormatMoney));

                            // 6 - EXPENSE
                            writableSheet.addCell(new Number(6, row, mExport.getExpense(), cellFormatMoney));

                            // 7 - DETAIL
                            writableSheet.addCell(new Label(7, row, mExport.getDetail(), cellFormatText));

                            break;

                        // Three columns: period, concept and amount.
                        case REPORT_BY_CATEGORY:

                            // 0 - PERIOD
                            writableSheet.addCell(new Number(0, row, mExport.getPeriod(), cellFormatTextTotal));

                            // 1 - CONCEPT
                            writableSheet.addCell(new jxl.write.Label(1, row, mExport.getConcept(), cellFormatText));

                            // 2 - AMOUNT
                            writableSheet.addCell(new Number(2, row, mExport.getAmount(), cellFormatMoney));

                            break;

                        // Four columns: period, concept, income and expense.
                        case REPORT_BY_DATE:

                            // 0 - PERIOD
                            writableSheet.addCell(new Number(0, row, mExport.getPeriod(), cellFormatTextTotal));

                            // 1 - CONCEPT
                            writableSheet.addCell(new Label(1, row, mExport.getConcept(), cellFormatText));

                            // 2 - INCOME
                            writableSheet.addCell(new Number(2, row, mExport.getIncome(), cellFormatMoney));

                            // 3 - EXPENSE
                            writableSheet.addCell(new Number(3, row, mExport.getExpense(), cellFormatMoney));

                            break;

                        // Like REPORT_BY_DATE, plus a detail text column at index 4.
                        case REPORT_BY_DATE_DAY:

                            // 0 - PERIOD
                            writableSheet.addCell(new Number(0, row, mExport.getPeriod(), cellFormatTextTotal));

                            // 1 - CONCEPT
                            writableSheet.addCell(new Label(1, row, mExport.getConcept(), cellFormatText));

                            // 2 - INCOME
                            writableSheet.addCell(new Number(2, row, mExport.getIncome(), cellFormatMoney));

                            // 3 - EXPENSE
                            writableSheet.addCell(new Number(3, row, mExport.getExpense(), cellFormatMoney));

                            // 4 - DETAIL
                            writableSheet.addCell(new Label(4, row, mExport.getDetail(), cellFormatText));

                            break;

                        // Four columns: period, income, expense and balance; the totals row sums
                        // income and expense only.
                        case AGENDA:
                            // 0 - PERIOD
                            writableSheet.addCell(new Number(0, row, mExport.getPeriod(), cellFormatTextTotal));

                            // 1 - INCOME
                            writableSheet.addCell(new Number(1, row, mExport.getIncome(), cellFormatMoney));

                            // 2 - EXPENSE
                            writableSheet.addCell(new Number(2, row, mExport.getExpense(), cellFormatMoney));

                            // 3 - BALANCE
                            writableSheet.addCell(new Number(3, row, mExport.getBalance(), cellFormatMoney));

                            break;

                        case TRENDS_BY_CATEGORY:

                            // A row with a non-empty concept is a group heading with blank cells
                            // beside it; any other row is a category line with its amount.
                            // getConcept() must not return null.
                            if (!mExport.getConcept().isEmpty()) { // group line

                                // 0 - CONCEPT
                                writableSheet.addCell(new jxl.write.Label(0, row, mExport.getConcept(), cellFormatText));

                                // 1 - EMPTY
                                writableSheet.addCell(new jxl.write.Label(1, row, "", cellFormatText));

                                // 2 - EMPTY
                                writableSheet.addCell(new jxl.write.Label(2, row, "", cellFormatText));

                            } else {

                                // 0 - EMPTY
                                writableSheet.addCell(new jxl.write.Label(0, row, "", cellFormatText));

                                // 1 - CATEGORY
                                writableSheet.addCell(new jxl.write.Label(1, row, mExport.getCategory(), cellFormatText));

                                // 2 - AMOUNT
                                writableSheet.addCell(new Number(2, row, mExport.getAmount(), cellFormatMoney));

                            }

                            break;
                    }

                    // Moves to the next row for every item, including group heading rows.
                    row++;
                }

                // Leaves one blank row before the totals; with 3 items the data fills rows 5 to 7,
                // row is 8 after the loop and the totals land on row 9.
                row++;

                // WRITE TOTALS
                switch (type) {

                    // Each total sits in the same column as the data it sums.
                    case MOVEMENT_LIST:

                        // 5 - INCOME TOTAL
                        writableSheet.addCell(new Number(5, row, getTotalIncome(), cellFormatTotal));

                        // 6 - EXPENSE TOTAL
                        writableSheet.addCell(new Number(6, row, getTotalExpense(), cellFormatTotal));

                        break;

                    case REPORT_BY_CATEGORY:

                        Log.i(TAG, "Report by category");

                        // 2 - AMOUNT TOTAL
                        writableSheet.addCell(new Number(2, row, getTotalAmount(), cellFormatTotal));

                        break;

                    case REPORT_BY_DATE:

                        // 2 - INCOME TOTAL
                        writableSheet.addCell(new Number(2, row, getTotalIncome(), cellFormatTotal));

                        // 3 - EXPENSE TOTAL
                        writableSheet.addCell(new Number(3, row, getTotalExpense(), cellFormatTotal));

                        break;

                    case REPORT_BY_DATE_DAY:

                        Log.i(TAG, "Report by day");

                        // 2 - INCOME TOTAL
                        writableSheet.addCell(new Number(2, row, getTotalIncome(), cellFormatTotal));

                        // 3 - EXPENSE TOTAL
                        writableSheet.addCell(new Number(3, row, getTotalExpense(), cellFormatTotal));

                        break;

                    case AGENDA:

                        // 1 - INCOME TOTAL
                        writableSheet.addCell(new Number(1, row, getTotalIncome(), cellFormatTotal));

                        // 2 - EXPENSE TOTAL
                        writableSheet.addCell(new Number(2, row, getTotalExpense(), cellFormatTotal));

                        break;

                    // getTotalAmount() sums the amount of every item, group heading rows included.
                    case TRENDS_BY_CATEGORY:

                        // 2 - AMOUNT TOTAL
                        writableSheet.addCell(new Number(2, row, getTotalAmount(), cellFormatTotal));

                        break;
                }
            }

            // Cells are only put into the file by write(), and close() finishes the file, so
            // returning before these lines leaves no finished workbook.
            writableWorkbook.write();
            writableWorkbook.close();

            return true;

        } catch (IOException e) {

            // The dialog shows the file name together with the exception message.
            customDialog.showDialog(R.string.message_attention_21, xlsFile.getName() + "\n error: " + e.getMessage(), R.layout.dialog_attention);
            Log.e(TAG, "Error: " + e.getMessage());
            return false;

        } catch (ArrayIndexOutOfBoundsException e) {

            customDialog.showDialog(R.string.message_attention_29, "ArrayIndexOutOfBoundsException!\n" + "error: " + e.getMessage(), R.layout.dialog_attention);
            Log.e(TAG, "Error: " + e.getMessage());
            return false;

        } catch (WriteException | OutOfMemoryError e) {

            // OutOfMemoryError is handled here along with WriteException, so a workbook too large
            // to build gives a dialog and false instead of a crash.
            customDialog.showDialog(R.string.message_attention_29, "WriteException!\n" + "error: " + e.getMessage(), R.layout.dialog_attention);
            Log.e(TAG, "Error: " + e.getMessage());
            return false;
        }
    }
}
