/*
 * Loads the tour and size choices for filtering meter swaps on the application's thread handler
 * and reports completion through dataLoaded.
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

public class TauschFilterModel extends ViewModel {
    public MutableLiveData<Boolean> dataLoaded = new MutableLiveData<>(false);
    private List<JCheckedSpinnerItem<Integer>> tourPicklist;
    private List<JCheckedSpinnerItem<String>> sizePicklist;
    private JK5Settings settings;

    /**
     * Rebuilds the settings for the current project and user, then builds the size picklist from
     * the sizes enabled there; all getters return null until dataLoaded posts true.
     */
    public void loadData() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
                tourPicklist = settings.getTourPicklistTausch();
                sizePicklist = WZaehlerDbHelper.getInstance().getSizePicklistTausch(settings.getEnabledSizesTausch());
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
     * Replaces the settings without rebuilding the picklists, which keep the values of the last
     * load.
     */
    public void setSettings(JK5Settings settings) {
        this.settings = settings;
    }
}
