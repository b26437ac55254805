/*
 * Creates WmsDependencyModel instances for a ViewModelProvider, each built from the one map layer
 * held by the factory.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.WmsDependencyModel;

public class WmsDependencyFactory extends ViewModelProvider.NewInstanceFactory {
    /**
     * The layer is forwarded unchanged, and no null check is made before the model receives it.
     */
    private final JMapLayer jMapLayer;

    public WmsDependencyFactory(JMapLayer jMapLayer) {
        this.jMapLayer = jMapLayer;
    }

    @Override
    public <T extends ViewModel> T create(final Class<T> modelClass) {
        // The provider calls create only when it has no stored model for the key, and the check
        // accepts WmsDependencyModel or any supertype of it.
        if (modelClass.isAssignableFrom(WmsDependencyModel.class)) {
            return (T) new WmsDependencyModel(jMapLayer);
        }

        throw new IllegalArgumentException("wrong model class");
    }
}
