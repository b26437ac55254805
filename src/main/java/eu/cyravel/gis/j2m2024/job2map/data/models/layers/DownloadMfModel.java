/*
 * Loads the list of downloadable map files for the workspace user and checks the size of a chosen
 * file before it is downloaded. loadLinks posts the map list to mapList and, on success, builds
 * regionList: a sorted set of distinct regions headed by an all-regions entry. fetchFileSize
 * checks connectivity and the download queue, then sends an HTTP HEAD request. It posts the same
 * JMap, with its size filled in, through mapToDownload.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.DownloadDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.Serializers.JMap;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadMfModel extends JViewModel {
    public MutableLiveData<JResult> mapList;
    public MutableLiveData<JResult> mapToDownload;
    /**
     * Rebuilt only when loading succeeds. Items carry the region name as text and null content.
     */
    public List<JSpinnerItem<String>> regionList;

    public DownloadMfModel() {
        mapList = new MutableLiveData<>();
        mapToDownload = new MutableLiveData<>();
    }

    public List<JSpinnerItem<String>> getRegionList() {
        return regionList;
    }

    public void loadLinks() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                JUser user = JWorkspace.getInstance().getJUser();
                // The result is posted to mapList whether or not it is an error, so observers must
                // check isError.
                JResult result = JNetworkHelper.getMapforgeList(user.getEmail(), user.getPassword());


                if (!result.isError()) {
                    // collect the distinct regions of all maps
                    List<String> areas = new ArrayList<>();
                    regionList = new ArrayList<>();
                    List<JMap> maps = (List<JMap>) result.getResultObject();
                    for (JMap m : maps) {
                        if (!areas.contains(m.region)) {
                            areas.add(m.region);
                            regionList.add(new JSpinnerItem<String>(m.region, null));
                        }
                    }
                    // Sorts the map list in place using JMap's own ordering.
                    Collections.sort(maps);
                    Collections.sort(regionList, (lhs, rhs) -> lhs.getText().compareTo(rhs.getText()));
                    regionList.add(0, new JSpinnerItem(JApplication.instance.getString(R.string.sp_i_all_regions), null));
                }

                mapList.postValue(result);
            }
        });
        startThread(t);
    }

    public void fetchFileSize(JMap map) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Check if internet is available at all
                if (!JNetworkHelper.hasInternet()) {
                    mapToDownload.postValue(JResult.getError(JApplication.instance.getString(R.string.t_no_internet)));
                    return;
                }

                // The queue is checked by the map's path4 URL, the same value requested below.
                if (DownloadDbHelper.getInstance().isMapDownloadExisting(map.path4)) {
                    mapToDownload.postValue(JResult.getError(JApplication.instance.getString(R.string.t_map_download_in_que)));
                    return;
                }

                // fetch map file size
                URL url = null;
                try {
                    url = new URL(map.path4);
                    final HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    // HEAD returns headers only, so the file itself is not transferred. The
                    // connect timeout is 5000 ms.
                    con.setRequestMethod("HEAD");
                    con.setConnectTimeout(5000);
                    con.connect();
                    // A non-200 response, or any exception while connecting, leaves size at -1.
                    // getContentLength also returns -1 when the server sends no Content-Length.
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                        map.size = -1;
                    else
                        // Set Content-Length
                        map.size = con.getContentLength();
                } catch (Exception e) {
                    map.size = -1;
                }
                // finally post the map - even if the size could not be determined
                mapToDownload.postValue(JResult.getSuccessObject(map));
            }
        });
        startThread(t);
    }
}
