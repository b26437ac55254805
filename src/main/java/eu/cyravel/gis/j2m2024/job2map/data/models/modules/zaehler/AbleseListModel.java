/*
 * Loads the paged meter-reading list for the list screen and keeps the page counter and the "more
 * rows" flag. Each load is posted to the application's thread handler and publishes a copy of the
 * rows through ableseList. Settings and the tour map are loaded on the first load, so
 * getJk5Settings and getTourName depend on a load having finished.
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

public class AbleseListModel extends JViewModel {
    public MutableLiveData<List<StringVariantMap>> ableseList = new MutableLiveData<>();
    private final List<StringVariantMap> currentList = new ArrayList<>();
    private JK5Settings jk5Settings;
    /**
     * One-based page number, moved by pageUp, pageDown and resetPage and corrected downward by
     * loadAbleseList.
     */
    private int page = 1;
    private boolean hasMore = false;
    private HashMap<String, String> tourMap;

    public void loadAbleseList(String filter, MapBounds bbox) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (jk5Settings == null) {
                    jk5Settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
                    tourMap = jk5Settings.getTourMap();
                }

                List<StringVariantMap> list;
                MapBounds mapBounds = null;
                // The map bounds filter rows only when the settings enable map-extent filtering;
                // otherwise null is passed.
                if (jk5Settings.useMapExtentAblesung()) {
                    mapBounds = bbox;
                }
                list = WZaehlerDbHelper.getInstance().getAbleseZaehler(page, filter, mapBounds, jk5Settings);
                // An empty page above page 1 steps back until rows appear or page 1 is reached; if
                // page 3 is empty but page 2 has rows, page ends at 2.
                while (list.size() == 0 && page > 1) {
                    page--;
                    list = WZaehlerDbHelper.getInstance().getAbleseZaehler(page, filter, mapBounds, jk5Settings);
                }

                // One row beyond the list size signals a further page: with a list size of 20, 21
                // rows set hasMore and drop the last row, leaving 20 shown.
                hasMore = list.size() == JMapSettings.getInstance().getComponentListSize() + 1;
                if (hasMore) {
                    list.remove(list.size() - 1);
                }
                ableseList.postValue(new ArrayList<>(list));
            }
        });
    }

    public JK5Settings getJk5Settings() {
        return jk5Settings;
    }

    public List<StringVariantMap> getCurrentList() {
        return currentList;
    }

    /**
     * Unknown tour ids give "".
     */
    public String getTourName(String id) {
        return tourMap.getOrDefault(id, "");
    }

    public boolean hasMore() {
        return hasMore;
    }

    public int getPage() {
        return page;
    }

    public void pageUp() {
        page++;
    }

    public void pageDown() {
        page--;
    }

    public void resetPage() {
        page = 1;
    }
}
