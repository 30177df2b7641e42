package com.melbetec.port;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Handles a tap on one tab in a row of tabs. The tapped view's Integer tag is its index into tabs.
 * Each tab is restyled as selected or not, onSelect gets the index, and then every Runnable in the
 * activity's pageItems list is run in order.
 */
public final class TabSelectListener implements View.OnClickListener {
    public final LauncherActivity activity;
    public final TextView[] tabs;
    public final LabelIntConsumer onSelect;

    public TabSelectListener(LauncherActivity activity, TextView[] tabs, LabelIntConsumer onSelect) {
        this.activity = activity;
        this.tabs = tabs;
        this.onSelect = onSelect;
    }

    @Override
    public void onClick(View view) {
        // The tag must be an Integer, or this cast fails. A tag of 2 makes tabs[2] the only tab
        // styled as active.
        int index = (Integer) view.getTag();
        for (int i = 0; i < tabs.length; i++) {
            activity.styleToggle(tabs[i], i == index);
        }
        onSelect.accept(index);
        // These runnables run only after onSelect returns, and each is run once per tap.
        ArrayList items = activity.pageItems;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            ((Runnable) items.get(i)).run();
        }
    }
}
