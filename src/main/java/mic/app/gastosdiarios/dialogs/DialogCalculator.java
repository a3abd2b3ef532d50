/*
 * Implements a four-operation calculator keypad as a dialog. Each key edits the expression string,
 * which is the only state, and updateText mirrors it into textResult. The equals key replaces the
 * expression with its evaluated value, while OK evaluates it and hands the result to the listener.
 * calculate splits the string into numbers and operators, folds × and ÷ first, then applies + and
 * - from left to right.
 */
package mic.app.gastosdiarios.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Calculator keypad. On OK it sends the result as a plain decimal number ("12.5") and
 * dismisses itself. Negative or invalid results are not sent.
 */
public class DialogCalculator extends DialogFragment {

    private static final char ADD = '+';
    private static final char SUBTRACT = '-';
    private static final char MULTIPLY = '×';
    private static final char DIVIDE = '÷';

    /**
     * The index in this array is the digit the button types: NUMBERS[7] gets the text and the
     * input "7".
     */
    private static final int[] NUMBERS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3,
            R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    private OnTextChangeListener listener;
    private Functions functions;
    /**
     * setOperator ignores operators on an empty expression and replaces a trailing one, so typed
     * input never holds two operators in a row.
     */
    private String expression = "";
    private TextView textResult;

    public interface OnTextChangeListener {
        void onTextChange(String result);
    }

