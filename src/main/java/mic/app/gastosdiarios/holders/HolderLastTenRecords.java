/*
 * Caches a card listing up to ten records: the header widgets, a list container, an empty-state
 * layout, and ten rows, each with a layout, an icon, a category, an amount and a detail text. The
 * constructor collects the rows through addViews into five parallel lists and blanks their texts
 * as it stores them. Row i is then reached at index i of every list.
 */
package mic.app.gastosdiarios.holders;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import mic.app.gastosdiarios.R;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class HolderLastTenRecords extends HolderManager
{
    public CardView cardView;
    public Switch switchTitle;
    public TextView textTitle;
    
    public LinearLayout layoutList;
    public RelativeLayout layoutEmpty;
    public ImageView imageCategory;
    public TextView textMessage;
    
    
    /**
     * The five lists are parallel: the constructor fills them in the same order, so each ends with
     * ten entries, index 0 for the first row and 9 for the tenth.
     */
    public ArrayList<RelativeLayout> listLayouts = new ArrayList<>();
    public ArrayList<ImageView> listIcons = new ArrayList<>();
    public ArrayList<TextView> listCategories = new ArrayList<>();
    public ArrayList<TextView> listAmounts = new ArrayList<>();
    public ArrayList<TextView> listDetails = new ArrayList<>();
    
    
    public HolderLastTenRecords(@NonNull View view)
    {
        super(view);
        this.cardView = view.findViewById(R.id.cardView);
        this.switchTitle = view.findViewById(R.id.switchTitle);
        this.textTitle = view.findViewById(R.id.textTitle);
        
        this.layoutList = view.findViewById(R.id.layoutList);
        this.layoutEmpty = view.findViewById(R.id.layoutEmpty);
        this.imageCategory = view.findViewById(R.id.imageCategory);
        this.textMessage = view.findViewById(R.id.textMessage);
    
        // Agregar las Celdas de datos
        addViews(view, R.id.layoutItem1, R.id.imageCategory1, R.id.textCategory1, R.id.textAmount1, R.id.textDetail1);
        // Calls run in row order, so layoutItem3 and its widgets land at index 2 of each list;
        // reordering or dropping a call shifts every later index.
        addViews(view, R.id.layoutItem2, R.id.imageCategory2, R.id.textCategory2, R.id.textAmount2, R.id.textDetail2);
        addViews(view, R.id.layoutItem3, R.id.imageCategory3, R.id.textCategory3, R.id.textAmount3, R.id.textDetail3);
        addViews(view, R.id.layoutItem4, R.id.imageCategory4, R.id.textCategory4, R.id.textAmount4, R.id.textDetail4);
        addViews(view, R.id.layoutItem5, R.id.imageCategory5, R.id.textCategory5, R.id.textAmount5, R.id.textDetail5);
        addViews(view, R.id.layoutItem6, R.id.imageCategory6, R.id.textCategory6, R.id.textAmount6, R.id.textDetail6);
        addViews(view, R.id.layoutItem7, R.id.imageCategory7, R.id.textCategory7, R.id.textAmount7, R.id.textDetail7);
        addViews(view, R.id.layoutItem8, R.id.imageCategory8, R.id.textCategory8, R.id.textAmount8, R.id.textDetail8);
        addViews(view, R.id.layoutItem9, R.id.imageCategory9, R.id.textCategory9, R.id.textAmount9, R.id.textDetail9);
        addViews(view, R.id.layoutItem10, R.id.imageCategory10, R.id.textCategory10, R.id.textAmount10, R.id.textDetail10);
    }
    
    
    /**
     * Returns the ImageView found by id without changing it, so icons, unlike the text cells, are
     * not reset.
     */
    private ImageView addImageView(View view, int idImage)
    {
        return view.findViewById(idImage);
    }
    
    
    private RelativeLayout addRelativeLayout(View view, int idRelativeLayout)
    {
        return view.findViewById(idRelativeLayout);
    }
    
    
    /**
     * Every TextView stored through this method starts with empty text, so an unfilled row shows
     * nothing; a missing id makes setText throw a NullPointerException because findViewById
     * returns null.
     */
    private TextView addTextView(View view, int idTextView)
    {
        // Agregamos el Objeto
        TextView item = view.findViewById(idTextView);
        // Lo inicializamos como vacío
        item.setText("");
        return item;
    }
    
    
    /**
     * Adds exactly one entry to each of the five lists per call, which keeps them aligned by
     * index.
     */
    private void addViews(View view, int idRelativeLayout, int idImage, int idCat, int idAmo, int idDet)
    {
        // Guardamos los objetos en un array para poder manejarla más fácil
        this.listLayouts.add(addRelativeLayout(view, idRelativeLayout));
        this.listIcons.add(addImageView(view, idImage));
        this.listCategories.add(addTextView(view, idCat));
        this.listAmounts.add(addTextView(view, idAmo));
        this.listDetails.add(addTextView(view, idDet));
    }
    
}
