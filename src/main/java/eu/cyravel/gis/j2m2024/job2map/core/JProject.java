/*
 * Describes a project entry: name, config id, license, admin and active flags, and a JSON string
 * of modules. job2Map is true only when the trimmed license is "j". getModules parses the module
 * string into JModuleElement groups keyed by category.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.HashMap;

import org.json.JSONArray;

public class JProject {
    private final String name;
    private final boolean admin;
    private final boolean active;
    private final String license;
    private final String modules;
    private boolean job2Map;
    private String configUuid;

    /**
     * An admin value of 1 means true; any other value means false. license must not be null,
     * because it is trimmed here.
     */
    public JProject(String name,String configUuid, String license,int admin, boolean active,String modules){
        this.name = name;
        this.modules = modules;
        this.configUuid = configUuid;
        this.active = active;
        this.admin = admin==1? true:false;
        this.license = license.trim();
        this.job2Map =  license.trim().equals("j");
    }
    public String getName() {
        return name;
    }

    /**
     * "a_pro_b" gives ["a", "b"]. A name without the marker gives a one-element array.
     */
    public String[] getSplittedName() {
        return name.split("_pro_");
    }

    public void setConfigUuid(String configUuid) {
        this.configUuid = configUuid;
    }
    public String getConfigUuid() {
        return configUuid;
    }
    public boolean isJob2Map() {
        return job2Map;
    }
    public boolean isActive(){
        return active;
    }
    public boolean isAdmin(){
        return admin;
    }

    /**
     * Builds a new map on each call. Entries with categories A, B and A give group A with two
     * children and group B with one. A null module string gives an empty map.
     */
    public HashMap<String, JModuleElement> getModules() {
        HashMap<String,JModuleElement> map = new HashMap<>();
        if(modules != null){
            JSONArray modulesArray = JSONHelper.getJSONArrayFromString(modules);
            for(int i = 0; i< modulesArray.length(); i++){
                JModuleElement currentElem = new JModuleElement(JSONHelper.getObjectFromArray(modulesArray,i));
                String currentCategory = currentElem.getCategory();
                if(!map.containsKey(currentCategory)){
                    map.put(currentCategory,new JModuleElement(currentCategory));
                }
                map.get(currentCategory).addJModuleElement(currentElem);
            }
        }
        return map;
    }
}
