/*
 * Wraps a named JSON object. getTopic reads its "role" entry through JSONHelper.getString.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import org.json.JSONObject;

public class JK5Topic extends JSONHelper {

    private String name;
    private JSONObject object;

    public JK5Topic(String name, JSONObject jsonObject){
        this.name = name;
        this.object = jsonObject;
    }

    public String getTopic(){
        return getString(object,"role");
    }
}
