/*
 * ViewModel behind the info view of one selected map element. loadVectorElement fetches the
 * element's full metadata from the WFS parser or the layer's Spatialite data source, fills display
 * strings for visible fields and gathers image information, then posts either vectorElement or
 * onLoadError. reloadImages relies on the job/task pair, loaded element and multimedia string left
 * by a successful load, so it must follow one. deleteElement and getRelationFeatureCount work from
 * the selection passed in, each posting its result to its own LiveData.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.elements;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import com.carto.layers.VectorLayer;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JSpatialiteDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFeatureCountContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.TransactionDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ElementInfoModel extends JViewModel {

    public MutableLiveData<JResult> onDeleteFinished = new MutableLiveData<>();
    public MutableLiveData<Boolean> imagesReloaded = new MutableLiveData<>(false);
    public MutableLiveData<JFeatureCountContainer> onFeatureCount = new MutableLiveData<>();
    /**
     * Posted only after every display string and the image list are set, so observers can use the
     * getters at once.
     */
    public MutableLiveData<JVectorElement> vectorElement = new MutableLiveData<>();
    public MutableLiveData<JResult> onLoadError = new MutableLiveData<>();

    /**
     * The element rebuilt from the metadata result, separate from lastSelectedJVectorElement,
     * which stays the element passed to the constructor and is the one deleted.
     */
    private JVectorElement jVectorElement;
    public JVectorElement lastSelectedJVectorElement;

    /**
     * Open job and task uuids, passed as the first and second arguments to every image lookup.
     */
    private Pair<String, String> jobTasks;
    private String multimediaString = null;
    /**
     * Filled only for WMS and WFS elements, so it stays null for DB layers.
     */
    private HashMap<String, String> pendingTransaction;
    private List<JImage> imageList;

    private boolean hasImages = false;
    boolean showImages = false;

    /**
     * Created lazily on the first delete that needs it and then reused.
     */
    private ExternalDbHelper externalDbHelper;

    public JVectorElement getSelectedJVectorElement() {
        return lastSelectedJVectorElement;
    }
    public ElementInfoModel(JVectorElement lastSelectedJVectorElement){
        this.lastSelectedJVectorElement = lastSelectedJVectorElement;
    }

    /**
     * Runs the count on its own thread and posts the container to onFeatureCount.
     */
    public void getRelationFeatureCount(JMapLayer jMapLayer, String relationValue){

        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                onFeatureCount.postValue(MapModel.doFeatureCount(jMapLayer, relationValue));
            }
        }));
    }

    public void loadVectorElement(){
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                JResult result = null;
                // WMS and WFS share one path, and only that path looks up a pending transaction
                // for the current user.
                switch (lastSelectedJVectorElement.getLayerType()) {
                    case "WMS":
                    case "WFS":
                        pendingTransaction = TransactionDbHelper.getInstance().getTransaction(lastSelectedJVectorElement, JWorkspace.getInstance().getjUser());

                        result = JWfsParser.getMetaData(lastSelectedJVectorElement, JMapSettings.getInstance().getFlashStyle());
                        break;
                    case "DB":
                        result = ((JSpatialiteDatasource) ((VectorLayer) lastSelectedJVectorElement.getJMapLayer().getMapLayer()).getDataSource()).getMetaData(lastSelectedJVectorElement, JMapSettings.getInstance().getFlashStyle());
                        break;
                }

                if (result.isError()) {
                    onLoadError.postValue(result);
                } else {
                    jVectorElement = (JVectorElement) result.getResultObject();

                    jobTasks = JWorkspace.getInstance().getOpenJobTaskUuids();

                    hasImages = J2MDbHelper.getInstance().hasObjectImages(jobTasks.first, jobTasks.second, jVectorElement);
                    showImages = jVectorElement.getJMapLayer().showImagesInInfo();
                    // Only fields that are visible and have metadata get a new display string; all
                    // others keep their previous value.
                    for (JField jField : jVectorElement.getFieldList()) {

                        if (jField.isVisible() && jVectorElement.hasMetadata(jField.getFieldName())) {
                            String rawString = jVectorElement.getMetaData().get(jField.getFieldName()).getString();


                            // Input type 3 formats a date, converting from the field's time zone
                            // to the device default when useTimeZone is set. Type 7 shows the
                            // lookup description, type 8 a resolved full name, and any other type
                            // the raw string.
                            switch (jField.getInputType()) {
                                case 3: // date field
                                    if (jField.useTimeZone()) {
                                        jField.setDisplayString(JDataTypeHelper.getTransformedDate(rawString, jField.getDateFormat(), TimeZone.getTimeZone(jField.getTimeZone()), TimeZone.getDefault()));
                                    } else {
                                        jField.setDisplayString(JDataTypeHelper.getTransformedDate(rawString, jField.getDateFormat(), null, null));
                                    }
                                    break;
                                case 7: // value with a lookup description
                                    jField.setDisplayString(jField.getDescriptionForValue(rawString));
                                    break;
                                case 8: // value resolved to a full name
                                    jField.setDisplayString(J2MDbHelper.getInstance().getFullName(rawString));
                                    break;
                                default:
                                    jField.setDisplayString(rawString);
                            }
                        }
                    }

                    multimediaString = jVectorElement.getMultimediaReferenceString();

                    if (showImages) {
                        imageList = J2MDbHelper.getInstance().getImageList(0, "", null, jobTasks.first, jobTasks.second, multimediaString);

                        // Removes one trailing entry when the list exceeds the configured element
                        // list size. For example, 21 images with a size of 20 leave 20.
                        if (imageList.size() > JMapSettings.getInstance().getElementListSize()) {
                            imageList.remove(imageList.size() - 1);
                        }
                    } else {
                        // When images are hidden, an empty list is used so the image list is not
                        // null after loading.
                        imageList = new ArrayList<>();
                    }

                    vectorElement.postValue(jVectorElement);
                }
            }
        }));
    }

    /**
     * When showImages is false the previous image list is kept, but hasImages is refreshed and
     * imagesReloaded is posted true on every call.
     */
    public void reloadImages(){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                hasImages = J2MDbHelper.getInstance().hasObjectImages(jobTasks.first, jobTasks.second, jVectorElement);

                if (showImages){
                    imageList = J2MDbHelper.getInstance().getImageList(0, "", null, jobTasks.first, jobTasks.second, multimediaString);

                    if (imageList.size() > JMapSettings.getInstance().getElementListSize()) {
                        imageList.remove(imageList.size() - 1);
                    }
                }

                imagesReloaded.postValue(true);
            }
        });
    }

    public boolean hasImages() {
        return hasImages;
    }

    public boolean showImages() {
        return showImages;
    }

    public List<JImage> getImageList() {
        return imageList;
    }
    public String getMultimediaString() {
        return multimediaString;
    }

    public HashMap<String, String> getPendingTransaction() {
        return pendingTransaction;
    }

    /**
     * Uses the originally selected element, with three paths. A DB layer with a geometry type
     * deletes by id through its Spatialite data source. A DB layer without one goes through the
     * external database file named by the layer URL in the external database directory. Any other
     * layer type deletes through the WFS parser.
     */
    public void deleteElement(){

        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {

                JResult result;

                JMapLayer jMapLayer = lastSelectedJVectorElement.getJMapLayer();

                if (jMapLayer.getLayerType().equals("DB")) {

                    if (!jMapLayer.getGeometryType().isEmpty()) {
                        result = ((JSpatialiteDatasource) ((VectorLayer) jMapLayer.getMapLayer()).getDataSource()).deleteFeature(lastSelectedJVectorElement.getId());
                    } else {
                        if (externalDbHelper == null) {
                            externalDbHelper = ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(), jMapLayer.getUrl()).getAbsolutePath());
                        }
                        result = externalDbHelper.deleteFeature(lastSelectedJVectorElement);
                    }
                } else {
                    result = JWfsParser.deleteFeature(lastSelectedJVectorElement);
                }

                // The result is posted whichever path ran, so observers must check it for an
                // error.
                onDeleteFinished.postValue(result);
            }
        });

    }
}
