/*
 * Caches a per-category summary card. It holds the header widgets, a list container, a
 * FrameLayout, an empty-state layout with an image and a message, and ten rows, each made of a
 * layout, a colour cell, a description and an amount. The constructor builds the rows through
 * addViews into four parallel lists and blanks their texts, so binding code can fill row i through
 * index i of each list.
 */
package mic.app.gastosdiarios.holders;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.FrameLayout;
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
public class HolderSummaryByCategory extends HolderManager
{
    public CardView cardView;
    public Switch switchTitle;
    public TextView textTitle, textSubTitle;
    
    public LinearLayout layoutList;
    public FrameLayout frameLayout;
    public RelativeLayout layoutEmpty;
    public ImageView imageView;
    public TextView textMessage;
    
    /**
     * All four lists end with ten entries in the same row order, and listColors holds TextViews,
     * not colour values.
     */
    public ArrayList<RelativeLayout> listLayouts = new ArrayList<>();
    public ArrayList<TextView> listColors = new ArrayList<>();
    public ArrayList<TextView> listDescriptions = new ArrayList<>();
    public ArrayList<TextView> listAmounts = new ArrayList<>();
    
    
    public HolderSummaryByCategory(@NonNull View view)
    {
        super(view);
        this.cardView = view.findViewById(R.id.cardView);
        this.switchTitle = view.findViewById(R.id.switchTitle);
        this.textTitle = view.findViewById(R.id.textTitle);
        this.textSubTitle = view.findViewById(R.id.textSubTitle);
        
        this.layoutList = view.findViewById(R.id.layoutList);
        this.frameLayout = view.findViewById(R.id.frameLayout);
        this.layoutEmpty = view.findViewById(R.id.layoutEmpty);
        this.imageView = view.findViewById(R.id.imageView);
        this.textMessage = view.findViewById(R.id.textMessage);
    
        // Agregar las Celdas de datos
        addViews(view, R.id.layoutItem1, R.id.textColor1, R.id.textDescription1, R.id.textAmount1);
        // Row n of the layout goes to index n-1; for example, textColor2, textDescription2 and
        // textAmount2 all sit at index 1.
        addViews(view, R.id.layoutItem2, R.id.textColor2, R.id.textDescription2, R.id.textAmount2);
        addViews(view, R.id.layoutItem3, R.id.textColor3, R.id.textDescription3, R.id.textAmount3);
        addViews(view, R.id.layoutItem4, R.id.textColor4, R.id.textDescription4, R.id.textAmount4);
        addViews(view, R.id.layoutItem5, R.id.textColor5, R.id.textDescription5, R.id.textAmount5);
        addViews(view, R.id.layoutItem6, R.id.textColor6, R.id.textDescription6, R.id.textAmount6);
        addViews(view, R.id.layoutItem7, R.id.textColor7, R.id.textDescription7, R.id.textAmount7);
        addViews(view, R.id.layoutItem8, R.id.textColor8, R.id.textDescription8, R.id.textAmount8);
        addViews(view, R.id.layoutItem9, R.id.textColor9, R.id.textDescription9, R.id.textAmount9);
        addViews(view, R.id.layoutItem10, R.id.textColor10, R.id.textDescription10, R.id.textAmount10);
    }
    
    
    /**
     * Returns the row layout untouched, so its visibility stays as the layout file sets it.
     */
    private RelativeLayout addRelativeLayout(View view, int idRelativeLayout)
    {
        return view.findViewById(idRelativeLayout);
    }
    
    
    /**
     * Clears the found text so rows start blank, and the colour cell is cleared too because it
     * goes through this method; a missing id makes this throw, since findViewById yields null.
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
     * One call adds one entry to each of the four lists, keeping their indexes matched; there is
     * no icon list here, unlike the ten-record card.
     */
    private void addViews(View view, int idRelativeLayout, int idColor, int idDes, int idAmo)
    {
        // Guardamos los objetos en un array para poder manejarla más fácil
        this.listLayouts.add(addRelativeLayout(view, idRelativeLayout));
        this.listColors.add(addTextView(view, idColor));
        this.listDescriptions.add(addTextView(view, idDes));
        this.listAmounts.add(addTextView(view, idAmo));
    }
    
}
