/*
 * Creates ElementTableModel instances for a ViewModelProvider, each built from the table
 * configuration held by the factory.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.models.elements.ElementTableModel;

public class ElementTableFactory extends ViewModelProvider.NewInstanceFactory {
    /**
     * The same configuration reference goes to every ElementTableModel this factory creates, so a
     * change made through one model is seen by the others.
     */
    private final JTableConfig jTableConfig;

    public ElementTableFactory(JTableConfig jTableConfig) {
        this.jTableConfig = jTableConfig;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Asking for ViewModel or another supertype also yields an ElementTableModel here, and
        // unrelated classes end in the exception.
        if (modelClass.isAssignableFrom(ElementTableModel.class)) {
            return (T) new ElementTableModel(jTableConfig);
        }
        throw new IllegalArgumentException("wrong model class");
    }
}
