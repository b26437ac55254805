package eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields;

import android.icu.util.TimeZone;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValue;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValueContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWpsParser;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Data model used to display and edit field representation values
 */
public class EditFieldModel extends JViewModel {

    //<editor-fold defaultstate="collapsed" desc="Member Variables">
    /**
     * This variable indicates when the loading process has been finished
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);

    /**
     * List containing all defined authentications
     */
    private List<JSpinnerItem<String>> authPicklist;

    /**
     * Currently loaded field
     */
    private JField field;

    /**
     * Current layer of the field
     */
    private final JMapLayer mapLayer;

    /**
     * List containing all time zones
     */
    private List<JSpinnerItem<TimeZone>> timeZoneList;


    /**
     * List containing all input types
     */
    private List<JSpinnerItem<Integer>> widgetList;

    /**
     * List containing all layers
     */
    private List<JSpinnerItem<JMapLayer>> layerList;

    /**
     * Hash map with value fields for every layer
     */
    private HashMap<JMapLayer, List<JSpinnerItem<JField>>> valueFieldMap;

    /**
     * Hash map with description fields for every layer
     */
    private HashMap<JMapLayer, List<JSpinnerItem<JField>>> descriptionFieldMap;

    /**
     * List holding the new value map fields
     */
    private JDistinctValueContainer valueMapList;

    /**
     * List with distinct values and backup values
     */
    private JDistinctValueContainer pickList;

    /**
     * Indicator to check if the new field will become a new field that needs to be created in the DB
     */
    private boolean isNew = false;

    /**
     * Set true just before the distinct value thread starts and false before its result is posted.
     * An observer of distinctValues therefore already sees it as false.
     */
    public AtomicBoolean threadRunning = new AtomicBoolean(false);
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Init">
    /**
     * Constructor creating a field edit view model with the given arguments.
     *
     * @param layer   layer holding the field
     * @param jField  field that was selected to be edited
     */
    public EditFieldModel(JMapLayer layer, JField jField) {
        // field may be null. loadVtData then creates a new field and marks it as new.
        this.field = jField;
        this.mapLayer = layer;
    }

    public JField getJField() {
        return field;
    }


    public JMapLayer getMapLayer() {
        return mapLayer;
    }


    /**
     * Checks if there are layers found that can be used as a relation
     */
    public boolean canUseRelationValues() {
        // layerList exists only after loadVtData or loadFieldData has run. It holds only layers
        // that have at least one value field.
        return layerList.size() != 0;
    }


    /**
     * This will return the time zone list
     *
     * @return time zone list
     */
    public List<JSpinnerItem<TimeZone>> getTimeZoneList() {
        return timeZoneList;
    }


    /**
     * This will return the widget list
     *
     * @return rendering and input options
     */
    public List<JSpinnerItem<Integer>> getWidgetList() {
        return widgetList;
    }


    /**
     * This method will return the value map list
     *
     * @return pairs of distinct values and backup values
     */
    public JDistinctValueContainer getValueMapList() {
        return valueMapList;
    }


    /**
     * This method will set the list for the value map and return it
     *
     * @return pairs of distinct values and backup values
     */
    public JDistinctValueContainer getValueMapList(JDistinctValueContainer valueMapList) {
        // Stores the given container and returns the same instance, so it can be assigned and used
        // in one call.
        this.valueMapList = valueMapList;
        return valueMapList;
    }

    /**
     * This method will set the list for the picklist and return it
     *
     * @return list with possible distinct backup values
     */
    public JDistinctValueContainer getPickList(JDistinctValueContainer pickList) {
        this.pickList = pickList;
        return pickList;
    }

    /**
     * This method will return the list with possible backup values
     *
     * @return list with possible backup values
     */
    public JDistinctValueContainer getPickList() {
        return pickList;
    }



    /**
     * Returns the list of layers usable as a relation
     *
     * @return layer list
     */
    public List<JSpinnerItem<JMapLayer>> getLayerList() {
        return layerList;
    }


