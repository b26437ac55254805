/*
 * Wraps one datasource JSON object and turns it into ContentValues for a database row.
 * createDatasourceList parses a JSON array string into one wrapper per element. getContentValues
 * maps the object's fields to d_-prefixed columns, choosing the credential columns by the
 * auth_mode value and optionally adding owner columns.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.Serializers;

import android.content.ContentValues;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDatasource {
    public JSONObject object;

    public SDatasource(JSONObject object) {
        this.object = object;
    }

    public String getUuid(){
        return  JSONHelper.getString(object, "uuid");
    }

    /**
     * Keeps the array order; an empty array yields an empty list.
     */
    public static List<SDatasource> createDatasourceList(String json) {
        List<SDatasource> datasourceList = new ArrayList<>();
        JSONArray jsonArray = JSONHelper.getJSONArrayFromString(json);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jObject = JSONHelper.getObjectFromArray(jsonArray, i);
            datasourceList.add(new SDatasource(jObject));
        }
        return datasourceList;
    }

    public ContentValues getContentValues(boolean addOwner, String email, String project) {
        ContentValues values = new ContentValues();
        values.put("d_url", JSONHelper.getString(object,"url"));
        values.put("d_name", JSONHelper.getString(object,"name"));
        String authMode = JSONHelper.getString(object,"auth_mode");
        values.put("d_auth_mode", authMode);
        // Modes j, f and n set all three of auth_cfg, username and password. Mode c nulls only the
        // credentials and leaves d_auth_cfg out of the values. Any other mode writes none of the
        // three.
        if(authMode.equals("j")){
            values.put("d_auth_cfg", "j2mcfg1");
            values.putNull("d_username");
            values.putNull("d_password");
        }
        else if(authMode.equals("f")){
            values.putNull("d_auth_cfg");
            values.put("d_username", JSONHelper.getString(object,"username"));
            values.put("d_password", JSONHelper.getString(object,"password"));
        }
        else if(authMode.equals("n")){
            values.putNull("d_auth_cfg");
            values.putNull("d_username");
            values.putNull("d_password");
        }
        else if(authMode.equals("c")){
            values.putNull("d_username");
            values.putNull("d_password");
        }

        // The uuid, type, owner email and project are written only when addOwner is true, with
        // d_deleteable fixed at 0.
        if(addOwner){
            values.put("d_uuid", getUuid());
            values.put("d_type", JSONHelper.getString(object, "type"));
            values.put("d_deleteable", 0);
            values.put("d_email", email);
            values.put("d_project", project);
        }
        return values;
    }

}
