/*
 * Wraps one layer JSON object and converts it to l_-prefixed ContentValues for storage.
 * createLayerList builds one wrapper per element of a JSON array string. getContentValues copies
 * the URL, names, base-layer flag and credentials, picks the credential columns by auth_mode, and
 * adds owner columns on request.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.Serializers;

import android.content.ContentValues;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLayer {
    public JSONObject object;

    public SLayer(JSONObject object) {
        this.object = object;
    }

    public String getUuid(){
        return  JSONHelper.getString(object, "uuid");
    }

    public static List<SLayer> createLayerList(String json) {
        List<SLayer> laeyerList = new ArrayList<>();
        JSONArray jsonArray = JSONHelper.getJSONArrayFromString(json);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jObject = JSONHelper.getObjectFromArray(jsonArray, i);
            laeyerList.add(new SLayer(jObject));
        }
        return laeyerList;
    }

    public ContentValues getContentValues(boolean addOwner, String email, String project) {
        ContentValues values = new ContentValues();
        // Unlike the datasource mapping, the uuid is written even when addOwner is false.
        values.put("l_uuid", getUuid());
        values.put("l_url", JSONHelper.getString(object,"url"));
        // The JSON layer_name becomes l_name, while the JSON name is stored as the legend label.
        values.put("l_name", JSONHelper.getString(object,"layer_name"));
        values.put("l_legend_name", JSONHelper.getString(object,"name"));
        // The boolean flag is stored as an integer through the helper.
        values.put("l_baselayer", JSONHelper.getIntegerFromBoolean(object, "baselayer"));
        String authMode = JSONHelper.getString(object,"auth_mode");
        values.put("l_auth_mode", authMode);
        // Modes j, f and n each set all three auth columns. Mode c nulls only the username and
        // password and leaves l_auth_cfg untouched. Any other mode writes none of them.
        if(authMode.equals("j")){
            values.put("l_auth_cfg", "j2mcfg1");
            values.putNull("l_username");
            values.putNull("l_password");
        }
        else if(authMode.equals("f")){
            values.putNull("l_auth_cfg");
            values.put("l_username", JSONHelper.getString(object,"username"));
            values.put("l_password", JSONHelper.getString(object,"password"));
        }
        else if(authMode.equals("n")){
            values.putNull("l_auth_cfg");
            values.putNull("l_username");
            values.putNull("l_password");
        }
        else if(authMode.equals("c")){
            values.putNull("l_username");
            values.putNull("l_password");
        }
        // Owner columns, with l_deleteable forced to 0, are added only when addOwner is true.
        if(addOwner){
            values.put("l_type", JSONHelper.getString(object, "type"));
            values.put("l_deleteable", 0);
            values.put("l_email", email);
            values.put("l_project", project);
        }
        return values;
    }
}
