/*
 * Creates ElementSearchModel instances for a ViewModelProvider, each built around the map layer
 * supplied when the factory was constructed.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.elements.ElementSearchModel;

public class ElementSearchFactory extends ViewModelProvider.NewInstanceFactory {
    /**
     * The layer is passed to ElementSearchModel unchanged and without a null check.
     */
    private final JMapLayer jMapLayer;

    public ElementSearchFactory(JMapLayer jMapLayer) {
        this.jMapLayer = jMapLayer;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The match succeeds for ElementSearchModel or a supertype of it; any other requested
        // class leads to the IllegalArgumentException below.
        if (modelClass.isAssignableFrom(ElementSearchModel.class)) {
            return (T) new ElementSearchModel(jMapLayer);
        }
        throw new IllegalArgumentException("wrong model class");
    }
}
