/*
 * Creates EditStylesetModel instances for a ViewModelProvider, wrapping the single styleset
 * container passed to the factory.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStylesetContainer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.styles.EditStylesetModel;

public class EditStylesetFactory extends ViewModelProvider.NewInstanceFactory {

    /**
     * The container is shared by reference with every model this factory builds.
     */
    private final JStylesetContainer container;

    public EditStylesetFactory(JStylesetContainer container) {
        this.container = container;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The provider stores the result under its key, so this normally runs once per owner and
        // key, and later lookups return the stored model.
        if (modelClass.isAssignableFrom(EditStylesetModel.class)) {
            return (T) new EditStylesetModel(container);
        }
        throw new IllegalArgumentException("wrong model class");
    }
}
