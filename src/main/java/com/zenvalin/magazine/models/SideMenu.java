/*
 * Plain data holder for one side-menu entry, with public fields and int constants for the entry's
 * id and display type. The constructor sets only id, name, image and type. menuColor,
 * menuSelected, menuCategoryId and menuPageId start at 0, false, 0 and null, and callers assign
 * them directly.
 */
package com.zenvalin.magazine.models;

public class SideMenu {

    /**
     * menuType is expected to hold one of these values, 0 to 4.
     */
    public static final int MENU_TYPE_ITEM = 0;
    public static final int MENU_TYPE_CATEGORY = 1;
    public static final int MENU_TYPE_APP_PAGES = 2;
    public static final int MENU_TYPE_SEPARATOR = 3;
    public static final int MENU_TYPE_PADDING = 4;

    /**
     * Ids, 1 to 13, are numbered separately from the types. For example, MENU_ID_ABOUT and
     * MENU_TYPE_CATEGORY are both 1, so compare menuId only with MENU_ID_ constants.
     */
    public static final int MENU_ID_ABOUT = 1;
    public static final int MENU_ID_VISIT = 2;
    public static final int MENU_ID_SUBSCRIBE = 3;
    public static final int MENU_ID_RESTORE = 4;
    public static final int MENU_ID_CONTACT = 5;
    public static final int MENU_ID_RATE = 6;
    public static final int MENU_ID_REDEEM = 7;
    public static final int MENU_ID_TERMS = 8;
    public static final int MENU_ID_PRIVACY = 9;
    public static final int MENU_ID_APP_PAGE = 10;
    public static final int MENU_ID_CATEGORY = 11;
    public static final int MENU_ID_SEPARATOR = 12;
    public static final int MENU_ID_PADDING = 13;

    public int menuId;
    public int menuType;
    public int menuColor;
    public boolean menuSelected;
    public int menuCategoryId;
    public String menuName;
    public int menuImage;
    public String menuPageId;

    public SideMenu(int menuId, String menuName, int menuImage, int menuType) {
        this.menuId = menuId;
        this.menuName = menuName;
        this.menuImage = menuImage;
        this.menuType = menuType;
    }

}
