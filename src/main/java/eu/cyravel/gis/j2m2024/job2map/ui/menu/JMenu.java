/*
 * Holds the integer ids that name menu entries and a two-level menu made of header entries plus,
 * per header, an optional list of child entries. A child is found by position: the group position
 * picks a header from the ordered header list, and that header is the key used to look up its
 * children in the map. Both collections are passed in through the constructor and are kept as the
 * same objects, so later changes by the caller show through the getters.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JMenu {

    //MENU IDS
    public final static int MENU_LAYERS = 1;
    public final static int MENU_BASELAYERS = 2;
    public final static int MENU_RELATIONS = 3;
    public  final static int MENU_DATASOURCES = 4;
    public  final static int MENU_SETTINGS = 5;
    public  final static int MENU_STYLE_LIBRARY = 6;
    public final static int MENU_AUTHENTICATION =7;
    public final static int MENU_APP_SETTINGS = 8;
    public final static int MENU_SIGNOUT = 9;
    public final static int MENU_JOB_INFO = 10;
    public final static int MENU_CLOSE_JOB = 11;
    public final static int MENU_JOB_LIST = 12;
    public final static int MENU_CREATE_JOB = 13;
    public final static int MENU_TASK_INFO = 14;
    public final static int MENU_CLOSE_TASK = 15;
    public final static int MENU_TASK_LIST = 16;
    public final static int MENU_CREATE_TASK = 17;
    public final static int MENU_IMAGE_LIST = 18;

    public final static int MENU_CREATE_IMAGE = 19;
    public final static int MENU_VIDEO_LIST = 20;

    public final static int MENU_CREATE_VIDEO = 21;


    public final static int MENU_POINT_LIST = 22;

    public final static int MENU_CREATE_POINT = 23;
    public final static int MENU_WORKSPACE = 24;

    /**
     * The ids jump from 24 to 124 here, and the admin and test entries below start at 200. A new
     * constant should take a value not already used so that entries stay distinguishable by
     * menuId.
     */
    public final static int MENU_BOOKMARKS =124;
    public final static int MENU_SEARCH =125;
    public final static int MENU_SCREENSHOT =126;
    //MODUL AUTHENTICATION
    public final static  int MENU_MODLUE_ADDRESS_AUT =127;
    public final static  int MENU_MODLUE_DKM_AUT =128;
    //MEASURE
    public final static int MENU_MEASURE_DISTANCE =129;
    //K5
    public final static int MENU_MODLUE_K5 =130;
    public final static int MENU_RELOAD_MAP = 131;
    public final static int MENU_MODLUE_K5_ZT = 132;
    public final static int MENU_MODLUE_K5_ZC = 133;
    public final static int MENU_MODLUE_K5_A = 134;


    public final static int MENU_MODLUE_K5_ZT_SETTINGS = 135;
    public final static int MENU_MODLUE_K5_ZA = 136;

    /**
     * The constructor replaces both initial empty collections with its arguments, so these fields
     * hold exactly what the caller passed, null included.
     */
    private List<MenuModel> headerList = new ArrayList<>();
    private HashMap<MenuModel, List<MenuModel>> childMap = new HashMap<>();

    public final static int MENU_ADMIN_STATES = 200;

    public final static int MENU_USER_TEST = 201;

    public JMenu(List<MenuModel> headerList,HashMap<MenuModel, List<MenuModel>> childMap){
        this.headerList = headerList;
        this.childMap = childMap;
    }

    public List<MenuModel> getHeaderList() {
        return headerList;
    }

    public HashMap<MenuModel, List<MenuModel>> getChildMap() {
        return childMap;
    }

    /**
     * The map is keyed by MenuModel, and the shown MenuModel does not override equals or hashCode,
     * so the lookup only matches the very header object stored in headerList. For example, with
     * groupPos 0 and a header whose children are [a, b], childPos 1 gives b. A header with no map
     * entry gives null. An out-of-range groupPos or childPos throws from List.get.
     */
    public MenuModel getChildMenuModel(int groupPos, int childPos) {
        if(this.childMap.get(this.headerList.get(groupPos)) != null)
            return this.childMap.get(this.headerList.get(groupPos)).get(childPos);

        return null;
    }
}