    public static DialogCalculator newInstance(Context context, String initialValue, OnTextChangeListener listener) {
        DialogCalculator dialog = new DialogCalculator();
        dialog.listener = listener;
        dialog.functions = new Functions(context);
        // A comma decimal separator is accepted. The value is kept only if it parses and is
        // greater than zero, so "0" or "abc" opens an empty keypad.
        String value = initialValue.trim().replace(',', '.');
        if (!value.isEmpty() && !dialog.functions.isNotValidDouble(value)
                && dialog.functions.strToDouble(value) > 0) {
            dialog.expression = value;
        }
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        // Fields set in newInstance are not saved with the fragment, so an instance recreated by
        // the framework rebuilds Functions here and has no listener.
        if (functions == null) {
            functions = new Functions(context);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_calculator, null);

        Theme theme = new Theme(context, view);
        theme.setDialogLinearLayout(R.id.layoutDialog);
        textResult = theme.setCalculatorTextResult(R.id.textResult);

        for (int i = 0; i < NUMBERS.length; i++) {
            Button button = theme.setCalculatorButtonNumber(NUMBERS[i]);
            String digit = String.valueOf(i);
            button.setText(digit);
            button.setOnClickListener(v -> append(digit));
        }
        Button buttonDot = theme.setCalculatorButtonNumber(R.id.buttonDot);
        buttonDot.setText(".");
        buttonDot.setOnClickListener(v -> appendDot());

        setOperator(theme, R.id.buttonAdd, ADD);
        setOperator(theme, R.id.buttonSubtract, SUBTRACT);
        setOperator(theme, R.id.buttonMultiply, MULTIPLY);
        setOperator(theme, R.id.buttonDivide, DIVIDE);

        Button buttonEqual = theme.setCalculatorButtonOperator(R.id.buttonEqual);
        buttonEqual.setText("=");
        // Only a valid result replaces the expression; otherwise calculate has already shaken the
        // display and the input stays as it was for correction.
        buttonEqual.setOnClickListener(v -> {
            String result = calculate();
            if (result != null) {
                expression = result;
                updateText();
            }
        });

        Button buttonClear = theme.setCalculatorButtonOperator(R.id.buttonClear);
        buttonClear.setText("C");
        buttonClear.setOnClickListener(v -> {
            expression = "";
            updateText();
        });

        theme.setCalculatorImageDelete(R.id.imageDelete).setOnClickListener(v -> {
            if (!expression.isEmpty()) {
                expression = expression.substring(0, expression.length() - 1);
                updateText();
            }
        });

        theme.setButton(R.id.buttonCancel).setOnClickListener(v -> dismiss());
        theme.setButton(R.id.buttonOk).setOnClickListener(v -> {
            // An empty expression sends an empty string instead of being evaluated; a null result
            // keeps the dialog open.
            String result = expression.isEmpty() ? "" : calculate();
            if (result != null) {
                if (listener != null) {
                    listener.onTextChange(result);
                }
                dismiss();
            }
        });

        updateText();

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void setOperator(Theme theme, int id, char operator) {
        Button button = theme.setCalculatorButtonOperator(id);
        button.setText(String.valueOf(operator));
        button.setOnClickListener(v -> {
            if (expression.isEmpty()) return;
            // Replacing a trailing operator lets the user change it: "5+" followed by × gives
            // "5×".
            if (isOperator(expression.charAt(expression.length() - 1))) {
                expression = expression.substring(0, expression.length() - 1);
            }
            expression += operator;
            updateText();
        });
    }

    private void append(String digit) {
        expression += digit;
        updateText();
    }

    private void appendDot() {
        String number = getLastNumber();
        // A number may hold only one dot; a dot on an empty number is written as "0.", so "5+"
        // becomes "5+0.".
        if (number.contains(".")) return;
        expression += number.isEmpty() ? "0." : ".";
        updateText();
    }

    /**
     * Scans back to the character after the last operator: for "12+3.4" it returns "3.4", and for
     * "12+" an empty string.
     */
    private String getLastNumber() {
        int i = expression.length();
        while (i > 0 && !isOperator(expression.charAt(i - 1))) i--;
        return expression.substring(i);
    }

    private boolean isOperator(char c) {
        return c == ADD || c == SUBTRACT || c == MULTIPLY || c == DIVIDE;
    }

    private void updateText() {
        textResult.setText(expression.isEmpty() ? "0" : expression);
    }

    /**
     * Evaluates the expression (× and ÷ before + and -).
     *
     * @return the result in the amount format, or null (and a shake) if it is negative or invalid
     */
    private String calculate() {
        List<Double> numbers = new ArrayList<>();
        List<Character> operators = new ArrayList<>();
        StringBuilder number = new StringBuilder();
        for (char c : expression.toCharArray()) {
            if (isOperator(c)) {
                // The pending digits become a number each time an operator is met, so once the
                // tail is handled, numbers holds exactly one more element than operators, unless
                // both are empty.
                numbers.add(functions.strToDouble(number.toString()));
                operators.add(c);
                number.setLength(0);
            } else {
                number.append(c);
            }
        }
        if (number.length() > 0) {
            numbers.add(functions.strToDouble(number.toString()));
        } else if (!operators.isEmpty()) {
            // A trailing operator has no right operand and is dropped, so "5×" evaluates as "5".
            operators.remove(operators.size() - 1);
        }

        // Multiplications and divisions
        for (int i = 0; i < operators.size(); ) {
            char operator = operators.get(i);
            if (operator == MULTIPLY || operator == DIVIDE) {
                double a = numbers.get(i);
                double b = numbers.remove(i + 1);
                numbers.set(i, operator == MULTIPLY ? a * b : a / b);
                operators.remove(i);
            } else {
                i++;
            }
        }

        // Additions and subtractions
        double result = numbers.isEmpty() ? 0 : numbers.get(0);
        // This pass runs left to right over what the first pass left; continuing the example, 2 +
        // 12 gives 14. An empty expression gives 0.
        for (int i = 0; i < operators.size(); i++) {
            if (operators.get(i) == ADD) {
                result += numbers.get(i + 1);
            } else {
                result -= numbers.get(i + 1);
            }
        }

        // Division by zero yields Infinity, or NaN for 0÷0; both are rejected along with negative
        // results.
        if (Double.isNaN(result) || Double.isInfinite(result) || result < 0) {
            YoYo.with(Techniques.Shake).duration(500).playOn(textResult);
            return null;
        }
        // Adding 0.0 turns -0.0 into 0.0 before formatting, since -0.0 passes the check above.
        return functions.roundDouble(result + 0.0);
    }

}
