/*
 * Creates EditStyleModel instances for a ViewModelProvider from a map layer, a style and an
 * elseQuery string, all captured at construction.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.styles.EditStyleModel;

public class EditStyleFactory extends ViewModelProvider.NewInstanceFactory {

    private final JStyle jStyle;

    private final JMapLayer mapLayer;

    /**
     * The elseQuery string is passed on exactly as given; nothing here checks whether it is null
     * or empty.
     */
    private final String elseQuery;

    public EditStyleFactory(JMapLayer mapLayer, JStyle jStyle, String elseQuery) {
        this.jStyle = jStyle;
        this.mapLayer = mapLayer;
        this.elseQuery = elseQuery;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The match succeeds for EditStyleModel or any supertype of it, and each successful call
        // builds a new model from the same three stored values.
        if (modelClass.isAssignableFrom(EditStyleModel.class)) {
            return (T) new EditStyleModel(mapLayer, jStyle, elseQuery);
        }
        // Any requested class outside that range falls through to this exception.
        throw new IllegalArgumentException("wrong model class");
    }
}
