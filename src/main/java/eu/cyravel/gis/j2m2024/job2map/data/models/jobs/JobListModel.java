/*
 * A view model for the paged job list. loadJobList queries one page on the application's thread
 * handler, using the current page number, a filter and map bounds, and posts a copy of the result
 * to jobList. pageUp, pageDown and resetPage only change the page number; the caller has to call
 * loadJobList again to fetch the page.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.jobs;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.MapBounds;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;

import java.util.ArrayList;
import java.util.List;

public class JobListModel extends JViewModel {
    public MutableLiveData<List<JJob>> jobList = new MutableLiveData<>();
    private final List<JJob> currentList = new ArrayList<>();
    /**
     * The page number is 1-based; the loader never steps below 1 but can lower it when later pages
     * are empty.
     */
    private int page = 1;
    private boolean hasMore = false;

    public List<JJob> getCurrentList() {
        return currentList;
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

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * A query that returns the component list size plus one rows signals another page, and the
     * extra row is removed before posting.
     */
    public void loadJobList(String lastFilter, MapBounds mapBounds) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                List<JJob> l = J2MDbHelper.getInstance().getJobList(page,lastFilter, mapBounds);

                // Step back to the last page that still has entries
                while (l.size() == 0 && page > 1) {
                    // For example, with page 4 empty and page 3 filled, the page field ends at 3,
                    // so the next pageUp goes back to 4.
                    page--;
                    l = J2MDbHelper.getInstance().getJobList(page,lastFilter,mapBounds);
                }

                // For example, with a list size of 20, a result of 21 rows sets hasMore and trims
                // the list to 20, while 20 or fewer rows leave hasMore false.
                hasMore = l.size() == (JMapSettings.getInstance().getComponentListSize() + 1);

                if(hasMore) {
                    l.remove(l.size() -1);
                }

                // A new list is posted, so observers never hold the list this run builds.
                jobList.postValue(new ArrayList<>(l));
            }
        });
    }
}
