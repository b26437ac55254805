/*
 * Keeps the list of earlier location search terms and runs location searches on worker threads.
 * loadData reads the stored terms from map settings into spinner items and posts loadingFinished.
 * limitSearches writes the current list back. doSearch fetches results over the network and posts
 * them to searchResult.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.misc;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LocationSearchModel extends JViewModel {
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<JResult> searchResult = new MutableLiveData<>();
    public MutableLiveData<JResult> loadResult = new MutableLiveData<>();

    /**
     * Null until loadData finishes; each item holds only the term text.
     */
    private List<JSpinnerItem<String>> lastSearches;

    public void loadData() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                lastSearches = new ArrayList<JSpinnerItem<String>>();
                JSONArray array = JMapSettings.getInstance().getLocationSearchArray();
                for(int i = 0; i < array.length(); i++) {
                    String s = JSONHelper.getString(array, i);
                    JSpinnerItem<String> item = new JSpinnerItem<>(s, null);
                    lastSearches.add(item);
                }

                loadingFinished.postValue(true);
            }
        });
        startThread(t);
    }

    public List<JSpinnerItem<String>> getLastSearches() {
        return this.lastSearches;
    }

    /**
     * Stores whatever lastSearches holds at call time, in list order, replacing the saved array;
     * loadData must have finished first.
     */
    public void limitSearches() {
        JSONArray array = new JSONArray();
        for(JSpinnerItem<String> item : lastSearches) {
            array.put(item.getText());
        }
        JMapSettings.getInstance().setLocationSearchArray(array);
    }

    /**
     * Starts a plain thread instead of going through startThread; each call posts its own result,
     * so a later search replaces an earlier one in searchResult.
     */
    public void doSearch(final String searchTerm) {
        new Thread(new Runnable() {
            public void run() {
                JResult result = JNetworkHelper.fetchLocations(searchTerm);
                searchResult.postValue(result);
            }
        }).start();
    }
}
