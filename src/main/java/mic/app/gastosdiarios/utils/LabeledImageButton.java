package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that writes its content description as a word under its image, in white with a dark
 * outline, so a button that shows only a plain image still says what it does. The word has its own room
 * at the bottom: the image is drawn above it, never over it.
 */
public class LabeledImageButton extends AppCompatImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int bottomPadding;

    public LabeledImageButton(Context context) {
        this(context, null);
    }

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        paint.setTextAlign(Paint.Align.CENTER);
        // Runs the override once so the word's room is added to the bottom padding from the
        // layout.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    private float wordSize() {
        return getResources().getDisplayMetrics().scaledDensity * 10;
    }

    private int wordHeight() {
        // paint is still null while the super constructor calls setPadding, because this class's
        // fields are set after it. At that point the word takes no room. Example: at a scaled
        // density of 2 the text is 20 px and its room is 26 px.
        return paint == null || getContentDescription() == null ? 0 : (int) Math.ceil(wordSize() * 1.3f);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Keeps the caller's padding apart from the word's room, so reapplying the padding never
        // adds the room twice.
        bottomPadding = bottom;
        super.setPadding(left, top, right, bottom + wordHeight());
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        super.setContentDescription(contentDescription);
        // The room depends on whether there is a description, so the padding is applied again.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomPadding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word == null) return;
        String text = word.toString();
        paint.setTextSize(wordSize());
        float width = paint.measureText(text);
        // Shrinks the text in proportion so it fits the width with 1 px spare on each side.
        if (width > getWidth() - 2) paint.setTextSize(wordSize() * (getWidth() - 2) / width);
        float x = getWidth() / 2f;
        // The baseline sits just above the caller's bottom padding, which keeps descenders inside
        // the word's room.
        float y = getHeight() - bottomPadding - paint.descent() - 1;
        // The stroke is drawn first and the fill on top of it at the same place, which gives white
        // text with a black outline a quarter of the text size wide.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(paint.getTextSize() / 4);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, x, y, paint);
    }
}
