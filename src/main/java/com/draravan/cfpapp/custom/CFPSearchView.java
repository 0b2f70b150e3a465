package com.draravan.cfpapp.custom;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.CollapsibleActionView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.TextView;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.Utils;
import com.draravan.cfpapp.provider.ColorOverrides;

import java.util.ArrayList;

/**
 * Search field shown as the collapsible action view of a toolbar's search item.
 */
public class CFPSearchView extends SearchView implements CollapsibleActionView {

    public CFPSearchView(Context context) {
        super(context);
    }

    public CFPSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gives the field the hint and the override text colour and lets it fill the toolbar. While the
     * search item is expanded the menu's other items are hidden; closing an empty search collapses it.
     */
    public void setupSearchView(final Menu menu, final MenuItem searchMenuItem, final Toolbar toolbar, String hint) {
        setQueryHint(hint);
        setMaxWidth(Integer.MAX_VALUE);

        TextView queryText = (TextView) findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
        if (queryText != null) {
            int textColor = ColorOverrides.getInstance().getColor(R.color.actionbar_text_color);
            queryText.setTextColor(textColor);
            queryText.setHintTextColor(Utils.getAlphaOfColor(textColor, .54f));
        }

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            private final ArrayList<MenuItem> mHiddenItems = new ArrayList<>();

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem other = menu.getItem(i);
                    if (other != searchMenuItem && other.isVisible()) {
                        other.setVisible(false);
                        mHiddenItems.add(other);
                    }
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                for (MenuItem hidden : mHiddenItems) {
                    hidden.setVisible(true);
                }
                mHiddenItems.clear();
                return true;
            }
        });

        setOnCloseListener(new OnCloseListener() {
            @Override
            public boolean onClose() {
                toolbar.collapseActionView();
                return true;
            }
        });
    }
}
