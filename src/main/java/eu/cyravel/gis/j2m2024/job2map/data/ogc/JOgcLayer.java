/*
 * Wraps a JSON layer description plus a data-source map as an ILayer. Most getters read one key
 * from the JSON object. A missing or wrongly typed key prints a stack trace and falls back to "",
 * 0 or false instead of throwing. The selected flag and the WFS URL and type name live only in
 * this object, are never written back to the JSON, and stay null until setWfsEnabled runs.
 */
package eu.cyravel.gis.j2m2024.job2map.data.ogc;

import eu.cyravel.gis.j2m2024.job2map.data.interfaces.ILayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JOgcLayer implements ILayer {
    private final JSONObject jsonObject;
    private final HashMap<String, String> dataSourceMap;
    private boolean selected = false;
    private String wfsUrl;
    private String typeName;


    public JOgcLayer(JSONObject jsonObject, HashMap<String, String> dataSourceMap) {
        this.jsonObject = jsonObject;
        this.dataSourceMap = dataSourceMap;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Reads the flag "l_describe_feature_info"; it is false when the key is missing or is not a
     * boolean.
     */
    public boolean describeLayer() {
        return getBoolean("l_describe_feature_info");
    }

    public HashMap<String, String> getDataSourceMap() {
        return dataSourceMap;
    }

    /**
     * Only stores the two values; getWfsUrl and getTypeName return null until this is called.
     */
    public void setWfsEnabled(String url, String typeName) {
        this.wfsUrl = url;
        this.typeName = typeName;
    }

    public String getGeometryColumn() {
        return getString("l_geom_column");
    }

    public String getGeometryType() {
        return getString("l_geom_type");
    }

    public String getSrid() {
        return getString("srid");
    }
    public String getType() {
        return getString("l_ds_type");
    }
    public String getUrl() {
        return getString("l_url");
    }

    public String getWfsUrl() {
        return wfsUrl;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLayerName() {
        return getString("l_name");
    }
    public String getWmsVersion() {
        return getString("l_wms_vesion");
    }
    public String getLayerTitle() {
        return getString("l_legend_name");
    }
    public String getLayerAbstract() {
        return getString("l_abstract");
    }

    /**
     * Shared fallback for string keys: a JSONException from the lookup gives "", so callers cannot
     * tell a missing key from an empty value.
     */
    private String getString(String key){
        try{
            return jsonObject.getString(key);
        }catch (JSONException e){
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Gives 0 when the key is missing or cannot be read as an int.
     */
    private int getInteger(String key){
        try{
            return jsonObject.getInt(key);
        }catch (JSONException e){
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * Same fallback as getString, for the fixed key "filesize".
     */
    public String getFileSizeString(){
        try{
            return jsonObject.getString("filesize");
        }catch (JSONException e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Gives false when the key is missing or cannot be read as a boolean.
     */
    private boolean getBoolean(String key){
        try{
            return jsonObject.getBoolean(key);
        }catch (JSONException e){
            e.printStackTrace();
            return false;
        }
    }

}
