/*
 * Loads one page of records through WZaehlerDbHelper.getTauschZaehler on the handler thread and
 * publishes it through tauschList. The caller moves the page with pageUp, pageDown or resetPage
 * and then calls loadTauschList. The settings and the tour map are created on the first load, so
 * getJk5Settings returns null and getTourName cannot be used before that load has run.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.MapBounds;
import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TauschListModel extends JViewModel {

    /**
     * A copy of the page is posted, so the observed list is separate from the working list.
     */
    public MutableLiveData<List<StringVariantMap>> tauschList = new MutableLiveData<>();

    private final List<StringVariantMap> currentList = new ArrayList<>();

    private JK5Settings jk5Settings;

    private HashMap<String, String> tourMap;

    /**
     * Pages are numbered from 1.
     */
    private int page = 1;

    private boolean hasMore = false;

    public void loadTauschList(String search, MapBounds bbox){
        JApplication.instance.getThreadHandler().post(
            new Runnable() {
                @Override
                public void run() {
                    List<StringVariantMap> list;
                    if (jk5Settings == null) {
                        jk5Settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
                        tourMap = jk5Settings.getTourMap();
                    }
                    // The map extent limits the query only when the settings enable it.
                    MapBounds tmp = jk5Settings.useMapExtentTausch() ? bbox : null;
                    list = WZaehlerDbHelper.getInstance().getTauschZaehler(page,search, tmp, jk5Settings);
                    // bei leerer Seite zurückblättern, bis Ergebnisse vorhanden sind oder Seite 1 erreicht ist
                    while (list.size() == 0 && page > 1){
                       // The lowered page number stays in the model, so getPage and later loads
                       // use the last page that had rows.
                       page --;
                       list = WZaehlerDbHelper.getInstance().getTauschZaehler(page,search, tmp, jk5Settings);
                    }
                    // One more than the configured list size acts as a marker. With a list size of
                    // 20, a result of 21 rows sets hasMore to true and the 21st row is dropped.
                    int listSize = JMapSettings.getInstance().getComponentListSize() + 1;
                    hasMore = list.size() == listSize;
                    if (hasMore)
                       list.remove(list.size() - 1);
                    tauschList.postValue(new ArrayList<>(list));

                }
            }
        );
    }

    public JK5Settings getJk5Settings(){
        return jk5Settings;
    }

    public List<StringVariantMap> getCurrentList() {
        return currentList;
    }

    /**
     * Ids that are not in the tour map give an empty string.
     */
    public String getTourName(String id){
        return  tourMap.getOrDefault(id,"");
    }
    public boolean hasMore() {
        return hasMore;
    }

    public int getPage(){
        return page;
    }
    public void pageUp() {
        this.page ++;
    }

    public void pageDown() {
        this.page --;
    }

    public void resetPage() {
        this.page = 1;
    }
}
