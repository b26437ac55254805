/*
 * Backs the datasource settings screen. loadData first syncs the current project's datasources
 * from the server into the user database, then reads the stored list, the three service types and
 * the auth picklist, and signals loadingFinished. The UI fills the add, update and remove lists,
 * and save applies them to the database before signalling savingFinished. testDatasource checks a
 * service URL with the parser for its type and posts the JResult to testingFinished.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.settings;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWmsParser;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWmtsParser;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.Serializers.SDatasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatasourceModel  extends JViewModel {
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> savingFinished = new MutableLiveData<>(false);
    /**
     * Has no initial value; it receives the test result, or null when the type is not one of the
     * three handled.
     */
    public MutableLiveData<JResult> testingFinished = new MutableLiveData<>();
    /**
     * Each datasource is a map of column values; deletions are located by the "d_uuid" key.
     */
    private List<HashMap<String,String>> listToAdd, listToRemove, listToUpdate, datasourceList;
    private List<JSpinnerItem<String>> datasourceTypes, authList;

    public void testDatasource(final String url, final String type, final String cfg) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                JResult result = null;
                // The type strings match the values in datasourceTypes; any other type leaves
                // result null.
                switch(type) {
                    case "WMS":
                        result = JWmsParser.testService(url, cfg);
                        break;
                    case "WMTS":
                        result = JWmtsParser.testService(url, cfg);
                        break;
                    case "WFS":
                        result = JWfsParser.testService(url, cfg);
                        break;
                }
                testingFinished.postValue(result);
            }
        }));
    }

    public void loadData() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs before getDatasourceList, so the list read below already includes what the
                // server returned.
                fetchDatasources();

                listToAdd = new ArrayList<>();
                listToRemove = new ArrayList<>();
                listToUpdate = new ArrayList<>();

                datasourceList = UserDbHelper.getInstance().getDatasourceList();

                datasourceTypes = new ArrayList<>();
                datasourceTypes.add(new JSpinnerItem<>(getString(R.string.sp_i_web_map_service), "WMS"));
                datasourceTypes.add(new JSpinnerItem<>(getString(R.string.sp_i_web_map_tile_service), "WMTS"));
                datasourceTypes.add(new JSpinnerItem<>(getString(R.string.sp_i_web_feature_service), "WFS"));

                // Taken from the JAuthManager instance, which AuthenticationModel.save rebuilds
                // after auth changes.
                authList = JAuthManager.getInstance().getAuthPicklist();

                loadingFinished.postValue(true);
            }
        }));
    }

    /**
     * Applies additions, then updates, then deletions, so an entry that is both updated and
     * removed ends up deleted.
     */
    public void save() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                UserDbHelper udb = UserDbHelper.getInstance();

                for (HashMap<String, String> map : listToAdd) {
                    udb.addDatasource(map);
                }
                for (HashMap<String, String> map : listToUpdate) {
                    udb.updateDatasource(map);
                }
                for (HashMap<String, String> map : listToRemove) {
                    udb.deleteDatasource(map.get("d_uuid"));
                }
                savingFinished.postValue(true);
            }
        }));
    }

    /**
     * Asks the server for the user's datasources in the current project and stores each one.
     * Returns true on success, including an empty body, and also on HTTP 204, which counts as
     * success with no content; any other error returns false.
     */
    private boolean fetchDatasources() {
        JUser jUser = JWorkspace.getInstance().getJUser();
        UserDbHelper udb = UserDbHelper.getInstance();
        JResult result = JNetworkHelper.getInstance().getDatasources(jUser.getEmail(), jUser.getPassword(), jUser.getCurrentProjectName());
        if (!result.isError()) {
            String jsonInfo = result.getResultString();
            if (!jsonInfo.isEmpty()) {
                List<SDatasource> retDatasources = SDatasource.createDatasourceList(jsonInfo);
                // Collects the ids as a comma-separated list of uuids, each quoted by singleQuote,
                // for removeDatsources. Two datasources give two quoted ids joined by one comma
                // once the trailing comma is cut.
                StringBuilder sbDatasourceIds = new StringBuilder();
                for (SDatasource datasource : retDatasources) {
                    udb.addDatasource(jUser.getEmail(), jUser.getCurrentProjectName(), datasource);
                    sbDatasourceIds.append(UserDbHelper.singleQuote(datasource.getUuid())).append(",");
                }
                // An empty server list leaves the builder empty, so removeDatsources is not called
                // and the stored datasources stay as they are.
                if (sbDatasourceIds.length() > 0) {
                    sbDatasourceIds.setLength(sbDatasourceIds.length() - 1);
                    udb.removeDatsources(jUser.getEmail(), jUser.getCurrentProjectName(), sbDatasourceIds.toString());
                }
            }
            return true;
        } else {
            //204 = no content
            return result.getResponseCode() == 204;
        }
    }

    public List<HashMap<String, String>> getDatasourceList() {
        return datasourceList;
    }

    public List<JSpinnerItem<String>> getDatasourceTypes() {
        return datasourceTypes;
    }

    public List<JSpinnerItem<String>> getAuthList() {
        return authList;
    }

    public void setAuthList(List<JSpinnerItem<String>> authList) {
        this.authList = authList;
    }

    public List<HashMap<String, String>> getListToAdd() {
        return listToAdd;
    }

    public List<HashMap<String, String>> getListToRemove() {
        return listToRemove;
    }

    public List<HashMap<String, String>> getListToUpdate() {
        return listToUpdate;
    }
}
