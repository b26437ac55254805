/*
 * Loads, edits and saves the field list of one map layer, with the work done on background threads
 * and the results reported through LiveData flags. loadFieldList fills the full list, a working
 * copy, a checkbox picklist and sometimes a datatype list. changeFieldAliases and save both read
 * what it built, so they must run only after fieldListLoaded turns true. Alias edits change the
 * JField objects that save later serialises in list order. uploadFieldProps and
 * checkLayerPropsExisting pass a JFieldContainer to JNetworkHelper and post its result.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFieldContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JWordsCapitalizer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FieldListModel extends JViewModel {

    private final JMapLayer mapLayer;
    /**
     * Picks which field list of the layer is read and written; the value -2 also turns on the
     * datatype list.
     */
    private int infoNumber;

    /**
     * Each of these LiveData values is set with postValue from a worker thread, so observers see
     * the change later on the main thread.
     */
    public MutableLiveData<Boolean> fieldListLoaded = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> fieldListSaved = new MutableLiveData<>(false);
    public MutableLiveData<JResult> fieldPropsExisting = new MutableLiveData<>();
    public MutableLiveData<JResult> fieldPropsUploadFinished = new MutableLiveData<>();

    public MutableLiveData<Boolean> fieldPropsChanged = new MutableLiveData<>(false);



    private List<JField> fullFieldList;
    /**
     * A new ArrayList over the same JField objects as fullFieldList, so adding or removing entries
     * here does not change the full list, but editing a field does.
     */
    private List<JField> fieldList;

    /**
     * Holds one unchecked entry per field, labelled with its alias and wrapping that same JField
     * instance.
     */
    private List<JCheckedSpinnerItem<JField>> fieldPicklist;
    /**
     * Remains null when the layer type and infoNumber do not qualify.
     */
    private List<JSpinnerItem<String>> datatypeList;


    public FieldListModel(JMapLayer mapLayer, int infoNumber) {
        this.mapLayer = mapLayer;
        this.infoNumber = infoNumber;
    }

    /**
     * Every list here is rebuilt from getFreshFieldList on each call, so earlier picklist
     * selections and the working copy are thrown away.
     */
    public void loadFieldList() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fullFieldList = mapLayer.getFreshFieldList(infoNumber);
                fieldList = new ArrayList<JField>(fullFieldList);

                fieldPicklist = new ArrayList<JCheckedSpinnerItem<JField>>();
                for (JField field : fullFieldList) {
                    fieldPicklist.add(new JCheckedSpinnerItem<JField>(field.getFieldAlias(), field, false));
                }

                // datatypes are only offered for these layer types or for infoNumber -2
                if (mapLayer.getLayerType().equals("IMG") || mapLayer.getLayerType().equals("VID")
                        || mapLayer.getLayerType().equals("PT") || mapLayer.getLayerType().equals("TSK")
                        || mapLayer.getLayerType().equals("JPT") || infoNumber == -2) {
                    datatypeList = new ArrayList<JSpinnerItem<String>>();

                    // Each entry pairs a label resource with a numeric code: 1, 2, 3 and 7.
                    datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_text), 1));
                    datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_integer), 2));
                    datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_numeric), 3));
                    datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_boolean), 7));

                }
                // Posted only once all lists are built, so the getters are safe to read after
                // observers see true.
                fieldListLoaded.postValue(true);
            }
        });

        startThread(thread);
    }

    public List<JCheckedSpinnerItem<JField>> getFieldPicklist() {
        return fieldPicklist;
    }

    /**
     * The selected picklist entries are changed in place. Stripping runs first, and everyWord wins
     * over onlyFirstLetter, so "road_type" with strip and first letter gives "roadtype", then
     * "Roadtype".
     */
    public void changeFieldAliases(boolean onlyFirstLetter, boolean everyWord, boolean removeUnderscoreAndDash) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // This throws if loadFieldList has not finished, because fieldPicklist is still
                // null.
                for (JCheckedSpinnerItem<JField> item : fieldPicklist) {
                    if (item.isSelected()) {

                        JField field = item.getContent();

                        String newName = field.getFieldAlias();

                        if (removeUnderscoreAndDash) {
                            newName = newName.replace("_", "").replace("-", "");
                        }

                        if (everyWord) {
                            ArrayList<JWordsCapitalizer.Delimiter> delimiters = new ArrayList<>();
                            delimiters.add(new JWordsCapitalizer.Delimiter(JWordsCapitalizer.Behavior.CAPITALIZE_BEFORE_AND_AFTER_MARKER, '_'));
                            delimiters.add(new JWordsCapitalizer.Delimiter(JWordsCapitalizer.Behavior.CAPITALIZE_BEFORE_AND_AFTER_MARKER, '-'));
                            newName = JWordsCapitalizer.capitalizeEveryWord(newName, delimiters, null);
                        } else if (onlyFirstLetter) {
                            // StringUtils.capitalize upper-cases only the first character and
                            // leaves the rest as they are.
                            newName = StringUtils.capitalize(newName);
                        }

                        // The field and its picklist label are both updated, so the spinner text
                        // stays in step with the alias that save will write.
                        field.setFieldAlias(newName);
                        item.setText(newName);
                    }
                }
                // Posted even when no entry was selected.
                fieldPropsChanged.postValue(true);
            }
        });

        startThread(thread);

    }


    /**
     * Each field's JSON object gets a 1-based position in fullFieldList order; the working copy
     * fieldList is not used here.
     */
    public void save() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                JSONArray array = new JSONArray();

                int counter = 1;

                for (JField field : fullFieldList) {

                    JSONObject object = field.getObject();

                    // For three fields the values written are 1, 2 and 3.
                    JSONHelper.setInteger(object, "vf_order_id", counter);

                    array.put(object);

                    counter++;

                }

                // The whole array replaces the layer's list for this infoNumber.
                mapLayer.setFieldListArray(array, infoNumber);

                fieldListSaved.postValue(true);

            }

        });

        startThread(thread);

    }



    /**
     * Builds a flat property record about one field and posts the network result. Any exception,
     * from building the JSON or from the upload, is posted as an error JResult.
     */
    public void uploadFieldProps(JFieldContainer container) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    JSONObject top = container.getjField().getObject();

                    JSONObject props = new JSONObject();
                    JSONHelper.setString(props, "i_uuid", container.getNewUuid());
                    JSONHelper.setString(props, "i_layer_name", container.getjMapLayer().getLayerName());
                    JSONHelper.setString(props, "i_name", container.getNewName());
                    JSONHelper.setString(props, "i_description", container.getNewDescription());
                    JSONHelper.setString(props, "i_field_name", container.getjField().getFieldName());
                    JSONHelper.setInteger(props, "i_datatype", container.getjField().getDataType());

                    // The field's full JSON is embedded as a string, indented by three spaces per
                    // level.
                    JSONHelper.setString(props, "i_json", top.toString(3));


                    JSONHelper.setBoolean(props, "shared", container.share());

                    // The project comes from the current workspace user, not from the container.
                    JSONHelper.setString(props, "i_project", JWorkspace.getInstance().getJUser().getCurrentProjectName());


                    fieldPropsUploadFinished.postValue(JNetworkHelper.getInstance().uploadieldProps(props));

                } catch (Exception e) {
                    fieldPropsUploadFinished.postValue(JResult.getError(e.getLocalizedMessage()));
                }
            }
        });

        startThread(thread);
    }


    /**
     * Only the container is passed in; the lookup and its result come from JNetworkHelper.
     */
    public void checkLayerPropsExisting(JFieldContainer container) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                fieldPropsExisting.postValue(JNetworkHelper.isFieldPropExisting(container));

            }
        });

        startThread(thread);
    }


    public JMapLayer getMapLayer() {
        return mapLayer;
    }

    public List<JField> getFullFieldList() {
        return fullFieldList;
    }

    public List<JField> getFieldList() {
        return fieldList;
    }

    public List<JSpinnerItem<String>> getDatatypeList() {
        return datatypeList;
    }
}