    /**
     * Returns the value field list of the layer
     *
     * @param layer layer to get list from
     * @return field list of the layer
     */
    public List<JSpinnerItem<JField>> getValueFieldList(JMapLayer layer) {
        // Returns null for a layer not in layerList, such as raster WMS layers, the edited layer
        // itself, or layers without a matching value field.
        return valueFieldMap.get(layer);
    }


    /**
     * Returns the description field list of the layer
     *
     * @param layer layer to get list from
     * @return field list of the layer
     */
    public List<JSpinnerItem<JField>> getDescriptionFieldList(JMapLayer layer) {
        return descriptionFieldMap.get(layer);
    }


    /**
     * This method will indicate if the field needs to be created
     */
    public boolean isNew() {
        return isNew;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Methods">
    public void loadVtData(LayerListModel layerListModel) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing field means a new one is being created. isNew tells the caller it
                // still has to be created in the DB.
                if (field == null) {
                    isNew = true;
                    field = new JField();
                    jQuery = new JQuery("", "");
                } else {
                    // An existing field reuses its stored query as the second JQuery argument. A
                    // new field starts with an empty query.
                    jQuery = new JQuery("", field.getVfQuery());
                }
                layerList = new ArrayList<>();
                valueFieldMap = new HashMap<>();
                descriptionFieldMap = new HashMap<>();

                for (JMapLayer layer : layerListModel.getFullLayerList()) {

                    String type = layer.getLayerType();
                    if (type.equals("WMS") ||
                        type.equals("WFS") ||
                        type.equals("DB")) {

                        // Raster WMS layers and the layer being edited are never offered as
                        // relation sources.
                        if ((type.equals("WMS") && !layer.isVector()) ||
                            (layer.getUuid().equals(mapLayer.getUuid()))) {
                            continue;
                        }
                        List<JSpinnerItem<JField>> valueFields = new ArrayList<>();
                        List<JSpinnerItem<JField>> descriptionFields = new ArrayList<>();
                        List<JField> fieldList = layer.getFieldList();

                        // Add every value and description field to the list
                        for (JField field : fieldList) {
                            // In this loader every field of the layer is offered both as value and
                            // as description field, with no data type filter.
                            valueFields.add(new JSpinnerItem<>(field.getFieldAlias(), field));
                            descriptionFields.add(new JSpinnerItem<>(field.getFieldAlias(), field));
                        }
                        // A layer is listed only if it has fields. This keeps layerList,
                        // valueFieldMap and descriptionFieldMap in step.
                        if (valueFields.size() > 0) {
                            layerList.add(new JSpinnerItem<>(layer.getLegendName(), layer));
                            valueFieldMap.put(layer, valueFields);
                            descriptionFieldMap.put(layer, descriptionFields);
                        }
                    }
                }
                authPicklist = JAuthManager.getInstance().getAuthPicklist();
                createVtInputTypeList();

                timeZoneList = new ArrayList<>();

                // Create time zone list
                String[] zones = TimeZone.getAvailableIDs();
                // One entry per ID from TimeZone.getAvailableIDs, labelled with that ID. The list
                // is then sorted by ID so the spinner shows zones alphabetically.
                for( String zone : zones){
                    TimeZone timeZone = TimeZone.getTimeZone(zone);
                    timeZoneList.add(new JSpinnerItem<>(zone, timeZone));
                }

                // Sort the list by time zone IDs
                Collections.sort(timeZoneList, (o1, o2) -> o1.getContent().getID().compareTo(o2.getContent().getID()));

                // Create the array list with previously given value map and given backup values
                valueMapList = field.getPicklistContainer();
                List<JDistinctValue> elementList = new ArrayList<>();
                JSONArray jsonValueMap = field.getValueMap();

                for (int i = 0; i < jsonValueMap.length(); i++) {
                    elementList.add(new JDistinctValue(JSONHelper.getObjectFromArray(jsonValueMap, i)));
                }
                // The field's own picklist container now holds the entries parsed from the field's
                // value map JSON, one JDistinctValue per array element.
                valueMapList.setValues(elementList);
                // Posted only after every list is assigned, so observers never read a half-built
                // model.
                loadingFinished.postValue(true);
            }
        }));
    }

    /**
     * This loader will create the input type list and fill it with all necessary values
     */
    public void loadFieldData(LayerListModel layerListModel) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                layerList = new ArrayList<>();
                valueFieldMap = new HashMap<>();
                descriptionFieldMap = new HashMap<>();

                for (JMapLayer layer : layerListModel.getFullLayerList()) {
                    // Check layer type
                    String type = layer.getLayerType();
                    if (type.equals("WMS") ||
                        type.equals("WFS") ||
                        type.equals("DB")) {

                        if ((type.equals("WMS") && !layer.isVector()) ||
                            (layer.getUuid().equals(mapLayer.getUuid()))) {
                            continue;
                        }
                        // fieldType is the data type of the field being edited. Inside the loop,
                        // field is the candidate field of the relation layer.
                        int fieldType = field.getDataType();
                        List<JSpinnerItem<JField>> valueFields = new ArrayList<>();
                        List<JSpinnerItem<JField>> descriptionFields = new ArrayList<>();
                        List<JField> fieldList = layer.getFieldList();

                        // Check all fields and add them to the value or description field list
                        for (JField field : fieldList) {
                            if (EditFieldModel.this.field.getDataType() == 8) {
                                continue;
                            }
                            // Every candidate is a description field. Only value fields are
                            // filtered by data type.
                            descriptionFields.add(new JSpinnerItem<>(field.getFieldAlias(), field));
                            // Type 1 accepts candidates of any type, and type 3 accepts candidates
                            // of type 3 or 2. Any other type needs an exact match, e.g. type 5
                            // only pairs with type 5.
                            if (fieldType == 1) {
                                valueFields.add(new JSpinnerItem<>(field.getFieldAlias(), field));
                            } else if (fieldType == 3) {
                                if (field.getDataType() != 3 &&
                                    field.getDataType() != 2) {
                                    continue;
                                }
                                valueFields.add(new JSpinnerItem<>(field.getFieldAlias(), field));
                            } else if (field.getDataType() == fieldType) {
                                valueFields.add(new JSpinnerItem<>(field.getFieldAlias(), field));
                            }
                        }
                        // Layers with no matching value field are left out entirely, even if they
                        // have description fields.
                        if (valueFields.size() > 0) {
                            layerList.add(new JSpinnerItem<>(layer.getLegendName(), layer));
                            valueFieldMap.put(layer, valueFields);
                            descriptionFieldMap.put(layer, descriptionFields);
                        }
                    }
                }
                createInputTypeList();
                timeZoneList = new ArrayList<>();

                // Create time zone list
                String[] zones = TimeZone.getAvailableIDs();
                for( String zone : zones){
                    TimeZone timeZone = TimeZone.getTimeZone(zone);
                    timeZoneList.add(new JSpinnerItem<>(zone, timeZone));
                }
                // Sort the list by time zone IDs
                Collections.sort(timeZoneList, (o1, o2) -> o1.getContent().getID().compareTo(o2.getContent().getID()));
                authPicklist = JAuthManager.getInstance().getAuthPicklist();

                // Create the array list with previously given value map and given backup values
                valueMapList = EditFieldModel.this.field.getPicklistContainer();
                List<JDistinctValue> elementList = new ArrayList<>();
                JSONArray jsonValueMap = field.getValueMap();
                for (int i = 0; i < jsonValueMap.length(); i++) {
                    elementList.add(new JDistinctValue(JSONHelper.getObjectFromArray(jsonValueMap, i)));
                }
                valueMapList.setValues(elementList);

                // Create the array list with previously given distinct values and given backup values
                pickList = field.getPicklistContainer();
                elementList = new ArrayList<>();
                JSONArray picklist = field.getPicklist();
                for (int i = 0; i < picklist.length(); i++) {
                    elementList.add(new JDistinctValue(JSONHelper.getObjectFromArray(picklist, i)));
                }
                pickList.setValues(elementList);
                loadingFinished.postValue(true);
            }
        }));
    }


    /**
     * This method will create a list with all available list options
     */
    private void createVtInputTypeList() {
        // This list does not depend on the field's data type. It offers no checkbox, picklist or
        // distinct values widget, and no project or UUID widgets.
        widgetList = new ArrayList<>();

        // Description for standard input
        widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_textfield), 1));

        widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_image_preview), 9));
        widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_pdf_preview), 12));
        widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_linked_textfield), 10));
        widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_j2m_user), 8));

        widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_value_map), 7));

        widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_date_time), 3));

    }

    /**
     * Null until loadVtData has run, since only that loader assigns jQuery.
     */
    public JQuery getjQuery() {
        return jQuery;
    }

    /**
     * This method will create a list with all available list options
     */
    private void createInputTypeList() {
        widgetList = new ArrayList<>();
        // The field's data type decides which extra widgets are offered below.
        int type = field.getDataType();
        widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_textfield), 1));
        // A JSON typed field only offers text field, checkbox, picklist and value map.
        if (field.isJsonType()) {
            widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_checkbox), 4));
            widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_picklist), 2));
            widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_value_map), 7));

        } else {
            // Preview, linked text, user, project and UUID widgets are offered only for type 1.
            if (type == 1) {
                widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_image_preview), 9));
                widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_pdf_preview), 12));
                widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_linked_textfield), 10));
                widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_j2m_user), 8));
                widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_j2m_project), 14));
                widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_uuid_generator), 13));
            }
            widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_checkbox), 4));

            widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_json), 15));

            widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_picklist), 2));

            widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_value_map), 7));
            // The date/time widget is offered only for types 6, 4, 5 and 1.
            if (type == 6 || type == 4 || type == 5 || type == 1) {
                widgetList.add(new JSpinnerItem<>(getString(R.string.sp_i_date_time), 3));
            }
            // Distinct values is offered for every non-JSON field, but never in the VT list.
            widgetList.add(new JSpinnerItem<>(getString(R.string.sp_distinct_values), 5));
        }

    }


    /**
     * Returns the auth picklist
     *
     * @return auth picklist
     */
    public List<JSpinnerItem<String>> getAuthPicklist() {
        return authPicklist;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="External DB values">
    private ExternalDbHelper externalDbHelper;
    private String externalDbPath;
    public MutableLiveData<JResult> distinctValues = new MutableLiveData<>();
    private JQuery jQuery = null;

    public void loadDistinctValues(JMapLayer jMapLayer, JField viewField, JField descField) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JResult distinctResult;
                // "DB" layers are read from a local database file: the layer URL is taken as a
                // file name inside the external DB directory. Every other layer type is queried
                // through WPS.
                if (jMapLayer.getLayerType().equals("DB")) {
                    String dbPath = new File(JApplication.instance.getExternalDbDirectory(), jMapLayer.getUrl()).getAbsolutePath();
                    if (externalDbHelper  == null || !dbPath.equals(externalDbPath)) {
                        // The helper is created on the first DB request and kept while later
                        // calls on this model use the same database file.
                        externalDbHelper = ExternalDbHelper.getInstance(
                                dbPath
                        );
                        externalDbPath = dbPath;
                    }
                    distinctResult = externalDbHelper.getDistinctValues(jMapLayer, viewField, descField);
                } else {
                    distinctResult = JWpsParser.getDistinctValues(jMapLayer, viewField, descField);
                }
                threadRunning.set(false);
                distinctValues.postValue(distinctResult);
            }
        });
        // Set before the thread starts, so a check made right after this call already sees the
        // load as running.
        threadRunning.set(true);
        startThread(thread);
    }
    //</editor-fold>


}
