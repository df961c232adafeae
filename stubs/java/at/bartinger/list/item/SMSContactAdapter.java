/*
 * Stand-in for the sectioned-list helper classes (at.bartinger.list.item): the entry adapter whose
 * entry rows also show whether they are selected.
 */
package at.bartinger.list.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SMSContactAdapter extends EntryAdapter {

    public SMSContactAdapter(Context context, ArrayList<Item> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Item item = getItem(position);
        if (!item.isSection() && ((EntryItem) item).isSelected()) {
            TextView mark = new TextView(getContext());
            mark.setText("\u2713 ausgew\u00e4hlt");
            ((LinearLayout) view).addView(mark);
        }
        return view;
    }
}
