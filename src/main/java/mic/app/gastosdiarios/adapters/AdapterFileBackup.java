/*
 * Lists backup files. Every row gets the same icon, chosen by the origin passed to the
 * constructor. For origin 1 a row shows the backup's creation date and the app that created it;
 * for any other origin it shows the file name and a date line built from the file date and, when
 * present, its time. Row colours come from Theme.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterFileBackup extends ArrayAdapter<ModelFileBackup> {

    private static final int LAYOUT_RESOURCE = R.layout.row_file;
    private final Context context;
    /**
     * Fixed at construction, so one adapter shows backups from a single origin; both getResource
     * and getView branch on it.
     */
    private final int origin;

    public AdapterFileBackup(Context context, List<ModelFileBackup> listData, int origin) {
        super(context, LAYOUT_RESOURCE, listData);
        this.context = context;
        this.origin = origin;
    }

    // origin: 1 = own backups, 2 = Drive, 3 = Dropbox, anything else = device
    private int getResource() {
        switch (origin) {
            case 1:
                return R.drawable.file_database_ok;
            case 2:
                return R.drawable.file_database_drive;
            case 3:
                return R.drawable.file_database_dropbox;
        }
        return R.drawable.file_database_device;
    }

    @NonNull
    @Override
    public View getView(int position, View v, @NonNull ViewGroup parent) {
        View view = v;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            view = inflater.inflate(LAYOUT_RESOURCE, null);
        }
        Theme theme = new Theme(context, view);
        theme.setRowRelativeLayout(R.id.layoutRow);
        ImageView imageView = view.findViewById(R.id.imageBackup);
        TextView textView = view.findViewById(R.id.textBackup);
        TextView textDate = view.findViewById(R.id.textDate);
        // The date view is hidden on every bind, even though it is still given a colour and text
        // below.
        textDate.setVisibility(View.GONE);
        int icon = getResource();
        imageView.setImageResource(icon);
        textView.setTextColor(theme.getRowTextColor());
        textDate.setTextColor(theme.getRowTextColor());
        ModelFileBackup item = getItem(position);
        if (item != null) {
            if (origin == 1) {
                // Joins the two values with an arrow, giving text of the form "<date created> ->
                // <app created>".
                String text = item.getDateCreated() + " -> " + item.getAppCreated();
                textView.setText(text);
            } else {
                String time = item.getFileTime();
                // An empty time leaves only the date; otherwise the time goes on a second line
                // under it.
                if (time.isEmpty()) {
                    textDate.setText(item.getFileDate());
                } else {
                    textDate.setText(item.getFileDate() + "\n" + time);
                }
                textView.setText(item.getFileName());
            }
        }
        return view;
    }
}
