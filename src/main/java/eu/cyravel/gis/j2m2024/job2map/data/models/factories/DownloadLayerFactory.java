package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.DownloadLayerModel;

/**
 * Creates DownloadLayerModel instances for a ViewModelProvider, each built from the one map layer
 * held by the factory.
 */
public class DownloadLayerFactory extends ViewModelProvider.NewInstanceFactory {

    /**
     * The same layer reference goes to every DownloadLayerModel this factory creates.
     */
    private final JMapLayer mapLayer;

    public DownloadLayerFactory(JMapLayer mapLayer) {
        this.mapLayer = mapLayer;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The check passes for DownloadLayerModel and for its supertypes, because the requested
        // class only has to accept a DownloadLayerModel.
        if (modelClass.isAssignableFrom(DownloadLayerModel.class)) {
            return (T) new DownloadLayerModel(mapLayer);
        }
        // This is reached for any unrelated class, and the exception propagates out of the
        // provider's get call.
        throw new IllegalArgumentException("wrong model class");
    }
}
