/*
 * Wraps one map layer definition held as a JSON object and exposes its settings as typed getters
 * and setters, nearly all of which read or write keys of that object through the JSONHelper
 * methods, often with a fixed fallback value. Next to the JSON it keeps runtime state that is
 * never written into it: the rendered Carto layer, an optional location marker, a URL override,
 * the UI expansion flag, an error mark, and lists of relations and modules. Field and style lists
 * are parsed from the JSON on first request and cached, and setObject drops those caches so they
 * are rebuilt from the new JSON. Static factories and constructors build fixed special layers such
 * as a pseudo layer, a navigation layer, an address layer and an empty base layer.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.Layer;
import com.carto.vectorelements.Marker;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JLayerError;
import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.ILayer;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMapLayer extends JSONHelper implements ILayer, JExpandable, Serializable {

    /**
     * Backing JSON for the layer; every key-based getter and setter below reads or writes this
     * object directly, so changes are visible to anyone holding the same JSONObject via getObject.
     */
    private JSONObject object;
    /**
     * Rendered layer attached by the map code; it is not part of the JSON, and initLocationMarker
     * needs it to be set first.
     */
    private Layer mapLayer;
    /**
     * Only assigned in initLocationMarker, so setLocationMarkerPosition must not run before that
     * call.
     */
    private Marker locationMarker;
    /**
     * Runtime override for the service URL; it is kept outside the JSON, so setUrl never changes
     * the stored l_url value.
     */
    private String url;
    private boolean expanded = false;
    /**
     * Cleared by setListLayerOnly and read through addToMap(); starts true, so a layer is added to
     * the map unless marked otherwise.
     */
    private boolean addToMap = true;
    /**
     * Starts as NONE and changes only through markAsError.
     */
    private JLayerError error = JLayerError.NONE;
    /**
     * Stays null until the first addChildRelation, which is what hasChildRelations tests.
     */
    private List<JSpinnerItem<JRelation>> childRelationList;

    public void markAsError(JLayerError error) {
        this.error = error;
    }

    public JLayerError getError() {
        return error;
    }

    /**
     * Builds a minimal WMS-typed layer carrying only an id, legend text and name; a null uuid gets
     * a fresh random UUID, so two null calls yield layers with different ids. Any exception while
     * filling the JSON is swallowed and the layer is still returned.
     */
    public static JMapLayer getPseudoLayer(String uuid, String name) {
        JSONObject m = new JSONObject();
        try {
            if (uuid == null) {
                m.put("l_uuid", UUID.randomUUID().toString());
            } else {
                m.put("l_uuid", uuid);
            }


            m.put("l_ds_type", "WMS");
            m.put("l_legend_name", "PSEUDO LAYER");
            m.put("l_name", name);
        } catch (Exception e) {

        }

        return new JMapLayer(m);
    }

    /**
     * Uses the fixed id _j2m_navigation_auto and takes both names from the application string
     * resources, so JApplication.instance must already be set; no l_ds_type is written.
     */
    public static JMapLayer getNavigationLayer() {
        JSONObject m = new JSONObject();
        try {

            m.put("l_uuid", "_j2m_navigation_auto");
            m.put("l_legend_name", JApplication.instance.getString(R.string.l_n_navigate));
            m.put("l_name", JApplication.instance.getString(R.string.l_d_navigate_location));

        } catch (Exception e) {

        }

        return new JMapLayer(m);
    }

    /**
     * True only for the two media types IMG and VID; every other type, including PT and TSK, gives
     * false.
     */
    public boolean isMultimediaLayer() {
        if (getLayerType().equals("IMG")) {
            return true;
        }
        if (getLayerType().equals("VID")) {
            return true;
        }
        return false;
    }

    public boolean doLabel() {
        return getBoolean(object, "label", false);
    }

    public void doLabel(boolean doLabel) {
        setBoolean(object, "label", doLabel);
    }


    /**
     * Inserts an empty l_tablefilter object first when the key is absent, so the filter is always
     * built on a nested object held in the layer JSON; any exception yields null instead.
     */
    public JFilter getTableFilter() {
        try {
            if (!object.has("l_tablefilter")) {
                object.put("l_tablefilter", new JSONObject());
            }
            return new JFilter(object.getJSONObject("l_tablefilter"));
        } catch (Exception ex) {
            return null;
        }
    }

    public void setTableFilter(JFilter filter) {
        setJSONObject(object, "l_tablefilter", filter.getJSONObject());
    }


    /**
     * Same pattern as getTableFilter, but on the l_layerfilter entry.
     */
    public JFilter getLayerFilter() {
        try {
            if (!object.has("l_layerfilter")) {
                object.put("l_layerfilter", new JSONObject());
            }
            return new JFilter(object.getJSONObject("l_layerfilter"));
        } catch (Exception ex) {
            return null;
        }
    }

    public void setLayerFilter(JFilter filter) {
        setJSONObject(object, "l_layerfilter", filter.getJSONObject());
    }


    /**
     * Moves the marker created by initLocationMarker; calling this earlier dereferences a null
     * marker.
     */
    public void setLocationMarkerPosition(MapPos pos) {
        locationMarker.setPos(pos);
    }


    public JSONObject getObject() {
        return object;
    }

    /**
     * Swapping the JSON makes every cached list built from the old object stale, so each one is
     * cleared here and rebuilt lazily from the new object on its next getter call. The url
     * override, relations and modules are kept.
     */
    public void setObject(JSONObject object) {
        this.object = object;
        styleList = null;
        virtualFieldList = null;
        fieldList = null;
        fieldList2 = null;
        fieldList3 = null;
        legendStyleList = null;
    }

    public Layer getMapLayer() {
        return mapLayer;
    }

    public void setMapLayer(Layer mapLayer) {
        this.mapLayer = mapLayer;
    }

    public boolean isVector() {
        return getBoolean(object, "l_vecotr", false);
    }

    public String getGeometryType() {
        return getString(object, "l_geom_type", "");
    }


    public void setVisible(boolean value) {
        setBoolean(object, "l_visible", value);
    }


    public String getTargetNameSpace() {
        return getString(object, "l_namespace", "");
    }


    /**
     * 3857 is the fallback passed to getInteger when srs is not used.
     */
    public int getEpsg() {
        return getInteger(object, "srs", 3857);
    }


    public String getLegendName() {
        return getString(object, "l_legend_name");
    }


    public String getModuleName() {
        return getString(object, "l_module_name");
    }

    public String getLayerName() {
        return getString(object, "l_name");
    }


    /**
     * A non-null override from setUrl wins over the stored l_url; passing null to setUrl makes
     * this return the stored value again.
     */
    public String getUrl() {

        if (url != null) {
            return url;
        } else {
            return getString(object, "l_url");
        }

    }

    public void setUrl(String url) {

        this.url = url;
    }


    public String getLayerType() {
        return getString(object, "l_ds_type");
    }

    public void setLayerType(String type) {
        setString(object, "l_ds_type", type);
    }


    public String getAuthMode() {
        return getString(object, "l_auth_mode");
    }

    public String getAuthCfg() {
        return getString(object, "l_auth_cfg", "");
    }

    /**
     * Zoom range comes from l_range_start and l_range_end, with fallbacks 0 and 24 (see
     * getMaxZoom).
     */
    public int getMinZoom() {
        return getInteger(object, "l_range_start", 0);
    }

    public int getMaxZoom() {
        return getInteger(object, "l_range_end", 24);
    }


    public String getUsername() {

        return getString(object, "l_username", "");
    }

    public String getPassword() {

        return getString(object, "l_password", "");
    }


    public String getUuid() {

        return getString(object, "l_uuid");
    }


    public float getOpacity() {

        return getFloat(object, "l_opacity");
    }


    public String getWmsStyle() {
        return getString(object, "style", "");
    }


    /**
     * Reads and, if absent, creates the same l_layerfilter entry as getLayerFilter, so both
     * methods build filters on one nested object.
     */
    public JFilter getEcqlFilter() {
        try {
            if (!object.has("l_layerfilter")) {
                object.put("l_layerfilter", new JSONObject());
            }
            return new JFilter(object.getJSONObject("l_layerfilter"));
        } catch (Exception ex) {

            return null;
        }
    }


    public void useJsonInfo(boolean value) {
        JSONHelper.setBoolean(object, "l_use_json_info", value);
    }

    public boolean useJsonInfo() {
        return JSONHelper.getBoolean(object, "l_use_json_info", false);
    }

    public void useJsonInfo2(boolean value) {
        JSONHelper.setBoolean(object, "l_use_json_info2", value);
    }

    public boolean useJsonInfo2() {
        return JSONHelper.getBoolean(object, "l_use_json_info2", false);
    }

    public void useJsonInfo3(boolean value) {
        JSONHelper.setBoolean(object, "l_use_json_info3", value);
    }

    public boolean useJsonInfo3() {
        return JSONHelper.getBoolean(object, "l_use_json_info3", false);
    }

    public void reuseCategory(boolean value) {
        JSONHelper.setBoolean(object, "l_resuse_category", value);
    }

    public boolean reuseCategory() {
        return JSONHelper.getBoolean(object, "l_resuse_category", false);
    }

    public void setLastUsedCategory(String value) {
        JSONHelper.setString(object, "l_last_used_category", value);
    }

    public String getLastUsedCategory() {
        return JSONHelper.getString(object, "l_last_used_category", "");
    }

    public void reuseLevel(boolean value) {
        JSONHelper.setBoolean(object, "l_resuse_level", value);
    }

    public boolean reuseLevel() {
        return JSONHelper.getBoolean(object, "l_resuse_level", false);
    }

    public void setLastUsedLevel(int value) {
        JSONHelper.setInteger(object, "l_last_used_level", value);
    }

    public int getLastUsedLevel() {
        return JSONHelper.getInteger(object, "l_last_used_level", 0);
    }

    public void useCurrentDateAsDefault(boolean value) {
        JSONHelper.setBoolean(object, "l_use_current_default_date", value);
    }

    public boolean useCurrentDateAsDefault() {
        return JSONHelper.getBoolean(object, "l_use_current_default_date", false);
    }


    /**
     * Builds a new, uncached style list on each call from styleset.styles, unlike
     * getVectorStyleList which caches and shares its list.
     */
    public List<JStyle> createVectorStyleList() {

        List<JStyle> styles = new ArrayList<>();
        JSONObject styleSet = getJSONObject(object, "styleset");
        JSONArray styleObjects = getJSONArray(styleSet, "styles");
        for (int i = 0; i < styleObjects.length(); i++) {
            styles.add(new JStyle(getObjectFromArray(styleObjects, i)));
        }
        return styles;
    }


    /**
     * Keeps the given JSON as is; nothing is copied or checked, so a null object makes every key
     * accessor operate on null.
     */
    public JMapLayer(JSONObject l_object) {
        this.object = l_object;
    }

    /**
     * With true, builds the address-query layer: the fixed id _j2m_addresses_auto, resource-based
     * names, opacity 1 and type EMPTY. A JSONException is only printed.
     */
    public JMapLayer(boolean isBlankLayer) {
        if (isBlankLayer) {
            object = new JSONObject();
            try {
                if (isBlankLayer) {
                    object.put("l_uuid", "_j2m_addresses_auto");
                    object.put("l_legend_name", JApplication.instance.getString(R.string.l_n_query_address));
                    object.put("l_name", JApplication.instance.getString(R.string.l_d_fetch_address));
                } else {
                    object.put("l_uuid", "emptybaselayer");
                    object.put("l_legend_name", JApplication.instance.getString(R.string.l_n_blank_layer));
                    object.put("l_name", "Blank layer");
                }
                object.put("l_opacity", 1);
                object.put("l_ds_type", "EMPTY");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the blank base layer with the id emptybaselayer, opacity 1 and type EMPTY; the legend
     * name needs JApplication.instance.
     */
    public JMapLayer() {
        object = new JSONObject();
        try {
            object.put("l_uuid", "emptybaselayer");
            object.put("l_opacity", 1);
            object.put("l_legend_name", JApplication.instance.getString(R.string.l_n_blank_layer));
            object.put("l_name", "Blank layer");
            object.put("l_ds_type", "EMPTY");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public boolean isModuleLayer() {

        if (!object.has("l_module")) {
            return false;
        }
        return getBoolean(object, "l_module", false);
    }


    /**
     * Groups the types IMG, VID, PT, TSK and any type starting with JP; for example, a PT layer
     * gives true while a WMS layer gives false.
     */
    public boolean isJ2MLayer() {

        String url = getLayerType();
        if (url.equals("IMG")) {
            return true;
        }
        if (url.equals("VID")) {
            return true;
        }
        if (url.equals("PT")) {
            return true;
        }
        if (url.equals("TSK")) {
            return true;
        }
        if (url.startsWith("JP")) {
            return true;
        }
        return false;
    }

    public String getGeometryColumn() {
        return getString(object, "l_geom_column", "");
    }


    public JSONObject getStyleset() {
        return getJSONObject(object, "styleset");
    }

    public void setStyleset(JSONObject ss) {
        setJSONObject(object, "styleset", ss);
    }

    /**
     * Cache of the styleset styles in stored order; built together with legendStyleList by
     * createStyleList.
     */
    private List<JStyle> styleList;
    /**
     * Same styles as styleList in reverse order, for legend display.
     */
    private List<JStyle> legendStyleList;

    /**
     * Both caches are rebuilt together, so whichever getter runs first fills both. org.json throws
     * when styleset or styles is missing, and the catch then leaves the lists with whatever was
     * added so far, possibly empty. Example: styles [a, b, c] gives styleList [a, b, c] and
     * legendStyleList [c, b, a].
     */
    private void createStyleList() {

        styleList = new ArrayList<>();
        legendStyleList = new ArrayList<>();
        try {
            JSONObject styleSetObject = object.getJSONObject("styleset");
            JSONArray stylesArray = styleSetObject.getJSONArray("styles");
            for (int i = 0; i < stylesArray.length(); i++) {
                JStyle temp = new JStyle(stylesArray.getJSONObject(i));
                styleList.add(temp);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        legendStyleList.addAll(styleList);
        Collections.reverse(legendStyleList);

    }

    /**
     * Returns the shared cached list, so changes made by callers persist until setObject clears
     * it.
     */
    public List<JStyle> getVectorStyleList() {

        if (styleList == null) {
            createStyleList();
        }
        return styleList;
    }

    public void setListLayerOnly() {
        addToMap = false;
    }

    public boolean addToMap() {
        return addToMap;
    }

    public List<JStyle> getLegendStyleList() {

        if (legendStyleList == null) {
            createStyleList();
        }
        return legendStyleList;
    }


    /**
     * Requires mapLayer to be set and at least one vector style, since get(0) is used. The marker
     * starts at (0, 0) with the first style's marker style for argument 2, is added to the given
     * data source, and then the map layer is hidden.
     */
    public void initLocationMarker(LocalVectorDataSource localVectorDataSource) {

        locationMarker = new Marker(new MapPos(0, 0), getVectorStyleList().get(0).getMarkerStyle(2));
        localVectorDataSource.add(locationMarker);
        mapLayer.setVisible(false);
    }


    public boolean isBaseLayer() {
        return getBoolean(object, "l_baselayer", false);
    }


    public void setQueryable(boolean value) {
        setBoolean(object, "l_query", value);
    }


    public void setRequestObjects(boolean value) {
        setBoolean(object, "l_req_object", value);
    }


    public void setWmsStyle(String style) {
        setString(object, "style", style);
    }


    public void setImageField(String value) {
        setString(object, "l_image_field", value);
    }

    public void showImageField(boolean value) {
        setBoolean(object, "l_show_preview", value);
    }


    /**
     * Maps each entry of the styles array to a spinner item with s_title as label and s_name as
     * value, both defaulting to empty. If styles is missing, getJSONArray throws and an empty list
     * is returned.
     */
    public List<JSpinnerItem<String>> getWmsStyleList() {
        List<JSpinnerItem<String>> wmsStyleList = new ArrayList<>();
        try {
            JSONArray styles = object.getJSONArray("styles");
            for (int i = 0; i < styles.length(); i++) {
                JSONObject styleObject = styles.getJSONObject(i);
                wmsStyleList.add(new JSpinnerItem<String>(
                        getString(styleObject, "s_title", ""),
                        getString(styleObject, "s_name", "")
                ));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wmsStyleList;
    }

    /**
     * Joins the name of each l_display_fields entry with " - ". Example: names A and B build "A -
     * B - ", which is trimmed to "A - B"; no entries give "".
     */
    public String getDisplayString() {
        StringBuilder result = new StringBuilder();
        JSONArray array = getDisplayFieldArray();

        for (int i = 0; i < array.length(); i++) {
            JSONObject tempObject = getObjectFromArray(array, i);
            result.append(getString(tempObject, "name"));
            result.append(" - ");
        }

        // drop the trailing separator
        if (result.length() >= 3) {
            result.setLength(result.length() - 3);
        }
        return result.toString();
    }

    public boolean isVisible() {
        return getBoolean(object, "l_visible", true);
    }

    public boolean isQueryable() {
        return getBoolean(object, "l_query", false);
    }

    public void setLegendName(String value) {
        setString(object, "l_legend_name", value);
    }

    public void setOpacity(float value) {
        setFloat(object, "l_opacity", value);
    }

    public void setAuthMode(String value) {
        setString(object, "l_auth_mode", value);
    }

    public void setAuthCfg(String value) {
        setString(object, "l_auth_cfg", value);
    }


    /**
     * Replaces the fields array in the JSON but leaves the cached fieldList untouched, so
     * getFieldList keeps its old result until getFreshFieldList or setObject runs.
     */
    public void setFieldListArray(JSONArray array) {
        try {
            object.put("fields", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selector 2 writes fields2, 3 writes fields3, and any other value writes fields; cached lists
     * are not cleared here either.
     */
    public void setFieldListArray(JSONArray array, int layer) {
        try {
            if (layer == 2) {
                object.put("fields2", array);
            } else if (layer == 3) {
                object.put("fields3", array);
            } else {
                object.put("fields", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getFieldListArray() {
        return JSONHelper.getJSONArray(object, "fields");
    }

    /**
     * Appends to the JSON array and to the cache only when the cache exists; a null cache is later
     * built from the JSON, which already holds the field. The appended field goes to the end of
     * the cached list and not to its sorted position until the list is rebuilt.
     */
    public void addField(JField field) {
        JSONArray array = JSONHelper.getJSONArray(object, "fields");
        array.put(field.getObject());
        if (fieldList != null) {
            fieldList.add(field);
        }
    }

    public void addField2(JField field) {
        JSONArray array = JSONHelper.getJSONArray(object, "fields2");
        array.put(field.getObject());
        if (fieldList2 != null) {
            fieldList2.add(field);
        }
    }

    public void addField3(JField field) {
        JSONArray array = JSONHelper.getJSONArray(object, "fields3");
        array.put(field.getObject());
        if (fieldList3 != null) {
            fieldList3.add(field);
        }
    }

    /**
     * Picks the array with the same 2/3/other rule as setFieldListArray and always parses it
     * again, ignoring any cache.
     */
    public List<JField> getFreshFieldList(int layer) {
        JSONArray array;

        if (layer == 2) {
            array = JSONHelper.getJSONArray(object, "fields2");
        } else if (layer == 3) {
            array = JSONHelper.getJSONArray(object, "fields3");
        } else {
            array = JSONHelper.getJSONArray(object, "fields");
        }

        // Only a read of "fields" (any layer other than 2 or 3) replaces the cached fieldList; the
        // second and third layer results are returned without touching it.
        List<JField> freshList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            freshList.add(new JField(JSONHelper.getObjectFromArray(array, i)));
        }
        Collections.sort(freshList);
        if (layer != 2 && layer != 3) {
            fieldList = freshList;
        }
        return freshList;
    }

    /**
     * Always reparses fields and replaces the cached fieldList, so later getFieldList calls see
     * the result.
     */
    public List<JField> getFreshFieldList() {
        fieldList = new ArrayList<>();
        JSONArray array = JSONHelper.getJSONArray(object, "fields");
        for (int i = 0; i < array.length(); i++) {
            fieldList.add(new JField(JSONHelper.getObjectFromArray(array, i)));
        }
        Collections.sort(fieldList);
        return fieldList;
    }

    /**
     * Parses and sorts fields only on the first call (or after setObject) and then returns the
     * same cached list instance.
     */
    public List<JField> getFieldList() {

        if (fieldList == null) {

            fieldList = new ArrayList<>();

            JSONArray array = JSONHelper.getJSONArray(object, "fields");
            for (int i = 0; i < array.length(); i++) {
                fieldList.add(new JField(JSONHelper.getObjectFromArray(array, i)));
            }
            Collections.sort(fieldList);
        }

        return fieldList;
    }

    /**
     * Lazy cache for fields2, built the same way as getFieldList; getFreshFieldList(2) never
     * refreshes it.
     */
    public List<JField> getFieldList2() {

        if (fieldList2 == null) {

            fieldList2 = new ArrayList<>();

            JSONArray array = JSONHelper.getJSONArray(object, "fields2");
            for (int i = 0; i < array.length(); i++) {
                fieldList2.add(new JField(JSONHelper.getObjectFromArray(array, i)));
            }
            Collections.sort(fieldList2);
        }

        return fieldList2;
    }

    /**
     * Lazy cache for fields3; getFreshFieldList(3) never refreshes it.
     */
    public List<JField> getFieldList3() {

        if (fieldList3 == null) {

            fieldList3 = new ArrayList<>();

            JSONArray array = JSONHelper.getJSONArray(object, "fields3");
            for (int i = 0; i < array.length(); i++) {
                fieldList3.add(new JField(JSONHelper.getObjectFromArray(array, i)));
            }
            Collections.sort(fieldList3);
        }

        return fieldList3;
    }


    private List<JField> fieldList;
    private List<JField> fieldList2;
    private List<JField> fieldList3;
    private String errorMessage;

    public JSONArray getDisplayFieldArray() {
        return getJSONArray(object, "l_display_fields");
    }

    public void setDisplayFieldArray(JSONArray array) {
        try {
            object.put("l_display_fields", array);
        } catch (Exception e) {

        }
    }


    public String getLayerGroup() {
        return getString(object, "l_group");
    }

    public void setLayerGroup(String value) {
        setString(object, "l_group", value);
    }

    public boolean isActive() {
        return getBoolean(object, "l_active", true);
    }

    public boolean isDeactivateable() {
        return getBoolean(object, "l_deactive", true);
    }

    public boolean isDeletable() {
        return getBoolean(object, "l_delete", true);
    }


    public boolean isNativlyQueryable() {
        return getBoolean(object, "l_query_orig", false);
    }

    public boolean requestObjects() {
        return getBoolean(object, "l_req_object", false);
    }


    public void setActive(boolean value) {
        setBoolean(object, "l_active", value);
    }

    /**
     * Because isActive falls back to true, the first toggle on a layer without l_active stores
     * false.
     */
    public void toogleActive() {
        setActive(!isActive());
    }


    public boolean useIntersection() {
        return getBoolean(object, "l_use_intersection", false);
    }

    public String getWfsVersion() {
        return getString(object, "l_wfs_version", "1.1.0");
    }


    public boolean showImageField() {
        return getBoolean(object, "l_show_preview", false);
    }

    public String getImageField() {
        return getString(object, "l_image_field", "");
    }

    /**
     * True only when the preview flag is set and l_image_field holds a non-empty name.
     */
    public boolean useImageField() {
        if (!showImageField()) {
            return false;
        }
        return !getImageField().isEmpty();
    }

    public String getWmsVersion() {
        return getString(object, "l_wms_vesion", "1.1.1");
    }

    public String getCrsTag() {
        return getString(object, "l_crs_tag", "SRS");
    }

    public JSONArray getSortFieldArray() {

        return getJSONArray(object, "l_sort_fields");
    }

    public void setSortFieldArray(JSONArray array) {
        setJSONArray(object, "l_sort_fields", array);
    }

    /**
     * Builds a comma-separated "name order" list from l_sort_fields. Example: entries (id, ASC)
     * and (date, DESC) build "id ASC,date DESC," and trimming gives "id ASC,date DESC"; an empty
     * array gives "".
     */
    public String getWfsSortFilterString() {

        StringBuilder sortBy = new StringBuilder();
        JSONArray sortArray = getSortFieldArray();
        for (int i = 0; i < sortArray.length(); i++) {
            try {
                JSONObject field = getObjectFromArray(sortArray, i);
                sortBy.append(getString(field, "name"));
                sortBy.append(" ");
                sortBy.append(getString(getObjectFromArray(sortArray, i), "order"));
                sortBy.append(",");
            } catch (Exception ex) {
            }
        }
        // drop the trailing comma
        if (sortBy.length() > 0) {
            sortBy.setLength(sortBy.length() - 1);
        }
        return sortBy.toString();
    }


    /**
     * Subset of fieldList holding fields whose data type is 8; cleared only by setObject.
     */
    private List<JField> virtualFieldList;

    /**
     * Built once from getFieldList, so fields added later through addField are not included until
     * setObject clears this cache.
     */
    public List<JField> getVirtualFields() {
        if (virtualFieldList == null) {
            virtualFieldList = new ArrayList<>();
            List<JField> source = getFieldList();
            for (JField field : source) {
                if (field.getDataType() == 8) {
                    virtualFieldList.add(field);
                }
            }
        }
        return virtualFieldList;
    }

    /**
     * Starts from the blank base layer of the no-argument constructor, so it shares the
     * emptybaselayer id.
     */
    public static JMapLayer getPlaceHolder() {

        JMapLayer placeHolderLayer = new JMapLayer();
        placeHolderLayer.setLayerType("EMPTY");
        return placeHolderLayer;
    }


    /**
     * Created on the first addParentRelation.
     */
    private List<JRelation> parentRelationsList;

    public boolean hasChildRelations() {
        return childRelationList != null;
    }

    public List<JSpinnerItem<JRelation>> getChildRelationList() {
        return childRelationList;
    }

    public void addParentRelation(JRelation relation) {

        if (parentRelationsList == null) {
            parentRelationsList = new ArrayList<>();
        }
        parentRelationsList.add(relation);

    }

    /**
     * Wraps each relation in a spinner item labelled with the relation name; duplicates are not
     * filtered out.
     */
    public void addChildRelation(JRelation relation) {
        if (childRelationList == null) {
            childRelationList = new ArrayList<>();

        }

        JSpinnerItem<JRelation> relationSpinnerItem = new JSpinnerItem<JRelation>(relation.getName(), relation);
        childRelationList.add(relationSpinnerItem);
    }

    public String getLastChildRelation() {
        return getString(object, "l_lastChildRelation");
    }

    public void setLastChildRelation(String value) {
        setString(object, "l_lastChildRelation", value);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean value) {
        this.expanded = value;

    }

    /**
     * Wraps only the first entry of l_sort_fields; further sort fields are ignored here.
     */
    public JSortField getSortField() {
        JSONArray sortArray = getSortFieldArray();
        return new JSortField(getObjectFromArray(sortArray, 0));
    }


    public void setMinZoom(int value) {

        setInteger(object, "l_range_start", value);
    }

    public void setMaxZoom(int value) {

        setInteger(object, "l_range_end", value);
    }


    public void setBaseLayer(boolean value) {

        setBoolean(object, "l_baselayer", value);
    }


    public JSONArray getDependendLayers() {

        return getJSONArray(object, "l_dependendlayers");
    }

    public void setDependendLayers(JSONArray value) {

        setJSONArray(object, "l_dependendlayers", value);
    }


    public JSONArray getWmsStyleArray() {

        return getJSONArray(object, "styles");
    }

    public void setWmsStyleArray(JSONArray value) {

        setJSONArray(object, "styles", value);
    }


    /**
     * Records whether the service itself supports queries; turning it off also clears l_query and
     * l_req_object, while turning it on leaves both unchanged.
     */
    public void updateNativeQueryable(boolean value) {
        setBoolean(object, "l_query_orig", value);
        if (!value) {
            setQueryable(false);
            setRequestObjects(false);
        }
    }


    public void setVector(boolean value) {

        setBoolean(object, "l_vecotr", value);
    }


    public void setGeometryType(String value) {

        setString(object, "l_geom_type", value);
    }

    public void setGeometryColumn(String value) {

        setString(object, "l_geom_column", value);
    }


    public boolean showMapforgeLables() {

        return getBoolean(object, "showmapforgelable", true);
    }

    public void showMapforgeLables(boolean value) {

        setBoolean(object, "showmapforgelable", value);
    }


    /**
     * Creates an empty searchsettings object on first use, so later calls build settings on the
     * same nested object; null is returned only after a JSONException.
     */
    public JSearchSettings getSearchSettings() {

        try {
            if (!object.has("searchsettings")) {
                object.put("searchsettings", new JSONObject());
            }
            return new JSearchSettings(object.getJSONObject("searchsettings"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    public String getLastDownloadDbFile() {

        return getString(object, "lastdbfile");
    }

    public void setLastDownloadDbFile(String value) {

        setString(object, "lastdbfile", value);
    }

    public boolean geometryNotNull() {
        return getBoolean(object, "l_geom_notnull", true);
    }


    /**
     * Returns the part before the first colon when l_wfs_layer_type contains one. Example:
     * "ns:roads" gives "ns" and "roads" gives "".
     */
    public String getWfsLayerTag() {
        String wfsLayer = getString(object, "l_wfs_layer_type");
        String[] wfsParts = wfsLayer.split(":");
        if (wfsParts.length == 1) {
            return "";
        }
        return wfsParts[0];
    }

    public String getSchemaLocation() {
        return getString(object, "l_schema_location");
    }

    /**
     * Falls back to the layer name when no separate WFS name is stored.
     */
    public String getWfsLayerName() {
        return getString(object, "l_wfs_layer_name", getLayerName());
    }


    public String getElevationList() {

        return getString(object, "l_ElevationList");
    }

    public String getTimeList() {

        return getString(object, "l_TimeList");
    }


    public String getElevationUnit() {

        return getString(object, "l_ElevationUnit");
    }

    public String getElevation() {

        return getString(object, "l_Elevation");
    }

    public void setElevation(String value) {

        setString(object, "l_Elevation", value);
    }

    public String getTime() {

        return getString(object, "l_Time");
    }

    public void setTime(String value) {

        setString(object, "l_Time", value);
    }


    public boolean isElevationAvailable() {

        return getBoolean(object, "l_ElevationEnabledOrig", false);
    }

    public boolean isTimeAvailable() {

        return getBoolean(object, "l_TimeEnabledOrig", false);
    }

    public boolean isElevationEnabled() {

        return getBoolean(object, "l_ElevationEnabled", false);
    }

    public boolean isTimeEnabled() {

        return getBoolean(object, "l_TimeEnabled", false);
    }


    /**
     * Fallback of 4000 when l_TimeDuration is absent; getTimeLoops falls back to 1, and the
     * elevation pair below uses the same values.
     */
    public int getTimeDuration() {

        return getInteger(object, "l_TimeDuration", 4000);
    }

    public void setTimeDuration(int value) {

        setInteger(object, "l_TimeDuration", value);
    }


    public int getTimeLoops() {

        return getInteger(object, "l_TimeLoops", 1);
    }

    public void setTimeLoops(int value) {

        setInteger(object, "l_TimeLoops", value);
    }

    public String getTimeValues() {

        return getString(object, "l_TimeValues");
    }


    public int getElevationDuration() {

        return getInteger(object, "l_ElevationDuration", 4000);
    }

    public void setElevationDuration(int value) {

        setInteger(object, "l_ElevationDuration", value);
    }

    public int getElevationLoops() {

        return getInteger(object, "l_ElevationLoops", 1);
    }

    public void setElevationLoops(int value) {

        setInteger(object, "l_ElevationLoops", value);
    }


    public String getElevationValues() {

        return getString(object, "l_ElevationValues");
    }

    public void setElevationValues(String value) {

        setString(object, "l_ElevationValues", value);
    }


    public void setTimeValues(String value) {

        setString(object, "l_TimeValues", value);
    }


    /**
     * Adds an empty print_settings entry when it is missing and returns it through getJSONObject;
     * any exception makes the method return null.
     */
    public JSONObject getPrintSettings() {

        try {

            if (!object.has("print_settings")) {
                object.put("print_settings", new JSONObject());
            }
            return getJSONObject(object, "print_settings");


        } catch (Exception ex) {

        }
        return null;
    }


    public boolean showImagesInInfo() {

        return getBoolean(object, "l_showJ2MImages", true);
    }

    public void showImagesInInfo(boolean value) {

        setBoolean(object, "l_showJ2MImages", value);
    }


    /**
     * Stays null until the first addModule, so getModuleList can return null.
     */
    private List<JSpinnerItem<JModuleElement>> moduleList;

    /**
     * Wraps each module in a spinner item labelled with its name, in insertion order.
     */
    public void addModule(JModuleElement module) {
        if (moduleList == null) {
            moduleList = new ArrayList<>();
        }
        moduleList.add(new JSpinnerItem<JModuleElement>(module.getName(), module));
    }

    public List<JSpinnerItem<JModuleElement>> getModuleList() {
        return moduleList;
    }

}
