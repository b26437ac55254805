/*
 * Prepares and runs a PDF print of a single vector element. loadData fills dir, printSettings,
 * checkedFieldList, childRelations and imageCount, and posts loadingFinished; print and
 * isFileExisting rely on dir from it. setBitmap supplies the map image and scale, which print
 * passes to JPrinter together with notes and child relations. print writes "fileName.pdf" into the
 * print directory, posts JPrinter's result to printingFinished and then clears the print cache.
 * ElementPrintFactory lets a ViewModelProvider build the model around a given element.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.elements;

import android.graphics.Bitmap;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JRelation;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JPrinter;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElementPrintModel extends JViewModel {

    /**
     * Has no initial value; loadData posts true when all print data is ready.
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>();
    public MutableLiveData<JResult> printingFinished = new MutableLiveData<>();

    private List<JCheckedSpinnerItem<JField>> checkedFieldList;

    private JVectorElement jVectorElement;
    private JSONObject printSettings;
    private File dir;
    private List<JRelation> childRelations;
    /**
     * bitmap and scale are only ever set together through setBitmap. Until then both are null, and
     * print passes them on as they are.
     */
    private Bitmap bitmap;
    private String scale;
    /**
     * Stays 0 until loadData stores the database count of images for this element in the open job
     * and task.
     */
    private int imageCount = 0;

    public ElementPrintModel(JVectorElement jVectorElement) {
        this.jVectorElement = jVectorElement;
    }

    public void loadData() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // first is the open job uuid and second the open task uuid, both passed to the
                // image count query.
                Pair<String, String> uuids = JWorkspace.getInstance().getOpenJobTaskUuids();

                imageCount = J2MDbHelper.getInstance().getImageCountForElement(uuids.first, uuids.second, jVectorElement);

                dir = JApplication.instance.getExternalPrintDirectory();

                printSettings = jVectorElement.getJMapLayer().getPrintSettings();

                // The "enabled_attributes" array holds field uuids. An entry that cannot be read
                // as a string is printed and skipped, and the remaining entries are still used.
                JSONArray enabledFields  = JSONHelper.getJSONArray(printSettings, "enabled_attributes");
                List<String> enabledFieldUuids = new ArrayList<>();

                for(int i = 0; i < enabledFields.length(); i++) {
                    try {
                        enabledFieldUuids.add(enabledFields.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                checkedFieldList = new ArrayList<>();
                for(JField jField : jVectorElement.getFieldList()) {
                    // Every field of the element becomes a checkable item, checked only if its
                    // uuid is enabled. For example, enabled ["a"] with fields a and b gives a
                    // checked and b unchecked.
                    checkedFieldList.add(new JCheckedSpinnerItem<>(jField.getFieldAlias(), jField, enabledFieldUuids.contains(jField.getUuid())));
                }

                //Check for child relations
                if(jVectorElement.getJMapLayer().getChildRelationList() != null) {
                    // childRelations stays null when the layer has no child relation list;
                    // hasChildRelations reports exactly that null check.
                    childRelations = new ArrayList<>();

                    for(JSpinnerItem <JRelation> jRelation : jVectorElement.getJMapLayer().getChildRelationList()) {
                        childRelations.add(jRelation.getContent());
                    }
                }

                loadingFinished.postValue(true);
            }
        }));
    }

    public void print(String fileName, String notes, boolean printPictures) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds the target path with the same name rule as isFileExisting, so a prior
                // existence check refers to this very file.
                File printFile = new File(dir, fileName + ".pdf");
                JPrinter jPrinter = new JPrinter(jVectorElement, bitmap, notes, scale, printPictures, childRelations, printFile);
                printingFinished.postValue(jPrinter.printFeature());
                // The cache is cleared only after the print result has been posted.
                JApplication.instance.clearPrintCacheDir();
            }
        }));
    }

    public boolean hasChildRelations() {
        return (childRelations != null);
    }

    public List<JRelation> getChildRelations() {
        return childRelations;
    }

    public int getImageCount() {
        return imageCount;
    }

    public boolean isFileExisting(String fileName) {
        return new File(dir, fileName + ".pdf").exists();
    }

    /**
     * Builds a default file name from the part after the first ":" of the layer name and the part
     * after the first "." of the element id. For example, layer "ws:roads" with id "roads.42"
     * gives "roads_42", and a plain layer "roads" with id "42" gives "roads_42". With more than
     * two parts, only the second is used.
     */
    public String getFirstFileName() {
        String[] namePartArray = jVectorElement.getJMapLayer().getLayerName().split(":");
        String layerName;

        if (namePartArray.length == 1) {
            layerName = namePartArray[0] + "_";
        } else {
            layerName = namePartArray[1] + "_";
        }

        String featureId;
        String[] idPartArray = jVectorElement.getId().split("\\.");

        if (idPartArray.length == 1) {
            featureId = idPartArray[0];
        } else {
            featureId = idPartArray[1];
        }

        return layerName + featureId;
    }

    public String getScale() {
        return scale;
    }

    public JSONObject getPrintSettings() {
        return printSettings;
    }

    public List<JCheckedSpinnerItem<JField>> getCheckedFieldList() {
        return checkedFieldList;
    }

    public void setCheckedFieldList(List<JCheckedSpinnerItem<JField>> checkedFieldList) {
        this.checkedFieldList = checkedFieldList;
    }

    public JVectorElement getjVectorElement() {
        return jVectorElement;
    }

    public void setjVectorElement(JVectorElement jVectorElement) {
        this.jVectorElement = jVectorElement;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap, String scale) {
        this.bitmap = bitmap;
        this.scale = scale;
    }

    /**
     * Lets ViewModelProvider create ElementPrintModel, which has no no-argument constructor,
     * around the element given here.
     */
    public static class ElementPrintFactory extends ViewModelProvider.NewInstanceFactory {
        private JVectorElement jVectorElement;

        public ElementPrintFactory(JVectorElement jVectorElement) {
            this.jVectorElement = jVectorElement;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            //noinspection unchecked
            if (modelClass.isAssignableFrom(ElementPrintModel.class)) {
                return (T) new ElementPrintModel(jVectorElement);
            }

            throw new IllegalArgumentException("wrong model class");
        }
    }
}
