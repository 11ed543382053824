/*
 * Fills navigation drawer rows from parallel arrays of titles and icon resources, and highlights
 * one row in bold with a given colour. The title array sets the row count. setHighlight stores a
 * position shifted by one for the drawer header and redraws. getView compares each row against
 * that stored position.
 */
package us.zalmenix.tubeplayer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;

/**
 * Rows of the navigation drawer: an icon and a title each, titles and icons taken in parallel.
 * The highlighted row counts the drawer's header as row 0, as the drawer's click positions do.
 */
public final class DrawerAdapter extends BaseAdapter {

    private final Context context;
    private final int highlightColor;
    private String[] titles;
    private int[] icons;
    /**
     * -1 highlights no row, because position + 1 is never below 1.
     */
    private int highlight = -1;

    public DrawerAdapter(Context context, String[] titles, int[] icons, int highlightColor) {
        this.context = context;
        this.titles = titles;
        this.icons = icons;
        this.highlightColor = highlightColor;
    }

    /**
     * Does not notify, so the rows change only when the list is next redrawn or setHighlight is
     * called.
     */
    public void setItems(String[] titles, int[] icons) {
        this.titles = titles;
        this.icons = icons;
    }

    public void setHighlight(int position) {
        highlight = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public String getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, so every visual property must be set again
        // below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
        TextView title = (TextView) row.findViewById(R.id.title);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        title.setText(titles[position]);
        // A title without a matching icon sets no icon, and a recycled row then keeps the icon it
        // showed before.
        if (position < icons.length) {
            icon.setImageResource(icons[position]);
        }
        // For example setHighlight(3) bolds the row at adapter position 2, the third title.
        boolean highlighted = position + 1 == highlight;
        title.setTextColor(highlighted ? highlightColor : ThemeManager.getInstance().getTextColor());
        title.setTypeface(highlighted ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return row;
    }
}
