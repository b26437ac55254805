/*
 * Loads the finished exchange records once, when the model is constructed. The load is posted to
 * the application's thread handler, and the list is published through tauschList.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;

import java.util.List;

public class DeleteTauschModel extends JViewModel {

    /**
     * Holds no value until the posted query finishes, so observers should expect to receive the
     * list later.
     */
    public MutableLiveData<List<StringVariantMap>> tauschList = new MutableLiveData<>();


    public DeleteTauschModel() {
        this.init();
    }

    private void init() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Settings are keyed by the current workspace's project name and the signed-in
                // user's email, which limits the query to that project and user.
                JK5Settings conf = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
                tauschList.postValue(WZaehlerDbHelper.getInstance().getFinishedTausche(conf));
            }
        });
    }
}
