/*
 * Holds map-view and editing preferences as keys in one JSONObject, which createInstance receives
 * and a static instance shares through getInstance. Each accessor pair reads or writes one key
 * through the JSONHelper methods, and most getters pass a fallback for keys not yet written. The
 * style getters turn a stored style object into a JStyle; for the flash, edit and print styles a
 * default is built and stored on first use. Sort-order accessors take a key obtained first from
 * getOgcSortFieldTag or getOgcSortOrderTag, and the extent saved by setLastMapBounds is read back
 * as a BBOX filter string.
 */
package eu.cyravel.gis.j2m2024.job2map.data.settings;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMapSettings extends JSONHelper {
    /**
     * Replaced on every createInstance call and null until the first one, so getInstance called
     * before then returns null.
     */
    private static JMapSettings instance = null;

    /**
     * These strings are the keys inside the settings JSON; renaming one makes values saved under
     * the old key unreachable.
     */
    private static final String TAG_USE_ROTATION = "userotation";
    private static final String TAG_USE_TILT = "usetilt";
    private static final String TAG_LAST_ROTATION = "lastrotation";
    private static final String TAG_LAST_TILT = "lasttilt";

    private static final String TAG_LAST_WFS_DATASOURCE = "lastWfsdatasource";
    private static final String TAG_LAST_WMS_DATASOURCE = "lastWmsdatasource";
    private static final String TAG_LAST_WMTS_DATASOURCE = "lastWmtsdatasource";
    private static final String TAG_LAST_DB_DATASOURCE = "lastdbdatasource";

    private static final String TAG_MAPFORGE_REGION = "mapforgeregion";
    private static final String TAG_MAPFORGE_SIZE = "mapforgesize";


    private static final String TAG_ELEMENT_LIST_SIZE = "elementlistsize";
    private static final String TAG_COMPONENT_LIST_SIZE = "componentListsize";
    private static final String TAG_ELEMENT_USE_EXTENT = "elementlistuseextent";

    private static final String TAG_LAST_VECTOR_LAYER = "lastvectorlayer";
    private static final String TAG_COPY_LAYER = "copylayer";
    private static final String TAG_COPY_FIELD = "copyfield";
    private static final String TAG_COPY_ALIAS = "copyalias";

    private static final String TAG_LAST_QUICK_BUTTON_LAYER = "lastquickbuttonlayer";
    private static final String TAG_LAST_SELECTION_LAYER = "lastselectionlayer";
    private static final String TAG_LAST_BASE_LAYER = "lastactivebaselayer";
    private static final String TAG_LAST_EXTENT = "lastextentsaved";

    private static final String TAG_LAST_MAP_POSITION_FOCUS_X = "xlastmappositionfucus";
    private static final String TAG_LAST_MAP_POSITION_FOCUS_Y = "ylastmappositionfucus";
    private static final String TAG_LAST_MAP_ZOOM_LEVEL = "lastmapzoomlevel";
    private static final String TAG_LOCATION_USE_ZOOM = "locationusezoom";
    private static final String TAG_LOCATION_ZOOM_LEVEL = "locationzoomlevell";
    private static final String TAG_SCALEBAR_COLOR = "scalebarcolor";
    private static final String TAG_SCALEBAR_UNIT = "scalebarunit";

    private static final String TAG_POINT_ZOOM = "pointzoomlevel";

    private static final String TAG_FLASH_COLOR = "flashcolor";
    private static final String TAG_FLASH_SIZE = "flashsize";
    private static final String TAG_FLASH_WIDTH = "flashwith";
    private static final String TAG_DURATION = "flashduration";
    private static final String TAG_EDIT_COLOR = "editcolor";
    private static final String TAG_EDIT_WIDTH = "editwith";
    private static final String TAG_EDIT_SIZE = "editsize";

    private static final String TAG_LOCATION_SEARCH = "locationsearchsettings";
    private static final String TAG_USE_QUICK_BUTTON = "usequickbutton";


    private static final String TAG_WMS_SORT_ORDER = "wmssortorder";
    private static final String TAG_WFS_SORT_ORDER = "wfssortorder";
    private static final String TAG_DB_SORT_ORDER = "dbsortorder";
    private static final String TAG_WMTS_SORT_ORDER = "wmtssortorder";
    private static final String TAG_WMS_SORT_FIELD = "wmssortfield";
    private static final String TAG_WFS_SORT_FIELD = "wfssortfield";
    private static final String TAG_WMTS_SORT_FIELD = "wmtssortfield";
    private static final String TAG_DB_SORT_FIELD = "sbsortfield";
    private static final String TAG_STYLESET_SORT_ORDER = "stylesetsortorder";
    private static final String TAG_WORKSPACE_SORT_ORDER = "workspacesortorder";
    private static final String TAG_STYLESET_SORT_FIELD = "stylesetsortfield";
    private static final String TAG_WORKSPACE_SORT_FIELD = "workspacesortfield";
    private static final String TAG_REOPEN_DIALOG = "reopendialog";

    /**
     * A reference to the caller's JSONObject, not a copy, so every setter changes that object and
     * the caller sees the new values.
     */
    private JSONObject object;

    /**
     * Builds a new instance on each call and overwrites the shared one; references taken earlier
     * through getInstance keep pointing at the previous data object.
     */
    public static synchronized JMapSettings createInstance(JSONObject data) {
        instance = new JMapSettings();
        instance.init(data);
        return instance;
    }

    public static synchronized JMapSettings getInstance() {
        return instance;
    }

    private void init(JSONObject data) {
        this.object = data;
    }

    public String getLastUsedVectorLayer() {
        return getString(object, TAG_LAST_VECTOR_LAYER);
    }

    public void setLastUsedVectorLayer(String layername) {
        setString(object, TAG_LAST_VECTOR_LAYER, layername);
    }

    public String getLastWmsDatasource() {
        return getString(object, TAG_LAST_WMS_DATASOURCE);
    }

    public void setLastWmsDatasource(String lastWmsDatasource) {
        setString(object, TAG_LAST_WMS_DATASOURCE, lastWmsDatasource);
    }

    public String getLastWfsDatasource() {
        return getString(object, TAG_LAST_WFS_DATASOURCE);
    }

    public void setLastWfsDatasource(String lastWfsDatasource) {
        setString(object, TAG_LAST_WFS_DATASOURCE, lastWfsDatasource);
    }

    public String getLastWmtsDatasource() {
        return getString(object, TAG_LAST_WMTS_DATASOURCE);
    }

    public void setLastWmtsDatasource(String lastWmtsDatasource) {
        setString(object, TAG_LAST_WMTS_DATASOURCE, lastWmtsDatasource);
    }

    public String getLastDbDatasource() {
        return getString(object, TAG_LAST_DB_DATASOURCE);
    }

    public void setLastDbDatasource(String lastDbDatasource) {
        setString(object, TAG_LAST_DB_DATASOURCE, lastDbDatasource);
    }

    public String getLastMfRegion(){
        return  getString(object,TAG_MAPFORGE_REGION);
    }

    public void setLastMfRegion(String region){
        setString(object,TAG_MAPFORGE_REGION,region);
    }



    /**
     * Passes 50 as the fallback for a size never saved; the component list below passes 10.
     */
    public int getElementListSize(){
        return getInteger(object,TAG_ELEMENT_LIST_SIZE,50);
    }

    public void setElementListSize(int size){
        setInteger(object,TAG_ELEMENT_LIST_SIZE,size);
    }


    public int getComponentListSize(){
        return getInteger(object,TAG_COMPONENT_LIST_SIZE,10);
    }

    public void setComponentListSize(int size){
        setInteger(object,TAG_COMPONENT_LIST_SIZE,size);
    }

    /**
     * Setter and getter share this name and differ only by the boolean parameter; the rotation,
     * tilt, copy, quick-button and reopen flags follow the same pattern.
     */
    public void useMapExtent(boolean checked){
        setBoolean(object,TAG_ELEMENT_USE_EXTENT,checked);
    }

    public boolean useMapExtent(){
        return getBoolean(object,TAG_ELEMENT_USE_EXTENT,false);
    }

    public String getLastSelectionLayer() {
        return getString(object, TAG_LAST_SELECTION_LAYER);
    }

    public void setLastSelectionLayer(String layerName) {
        setString(object, TAG_LAST_SELECTION_LAYER, layerName);
    }

    public String getLastBaseLayer() {
        return getString(object, TAG_LAST_BASE_LAYER);
    }

    public void setLastBaselayer(String lastselectedLayer) {
        setString(object, TAG_LAST_BASE_LAYER, lastselectedLayer);
    }


    public void useRotation(boolean userotation){
        setBoolean(object,TAG_USE_ROTATION,userotation);
    }

    /**
     * Rotation and tilt both pass true as fallback, so both are on until turned off.
     */
    public boolean useRotation(){
        return getBoolean(object,TAG_USE_ROTATION,true);
    }

    public void useTilt(boolean usetilt){
        setBoolean(object,TAG_USE_TILT,usetilt);
    }

    public boolean useTilt(){
        return getBoolean(object,TAG_USE_TILT,true);
    }

    public void setLastMapRotation(float rotation){
        setFloat(object,TAG_LAST_ROTATION,rotation);
    }

    public float getLastMapRotation(){
        return getFloat(object,TAG_LAST_ROTATION,0.0f);
    }

    public void setLastMapTilt(float rotation){
        setFloat(object,TAG_LAST_TILT,rotation);
    }

    /**
     * The tilt fallback is 90, while rotation falls back to 0.
     */
    public float getLastMapTilt(){
        return getFloat(object,TAG_LAST_TILT,90.0f);
    }


    /**
     * Both coordinates are narrowed from double to float and stored under separate keys, so a
     * position read back by getLastMapPosition carries float precision.
     */
    public void setLastMapPosition(MapPos position) {
        setFloat(object,TAG_LAST_MAP_POSITION_FOCUS_X, (float) position.getX());
        setFloat(object,TAG_LAST_MAP_POSITION_FOCUS_Y, (float) position.getY());
    }

    public MapPos getLastMapPosition() {
        // Passes 0 as fallback for each axis, so with nothing saved the map restores to MapPos(0,
        // 0) at the zoom level 5 given by getLastZoomLevel.
        return new MapPos(getFloat(object,TAG_LAST_MAP_POSITION_FOCUS_X,0),getFloat(object,TAG_LAST_MAP_POSITION_FOCUS_Y,0));
    }

    public void setLastMapZoomLevel(float zoom_level) {
        setFloat(object,TAG_LAST_MAP_ZOOM_LEVEL, zoom_level);
    }

    public float getLastZoomLevel() {
        return getFloat(object,TAG_LAST_MAP_ZOOM_LEVEL,5);
    }

    //Locator Settings

    public boolean useLocationZoom() {
        return getBoolean(object,TAG_LOCATION_USE_ZOOM,true);
    }

    public void useLocationZoom(boolean enabled) {
        setBoolean(object,TAG_LOCATION_USE_ZOOM,enabled);
    }


    /**
     * Location zoom and point zoom use separate keys but the same fallback of 18.
     */
    public int getLocationZoomLevel(){
        return  getInteger(object,TAG_LOCATION_ZOOM_LEVEL,18);
    }

    public int getScalebarColor(){
        // The colour is a packed ARGB int as used by android.graphics.Color, with Color.RED as
        // fallback.
        return  getInteger(object,TAG_SCALEBAR_COLOR,Color.RED);
    }

    public int getScalebarUnit(){
        return  getInteger(object,TAG_SCALEBAR_UNIT,0);
    }

    public void setLocationZoomLevel(int zoomLevel){
        setInteger(object,TAG_LOCATION_ZOOM_LEVEL,zoomLevel);
    }

    public int getPointZoomLevel(){
        return  getInteger(object,TAG_POINT_ZOOM,18);
    }


    public void setPointZoomLevel(int zoomLevel){
        setInteger(object,TAG_POINT_ZOOM,zoomLevel);
    }

    public int getFlashColor(){
        return  getInteger(object,TAG_FLASH_COLOR, Color.YELLOW);
    }

    public float getFlashSize(){
        return  getFloat(object,TAG_FLASH_SIZE, 20f);
    }

    public float getFlashWidth(){
        return  getFloat(object,TAG_FLASH_WIDTH, 5f);
    }

    public int getFlashDuration(){
        return  getInteger(object,TAG_DURATION, 12);
    }

    public void setFlashDuration(int duration){
        setInteger(object,TAG_DURATION, duration);
    }


    //TODO refactor imageflashstyle symbolatr als parameter
    public JStyle getImageFlashStyle() {
        // Both public flash getters share the one stored flash style and differ only in the symbol
        // path written into vs_symbol.
        return getFlashStyle("j2m_image_symbol/image_icon.jpg");
    }

    public JStyle getFlashStyle() {
        return getFlashStyle("j2m_symbols/standard/circle.png");
    }


    //TODO refactor imageeditstyle symbolatr als parameter
    public JStyle getImageEditStyle(){
        return getEditStyle("j2m_image_symbol/image_icon.jpg", true);
    }

    public JStyle getElementEditStyle(){
        return getEditStyle("j2m_symbols/standard/circle.png", false);
    }

    public void setFlashStyle(JSONObject object){
        // Replaces the stored flash style as a whole; getFlashStyle then uses this object as given
        // and no longer reads the separate flash colour, size, width and duration keys.
        setJSONObject(this.object,"flashstyle", object);
    }

    public void setMeasureStyle(JSONObject object){
        setJSONObject(this.object,"measurestyle", object);
    }

    public void setPrintStyle(JSONObject object){
        setJSONObject(this.object,"printstyle", object);
    }



    /**
     * When no "flashstyle" exists, builds one from the current flash colour, size, width and
     * duration and writes it back, so later calls take the stored branch and later changes to
     * those keys, such as setFlashDuration, no longer reach the style. The caller-specific
     * vs_symbol is written onto the object returned by getJSONObjectClone, not onto style.
     */
    private JStyle getFlashStyle(String symbolAtr){
        JSONObject style;
        if(object.has("flashstyle")){
            style = getJSONObject(object,"flashstyle");
        } else {
            style = new JSONObject();
            setInteger(style, "vs_color", getFlashColor());
            setInteger(style, "vs_fill_color", getFlashColor());
            setFloat(style, "vs_size", getFlashSize());
            setFloat(style, "vs_width", getFlashWidth());
            // The duration setting is an int but is written into the style with setFloat.
            setFloat(style,"duration",getFlashDuration());

            setJSONObject(object,"flashstyle",style);

        }
        JSONObject clone = getJSONObjectClone(style);
        setString(clone,"vs_symbol",symbolAtr);
        return new JStyle(clone);
    }

    public void setEditStyle(JSONObject object){
        setJSONObject(this.object,"editstyle", object);
    }

    /**
     * The image flag chooses the fill. True gives fill 0, an ARGB int with zero alpha, which is
     * fully transparent. False keeps the stored fill colour and sets its alpha to 55 of 255. With
     * the default red 0xFFFF0000 the fill becomes 0x37FF0000 while the outline vs_color stays
     * opaque red.
     */
    private JStyle getEditStyle(String symbolAtr, boolean image){
        JSONObject style;
        // As with the flash style, the default is stored on first use, so edit size and width are
        // read only when "editstyle" is first created.
        if(object.has("editstyle")){
            style = getJSONObject(object,"editstyle");
        } else {
            style = new JSONObject();
            setFloat(style, "vs_size",getEditSize());
            setFloat(style, "vs_width", getEditWidth());
            setInteger(style, "vs_color", Color.RED);
            setInteger(style, "vs_fill_color", Color.RED);

            setJSONObject(object,"editstyle",style);

        }
        JSONObject clone = getJSONObjectClone(style);
        setString(clone,"vs_symbol",symbolAtr);
        if (image) {
            setInteger(clone, "vs_fill_color", 0);
        }
        else {
            // The alpha is applied to the fill read from style, not from the clone, and Color.RED
            // is passed only as the fallback for a missing vs_fill_color.
            setInteger(clone, "vs_fill_color", ColorUtils.setAlphaComponent(getInteger(style, "vs_fill_color", Color.RED), 55));
        }
        return new JStyle(clone);
    }

    /**
     * Unlike the flash, edit and print getters, the default measure style is built afresh on each
     * call and not written under "measurestyle", so it exists in the settings only after
     * setMeasureStyle; it sets no vs_symbol or fill.
     */
    public JStyle getMeasureStyle(){
        JSONObject style;
        if(object.has("measurestyle")){
            style = getJSONObject(object,"measurestyle");
        } else {
            style = new JSONObject();
            setInteger(style, "vs_color",  Color.BLACK);
            setFloat(style,"vs_width",4);
        }
        return new JStyle(getJSONObjectClone(style));
    }

    /**
     * The default print style has size 25, width 7 and magenta outline and fill, and is stored
     * back on first use like the flash and edit styles.
     */
    public JStyle getPrintStyle(){
        JSONObject style;
        if(object.has("printstyle")){
            style = getJSONObject(object,"printstyle");
        } else {
            style = new JSONObject();
            setFloat(style, "vs_size",25);
            setFloat(style, "vs_width", 7);
            setInteger(style, "vs_color", Color.MAGENTA);
            setInteger(style, "vs_fill_color", Color.MAGENTA);

            setJSONObject(object,"printstyle",style);

        }
        JSONObject clone = getJSONObjectClone(style);
        setString(clone,"vs_symbol","j2m_symbols/standard/circle.png");
        // Magenta 0xFFFF00FF with alpha 55 becomes 0x37FF00FF; the alpha is set on every call,
        // whatever alpha the stored fill had.
        setInteger(clone, "vs_fill_color", ColorUtils.setAlphaComponent(getInteger(style, "vs_fill_color", Color.MAGENTA), 55));
        return new JStyle(clone);
    }


    /**
     * Layer and field names are copied by default, aliases are not.
     */
    public boolean copyLayerName(){
        return getBoolean(object,TAG_COPY_LAYER,true);
    }

    public void copyLayerName(boolean checked){
        setBoolean(object,TAG_COPY_LAYER,checked);
    }

    public boolean copyFieldName(){
        return getBoolean(object,TAG_COPY_FIELD,true);
    }

    public void copyFieldName(boolean checked){
        setBoolean(object,TAG_COPY_FIELD,checked);
    }

    public boolean copyAlias(){
        return getBoolean(object,TAG_COPY_ALIAS,false);
    }

    public void copyAlias(boolean checked){
        setBoolean(object,TAG_COPY_ALIAS,checked);
    }

    public JSONArray getLocationSearchArray(){
        // Stores an empty array under the key when it is absent, so the key exists after the first
        // call; if a JSON call throws JSONException, the trace is printed and a new empty array
        // that is not stored is returned.
        try {
            if (!object.has(TAG_LOCATION_SEARCH)) {
                object.put(TAG_LOCATION_SEARCH, new JSONArray());
            }
            return getJSONArray(object,TAG_LOCATION_SEARCH);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    public void setLocationSearchArray(JSONArray array){
        setJSONArray(object,TAG_LOCATION_SEARCH,array);
    }

    public boolean useQuickButton(){
        return getBoolean(object,TAG_USE_QUICK_BUTTON,true);
    }

    public  String getLastQuickButtonLayer(){
        // The only string getter here that passes an explicit fallback, the empty string.
        return getString(object,TAG_LAST_QUICK_BUTTON_LAYER,"");
    }
    public void useQuickButton(boolean checked){
        setBoolean(object,TAG_USE_QUICK_BUTTON, checked);
    }

    public void setLastQuickButtonLayer(String layerName){
        setString(object,TAG_LAST_QUICK_BUTTON_LAYER,layerName);
    }

    public int getMapforgeSize() {
        // Passes 1024 as the fallback size.
        return getInteger(object,TAG_MAPFORGE_SIZE,1024);
    }

    public void setMapforgeSize(int size) {
        setInteger(object,TAG_MAPFORGE_SIZE,size);

    }

    public void reopenDialog(boolean enabled){
        setBoolean(object,TAG_REOPEN_DIALOG,enabled);

    }

    public boolean reopenDialog(){
        return getBoolean(object,TAG_REOPEN_DIALOG,true);
    }

    public float getEditWidth() {
        return getFloat(object,TAG_EDIT_WIDTH, 5f);
    }

    public float getEditSize() {
        return getFloat(object,TAG_EDIT_SIZE, 20f);
    }

    /**
     * Maps the source kinds "WMS", "WFS", "DB" and "WMTS" to their sort-field keys and any other
     * value to null. A null argument throws NullPointerException, because a switch on a String
     * calls its hashCode.
     */
    public String getOgcSortFieldTag(String OgcSource){
        switch (OgcSource){
            case "WMS":
                return TAG_WMS_SORT_FIELD;
            case "WFS":
                return TAG_WFS_SORT_FIELD;
            case "DB":
                return TAG_DB_SORT_FIELD;
            case "WMTS":
                return TAG_WMTS_SORT_FIELD;
            default: return null;
        }
    }

    public String getOgcSortOrderTag(String OgcSource){
        switch (OgcSource){
            case "WMS":
                return TAG_WMS_SORT_ORDER;
            case "WFS":
                return TAG_WFS_SORT_ORDER;
            case "DB":
                return TAG_DB_SORT_ORDER;
            case "WMTS":
                return TAG_WMTS_SORT_ORDER;
            default: return null;
        }
    }

    /**
     * Expects a key from getOgcSortOrderTag, not a source name, and passes "ASC" as fallback.
     */
    public String getOgcSortOrder(String OgcSourceTag){
        return getString(object,OgcSourceTag,"ASC");
    }

    public void setOgcSortOrder(String OgcSourceTag , String order){
        setString(object,OgcSourceTag,order);
    }

    public String getOgcSortField(String OgcSourceTag ){
        // The tag must be non-null because equals is called on it; the DB key falls back to
        // "TABLE" and every other key to "TITLE".
        return getString(object,OgcSourceTag, OgcSourceTag.equals(TAG_DB_SORT_FIELD) ? "TABLE" : "TITLE");
    }

    public void setOgcSortField(String OgcSourceTag , String field){
        setString(object,OgcSourceTag,field);
    }

    /**
     * Only an exact "ASC" turns into "DESC"; any other stored value, including lowercase "asc",
     * becomes "ASC".
     */
    public void toggleOgcSortOrder(String OgcSourceTag){
        if(getOgcSortOrder(OgcSourceTag).equals("ASC")){
            setOgcSortOrder(OgcSourceTag,"DESC");
        }else{
            setOgcSortOrder(OgcSourceTag,"ASC");
        }
    }

    /**
     * Stores the extent as one comma-joined string, minX,minY,maxX,maxY, using the default string
     * form of each double.
     */
    public void setLastMapBounds(MapBounds visibleExtent) {
        MapPos min = visibleExtent.getMin();
        MapPos max = visibleExtent.getMax();

        setString(object,TAG_LAST_EXTENT,min.getX()+","+min.getY()+","+max.getX()+","+max.getY());
    }

    /**
     * Prefixes the saved extent with the column name and appends the EPSG:3857 code. For column
     * "geom" and extent "1.0,2.0,3.0,4.0" the result is BBOX(geom,1.0,2.0,3.0,4.0, 'EPSG:3857'),
     * so the extent is taken to be in that projection.
     */
    public  String getLastBBoxString(String geometrycolumn) {
        String bbox = geometrycolumn+","+getString(object,TAG_LAST_EXTENT);
        bbox = "BBOX("+bbox + ", 'EPSG:3857')";
        return bbox;
    }
}
