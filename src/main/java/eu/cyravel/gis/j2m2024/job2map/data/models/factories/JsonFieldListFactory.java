/*
 * Creates JsonFieldListModel instances for a ViewModelProvider from a map layer and one field,
 * both captured by the constructor.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields.JsonFieldListModel;

public class JsonFieldListFactory extends ViewModelProvider.NewInstanceFactory {
    private final JMapLayer mapLayer;
    /**
     * The field is assigned only in the constructor, so every model made by this factory gets the
     * same field reference.
     */
    private JField field;

    public JsonFieldListFactory(JMapLayer mapLayer, JField field) {
        this.mapLayer = mapLayer;
        this.field = field;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The check matches JsonFieldListModel and its supertypes; both stored values are passed
        // in the order the model constructor takes them, layer first.
        if (modelClass.isAssignableFrom(JsonFieldListModel.class)) {
            return (T) new JsonFieldListModel(mapLayer, field);
        }
        // Any requested class that cannot hold a JsonFieldListModel ends here.
        throw new IllegalArgumentException("wrong model class");
    }
}
