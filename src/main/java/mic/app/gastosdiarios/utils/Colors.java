/*
 * Builds the list of ARGB colour integers chosen by a numeric palette id. The constructor stores
 * the Context. getListColors does one of two things: it joins the MPAndroidChart ColorTemplate
 * arrays in one of three orders, or it resolves a fixed run of app colour resources through that
 * Context. In every case it then appends the same 24 opaque colours. Each call builds a new list,
 * so a caller can change the returned list without affecting later calls.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;

import mic.app.gastosdiarios.R;

public class Colors {
    /**
     * Used only to reach the app's Resources when palettes 4 to 6 are requested; palettes 1 to 3
     * and the fixed tail need no Context.
     */
    private final Context context;

    public Colors(Context context) {
        this.context = context;
    }

    /**
     * Resolves a colour resource id to its packed ARGB int; an id with no colour resource makes
     * Resources throw NotFoundException rather than return a default.
     */
    private int getColor(int color_id) {
        return context.getResources().getColor(color_id);
    }

    /**
     * Each id is tested in a separate if, and the tests are mutually exclusive, so at most one
     * branch runs. An id outside 1 to 6, including 0 or a negative id, skips them all and gets
     * only the 24 fixed colours, so the list is never empty. For example, id 4 yields 18 resource
     * colours followed by the 24 fixed ones, 42 entries in total.
     */
    public ArrayList<Integer> getListColors(int theme_palette_color_id) {
        ArrayList<Integer> listColors = new ArrayList<>();

        // Ids 1, 2 and 3 all use the same five library arrays in different orders, so they differ
        // only in which colours come first and give lists of equal size.
        if (theme_palette_color_id == 1) {
            for (int c : ColorTemplate.VORDIPLOM_COLORS) listColors.add(c);
            for (int c : ColorTemplate.JOYFUL_COLORS) listColors.add(c);
            for (int c : ColorTemplate.COLORFUL_COLORS) listColors.add(c);
            for (int c : ColorTemplate.LIBERTY_COLORS) listColors.add(c);
            for (int c : ColorTemplate.PASTEL_COLORS) listColors.add(c);
        }
        if (theme_palette_color_id == 2) {
            for (int c : ColorTemplate.COLORFUL_COLORS) listColors.add(c);
            for (int c : ColorTemplate.PASTEL_COLORS) listColors.add(c);
            for (int c : ColorTemplate.JOYFUL_COLORS) listColors.add(c);
            for (int c : ColorTemplate.VORDIPLOM_COLORS) listColors.add(c);
            for (int c : ColorTemplate.LIBERTY_COLORS) listColors.add(c);
        }
        if (theme_palette_color_id == 3) {
            for (int c : ColorTemplate.PASTEL_COLORS) listColors.add(c);
            for (int c : ColorTemplate.LIBERTY_COLORS) listColors.add(c);
            for (int c : ColorTemplate.COLORFUL_COLORS) listColors.add(c);
            for (int c : ColorTemplate.JOYFUL_COLORS) listColors.add(c);
            for (int c : ColorTemplate.VORDIPLOM_COLORS) listColors.add(c);
        }
        // Ids 4, 5 and 6 read 18, 15 and 15 colours respectively from the app's colour resources,
        // in the numeric order of their names.
        if (theme_palette_color_id == 4) {
            listColors.add(getColor(R.color.deco_01));
            listColors.add(getColor(R.color.deco_02));
            listColors.add(getColor(R.color.deco_03));
            listColors.add(getColor(R.color.deco_04));
            listColors.add(getColor(R.color.deco_05));
            listColors.add(getColor(R.color.deco_06));
            listColors.add(getColor(R.color.deco_07));
            listColors.add(getColor(R.color.deco_08));
            listColors.add(getColor(R.color.deco_09));
            listColors.add(getColor(R.color.deco_10));
            listColors.add(getColor(R.color.deco_11));
            listColors.add(getColor(R.color.deco_12));
            listColors.add(getColor(R.color.deco_13));
            listColors.add(getColor(R.color.deco_14));
            listColors.add(getColor(R.color.deco_15));
            listColors.add(getColor(R.color.deco_16));
            listColors.add(getColor(R.color.deco_17));
            listColors.add(getColor(R.color.deco_18));
        }
        if (theme_palette_color_id == 5) {
            listColors.add(getColor(R.color.cute_01));
            listColors.add(getColor(R.color.cute_02));
            listColors.add(getColor(R.color.cute_03));
            listColors.add(getColor(R.color.cute_04));
            listColors.add(getColor(R.color.cute_05));
            listColors.add(getColor(R.color.cute_06));
            listColors.add(getColor(R.color.cute_07));
            listColors.add(getColor(R.color.cute_08));
            listColors.add(getColor(R.color.cute_09));
            listColors.add(getColor(R.color.cute_10));
            listColors.add(getColor(R.color.cute_11));
            listColors.add(getColor(R.color.cute_12));
            listColors.add(getColor(R.color.cute_13));
            listColors.add(getColor(R.color.cute_14));
            listColors.add(getColor(R.color.cute_15));
        }
        if (theme_palette_color_id == 6) {
            listColors.add(getColor(R.color.greytone_01));
            listColors.add(getColor(R.color.greytone_02));
            listColors.add(getColor(R.color.greytone_03));
            listColors.add(getColor(R.color.greytone_04));
            listColors.add(getColor(R.color.greytone_05));
            listColors.add(getColor(R.color.greytone_06));
            listColors.add(getColor(R.color.greytone_07));
            listColors.add(getColor(R.color.greytone_08));
            listColors.add(getColor(R.color.greytone_09));
            listColors.add(getColor(R.color.greytone_10));
            listColors.add(getColor(R.color.greytone_11));
            listColors.add(getColor(R.color.greytone_12));
            listColors.add(getColor(R.color.greytone_13));
            listColors.add(getColor(R.color.greytone_14));
            listColors.add(getColor(R.color.greytone_15));
        }

        // Appended after whichever branch ran, including for unknown ids, so every list ends with
        // these 24 colours at full alpha 255 and they are the whole list when no branch matched.
        listColors.add(Color.argb(255, 255, 0, 0));
        listColors.add(Color.argb(255, 168, 13, 13));
        listColors.add(Color.argb(255, 173, 55, 16));
        listColors.add(Color.argb(255, 201, 80, 0));
        listColors.add(Color.argb(255, 255, 102, 0));
        listColors.add(Color.argb(255, 219, 151, 48));
        listColors.add(Color.argb(255, 247, 247, 81));
        listColors.add(Color.argb(255, 222, 222, 100));
        listColors.add(Color.argb(255, 247, 247, 183));
        listColors.add(Color.argb(255, 238, 252, 237));
        listColors.add(Color.argb(255, 144, 130, 120));
        listColors.add(Color.argb(255, 122, 64, 118));
        listColors.add(Color.argb(255, 95, 58, 116));
        listColors.add(Color.argb(255, 28, 68, 97));
        listColors.add(Color.argb(255, 19, 96, 138));
        listColors.add(Color.argb(255, 0, 125, 182));
        listColors.add(Color.argb(255, 0, 147, 221));
        listColors.add(Color.argb(255, 118, 175, 201));
        listColors.add(Color.argb(255, 159, 200, 218));
        listColors.add(Color.argb(255, 115, 190, 142));
        listColors.add(Color.argb(255, 74, 168, 94));
        listColors.add(Color.argb(255, 0, 125, 65));
        listColors.add(Color.argb(255, 6, 101, 58));
        listColors.add(Color.argb(255, 255, 153, 255));

        return listColors;
    }
}
