/*
 * Creates LayerSettingsModel instances for a ViewModelProvider, each bound to the map layer passed
 * into the factory.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerSettingsModel;

public class LayerSettingsFactory extends ViewModelProvider.NewInstanceFactory {
    /**
     * This layer reference is shared with every LayerSettingsModel the factory creates.
     */
    private final JMapLayer jMapLayer;

    public LayerSettingsFactory(JMapLayer jMapLayer) {
        this.jMapLayer = jMapLayer;
    }

    @Override
    public <T extends ViewModel> T create(final Class<T> modelClass) {
        // The check passes for LayerSettingsModel or any of its supertypes; otherwise the
        // exception is raised and carries through the provider's get call.
        if (modelClass.isAssignableFrom(LayerSettingsModel.class)) {
            return (T) new LayerSettingsModel(jMapLayer);
        }

        throw new IllegalArgumentException("wrong model class");
    }
}
