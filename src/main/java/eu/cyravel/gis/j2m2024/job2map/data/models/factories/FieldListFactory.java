/*
 * Creates FieldListModel instances for a ViewModelProvider from a map layer and an integer
 * infoNumber, both set when the factory is built.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields.FieldListModel;

public class FieldListFactory extends ViewModelProvider.NewInstanceFactory {

    private final JMapLayer mapLayer;
    /**
     * The value is forwarded to FieldListModel exactly as given, and no range check happens in
     * this class.
     */
    private int infoNumber;

    public FieldListFactory(JMapLayer mapLayer, int infoNumber) {
        this.mapLayer = mapLayer;
        this.infoNumber = infoNumber;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Each successful match builds a new model from the same layer and number, for
        // FieldListModel or any of its supertypes.
        if (modelClass.isAssignableFrom(FieldListModel.class)) {
            return (T) new FieldListModel(mapLayer, infoNumber);
        }
        throw new IllegalArgumentException("wrong model class");
    }
}
