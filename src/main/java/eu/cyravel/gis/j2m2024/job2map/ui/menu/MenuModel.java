package eu.cyravel.gis.j2m2024.job2map.ui.menu;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JExpandable;

/**
 * One menu entry. It is a separator (no-arg constructor), a group header, or a plain item. The
 * expanded flag lives only in this object.
 */
public class MenuModel  implements JExpandable {

    //name of the menu item
    public String name;

    //alternative text for the menu item
    public String subtitle;

    //if the item contains a group of submenu items
    public boolean group;

    //text of the badge if showBadge equels true
    public String badgeText;

    //if a menu item has children or not
    public boolean hasChildren;
    public int menuId;

    //if the item is a separator between menu items
    public boolean separator = false;
    public boolean showBadge = false;

    private final boolean hasSubtitle = false;
    private boolean expanded = false;

    /**
     * constructor for menuItems with a subtitle
     * @param menuId unique id
     * @param name name of the menuItem
     * @param subtitle alternative title of the menuItem
     */
    public MenuModel(int menuId, String name, String subtitle) {
        // This constructor always marks the entry as a group with children.
        this.name = name;
        this.hasChildren = true;
        this.group = true;
        this.menuId =menuId;
        this.subtitle=subtitle;
    }

    /**
     * LowLevel Constructor for menuItems
     * @param menuId unique id
     * @param name name of the menuItem
     * @param group contains a group of submenuItems
     * @param hasChildren has submenuItems
     */
    public MenuModel(int menuId, String name, boolean group, boolean hasChildren) {
        // showBadge stays false and badgeText and subtitle stay null.
        this.name = name;
        this.hasChildren = hasChildren;
        this.group = group;
        this.menuId =menuId;
    }

    /**
     * LowLevel Constructor for menuItems with a badge
     * @param menuId unique id
     * @param name name of the menuItem
     * @param group contains a group of submenuItems
     * @param hasChildren has submenuItems
     * @param showBadge shows a badge item for info or warnings
     * @param badgeText the text for the badge
     */

    public MenuModel(int menuId, String name, boolean group, boolean hasChildren, boolean showBadge,String  badgeText) {
        this.name = name;
        this.hasChildren = hasChildren;
        this.group = group;
        this.menuId =menuId;
        this.showBadge =showBadge;
        this.badgeText    = badgeText;
    }

    /**
     * you can use this constructur to divide menuItems with @separator
     */
    public MenuModel() {
        // name stays null and menuId stays 0, so a separator carries no usable id.
        this.separator = true;
    }


    /**
     * True for any non-null subtitle, including an empty string. Only the subtitle constructor or
     * direct assignment sets it.
     */
    public boolean hasSubtitle(){
        return !(this.subtitle == null);
    }

    @Override
    public boolean isExpanded() {return expanded;}

    @Override
    public void setExpanded(boolean b) {expanded=b;}
}
