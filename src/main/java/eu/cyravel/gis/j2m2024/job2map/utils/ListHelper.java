/*
 * Two linear searches over lists: one finds the spinner item whose project name equals a given
 * string, the other finds the index of the map layer with a given layer name.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.List;

public class ListHelper {
    public static JSpinnerItem<JProject> getProjectSpinnerItem(List<JSpinnerItem<JProject>> list, String desc) {
        for (JSpinnerItem<JProject> s : list) {
            // The first match in list order is returned, or null when no project name matches.
            if (s.getContent().getName().equals(desc)) {
                return s;
            }
        }
        return null;
    }

    public static int getLayerPositionByName(List<JMapLayer> list, String name) {
        for(int i = 0; i < list.size(); i++) {
            if (list.get(i).getLayerName().equals(name)) {
                return i;
            }
        }
        // Returns 0 when no layer name matches.
        return 0;
    }


}
