/*
 * Creates ElementInfoModel instances for a ViewModelProvider, each bound to the vector element
 * given to the factory's constructor.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.data.models.elements.ElementInfoModel;

public class ElementInfoFactory extends ViewModelProvider.NewInstanceFactory {
    /**
     * Every model built by this factory receives this same element reference.
     */
    private final JVectorElement jVectorElement;

    public ElementInfoFactory(JVectorElement jVectorElement) {
        this.jVectorElement = jVectorElement;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The check accepts ElementInfoModel and any of its supertypes; the cast to T is unchecked
        // but holds because T can hold an ElementInfoModel.
        if (modelClass.isAssignableFrom(ElementInfoModel.class)) {
            return (T) new ElementInfoModel(jVectorElement);
        }
        throw new IllegalArgumentException("wrong model class");
    }
}
