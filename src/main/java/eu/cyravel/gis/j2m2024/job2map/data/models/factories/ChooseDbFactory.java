/*
 * Builds ChooseDbModel instances for a ViewModelProvider, giving each one the map layer that was
 * passed to this factory's constructor.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.ChooseDbModel;

public class ChooseDbFactory extends ViewModelProvider.NewInstanceFactory {

    /**
     * The layer is held by reference, so every model this factory creates shares the same layer
     * object.
     */
    private final JMapLayer mapLayer;

    public ChooseDbFactory(JMapLayer mapLayer) {
        this.mapLayer = mapLayer;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // This also matches when a supertype such as ViewModel is requested, and a ChooseDbModel
        // is returned in that case too.
        if (modelClass.isAssignableFrom(ChooseDbModel.class)) {
            return (T) new ChooseDbModel(mapLayer);
        }
        // Any class that is neither ChooseDbModel nor one of its supertypes ends here.
        throw new IllegalArgumentException("wrong model class");
    }
}
