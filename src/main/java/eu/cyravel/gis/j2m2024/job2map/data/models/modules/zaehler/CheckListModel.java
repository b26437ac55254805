/*
 * Loads the list of meter checks one page at a time on the background thread handler and posts
 * each page to checkList. The first load creates JK5Settings for the current project and user and
 * caches its tour map. The page number is a field: pageUp, pageDown and resetPage change it, and
 * the next loadCheckList reads it.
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

// lädt die Liste der Zählerchecks seitenweise
public class CheckListModel extends JViewModel {
    // liste die angezeigt wird
    private final List<StringVariantMap> currentList;
    // geladene Seite der anzuzeigenden liste
    public MutableLiveData<List<StringVariantMap>> checkList=new MutableLiveData<>();

    /**
     * Filled from the settings on the first load. getTourName needs at least one finished load
     * before it can be used.
     */
    private HashMap<String, String> tourMap;
    private JK5Settings jk5Settings;
    private int page = 1;
    private boolean hasMore = false;

    // Initialisiert das Viewmodel
    public CheckListModel() {
        //erzeuge neue WZlist
        currentList = new ArrayList<>();

    }

    //lade die aktuelle Seite der Liste mit diesem Filter
    public void loadCheckList(String filter, MapBounds bbox) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Settings and the tour map are created only once per model, on the first load.
                if (jk5Settings == null) {
                    jk5Settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
                    tourMap = jk5Settings.getTourMap();
                }

                MapBounds mapBounds = null;
                // The map extent limits the query only when the settings enable it; otherwise null
                // is passed.
                if(jk5Settings.useMapExtentCheck()) mapBounds = bbox;
                List<StringVariantMap> tempList = WZaehlerDbHelper.getInstance().getCheckZaehler(page, filter, mapBounds, jk5Settings);
                // When the current page is empty, for example after a filter shrank the results,
                // the loop steps back until a page has rows or page 1 is reached. Example: page 4
                // is empty and page 3 has rows, so page becomes 3.
                while (tempList.size()==0 && page>1) {
                    page--;
                    tempList = WZaehlerDbHelper.getInstance().getCheckZaehler(page, filter, mapBounds, jk5Settings);
                }
                // A page holding one row more than the list size means more pages exist. Example:
                // with list size 50, 51 rows set hasMore and only 50 are posted.
                hasMore = tempList.size() == JMapSettings.getInstance().getComponentListSize()+1;
                if (hasMore) tempList.remove(tempList.size()-1);
                // Posts a copy, so later changes to tempList do not reach observers.
                checkList.postValue(new ArrayList<>(tempList));
            }
        });
    }

    // getterst
    public JK5Settings getJk5Settings() {
        return jk5Settings;
    }

    public List<StringVariantMap> getCurrentList() {
        return currentList;
    }

    public String getTourName(String tourID) {
        // Returns "" for an unknown tour id.
        return tourMap.getOrDefault(tourID,"");
    }

    public boolean hasMore() { return hasMore; }
    public int getPage() { return page; }
    public void pageUp() { page++; }
    public void pageDown() { page--; }
    public void resetPage() { page = 1; }
}
