/*
 * Supplies DisplayFieldListModel instances to a ViewModelProvider, each one built around the map
 * layer given when the factory was made.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.DisplayFieldListModel;

public class DisplayFieldListFactory extends ViewModelProvider.NewInstanceFactory {

    /**
     * The reference is handed on unchanged; the factory never checks it for null.
     */
    private final JMapLayer mapLayer;
    public DisplayFieldListFactory(JMapLayer mapLayer) {
        this.mapLayer = mapLayer;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // ViewModelProvider calls create only when its store holds no model for the key, so a
        // cached model keeps the layer it was first built with.
        if (modelClass.isAssignableFrom(DisplayFieldListModel.class)) {
            return (T) new DisplayFieldListModel(mapLayer);
        }
        throw new IllegalArgumentException("wrong model class");
    }
}
