/*
 * Supplies a fixed settings menu to a RecyclerView. The constructor fills an in-memory list with
 * four headers, each followed by its options, and the list is not changed afterwards. The header
 * flag of each ModelSettings decides the view type, which picks both the layout in
 * onCreateViewHolder and the branch in onBindViewHolder. Binding colors every row through a Theme
 * built on that row's view: headers get the title color and the plain background, while options
 * get the row colors and a tinted icon.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelSettings;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterSettings extends RecyclerView.Adapter<AdapterSettings.ViewHolder> {

    /**
     * List order is display order, and the adapter position is the index into this list. It ends
     * with 22 entries: 4 headers and 18 options.
     */
    private final List<ModelSettings> items = new ArrayList<>();

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * View type codes returned by getItemViewType. Any type other than HEADER_SECTION is given the
     * option layout in onCreateViewHolder.
     */
    private static final int HEADER_SECTION = 0;
    private static final int ITEM_SECTION = 1;

    /**
     * String resources of the explanations of the settings options.
     */
    private static class Options {
        static final int CATEGORIES = R.string.settings_categories;
        static final int CURRENCIES = R.string.settings_currencies;
        static final int DATE_AND_TIME = R.string.settings_date_time;
        static final int FLOATING_BUTTON = R.string.settings_floating_button;
        static final int TRANSFERS = R.string.settings_transfers;

        static final int THEMES = R.string.settings_themes;
        static final int LANGUAGE = R.string.settings_language;

        static final int DATABASE = R.string.settings_database;
        static final int ACCESS_TO_DATA = R.string.settings_password;
        static final int DROPBOX = R.string.settings_dropbox;
        static final int NOTIFICATIONS = R.string.settings_notifications;

        static final int CONTACT = R.string.settings_contact;
        static final int PRO_LICENSE = R.string.settings_pro_license;
        static final int RATE = R.string.settings_rate;
        static final int ABOUT = R.string.settings_about;
        static final int HELP = R.string.settings_help;
        static final int PRIVACY_POLICY = R.string.help_privacy_policy;
        static final int TERMS_OF_USE = R.string.help_terms_of_user;
    }

    /**
     * String resources of the settings headers.
     */
    private static class Headers {
        static final int HEADER_01 = R.string.settings_header_01;
        static final int HEADER_02 = R.string.settings_header_02;
        static final int HEADER_03 = R.string.settings_header_03;
        static final int HEADER_04 = R.string.settings_header_04;
    }

    /**
     * Constructor class. Sets the layout resource and the data that will be
     * used.
     * @param context The context of the Activity.
     */
    public AdapterSettings(Context context) {

        this.context = context;
        inflater = LayoutInflater.from(context);

        // The order of these calls is the order on screen. Adding or moving an entry shifts the
        // position of every entry after it.
        addHeader(Headers.HEADER_01);
        addSetting(R.drawable.settings_flat_categories, R.string.title_categories,
                Options.CATEGORIES);
        addSetting(R.drawable.settings_flat_currencies, R.string.dialog_currency_format,
                Options.CURRENCIES);
        addSetting(R.drawable.settings_flat_date_time, R.string.dialog_date_format,
                Options.DATE_AND_TIME);
        addSetting(R.drawable.settings_flat_transfers, R.string.dialog_transfers,
                Options.TRANSFERS);

        addHeader(Headers.HEADER_02);
        addSetting(R.drawable.settings_flat_themes, R.string.dialog_change_colors,
                Options.THEMES);
        addSetting(R.drawable.settings_flat_floating_button, R.string.configure_buttons,
                Options.FLOATING_BUTTON);
        addSetting(R.drawable.settings_languages, R.string.header_language,
                Options.LANGUAGE);

        addHeader(Headers.HEADER_03);
        addSetting(R.drawable.settings_flat_database, R.string.dialog_database,
                Options.DATABASE);
        addSetting(R.drawable.settings_flat_password, R.string.dialog_password,
                Options.ACCESS_TO_DATA);
        addSetting(R.drawable.settings_flat_dropbox, R.string.dropbox,
                Options.DROPBOX);
        addSetting(R.drawable.settings_flat_notifications, R.string.dialog_notifications,
                Options.NOTIFICATIONS);

        addHeader(Headers.HEADER_04);
        addSetting(R.drawable.settings_flat_development, R.string.title_contact,
                Options.CONTACT);
        addSetting(R.drawable.settings_flat_pro_license, R.string.title_about_pro,
                Options.PRO_LICENSE);
        addSetting(R.drawable.settings_flat_rate, R.string.dialog_rate,
                Options.RATE);
        addSetting(R.drawable.settings_flat_about, R.string.dialog_about,
                Options.ABOUT);
        addSetting(R.drawable.settings_flat_help, R.string.title_help,
                Options.HELP);
        // The privacy policy and terms of use entries reuse the pro license icon.
        addSetting(R.drawable.settings_flat_pro_license, R.string.privacy_policy,
                Options.PRIVACY_POLICY);
        addSetting(R.drawable.settings_flat_pro_license, R.string.terms_of_use,
                Options.TERMS_OF_USE);

    }

    /**
     * Adds an header to the list of settings.
     * @param titleResource The string resource of the header.
     */
    private void addHeader(int titleResource) {
        // Headers store 0 for the icon and the explanation. onBindViewHolder reads only the title
        // for them.
        items.add(new ModelSettings(0, titleResource, 0, true));
    }

    /**
     * Adds an option to the list of settings.
     * @param iconResource The drawable resource of the icon.
     * @param titleResource The string resource of the title.
     * @param explanationResource The string resource of the explanation.
     */
    private void addSetting(int iconResource, int titleResource, int explanationResource) {
        items.add(new ModelSettings(iconResource, titleResource, explanationResource, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The header flag alone decides the type: true gives HEADER_SECTION and false gives
        // ITEM_SECTION.
        return !items.get(position).isHeader() ? ITEM_SECTION : HEADER_SECTION;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A new Theme is built for each bind on the holder's own view, so its lookups and colors
        // apply to this row.
        Theme theme = new Theme(context, holder.itemView);

        if (getItemViewType(position) == HEADER_SECTION) {
            ViewHolder.getTextHeader(holder).setText(items.get(position).getTitle());
            ViewHolder.getTextHeader(holder).setTextColor(theme.getTitleTextColor());
            ViewHolder.getLayoutRow(holder).setBackgroundResource(
                    theme.getBackgroundResource());
            // Header text gets 10 on the left and right and 5 on top and bottom, each passed
            // through Theme.getDP.
            ViewHolder.getTextHeader(holder).setPadding(
                    theme.getDP(10), theme.getDP(5), theme.getDP(10), theme.getDP(5));
        } else {
            ModelSettings settings = items.get(position);

            ViewHolder.getImageIcon(holder).setImageResource(settings.getIcon());
            ViewHolder.getTextTitle(holder).setText(settings.getTitle());
            ViewHolder.getTextExplanation(holder).setText(settings.getExplanation());

            int rowTextColor = theme.getRowTextColor();
            // The icon is tinted with the same color as the option title, so both follow the
            // current theme.
            theme.changeDrawableColor(ViewHolder.getImageIcon(holder), rowTextColor);

            ViewHolder.getTextTitle(holder).setTextColor(rowTextColor);
            ViewHolder.getTextExplanation(holder).setTextColor(theme.getRowTextDiscreteColor());
            ViewHolder.getLayoutRow(holder).setBackgroundResource(
                    theme.getRowBackgroundResource());
        }

        // This runs for both view types, so both row_settings_header and row_settings must contain
        // a view with id viewLine. Otherwise getViewLine returns null and this call throws. The
        // same holds for layoutRow, used in both branches above.
        ViewHolder.getViewLine(holder).setBackgroundResource(theme.getBackgroundResource());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HEADER_SECTION) {
            // Inflating with the parent and false gives the row the parent's layout parameters
            // without attaching it, since RecyclerView attaches item views itself.
            return new ViewHolder(
                    inflater.inflate(R.layout.row_settings_header, parent, false));
        } else {
            return new ViewHolder(inflater.inflate(R.layout.row_settings,
                    parent, false));
        }
    }

    /**
     * Looks up every row view by id once, when the holder is created. An id missing from the
     * inflated layout leaves its field null, so header holders may have no icon or title views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout layoutRow;
        private final ImageView imageIcon;
        private final TextView textHeader;
        private final TextView textTitle;
        private final TextView textExplanation;
        private final View viewLine;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            layoutRow = itemView.findViewById(R.id.layoutRow);
            imageIcon = itemView.findViewById(R.id.imageIcon);
            textHeader = itemView.findViewById(R.id.textHeader);
            textTitle = itemView.findViewById(R.id.textTitle);
            textExplanation = itemView.findViewById(R.id.textExplanation);
            viewLine = itemView.findViewById(R.id.viewLine);
        }

        /**
         * Accessors are static and take the holder as an argument. Only the matching field is
         * returned, with no lookup at bind time.
         */
        static LinearLayout getLayoutRow(ViewHolder holder) {
            return holder.layoutRow;
        }

        static ImageView getImageIcon(ViewHolder holder) {
            return holder.imageIcon;
        }

        static TextView getTextHeader(ViewHolder holder) {
            return holder.textHeader;
        }

        static TextView getTextTitle(ViewHolder holder) {
            return holder.textTitle;
        }

        static TextView getTextExplanation(ViewHolder holder) {
            return holder.textExplanation;
        }

        static View getViewLine(ViewHolder holder) {
            return holder.viewLine;
        }
    }
}
