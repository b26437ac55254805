/*
 * Creates EditFieldModel instances for a ViewModelProvider from a map layer and one of its fields,
 * both fixed when the factory is built.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields.EditFieldModel;

public class EditFieldFactory extends ViewModelProvider.NewInstanceFactory {

    private final JField field;
    private final JMapLayer mapLayer;

    /**
     * The constructor takes the layer first and the field second, and the arguments are forwarded
     * to EditFieldModel in that same order.
     */
    public EditFieldFactory(JMapLayer mapLayer, JField field) {
        this.field = field;
        this.mapLayer = mapLayer;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // A supertype such as ViewModel also satisfies this check, so create returns an
        // EditFieldModel whenever the requested class can hold one.
        if (modelClass.isAssignableFrom(EditFieldModel.class)) {
            return (T) new EditFieldModel(mapLayer, field);
        }
        throw new IllegalArgumentException("wrong model class");
    }
}
