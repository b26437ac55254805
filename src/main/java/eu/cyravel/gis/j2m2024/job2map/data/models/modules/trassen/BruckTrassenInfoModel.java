/*
 * Loads the details of one record whose topic is querschnitt, trasse or kabel, given as a JSON
 * string, on the application's handler thread. The constructor posts a task that parses the JSON
 * and builds a layer/feature key from the topic. That task then creates a pseudo vector element,
 * transforms the geometry, queries the attached images and finally sets elementLoaded.
 * reloadImages repeats only the image query and signals imagesReloaded. loadNewElement fetches
 * another record over the network and passes the raw result out through newElementLoaded.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.trassen;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.VirtualDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BruckTrassenInfoModel extends JViewModel {
    /**
     * Stays null for an unrecognised topic, because createPseudoPoint is then never called.
     */
    public JVectorElement pseudoElement = null;

    public String topic;
    public String resultString;
    public JSONObject obj;
    public String geom;
    /**
     * Layer name and feature id joined by one space, e.g. topic kabel with id 7 gives
     * "STW_BRUCK:bruck_kabel bruck_kabel.7"; it keys the image query and stays null for an
     * unrecognised topic.
     */
    public String multiMediaString;
    public List<JImage> imageList;
    /**
     * The public fields above are written on the handler thread, so observers should read them
     * only after this turns true; postValue delivers the change later on the main thread.
     */
    public MutableLiveData<Boolean> elementLoaded = new MutableLiveData<>(false);
    public MutableLiveData<JResult> newElementLoaded = new MutableLiveData<>();
    public MutableLiveData<Boolean> imagesReloaded = new MutableLiveData<>(false);

    /**
     * Open job task uuid pair whose first and second parts filter the image query; it is assigned
     * only inside the constructor's task.
     */
    private Pair<String, String> jobTasks;
    private String layerName;

    public BruckTrassenInfoModel(String topic, String result) {
        super();
        this.topic = topic;
        this.resultString = result;

        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {

                jobTasks = JWorkspace.getInstance().getOpenJobTaskUuids();
                obj = JSONHelper.getJSONObjectFromString(result);

                String id = JSONHelper.getIntegerAsString(obj, "id", "");
                String wkt = null;

                // Topics are matched case-insensitively. Any other topic leaves wkt and
                // multiMediaString null, so geom stays null and imageList ends up empty.
                if (topic.equalsIgnoreCase("querschnitt")) {
                    wkt = JSONHelper.getNullString(obj, "geom");
                    multiMediaString = "STW_BRUCK:bruck_querschnitte" + " " + "bruck_querschnitte." + id;
                    createPseudoPoint("STW_BRUCK:bruck_querschnitte", "bruck_querschnitte." + id);
                } else if (topic.equalsIgnoreCase("trasse")) {
                    wkt = JSONHelper.getNullString(obj, "geom");
                    multiMediaString = "STW_BRUCK:bruck_trassen" + " " + "bruck_trassen." + id;
                    createPseudoPoint("STW_BRUCK:bruck_trassen", "bruck_trassen." + id);
                } else if (topic.equalsIgnoreCase("kabel")) {
                    wkt = JSONHelper.getNullString(obj, "geom");
                    multiMediaString ="STW_BRUCK:bruck_kabel" + " " + "bruck_kabel." + id;
                    createPseudoPoint("STW_BRUCK:bruck_kabel","bruck_kabel."  + id);
                }

                if(wkt != null){
                    // Transformed through VirtualDbHelper with the code 31256; skipped when the
                    // record has no geometry.
                    geom = VirtualDbHelper.getInstance().getTransformedWkt(wkt, 31256);
                }

                // imageList
                if(multiMediaString != null){
                    imageList = J2MDbHelper.getInstance().getImageList(0, "", null, jobTasks.first, jobTasks.second, multiMediaString);
                    // Drops at most one entry: with an element list size of 20 and 21 images
                    // returned, the last image is removed and 20 remain.
                    if (imageList.size() > JMapSettings.getInstance().getElementListSize()) imageList.remove(imageList.size() - 1);
                } else {
                    imageList = new ArrayList<>();
                }

                elementLoaded.postValue(true);
            }
        });

    }

    /**
     * Reruns the constructor's image query with the same key and limit. If it runs before the
     * constructor's task has set multiMediaString, it takes the else branch and posts an empty
     * list.
     */
    public void reloadImages(){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // imageList
                if(multiMediaString != null){
                    imageList = J2MDbHelper.getInstance().getImageList(0, "", null, jobTasks.first, jobTasks.second, multiMediaString);
                    if (imageList.size() > JMapSettings.getInstance().getElementListSize()) imageList.remove(imageList.size() - 1);
                } else {
                    imageList = new ArrayList<>();
                }
                imagesReloaded.postValue(true);
            }
        });
    }
    /**
     * Requests the TrassenApi path topic/id and tags the JResult with topic via setSubString, so
     * observers can tell which kind of record came back; none of this model's own fields change.
     */
    public void loadNewElement(String topic, String id){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String addr = "https://gis-api.example/TrassenApi/" + topic + "/" + id;
                JResult result = JNetworkHelper.getInstance().getBruckTrassenData(addr);
                result.setSubString(topic);
                newElementLoaded.postValue(result);
            }
        });

    }

    /**
     * The second argument is a feature id such as bruck_trassen.5, not a geometry string.
     */
    private void createPseudoPoint(String layer, String geom){
        pseudoElement = JVectorElement.getPseudoElement(null,layer,geom);
    }

    /**
     * Passes topic and result unchanged to the model constructor; requests for classes that
     * BruckTrassenInfoModel cannot be assigned to throw IllegalArgumentException.
     */
    public static class BruckTrassenInfoFactory extends ViewModelProvider.NewInstanceFactory {
        private final String result;
        private final String topic;

        public BruckTrassenInfoFactory(String topic, String result) {
            this.result = result;
            this.topic = topic;

        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            if (modelClass.isAssignableFrom(BruckTrassenInfoModel.class)) {
                return (T) new BruckTrassenInfoModel(topic, result);
            } else {
                throw new IllegalArgumentException("wrong model class");
            }

        }
    }
}
