/*
 * A tile that shows an item's drawable icon above its name on one line, with both tinted by the
 * same colour rule. The constructor reads the on and off colours from the application's shared
 * dictionary. It gives the tile width 0 and weight 1, so sibling tiles in a horizontal row share
 * the width equally. Child views are built only when an item is given, and redraw re-resolves
 * icon, text and tint on the views that makeViews created.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;

public class DataBox extends LinearLayout {
    int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    ItemInfo item;
    Context context;
    TextView nameLbl;
    ImageView iconView;
    boolean selected;
    int onColor, offColor;
    boolean forCSV;
    private HashMap<String, Object> dic;

    public DataBox(Context c, ItemInfo item, boolean forCSV) {
        super(c);
        context = c;
        this.item = item;
        this.forCSV = forCSV;

        dic = ((MyApplication) this.context.getApplicationContext()).getDic();
        // The dictionary must hold "baseColor" and "offIconColor" as integers, or the unboxing
        // cast throws.
        onColor = (int) dic.get("baseColor");
        offColor = (int) dic.get("offIconColor");

        this.setOrientation(VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MP);
        lp.weight = 1;
        this.setLayoutParams(lp);

        // With a null item no child views exist, so redraw and getColor must not be called on such
        // a tile.
        if (this.item != null) {
            this.makeViews();
        }
    }

    public void makeViews() {
        iconView = new ImageView(context);
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(MP, 0);
        lpIcon.weight = 1;
        iconView.setLayoutParams(lpIcon);
        int iconResId;
        // The drawable is looked up by name at runtime, and Resources.getIdentifier returns 0 when
        // no drawable has that name.
        iconResId = getResources().getIdentifier(getIconName(), "drawable", context.getPackageName());
        iconView.setImageResource(iconResId);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        // The tint and text colour are computed once here; later changes to selected or item.inUse
        // show only after redraw.
        iconView.setColorFilter(getColor());
        this.addView(iconView);

        nameLbl = new TextView(context);
        LinearLayout.LayoutParams lpLbl = new LinearLayout.LayoutParams(MP, WC);
        int side = Utility.dpToPx(context, 3);
        lpLbl.setMargins(side, 0, side, 0);
        nameLbl.setLayoutParams(lpLbl);
        nameLbl.setText(item.name);
        nameLbl.setTextSize(12);
        nameLbl.setTextColor(getColor());
        nameLbl.setGravity(Gravity.CENTER_HORIZONTAL);
        nameLbl.setSingleLine();
        this.addView(nameLbl);
    }

    public String getIconName() {
        // data type 101 is the separator
        return item.dataType == ItemInfo.DT_SEPARATOR ? "separator_databox" : item.icon;
    }

    public void redraw() {
        int iconResId = getResources().getIdentifier(getIconName(), "drawable", context.getPackageName());
        iconView.setImageResource(iconResId);
        iconView.setColorFilter(getColor());
        nameLbl.setText(item.name);
        nameLbl.setTextColor(getColor());
    }

    public void drawIcon() {

    }

    /**
     * In CSV mode only the selection flag matters, and unused items are always offColor. A used
     * item gets onColor when isActiveDay says today is active, and black on other days.
     */
    public int getColor() {
        int c;
        if (forCSV) {
            c = selected ? onColor : offColor;
        } else {
            if (item.inUse) {
                c = item.isActiveDay(new Date()) ? onColor : Color.BLACK;
            } else {
                c = offColor;
            }
        }
        return c;
    }
}
