/*
 * Holds one shared set of authentication settings: a map from config key to auth string, and a
 * picklist of auth options. createInstance builds a new instance on each call and replaces the
 * previous one. getInstance returns null until createInstance has run. getAuthString returns the
 * mapped string, or a fallback that JNetworkHelper builds from fixed arguments when the map is
 * null or has no such key.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class JAuthManager {

    private static JAuthManager instance = null;

    private HashMap<String,String> cfgMap;
    private List<JSpinnerItem<String>> authPicklist;

    /**
     * The map and list are stored as passed, not copied. The inner block locks the same class
     * monitor the static synchronized method already holds.
     */
    public static synchronized JAuthManager createInstance(HashMap<String, String> cfgMap,List<JSpinnerItem<String>> authPicklist){
        synchronized (JAuthManager.class){
            instance = new JAuthManager();
            instance.init(cfgMap,authPicklist);
        }
        return instance;
    }

    public static JAuthManager getInstance(){
        return instance;
    }

    private void init(HashMap<String,String> cfgMap,List<JSpinnerItem<String>> authPicklist){
        this.cfgMap = cfgMap;
        this.authPicklist = authPicklist;
    }

    /**
     * A null cfgMap and an unknown key both give the same fallback string.
     */
    public String getAuthString(String authcfg){
        if(cfgMap!=null){
            if(cfgMap.containsKey(authcfg))
                return cfgMap.get(authcfg);
            else{
                return JNetworkHelper.getAuthenticationString("e","e");
            }
        }else{
            return JNetworkHelper.getAuthenticationString("e","e");
        }
    }

    public JSONObject getAuthObject(String authcfg){
        return UserDbHelper.getInstance().getAuthCfgObject(authcfg);
    }

    /**
     * Requires a non-null cfgMap. Unlike getAuthString, this method does not check for null.
     */
    public boolean isCfgExisting(String authCfg){
        return cfgMap.containsKey(authCfg);
    }

    public List<JSpinnerItem<String>> getAuthPicklist() {
        return authPicklist;
    }
}
