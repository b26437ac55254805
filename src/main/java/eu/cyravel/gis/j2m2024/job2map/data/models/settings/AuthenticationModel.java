/*
 * Backs the authentication settings screen. loadData reads the auth configurations relevant to the
 * workspace and starts three empty change lists, which the UI fills before calling save. save
 * applies the additions, updates and deletions to the user database in that order, then rebuilds
 * JAuthManager from the stored data; both steps run through startThread.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.settings;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.json.JSONObject;

public class AuthenticationModel extends JViewModel {
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> savingFinished = new MutableLiveData<>(false);
    /**
     * authList mirrors the database at load time; the other three lists hold pending edits and are
     * null until loadData runs.
     */
    private List<JSONObject> authList, listToAdd, listToRemove, listToUpdate;

    public void loadData() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // The cfgs referenced by workspace layers are registered first, so getAuthCfgList
                // can return entries for all of them.
                Set<String> cfgList = JWorkspace.getInstance().getLayerUsedCfgs();
                UserDbHelper.getInstance().addUsedDatasourceCfgs(cfgList);
                authList = UserDbHelper.getInstance().getAuthCfgList(cfgList);

                listToAdd = new ArrayList<>();
                listToRemove = new ArrayList<>();
                listToUpdate = new ArrayList<>();

                loadingFinished.postValue(true);
            }
        }));
    }

    public void save() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                UserDbHelper udb = UserDbHelper.getInstance();

                String email = JWorkspace.getInstance().getJUser().getEmail();

                for (JSONObject obj : listToAdd) {
                    udb.addAuthCfg(obj);
                }
                for (JSONObject obj : listToUpdate) {
                    udb.updateAuthCfg(obj, email);
                }
                for (JSONObject obj : listToRemove) {
                    udb.deleteAuthCfg(JSONHelper.getString(obj, "auth_cfg"), email);
                }

                // Recreating the manager makes the saved parameters and picklist visible to code
                // that reads JAuthManager, such as DatasourceModel.loadData.
                JAuthManager.createInstance(udb.getAuthCfgParameterMap(email), udb.getAuthPicklist(email));

                savingFinished.postValue(true);
            }
        }));
    }

    /**
     * Draws a random 7-character alphanumeric name, and draws again for as long as
     * authList.contains reports a match.
     */
    public String getNewAuthCfg() {
        String cfgName = RandomStringUtils.randomAlphanumeric(7);
        while (authList.contains(cfgName))
            cfgName = RandomStringUtils.randomAlphanumeric(7);

        return cfgName;
    }

    public List<JSONObject> getAuthList() {
        return authList;
    }

    public List<JSONObject> getListToAdd() {
        return listToAdd;
    }

    public List<JSONObject> getListToRemove() {
        return listToRemove;
    }

    public List<JSONObject> getListToUpdate() {
        return listToUpdate;
    }
}
