/*
 * Lists SideMenu entries in a RecyclerView and picks one of four layouts from each entry's
 * menuType. getItemViewType returns that value, so onCreateViewHolder receives it as the view
 * type. Binding hands the entry to SideMenuViewHolder and routes taps to an optional callback,
 * passing that entry. clearSelectedCategory resets the selection flags of category entries in
 * place and does not notify the adapter, so redrawing is left to the caller.
 */
package com.zenvalin.magazine.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.models.SideMenu;
import com.zenvalin.magazine.views.SideMenuViewHolder;

import java.util.List;

public class SideMenuAdapter extends RecyclerView.Adapter<SideMenuViewHolder> {

    private List<SideMenu> mMenus;
    private SideMenuAdapterCallback menuAdapterCallback;

    public SideMenuAdapter(List<SideMenu> menus) {
        this.mMenus = menus;
    }

    public void setMenuAdapterCallback(SideMenuAdapterCallback menuAdapterCallback) {
        this.menuAdapterCallback = menuAdapterCallback;
    }

    public void clearSelectedCategory() {

        // There is nothing to clear in a null or empty list.
        if(mMenus == null || mMenus.size() <= 0) {
            return;
        }

        for(SideMenu menu : mMenus) {

            // menu type 1 is a category
            if(menu.menuType == SideMenu.MENU_TYPE_CATEGORY) {
                menu.menuSelected = false;
            }
        }
    }

    @Override
    public SideMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        if(viewType == SideMenu.MENU_TYPE_CATEGORY) {
            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.side_menu_category, parent, false);
        }
        else if(viewType == SideMenu.MENU_TYPE_SEPARATOR) {
            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.side_menu_separator, parent, false);
        }
        else if(viewType == SideMenu.MENU_TYPE_PADDING) {
            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.side_menu_padding, parent, false);
        }
        else {
            // Any type other than the three named ones, unknown values included, gets the plain
            // item layout.
            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.side_menu_item, parent, false);
        }

        return new SideMenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SideMenuViewHolder holder, int position) {

        holder.setMenu(mMenus.get(position));

        // The final local lets the anonymous listener capture this row's entry. A recycled holder
        // gets a new listener on each bind, and that listener replaces the old one.
        final SideMenu menu = mMenus.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(menuAdapterCallback != null) {
                    menuAdapterCallback.onSideMenuSelected(menu);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mMenus.size();
    }

    @Override
    public int getItemViewType(int position) {
        // menuType doubles as the RecyclerView view type, so entries of the same type share
        // recycled holders.
        return mMenus.get(position).menuType;
    }

    public interface SideMenuAdapterCallback {
        void onSideMenuSelected(SideMenu menu);
    }
}
