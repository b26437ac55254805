/*
 * Describes one module entry read from JSON, or a category group that collects such entries.
 * JProject.getModules creates one group per category with the category constructor and adds each
 * parsed entry with addJModuleElement. Serializable, but the source JSONObject is transient, so it
 * is gone after deserialization.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JModuleElement extends JSONHelper implements Serializable {


    private static final String TAG_NAME = "name";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_SCHEMA = "schema";
    private static final String TAG_URL = "url";
    private static final String TAG_LAYER = "layer";
    private static final String TAG_TYPE = "type";

    private String name;
    private final String category;
    private  String schema;
    private String type;
    private String url;
    private  String layer;
    /**
     * Only the category constructor creates this list. Entries built from JSON keep it null, so
     * adding children to them fails.
     */
    private List<JModuleElement> elementList;
    /**
     * Kept out of Java serialization. It is null in a deserialized copy and in category groups.
     */
    private transient JSONObject object;

    /**
     * Builds a category group: every field except category and the empty child list stays null.
     */
    public JModuleElement(String category){
        this.category = category;
        elementList = new ArrayList<>();
    }

    public JModuleElement(JSONObject jsonObject){
        this.object = jsonObject;
        name = getString(jsonObject,TAG_NAME);
        category = getString(jsonObject,TAG_CATEGORY);
        schema = getString(jsonObject,TAG_SCHEMA);
        url = getString(jsonObject,TAG_URL);
        layer = getString(jsonObject,TAG_LAYER);
        type = getString(jsonObject,TAG_TYPE);
    }

    public void addJModuleElement(JModuleElement jModuleElement){
        elementList.add(jModuleElement);
    }

    public String getName() {
        return name;
    }


    public String getCategory() {
        return category;
    }


    public String getSchema() {
        return schema;
    }

    public String getUrl() {
        return url;
    }

    public  String getLayer() {
        return layer;
    }

    public  String getType() {
        return type;
    }

    public List<JModuleElement> getElementList() {
        return elementList;
    }
}
