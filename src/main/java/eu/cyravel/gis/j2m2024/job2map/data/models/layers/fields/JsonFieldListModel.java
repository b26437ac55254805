/*
 * Loads, edits and saves the nested field list held inside one JField, mirroring the layer-level
 * field list model. loadFieldList builds the full list, a working copy, an unchecked picklist and
 * the datatype list on a worker thread, then posts fieldListLoaded. changeFieldAliases edits the
 * selected JField objects in place. save serialises them in order back into the parent field. Both
 * must wait until loading has finished.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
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

public class JsonFieldListModel extends JViewModel {

    private final JMapLayer mapLayer;
    /**
     * The parent field that owns the nested list; loadFieldList reads its list and save writes it
     * back.
     */
    private final JField field;
    private int infoNumber;

    public MutableLiveData<Boolean> fieldListLoaded = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> fieldListSaved = new MutableLiveData<>(false);
    public MutableLiveData<JResult> fieldPropsExisting = new MutableLiveData<>();
    public MutableLiveData<JResult> fieldPropsUploadFinished = new MutableLiveData<>();

    public MutableLiveData<Boolean> fieldPropsChanged = new MutableLiveData<>(false);



    private List<JField> fullFieldList;
    private List<JField> fieldList;

    private List<JCheckedSpinnerItem<JField>> fieldPicklist;
    private List<JSpinnerItem<String>> datatypeList;


    public JsonFieldListModel(JMapLayer mapLayer, JField field) {
        this.mapLayer = mapLayer;
        this.field = field;
    }

    public void loadFieldList() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call rebuilds every list from the parent field, which drops earlier
                // picklist selections.
                fullFieldList = field.getFreshJsonFieldList();
                fieldList = new ArrayList<JField>(fullFieldList);

                fieldPicklist = new ArrayList<JCheckedSpinnerItem<JField>>();
                // The loop variable shadows the member field, so each entry wraps a nested field
                // and not the parent.
                for (JField field : fullFieldList) {
                    fieldPicklist.add(new JCheckedSpinnerItem<JField>(field.getFieldAlias(), field, false));
                }

                // Unlike the layer model, this list is always built, with label resources paired
                // with codes 1, 2, 3 and 7.
                datatypeList = new ArrayList<JSpinnerItem<String>>();

                datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_text), 1));
                datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_integer), 2));
                datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_numeric), 3));
                datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_boolean), 7));

                fieldListLoaded.postValue(true);
            }
        });

        startThread(thread);
    }

    public List<JCheckedSpinnerItem<JField>> getFieldPicklist() {
        return fieldPicklist;
    }

    /**
     * Works the same way as the layer version. Underscores and dashes are stripped first, then
     * everyWord takes precedence over onlyFirstLetter, and only entries whose checkbox is selected
     * are changed.
     */
    public void changeFieldAliases(boolean onlyFirstLetter, boolean everyWord, boolean removeUnderscoreAndDash) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // fieldPicklist is null until loadFieldList has finished, and iterating it then
                // throws.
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
                            newName = StringUtils.capitalize(newName);
                        }

                        field.setFieldAlias(newName);
                        item.setText(newName);
                    }
                }
                // Posted even if nothing was selected, so observers simply refresh.
                fieldPropsChanged.postValue(true);
            }
        });

        startThread(thread);

    }


    /**
     * Numbers the nested fields 1, 2, 3 and so on under vf_order_id, in fullFieldList order, and
     * stores the array in the parent field.
     */
    public void save() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                JSONArray array = new JSONArray();

                int counter = 1;

                // The loop variable shadows the member field only inside this loop.
                for (JField field : fullFieldList) {

                    JSONObject object = field.getObject();

                    JSONHelper.setInteger(object, "vf_order_id", counter);

                    array.put(object);

                    counter++;

                }

                // Outside the loop, field refers again to the member parent field, which receives
                // the rebuilt array.
                field.setJsonFieldList(array);

                fieldListSaved.postValue(true);

            }

        });

        startThread(thread);

    }

    public JField getField() {
        return field;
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
