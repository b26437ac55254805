/*
 * Turns a flat list of layer relations into one JSON relation mask per parent layer, plus a
 * picklist of the distinct parent layers. loadData stores the list at once, then builds the
 * picklist and the mask map on the application's thread handler and reports through
 * loadingFinished. getRootLayerPicklist and getRelationObject read what that background pass
 * produced, so callers should wait for its success result first. getRelation searches the stored
 * list directly.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers.relations;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JRelation;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IRelationMask;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelationMaskModel extends JViewModel implements IRelationMask {
    private List<JSpinnerItem<JMapLayer>> rootLayerPicklist;
    /**
     * Holds one mask object per distinct parent layer, keyed by the layer instance taken from the
     * first relation that names that parent uuid.
     */
    private HashMap<JMapLayer, JSONObject> relationMap;
    private HashMap<JMapLayer, JSONObject> changableMap;
    /**
     * Receives a success JResult with a null payload once both collections are built, or an error
     * JResult carrying the exception thrown during the build.
     */
    public MutableLiveData<JResult> loadingFinished = new MutableLiveData<>();
    private List<JRelation> relationList;

    public void loadData(List<JRelation> relationList) {
        // The list is stored before the build is posted, so getRelation can search it while the
        // build is still queued.
        this.relationList = relationList;
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    relationMap = new HashMap<>();
                    rootLayerPicklist = new ArrayList<>();
                    List<JMapLayer> parentLayerList = new ArrayList<>();
                    List<String> parentUuidList = new ArrayList<>();
                    for(JRelation jRelation : relationList) {
                        // Parents are deduplicated by uuid, keeping the order of first appearance.
                        // For example, relations A->B, B->C and A->D yield parents A then B, and a
                        // picklist of their legend names.
                        if(parentUuidList.contains(jRelation.getParentLayer().getUuid())==false) {
                            parentUuidList.add(jRelation.getParentLayer().getUuid());
                            parentLayerList.add(jRelation.getParentLayer());
                            rootLayerPicklist.add(new JSpinnerItem<>(jRelation.getParentLayer().getLegendName(), jRelation.getParentLayer()));
                        }
                    }
                    for(JMapLayer parentLayer : parentLayerList) {
                        JSONObject relationLayerObject = new JSONObject();
                        relationMap.put(parentLayer, relationLayerObject);
                        JSONHelper.setString(relationLayerObject, "l_uuid", parentLayer.getUuid());
                        JSONHelper.setBoolean(relationLayerObject, "enabled", true);
                        JSONArray relationArray = new JSONArray();
                        JSONHelper.setJSONArray(relationLayerObject, "relations", relationArray);
                        // Each relation whose parent uuid equals this layer's uuid becomes an
                        // entry with autoadd set to true. The whole list is rescanned for every
                        // parent.
                        for(JRelation jRelation : relationList) {
                            if(jRelation.getParentLayerUuid().equals(parentLayer.getUuid())) {
                                JSONObject relationObject = new JSONObject();
                                relationArray.put(relationObject);
                                relationObject.put("relation", jRelation.getUuid());
                                relationObject.put("parent", jRelation.getParentLayerUuid());
                                relationObject.put("child", jRelation.getChildLayerUuid());
                                relationObject.put("autoadd", true);
                                JSONArray subrelationArray = new JSONArray();
                                // Collects relations one level further down, those starting at
                                // this relation's child layer. In the A->B, B->C, A->D example,
                                // A's entry for A->B gets B->C as its only subrelation, while A->D
                                // gets none. Deeper levels are not nested here, but B gets its own
                                // top-level mask.
                                for(JRelation jSubRelation : relationList) {
                                    if(jSubRelation.getParentLayerUuid().equals(jRelation.getChildLayerUuid())) {
                                        JSONObject subRelationObject = new JSONObject();
                                        subRelationObject.put("relation", jSubRelation.getUuid());
                                        subRelationObject.put("parent", jSubRelation.getParentLayerUuid());
                                        subRelationObject.put("child", jSubRelation.getChildLayerUuid());
                                        subRelationObject.put("autoadd", true);
                                        subrelationArray.put(subRelationObject);
                                    }
                                }
                                // The subrelations key is written only when at least one was
                                // found, so readers must treat it as optional.
                                if(subrelationArray.length()>0) {
                                    relationObject.put("subrelations", subrelationArray);
                                }
                            }
                        }
                    }
                    loadingFinished.postValue(JResult.getSuccessObject(null));
                } catch (Exception ex) {
                    loadingFinished.postValue(JResult.getError(ex));
                }
            }
        });
    }

    /**
     * Does a linear scan by relation uuid and returns null when no relation matches.
     */
    public JRelation getRelation(String relationUuid) {
        for(JRelation jRelation : relationList) {
            if(jRelation.getUuid().equals(relationUuid)) {
                return jRelation;
            }
        }
        return null;
    }

    /**
     * Yields null for a layer that is not the parent of any relation in the loaded list.
     */
    public JSONObject getRelationObject(JMapLayer jMapLayer) {
        return relationMap.get(jMapLayer);
    }

    public List<JSpinnerItem<JMapLayer>> getRootLayerPicklist() {
        return rootLayerPicklist;
    }
}
