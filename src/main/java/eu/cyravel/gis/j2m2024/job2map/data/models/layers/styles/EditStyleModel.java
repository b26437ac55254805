/*
 * Prepares the data for editing one style of a map layer. On a background thread it loads the
 * distinct category values for the layer's type, filtered by the given else query, and creates a
 * default style when none was passed in. The constructor fixes the layer, the starting style and
 * whether the style is new. loadData fills categoryList and jStyle and then posts true, after
 * which the getters return the loaded values.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers.styles;

import android.graphics.Color;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WorkspaceHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.List;
import java.util.Random;

public class EditStyleModel extends JViewModel {
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    private List<JSpinnerItem<String>> categoryList;
    private final JMapLayer jMapLayer;
    private JStyle jStyle;
    private final boolean isNew;
    private final String elseQuery;

    public EditStyleModel(JMapLayer jMapLayer, JStyle jStyle, String elseQuery) {
        this.jMapLayer = jMapLayer;
        this.jStyle = jStyle;
        this.elseQuery = elseQuery;
        // A null style marks creation mode. The flag is fixed here and keeps its value after
        // loadData replaces the null style.
        this.isNew = (jStyle==null) ? true : false;
    }

    public void loadData() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // Only IMG, VID and PT layers get categories; for any other type categoryList
                // keeps its previous value, which is null on a first load.
                if(jMapLayer.getLayerType().equals("IMG")) {
                    categoryList = J2MDbHelper.getInstance().getDistinctImageCategories(elseQuery);
                } else if(jMapLayer.getLayerType().equals("VID")) {
                    categoryList = J2MDbHelper.getInstance().getDistinctVideoCategories(elseQuery);
                } else if(jMapLayer.getLayerType().equals("PT")) {
                    categoryList = J2MDbHelper.getInstance().getDistinctPointCategories(elseQuery);
                }
                if(isNew) {
                    // The new style gets an opaque colour with each channel drawn from 0 to 255.
                    // Its symbol is an image icon for IMG layers and a standard circle otherwise.
                    Random random = new Random();
                    jStyle = new JStyle(WorkspaceHelper.getStyle(
                            "",
                            jMapLayer.getGeometryType(),
                            jMapLayer.getLayerType().equals("IMG") ? "j2m_image_symbol/image_icon.jpg" : "j2m_symbols/standard/circle.png",
                            Color.argb(255,  random.nextInt(256), random.nextInt(256), random.nextInt(256)),
                            "",
                            1001,
                            false,
                            true
                    ));
                }
                // This is posted only after both steps, so observers see a complete category list
                // and style.
                loadingFinished.postValue(true);
            }
        }));
    }

    public List<JSpinnerItem<String>> getCategoryList() {
        return categoryList;
    }

    public JStyle getjStyle() {
        return jStyle;
    }

    public JMapLayer getjMapLayer() {
        return jMapLayer;
    }

    public boolean isNew() {
        return isNew;
    }
}
