/*
 * Runs settings actions on the application's thread handler and reports through LiveData. save
 * stores the notify flag and time on the current user, then removes or resets alarms depending on
 * notify, and posts success. sendDb uploads the database file found at the application's path and
 * posts the network result to sendFinished.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JAlarmManager;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;

import java.io.File;

public class TauschSettingsModel extends JViewModel
{
    public MutableLiveData<JResult> sendFinished    = new MutableLiveData<>();
    public MutableLiveData<JResult> saveFinished    = new MutableLiveData<>();

    public TauschSettingsModel()
    {
    }

    public void save(boolean notify, int tauschTime)
    {
        JApplication.instance.getThreadHandler().post(new Runnable()
        {
            @Override public void run()
            {
                CurrentUser.getInstance().notifyTausch(notify);
                CurrentUser.getInstance().tauschTime(tauschTime);
                // Turning notifications off clears all alarms, while turning them on rebuilds them
                // after the new time has been stored.
                if(!notify)
                {
                    JAlarmManager.getInstance().removeAlarms();
                }
                else
                {
                    JAlarmManager.getInstance().resetAlarms();
                }

                saveFinished.postValue(JResult.getSuccessObject(null));
            }
        });

    }

    public void sendDb()
    {
        JApplication.instance.getThreadHandler().post(new Runnable()
        {
            @Override public void run()
            {
                File ztdb = new File(JApplication.instance.getZaehlertasuchDbPath());

                // The result is posted as returned, whether success or failure, so observers must
                // check it.
                JResult result = JNetworkHelper.sendZtDb(ztdb);
                sendFinished.postValue(result);
            }
        });
    }
}
