/*
 * Lays out an icon gallery in a grid with titled section headers. setSections flattens the icons
 * of every section into one list and records, for each section, the adapter position of its
 * header: its first icon index plus the number of headers before it. Header positions span the
 * full grid row and use view type 0. Every other position is mapped back to an index in the flat
 * list, and AdapterGalleryIcon is used to create the icon views. The constructor requires the
 * RecyclerView to already have a GridLayoutManager.
 */
package mic.app.gastosdiarios.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.holders.HolderIcon;
import mic.app.gastosdiarios.holders.HolderSection;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.Section;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterGallerySectioned extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int HEADER_SECTION = 0;
    private final Context context;
    /**
     * Keyed by header position. Keys are appended in rising order, which getPositionInSection
     * relies on when it stops at the first header past the position.
     */
    private final SparseArray<Section> sections = new SparseArray<>();
    private final List<ModelIcon> listItems = new ArrayList<>();
    private RecyclerView.Adapter baseAdapter;

    public AdapterGallerySectioned(Context context, List<Section> sectionList, final RecyclerView recyclerView) {
        this.context = context;
        setSections(sectionList);
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        Objects.requireNonNull(layoutManager);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header takes every column of its row, so each section starts on a new row;
                // icons take one column each.
                return (isSectionHeaderPosition(position)) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Subtracts one for each header at or before the position. With sections of 3 and 2 icons, the
     * headers sit at 0 and 4; position 5 passes both, so the offset is -2 and the flat index is 3,
     * the first icon of the second section.
     */
    private int getPositionInSection(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    private boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void setSections(List<Section> sectionList) {
        sections.clear();
        int offset = 0;
        int sectionIndex = 0;
        for (Section section : sectionList) {
            section.firstPosition = offset;
            section.lastPosition = section.list.size();
            // each preceding header shifts the section by one position
            section.sectionedPosition = section.firstPosition + sectionIndex;
            sections.append(section.sectionedPosition, section);
            offset += section.list.size();
            ++sectionIndex;
            listItems.addAll(section.list);
        }
        // Wraps the same flat list, so both adapters see the same icons.
        baseAdapter = new AdapterGalleryIcon(context, listItems);
        notifyDataSetChanged();
    }

    public ModelIcon getItem(int position) {
        final int positionInSection = getPositionInSection(position);
        // A position that maps to no icon yields a placeholder ModelIcon named header.
        if (positionInSection >= 0 && positionInSection <= listItems.size()) {
            return listItems.get(positionInSection);
        } else {
            int resource = R.drawable.cat_zzz;
            return new ModelIcon("header", resource);
        }
    }

    @Override
    public int getItemCount() {
        // In the example above, 5 icons plus 2 headers give 7 positions.
        return baseAdapter.getItemCount() + sections.size();
    }

    @Override
    public long getItemId(int position) {
        if (isSectionHeaderPosition(position)) {
            // Header ids count down from Integer.MAX_VALUE by section index, which keeps them
            // apart from icon ids.
            return Integer.MAX_VALUE - sections.indexOfKey(position);
        } else {
            final int positionInSection = getPositionInSection(position);
            return baseAdapter.getItemId(positionInSection);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeaderPosition(position)) {
            return HEADER_SECTION;
        } else {
            int positionInSection = getPositionInSection(position);
            // Icon view types are shifted up by one so they never collide with HEADER_SECTION;
            // onCreateViewHolder takes the one back off before asking the base adapter.
            return baseAdapter.getItemViewType(positionInSection) + 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            HolderSection sectionHolder = (HolderSection) holder;
            final Theme theme = new Theme(context, sectionHolder.itemView);
            sectionHolder.textHeader.setText(sections.get(position).title);
            sectionHolder.textHeader.setTextColor(theme.getRowTextColor());
        } else {
            // Icons are bound here through getItem, not through the base adapter's
            // onBindViewHolder.
            ModelIcon icon = getItem(position);
            HolderIcon iconHolder = (HolderIcon) holder;
            iconHolder.imageView.setImageResource(icon.getResource());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HEADER_SECTION) {
            final View view = LayoutInflater.from(context).inflate(R.layout.header_section, parent, false);
            return new HolderSection(view);
        } else {
            return baseAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }
}
