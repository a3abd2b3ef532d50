/*
 * Prepares a pie chart card. It keeps the card, title Switch, title and subtitle, plus an
 * empty-state layout with an image and a message, and configures the PieChart once at construction
 * so binding only has to supply data. The hole and the transparent ring take the card background
 * colour from Theme so they blend with the card.
 */
package mic.app.gastosdiarios.holders;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Theme;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class HolderChartPie extends HolderManager
{
    public CardView cardView;
    public Switch switchTitle;
    public TextView textTitle, textSubTitle;
    
    public RelativeLayout layoutEmpty;
    public ImageView imageView;
    public TextView textMessage;
    
    public PieChart chartView;
    
    
    public HolderChartPie(@NonNull View view)
    {
        super(view);
        this.cardView = view.findViewById(R.id.cardView);
        this.switchTitle = view.findViewById(R.id.switchTitle);
        this.textTitle = view.findViewById(R.id.textTitle);
        this.textSubTitle = view.findViewById(R.id.textSubTitle);
    
        this.layoutEmpty = view.findViewById(R.id.layoutEmpty);
        this.imageView = view.findViewById(R.id.imageView);
        this.textMessage = view.findViewById(R.id.textMessage);
        
        // Theme is built from the view's context and the view only to read the card background
        // colour used for the hole and the ring.
        Theme theme = new Theme(view.getContext(), view);
        this.chartView = view.findViewById(R.id.chartView);
        // Percent mode shows each slice as a share of the total rather than its raw amount, and
        // the empty description hides the chart's default description label.
        this.chartView.setUsePercentValues(true);
        this.chartView.setDescription("");
        this.chartView.setHoleColor(theme.getCardviewBackgroundColor()); // For colouring the hole area
        this.chartView.setTransparentCircleColor(theme.getCardviewBackgroundColor());
        this.chartView.setTransparentCircleAlpha(110);
        // Radii are percentages of the chart radius, so the hole covers 40 and the transparent
        // ring runs from 40 to 50, drawn at alpha 110 of 255.
        this.chartView.setHoleRadius(40f);
        this.chartView.setTransparentCircleRadius(50f);
        
        this.chartView.setDrawCenterText(true);
        this.chartView.setRotationAngle(0);
        this.chartView.setRotationEnabled(true);
        this.chartView.setHighlightPerTapEnabled(true);
        // The 1400 ms Y animation with ease-in-out is started here, in the constructor, and a
        // friction of 0.95 lets a fling keep the chart rotating for a while.
        this.chartView.animateY(1400, Easing.EasingOption.EaseInOutQuad);
        this.chartView.setDragDecelerationFrictionCoef(0.95f);
    }
    
}
