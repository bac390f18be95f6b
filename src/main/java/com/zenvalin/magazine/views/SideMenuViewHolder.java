package com.zenvalin.magazine.views;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.models.SideMenu;

/**
 * Row of the side menu. Item and app page rows show an icon and a name, category rows a color
 * swatch and a name, highlighted when selected. Separator and padding rows have no views to fill.
 */
public class SideMenuViewHolder extends RecyclerView.ViewHolder {

    private ImageView mMenuIcon;
    private TextView mMenuName;
    private View mMenuColor;

    public SideMenuViewHolder(View itemView) {
        super(itemView);
        mMenuIcon = itemView.findViewById(R.id.side_menu_icon);
        mMenuName = itemView.findViewById(R.id.side_menu_name);
        mMenuColor = itemView.findViewById(R.id.side_menu_color);
    }

    public void setMenu(SideMenu menu) {
        Bundle bundle = Bundle.getInstance();

        if (mMenuName != null) {
            mMenuName.setText(menu.menuName);
            mMenuName.setTextColor(bundle.getAppSideBarTextColor());
        }

        if (mMenuIcon != null) {
            // menuImage 0 means the entry has no icon, e.g. an app page whose icon name is unknown.
            if (menu.menuImage != 0) {
                mMenuIcon.setImageResource(menu.menuImage);
                mMenuIcon.setVisibility(View.VISIBLE);
            } else {
                mMenuIcon.setImageDrawable(null);
                mMenuIcon.setVisibility(View.GONE);
            }
        }

        if (mMenuColor != null) {
            mMenuColor.setBackgroundColor(menu.menuColor);
            itemView.setBackgroundColor(menu.menuSelected ? bundle.getAppSideBarBackgroundColorDarker() : Color.TRANSPARENT);
        }
    }
}
