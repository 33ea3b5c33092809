// Stand-in for BottomNavigationViewEx: shows one TextView (title, 24dp icon on top) per item of
// the menu resource named by the layout attribute app:menu. A tap calls the listener's
// onNavigationItemSelected(item) and checks the item when it returns true. setSelectedItemId checks
// an item, setIconTintList/setTextTintList tint the icon/text at an index, enableAnimation,
// enableShiftingMode and enableItemShiftingMode only keep their flags.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewEx extends BottomNavigationView {

    private final Menu menu;
    public boolean animation;
    public boolean shiftingMode;
    public boolean itemShiftingMode;

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        PopupMenu popupMenu = new PopupMenu(context, this);
        // Without app:menu the id is 0 and inflating it throws, whereas the real view stays empty.
        popupMenu.inflate(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "menu", 0));
        menu = popupMenu.getMenu();
        int iconSize = (int) (24 * getResources().getDisplayMetrics().density);
        for (int n = 0; n < menu.size(); n++) {
            final MenuItem item = menu.getItem(n);
            // No item starts checked, whereas the real view checks the first one.
            item.setCheckable(true);
            TextView view = new TextView(context);
            view.setText(item.getTitle());
            view.setGravity(Gravity.CENTER);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon.setBounds(0, 0, iconSize, iconSize);
            }
            view.setCompoundDrawables(null, icon, null, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && listener.onNavigationItemSelected(item)) {
                        setSelectedItemId(item.getItemId());
                    }
                }
            });
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void enableAnimation(boolean enable) {
        animation = enable;
    }

    public void enableShiftingMode(boolean enable) {
        shiftingMode = enable;
    }

    public void enableItemShiftingMode(boolean enable) {
        itemShiftingMode = enable;
    }

    /**
     * Only marks the checked item; it neither calls the listener nor restyles a TextView, whereas
     * the real view runs the listener and highlights the item.
     */
    public void setSelectedItemId(int itemId) {
        for (int n = 0; n < menu.size(); n++) {
            menu.getItem(n).setChecked(menu.getItem(n).getItemId() == itemId);
        }
    }

    public void setIconTintList(int index, ColorStateList tint) {
        ((TextView) getChildAt(index)).setCompoundDrawableTintList(tint);
    }

    public void setTextTintList(int index, ColorStateList color) {
        ((TextView) getChildAt(index)).setTextColor(color);
    }
}
