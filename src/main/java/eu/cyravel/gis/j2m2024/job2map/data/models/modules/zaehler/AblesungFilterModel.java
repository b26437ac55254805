/*
 * Loads the choices for the reading filter screen: the user's settings, the tour picklist from
 * those settings, and the meter-size picklist from the database limited to the sizes the settings
 * enable. The work is posted to the application's thread handler, and dataLoaded tells observers
 * when the getters return filled values.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;

import java.util.List;

public class AblesungFilterModel extends ViewModel {

    public MutableLiveData<Boolean> dataLoaded = new MutableLiveData<>(false);
    private JK5Settings settings;
    private List<JCheckedSpinnerItem<Integer>> tourPicklist;
    private List<JCheckedSpinnerItem<String>> sizePicklist;

    public void loadData() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Settings are built first because both picklists are derived from them.
                settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
                tourPicklist = settings.getTourPicklistAblesung();
                sizePicklist = WZaehlerDbHelper.getInstance().getSizePicklistAblesung(settings.getEnabledSizesAblesung());

                dataLoaded.postValue(true);
            }
        });
    }

    public JK5Settings getSettings() {
        return settings;
    }

    public List<JCheckedSpinnerItem<Integer>> getTourPicklist() {
        return tourPicklist;
    }

    public List<JCheckedSpinnerItem<String>> getSizePicklist() {
        return sizePicklist;
    }

    /**
     * Replaces the settings the screen reads; the picklists are not rebuilt until loadData runs
     * again.
     */
    public void setSettings(JK5Settings settings) {
        this.settings = settings;
    }
}
