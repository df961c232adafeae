/*
 * Stand-in for the sectioned-list helper classes (at.bartinger.list.item): shows section headers
 * and entry rows, built in code.
 */
package at.bartinger.list.item;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Turns each Item into a freshly built view: a section gives one white-on-dark-grey title, an
 * entry a vertical title with optional subtitle.
 */
public class EntryAdapter extends ArrayAdapter<Item> {

    public EntryAdapter(Context context, ArrayList<Item> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);
        TextView title = new TextView(getContext());
        if (item.isSection()) {
            title.setText(((SectionItem) item).title);
            title.setTextColor(Color.WHITE);
            title.setBackgroundColor(Color.DKGRAY);
            return title;
        }
        EntryItem entry = (EntryItem) item;
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        title.setText(entry.title);
        row.addView(title);
        if (entry.subtitle != null) {
            TextView subtitle = new TextView(getContext());
            subtitle.setText(entry.subtitle);
            row.addView(subtitle);
        }
        return row;
    }
}
