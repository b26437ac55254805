package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.data.interfaces.ILayer;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// Layers displayed in the Layers Tree
public class JLayerTreeElement extends JSONHelper implements JExpandable , ILayer  {

    /**
     * Set only by the group constructor; single layers keep it null, and the getters use that to
     * tell a group from a layer.
     */
    private JSONObject object;                      // JSONObject containing all properties (a group only, otherwise null)
    private List<JMapLayer> mapLayerList;           // List of JMapLayers belonging to this group ("null" if not a group)
    private boolean expanded = false;               // Boolean indicating whether the Layer is expanded in the list view
    private boolean visible = true;                 // Boolean indicating whether the Layer is visible
    private boolean disabled = false;               // Boolean indicating whether the Layer is disabled
    /**
     * Groups read l_order_id with a fallback of 0, so only single layers keep this 5000 default.
     */
    private int orderId = 5000;                     // Int indicating the show sort order of this Layer
    private boolean deleteable = false;             // Boolean indicating whether a group can be deleted
    private boolean isGroup = false;                // Boolean indicating that this Layer is a group
    private JMapLayer jMapLayer;                    // JMapLayer ("null" if this is a group)

    // Constructor for a group element in the layer tree list
    public JLayerTreeElement(JSONObject object) {
        this.object = object;
        orderId = getInteger(object, "l_order_id", 0);
        visible = getBoolean(object, "l_visible", true);
        deleteable = getBoolean(object, "l_delete", true);
        isGroup = true;
    }

    // Constructor for a SINGLE layer element in the layer tree list
    public JLayerTreeElement(JMapLayer mapLayer) {
        // Only the layer is stored; object stays null and isGroup stays false, so getUuid and
        // getLegendName delegate to the layer.
        this.jMapLayer = mapLayer;
    }

    public String getUuid() {
        String uuid = null;
        if (object != null) {
            // Group
            uuid = getString(object, "l_uuid");
        } else {
            // Layer
            if (jMapLayer != null) {
                uuid = jMapLayer.getUuid();
            }
        }
        // Null when neither a group object nor a layer is set.
        return uuid;
    }

    public String getLegendName() {
        String result = null;
        if (object != null) {
            // Group
            result = getString(object, "l_legend_name");
        } else {
            // Layer
            if (jMapLayer != null) {
                result = jMapLayer.getLegendName();
            }
        }
        return result;
    }

    /**
     * The member list is created on the first add, so isEmptyList reports true until then.
     */
    public void addMapLayerToGroup(JMapLayer mapLayer) {
        if (mapLayerList == null) {
            mapLayerList = new ArrayList<>();
        }
        mapLayerList.add(mapLayer);
        // A layer added to a hidden group is hidden at once, so the group's hidden state also
        // covers layers added later.
        if (!isVisible()) {
            mapLayer.getMapLayer().setVisible(false);
        }
    }

    public JSONObject getObject() {
        return object;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public boolean isEmptyList() {
        // A non-null list counts as not empty whatever its size.
        if (mapLayerList == null) {
            return true;
        }
        return false;
    }

    public List<JMapLayer> getMapLayerList() {
        return mapLayerList;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean isDisabled) {
        this.disabled = isDisabled;
        // Only a single layer's map layer is touched; for a group only the flag is stored.
        if (jMapLayer != null) {
            if (isDisabled) {
                jMapLayer.getMapLayer().setVisible(false);
            } else {
                jMapLayer.getMapLayer().setVisible(jMapLayer.isVisible());
            }
        }
    }

    public void onGroupVisibilityChanged(boolean isVisible) {
        this.visible = isVisible;
        if (isGroup()) {
            // The new state is written back into the group JSON so getObject carries it.
            setBoolean(object, "l_visible", isVisible);
            if (mapLayerList == null) {
                return;
            }
            for (JMapLayer mapLayer : mapLayerList) {
                // Hiding the group hides every member; showing it restores each member's own
                // visibility instead of forcing all of them on.
                if (!isVisible) {
                    mapLayer.getMapLayer().setVisible(false);
                } else {
                    mapLayer.getMapLayer().setVisible(mapLayer.isVisible());
                }
            }
        }
    }

    public JMapLayer getJMapLayer() {
        return jMapLayer;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

}
