/*
 * Edits the JSON styleset of one map layer. loadData parses the styleset's styles array into
 * JStyle objects on a background thread, and callers edit that list. save then writes the list and
 * a name back into the same JSON object taken from the container. createElseStyleQuery keeps the
 * else style's filter in step with the other filters, and getElseStyleQuery reads it back.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers.styles;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStylesetContainer;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditStylesetModel extends JViewModel {
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    private final JMapLayer jMapLayer;
    private final JSONObject stylesetObject;
    private List<JStyle> vectorStyleList;
    public boolean isNew;

    public EditStylesetModel(JStylesetContainer stylesetContainer) {
        this.jMapLayer = stylesetContainer.getjMapLayer();
        this.stylesetObject = stylesetContainer.getStylesetObject();
        isNew = stylesetContainer.isNewStyleset();
    }

    /**
     * Needs loadData to have finished. The styles array is rebuilt in list order from each style's
     * object and replaces the previous array.
     */
    public void save(String name) {
        JSONArray styleArray = new JSONArray();
        for(JStyle jStyle : vectorStyleList) {
            styleArray.put(jStyle.getObject());
        }
        JSONHelper.setJSONArray(stylesetObject, "styles", styleArray);
        JSONHelper.setString(stylesetObject, "vs_styleset_name", name);
    }

    public void loadData() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                vectorStyleList = new ArrayList<>();
                // A new styleset starts with an empty list; an existing one gets one JStyle per
                // array element, in array order.
                if(!isNew) {
                    JSONArray styleArray = JSONHelper.getJSONArray(stylesetObject, "styles");
                    for(int i = 0; i<styleArray.length(); i++) {
                        vectorStyleList.add(new JStyle(JSONHelper.getObjectFromArray(styleArray, i)));
                    }
                } else {
                    JSONObject styleObject = new JSONObject();
                }
                loadingFinished.postValue(true);
            }
        }));
    }

    public List<JStyle> getVectorStyleList() {
        return vectorStyleList;
    }

    public String getStylesetName() {
        return JSONHelper.getString(stylesetObject, "vs_styleset_name");
    }

    public JMapLayer getjMapLayer() {
        return jMapLayer;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Returns the first else style's filter, or an empty string when the list has none.
     */
    public String getElseStyleQuery() {
        for(JStyle jStyle: vectorStyleList) {
            if(jStyle.isElseStyle()) {
                return jStyle.getFilter();
            }
        }
        return "";
    }

    /**
     * Builds a negation of all other filters for the else style. Example: filters a=1 and b=2 give
     * NOT ( (a=1) or (b=2)). The splitter changes after the first filter, so only the first one
     * opens with a bare parenthesis. With several else styles, the last one in the list receives
     * the query.
     */
    public void createElseStyleQuery() {
        String elseQuery = "NOT ( ";
        String splitter = "(";
        JStyle jElseStyle = null;
        for(JStyle jStyle: vectorStyleList) {
            if(jStyle.isElseStyle()) {
                jElseStyle = jStyle;
            } else {
                elseQuery += splitter+jStyle.getFilter();
                splitter = ") or (";
            }
        }
        elseQuery += "))";
        if(jElseStyle!=null) {
            // When the else style is the only style there is nothing to negate, so its filter is
            // cleared.
            if(vectorStyleList.size()==1) {
                jElseStyle.setFilter("");
            } else {
                jElseStyle.setFilter(elseQuery);
            }
        }
    }
}
