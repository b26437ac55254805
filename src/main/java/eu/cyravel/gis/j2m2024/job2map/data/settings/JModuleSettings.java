/*
 * Keeps per-module settings as nested JSON objects inside one JSONObject, which createInstance
 * receives and a static instance shares. Each module getter creates an empty entry on first access
 * and returns null if the JSON calls throw. The LPC print entry holds a "printers" array of name
 * and mac objects, which the list, add and reset methods read and change.
 */
package eu.cyravel.gis.j2m2024.job2map.data.settings;

import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JModuleSettings extends JSONHelper {

    /**
     * Null until createInstance runs; each later call replaces it with a new instance.
     */
    private static JModuleSettings instance = null;

    private static final String TAG_MODULE_ADR_AUT = "module_adr_aut";
    private static final String TAG_MODULE_DKM_AUT = "module_dkm_aut";
    private static final String TAG_MODULE_LPC_PRINT = "module_lpc_print";



    private JSONObject object;

    public static synchronized JModuleSettings createInstance(JSONObject data) {
        instance = new JModuleSettings();
        instance.init(data);
        return instance;
    }

    public static synchronized JModuleSettings getInstance() {
        return instance;
    }

    private void init(JSONObject data) {
        this.object = data;
    }



    /**
     * Creates an empty object under the key when it is absent and returns the nested object that
     * org.json holds there, so changes to the result change these settings; returns null only
     * after a JSONException.
     */
    public JSONObject getModuleAdrAut(){
        try {
            if (!object.has(TAG_MODULE_ADR_AUT))
                object.put(TAG_MODULE_ADR_AUT,new JSONObject());

            return object.getJSONObject(TAG_MODULE_ADR_AUT);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The default entry is an object holding an empty "printers" array.
     */
    public JSONObject getLpcPrintSettings(){
        try {
            if (!object.has(TAG_MODULE_LPC_PRINT)) {
                JSONObject settings = new JSONObject();
                settings.put("printers", new JSONArray());
                object.put(TAG_MODULE_LPC_PRINT, settings);

            }

            return object.getJSONObject(TAG_MODULE_LPC_PRINT);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setModuleLpcPrint(JSONObject lpcprint) {
        setJSONObject(object ,TAG_MODULE_LPC_PRINT,lpcprint);
    }


    /**
     * Replaces only the printers array with a new empty one and leaves the other keys of the print
     * entry as they are.
     */
    public void resetLpcPrinterList() {
        setJSONArray(getLpcPrintSettings(),"printers",new JSONArray());
    }


    /**
     * Builds one JSpinnerItem per stored printer, in array order, passing the name first and the
     * mac second.
     */
    public List<JSpinnerItem<String>> getLpcPrinterList() {
        List<JSpinnerItem<String>> list = new ArrayList<>();
        JSONArray loop = getJSONArray(getLpcPrintSettings(),"printers");
        for(int i = 0; i < loop.length(); i++){
            JSONObject printer = getObjectFromArray(loop,i);
            list.add(new JSpinnerItem<>(getString(printer,"name"),getString(printer,"mac")));
        }
        return list;
    }

    /**
     * An entry stored through setModuleLpcPrint may lack "printers", so the array is created here
     * before appending. Entries are not checked for duplicates, so a name and mac added twice
     * appear twice.
     */
    public void addLpcPrinter(String name, String mac){
        JSONObject list = getLpcPrintSettings();
        if (!list.has("printers")) {
            setJSONArray(list,"printers",new JSONArray());
        }

        JSONArray array = getJSONArray(list,"printers");
        JSONObject subsubobj = new JSONObject();
        setString(subsubobj,"name",name);
        setString(subsubobj,"mac",mac);
        array.put(subsubobj);
    }

    public void setModuleAdrAut(JSONObject aut) {
        setJSONObject(object ,TAG_MODULE_ADR_AUT,aut);
    }


    public JSONObject getModuleDkmAut(){
        try {
            if (!object.has(TAG_MODULE_DKM_AUT))
                object.put(TAG_MODULE_DKM_AUT,new JSONObject());

            return object.getJSONObject(TAG_MODULE_DKM_AUT);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setModuleDkmAut(JSONObject aut) {
        setJSONObject(object ,TAG_MODULE_DKM_AUT,aut);
    }

}
