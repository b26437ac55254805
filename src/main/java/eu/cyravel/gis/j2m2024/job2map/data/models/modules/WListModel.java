/*
 * Holds a list of JSON records parsed from a result string for one topic, and loads the detail
 * data for a chosen record. The constructor queues parsing and sorting on the application's thread
 * handler and signals completion through elementsLoaded, so getElementList should be read only
 * after that turns true. loadSingleElement picks an endpoint and a query key from the topic prefix
 * and the record's fields, then publishes the response through singleElementLoaded. The nested
 * factory passes topic and result into each new model.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WListModel extends ViewModel {

    /**
     * Starts false and is posted true once elementList has been filled, on success or on failure,
     * so an observer always gets one completion signal.
     */
    public MutableLiveData<Boolean> elementsLoaded;
    public MutableLiveData<JResult> singleElementLoaded;
    private String topic;
    private String result;
    /**
     * Null until the queued parse task runs, then replaced by a fresh list; readers must wait for
     * elementsLoaded.
     */
    private List<JSONObject> elementList;


    public WListModel(String topic, String result) {
        elementsLoaded = new MutableLiveData<>(false);
        singleElementLoaded = new MutableLiveData<>();

        this.topic = topic;
        this.result = result;
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    elementList = new ArrayList<>();
                    JSONArray array = JSONHelper.getJSONArrayFromString(result);
                    for (int i = 0; i < array.length(); i++) {
                        elementList.add(JSONHelper.getObjectFromArray(array, i));
                    }
                    // Orders records ascending by their integer "x" field, with 0 used where the
                    // field is absent; e.g. x values 3, missing, 1 end up as missing (0), 1, 3.
                    elementList.sort(new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject o1, JSONObject o2) {
                            return JSONHelper.getInteger(o1, "x", 0) - JSONHelper.getInteger(o2, "x", 0);
                        }
                    });
                    elementsLoaded.postValue(true);
                } catch (Exception e) {
                    // Any parse failure leaves an empty list rather than a partial one, and still
                    // posts true so observers are not left waiting.
                    elementList = new ArrayList<>();
                    elementsLoaded.postValue(true);

                }
            }
        });
    }


    /**
     * Queues a lookup for one record. Topics starting with wasser_ or kanal_ query their _admin
     * endpoint by gebuehren_id (key ABGV) when present, and otherwise by the v_id or e_id inside
     * the record's gis object (key OID). friedhof_ topics query by gebuehren_id (ABGV) or grab_id
     * (GOID). With another prefix, or a friedhof_ record holding neither key, no request is made
     * and nothing is posted.
     */
    public void loadSingleElement(JSONObject obj) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Pair<String, String>> queryParams = new ArrayList<>();
                    if (topic.startsWith("wasser_")) {
                        if (obj.has("gebuehren_id")) {
                            int gId = JSONHelper.getInteger(obj, "gebuehren_id", -1);
                            queryParams.add(new Pair<>("ABGV", String.valueOf(gId)));
                            singleElementLoaded.postValue(JNetworkHelper.getInstance().getK5Data("wasser_admin", queryParams));
                        } else {
                            JSONObject gis = JSONHelper.getJSONObject(obj, "gis");
                            int wId = JSONHelper.getInteger(gis, "v_id", -1);
                            queryParams.add(new Pair<>("OID", String.valueOf(wId)));
                            singleElementLoaded.postValue(JNetworkHelper.getInstance().getK5Data("wasser_admin", queryParams));
                        }
                    } else if (topic.startsWith("kanal_")) {
                        if (obj.has("gebuehren_id")) {
                            int gId = JSONHelper.getInteger(obj, "gebuehren_id", -1);
                            queryParams.add(new Pair<>("ABGV", String.valueOf(gId)));
                            singleElementLoaded.postValue(JNetworkHelper.getInstance().getK5Data("kanal_admin", queryParams));
                        } else {
                            JSONObject gis = JSONHelper.getJSONObject(obj, "gis");
                            int kId = JSONHelper.getInteger(gis, "e_id", -1);
                            queryParams.add(new Pair<>("OID", String.valueOf(kId)));
                            singleElementLoaded.postValue(JNetworkHelper.getInstance().getK5Data("kanal_admin", queryParams));
                        }
                    } else if (topic.startsWith("friedhof_")) {
                        if (obj.has("gebuehren_id")) {
                            int gId = JSONHelper.getInteger(obj, "gebuehren_id", -1);
                            queryParams.add(new Pair<>("ABGV", String.valueOf(gId)));
                            singleElementLoaded.postValue(JNetworkHelper.getInstance().getK5Data("friedhof", queryParams));
                        } else if (obj.has("grab_id")) {
                            int gId = JSONHelper.getInteger(obj, "grab_id", -1);
                            queryParams.add(new Pair<>("GOID", String.valueOf(gId)));
                            singleElementLoaded.postValue(JNetworkHelper.getInstance().getK5Data("friedhof", queryParams));
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }


    public String getTopic() {
        return topic;
    }

    public List<JSONObject> getElementList() {
        return elementList;
    }


    /**
     * Lets ViewModelProvider build a WListModel that carries the topic and result string, since
     * the model has no no-argument constructor.
     */
    public static class K5ListFactory extends ViewModelProvider.NewInstanceFactory {

        private final String result;
        private final String topic;


        public K5ListFactory(String topic, String result) {
            super();
            this.result = result;
            this.topic = topic;
            new WListModel("", "");
        }


        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Accepts WListModel or any type it is assignable to, such as ViewModel; any other
            // class gets an IllegalArgumentException.
            if (modelClass.isAssignableFrom(WListModel.class)) {
                return (T) new WListModel(topic, result);
            }
            throw new IllegalArgumentException("wrong model class");
        }
    }
}
