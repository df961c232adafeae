/*
 * Stand-in for the UITableView widget library (br.com.dina.ui.widget), which no registry serves:
 * a vertical list of rows built in code, with only the members the app calls.
 */
package br.com.dina.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class UITableView extends LinearLayout {

    /** Told the position of a tapped row among the rows added since clear(). */
    public interface ClickListener {
        void onClick(int index);
    }

    private ClickListener clickListener;
    private final ArrayList<View> rows = new ArrayList<View>();

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    /** Removes every row, shown or not yet committed. */
    public void clear() {
        rows.clear();
        removeAllViews();
    }

    /** Shows the rows added since the last commit. */
    public void commit() {
        for (int i = getChildCount(); i < rows.size(); i++) {
            addView(rows.get(i));
        }
    }

    public void addBasicItem(String title) {
        addBasicItem(0, title, null, null, true);
    }

    public void addBasicItem(int drawable, String title, String summary) {
        addBasicItem(drawable, title, summary, null, true);
    }

    public void addBasicItem(String title, String summary, int x, boolean clickable) {
        addBasicItem(0, title, summary, null, clickable);
    }

    /** drawable 0 shows no image; color is the title's colour, e.g. "#869C48". */
    public void addBasicItem(int drawable, String title, String summary, String color, boolean clickable) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setPadding(16, 16, 16, 16);
        if (drawable != 0) {
            ImageView image = new ImageView(context);
            image.setImageResource(drawable);
            row.addView(image);
        }
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        if (color != null) {
            titleView.setTextColor(Color.parseColor(color));
        }
        texts.addView(titleView);
        if (summary != null) {
            TextView summaryView = new TextView(context);
            summaryView.setText(summary);
            texts.addView(summaryView);
        }
        row.addView(texts);
        if (clickable) {
            final int index = rows.size();
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(index);
                    }
                }
            });
        }
        rows.add(row);
    }
}
