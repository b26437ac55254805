/*
 * Backs an attribute-editing screen for one map feature. loadData, on a background thread, walks
 * the layer's fields and prepares pick lists and value maps from the stored feature, a pending
 * offline transaction or field defaults, then posts loadingFinished. saveElement, on the
 * application's thread handler, writes changed geometry into the attributes, then saves through
 * the Spatialite datasource, the external database helper, the local transaction store or WFS
 * depending on the layer, and posts the outcome to savingFinished. setEditElement must be called
 * before either, since both dereference editElement.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.elements;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.StringVariantMap;
import com.carto.layers.VectorLayer;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JSpatialiteDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValue;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValueContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.TransactionDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWpsParser;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ElementEditModel extends JViewModel {
    private JEditElement editElement;
    /**
     * Gets one result posted per completed save, from a worker thread through postValue.
     */
    public MutableLiveData<JResult> savingFinished;
    /**
     * Starts false and is posted true once loadData has gone through every field.
     */
    public MutableLiveData<Boolean> loadingFinished;
    private JTask jTask;
    private JComponentContainer editedContainer;
    private List<JSpinnerItem<JProject>> projectPickList;
    private List<JSpinnerItem<String>> categoryList;
    private List<JSpinnerItem<String>> statusList;
    private List<JSpinnerItem<String>> userList;

    /**
     * Opened by loadData for DB layers and reused by saveElement, which opens it itself if
     * loadData never did.
     */
    private ExternalDbHelper externalDbHelper;

    /**
     * Starts false; loadData sets it true for new elements, and the view can set it through the
     * boolean overload.
     */
    private boolean hasZoomed;

    public boolean hasZoomed() {
        return hasZoomed;
    }

    public void hasZoomed(boolean hasZoomed) {
        this.hasZoomed = hasZoomed;
    }

    /**
     * Once set by saveAsTransaction it stays set for this model; it only affects non-DB layers,
     * whose save then goes to the local transaction store instead of WFS.
     */
    private boolean saveAsTransaction;

    public ElementEditModel(){
        hasZoomed=false;
        saveAsTransaction=false;
        loadingFinished=new MutableLiveData<>(false);
        savingFinished=new MutableLiveData<>();
    }
    public void saveAsTransaction(){
        saveAsTransaction=true;
    }

    public JEditElement getEditElement() {
        return editElement;
    }

    public void setEditElement(JEditElement editElement) {
        this.editElement = editElement;
    }

    public void loadData() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StringVariantMap map = editElement.getMap();
                JMapLayer mapLayer = editElement.getMapLayer();

                if (mapLayer.getLayerType().equalsIgnoreCase("DB")) {
                    // The database file is the layer URL resolved against the app's external
                    // database directory.
                    externalDbHelper = ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(), mapLayer.getUrl()).getAbsolutePath());
                }

                // The signed-in user's email is the fallback for empty user fields below.
                String username = JWorkspace.getInstance().getJUser().getEmail();
                JSONObject joEditElementJsonData = null;
                // With a pending transaction loaded, its stored feature JSON, not the feature map,
                // supplies current values for input type 5 fields.
                if (editElement.loadTransAction()) {
                    joEditElementJsonData = JSONHelper.getJSONObjectFromString(editElement.getPendingTransaction().get("trans_feature"));
                }
                // Load data
                boolean bOkToLoadPicklists = true;
                for (JField k : editElement.getMapLayer().getFieldList()) {
                    // Fields of data type 8 and hidden fields get no pick list or value map.
                    if (k.getDataType() == 8) {
                        continue;
                    }
                    if (!k.isVisible()) {
                        continue;
                    }
                    if (k.getInputType() == 5) {
                        // Current value order: transaction JSON if loaded and it has the field,
                        // else the stored value of an existing feature, else the field default; a
                        // loaded transaction lacking the field keeps the default even for existing
                        // features.
                        String currentValue = k.getDefaultValue();
                        if (joEditElementJsonData != null) {
                            if (joEditElementJsonData.has(k.getFieldName())) {
                                currentValue = JSONHelper.getString(joEditElementJsonData, k.getFieldName());
                            }
                        } else {
                            if (!editElement.isNew()) {
                                if (editElement.getMap().has_key( k.getFieldName())) {
                                    currentValue = editElement.getMap().get(k.getFieldName()).getString();
                                }
                            }
                        }
                        if (bOkToLoadPicklists) {
                            final List<JSpinnerItem<String>> fieldPickList;
                            final JResult result;
                            // Distinct values come from the external database for DB layers and
                            // from the WPS parser otherwise.
                            if (mapLayer.getLayerType().equalsIgnoreCase("DB")) {
                                result = externalDbHelper.getDistinctValues(mapLayer, k,null);
                            } else {
                                result = JWpsParser.getDistinctValues(mapLayer, k,null);
                            }
                            // A failed query leaves this field with a null pick list.
                            if (result.isError()) {
                               fieldPickList = null;
                               bOkToLoadPicklists = false;
                            } else {
                                JDistinctValueContainer distinctValueContainer = (JDistinctValueContainer) (result.getResultObject());

                                fieldPickList = new ArrayList<>();
                                boolean defaultValueFound = false;
                                for (JDistinctValue item : distinctValueContainer.getDistinctValues()) {
                                    if (item.getValue().equals(currentValue)) {
                                        defaultValueFound = true;
                                    }
                                    fieldPickList.add(new JSpinnerItem<>(item.getValue(), null));
                                }
                                // A current value outside the distinct values is put first: values
                                // A,B with current C give C,A,B, while current A gives A,B.
                                if (!defaultValueFound) {
                                    fieldPickList.add(0, new JSpinnerItem(currentValue, false));
                                }
                            }
                            k.setFieldPicklist(fieldPickList);
                        }
                        continue;
                    }
                    if (k.getInputType() == 7) {
                        // Types 7 and 2 receive the stored string, or null when the key is
                        // missing, plus whether the element is new.
                        k.createFieldValueMap(map.has_key(k.getFieldName()) ? map.get(k.getFieldName()).getString() : null, editElement.isNew());
                        continue;
                    }
                    if (k.getInputType() == 2) {
                        // PICKER
                        k.createFieldPickList(map.has_key(k.getFieldName()) ? map.get(k.getFieldName()).getString() : null, editElement.isNew());
                        continue;
                    }
                    if (k.getInputType() == 8) {
                        // USER
                        String userName;
                        // An existing feature uses its stored user, a new one the field default;
                        // an empty result in either case falls back to the signed-in email, e.g.
                        // an empty default gives the current user's email.
                        if (!editElement.isNew()) {
                            if (map.has_key(k.getFieldName())) {
                                userName = map.get(k.getFieldName()).getString();
                                if (userName.isEmpty()){
                                    userName=username;
                                }
                            } else {
                                userName = username;
                            }
                        } else {
                            userName = k.getDefaultValue();
                            if (userName.isEmpty()){
                                userName=username;
                            }
                        }
                        k.setFieldPicklist(J2MDbHelper.getInstance().getUserList(userName));
                        continue;
                    }
                    if (k.getInputType() == 15) {
                        // Starts empty, so new features, missing keys and unparseable stored JSON
                        // all leave the sub-fields with no current value.
                        JSONObject joAttributeJsonData = new JSONObject();
                        if (!editElement.isNew()) {
                            if (map.has_key(k.getFieldName())) {
                                try {
                                    joAttributeJsonData = new JSONObject(map.get(k.getFieldName()).getString());
                                } catch (Exception ex) {
                                }
                            }
                        }
                        // Only sub-fields of input type 2 and 7 are prepared, with the same rules
                        // as top-level fields.
                        for (JField j : k.getFreshJsonFieldList()) {
                            if (j.getInputType() == 2) {
                                j.createFieldPickList(joAttributeJsonData.has(j.getFieldName()) ? JSONHelper.getString(joAttributeJsonData, j.getFieldName(), null)  : null, editElement.isNew());
                                continue;
                            }
                            if (j.getInputType() == 7) {
                                j.createFieldValueMap(joAttributeJsonData.has(j.getFieldName()) ? JSONHelper.getString(joAttributeJsonData, j.getFieldName(), null) : null, editElement.isNew());
                            }
                        }
                    }
                }
                if (editElement.isNew()) {
                    hasZoomed=true;
                }
                // postValue because this runs off the main thread; observers learn here that the
                // fields are ready.
                loadingFinished.postValue(true);
            }
        });
        startThread(thread);
    }



    public JComponentContainer getContainerToReturn(){
        return editedContainer;
    }

    public void saveElement(){
         // The save runs on the application's thread handler and reports only through
         // savingFinished.
         JApplication.instance.getThreadHandler().post(new Runnable() {
               @Override
               public void run() {
                   // Geometry is written only for layers with a geometry type and only when it
                   // changed; no geometries gives an empty string, otherwise WKT for DB layers and
                   // GML for the others, stored under the layer's geometry column.
                   if (!editElement.getMapLayer().getGeometryType().isEmpty()){
                       if (editElement.hasGeometryChanged()){
                           String geometry;
                           if (editElement.getGeometryCount()<=0){
                               geometry = "";
                           }else {
                               if (editElement.getMapLayer().getLayerType().equals("DB")) {
                                   geometry = GeometryHelper.getWktString(editElement.getElements(), editElement.getMapLayer().getGeometryType());
                               } else {
                                   geometry = GeometryHelper.getGMLGeometry(editElement.getElements(), editElement.getMapLayer().getGeometryType());
                               }
                           }
                           editElement.setAttribute(editElement.getMapLayer().getGeometryColumn(),geometry);
                       }
                   }

                   // Any attribute change on an existing feature forces a save; new features rely
                   // on the update flag already being set.
                   if (!editElement.isNew() && editElement.hasChanges()) {
                       editElement.setUpdateRequired(true);
                   }

                   // Defaults to success, so when nothing needs saving no write happens, yet a
                   // pending transaction is still removed and success is posted.
                   JResult result = JResult.getSuccessObject(null);
                   if (editElement.isUpdateRequired()) {
                       JMapLayer mapLayer=editElement.getMapLayer();
                       if (mapLayer.getLayerType().equals("DB")) {
                           // Spatial DB layers save through the Spatialite datasource behind the
                           // rendered vector layer, non-spatial ones through the external database
                           // helper.
                           if (!editElement.getMapLayer().getGeometryType().isEmpty()) {
                               result = ((JSpatialiteDatasource)((VectorLayer) mapLayer.getMapLayer()).getDataSource()).saveFeature(editElement);
                           } else {
                               if (externalDbHelper == null) {
                                   externalDbHelper = ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(), mapLayer.getUrl()).getAbsolutePath());
                               }
                               result = externalDbHelper.saveFeature(editElement);
                           }
                       } else {
                           // Transaction mode stores the edit locally and returns early, so it
                           // neither removes a pending transaction nor records the last quick
                           // button layer.
                           if (saveAsTransaction){
                               TransactionDbHelper.getInstance().insertTransaction(editElement, JApplication.instance.getString(R.string.msg_savedbyuser), JWorkspace.getInstance().getjUser());
                               savingFinished.postValue(JResult.getSuccessObject(null));
                               return;
                           }else {
                               result = JWfsParser.saveFeature(editElement);
                           }
                       }
                   }
                   // A successful save makes the pending transaction obsolete, so it is deleted
                   // and detached from the element.
                   if (!result.isError()) {
                       if (editElement.loadTransAction()) {
                           TransactionDbHelper.getInstance().deleteTransaction(editElement);
                           editElement.loadTransAction(null);
                       }
                   }
                   // Recorded for new elements whether or not the save failed.
                   if (editElement.isNew()) {
                       JMapSettings.getInstance().setLastQuickButtonLayer(editElement.getMapLayer().getUuid());
                   }

                   savingFinished.postValue(result);
               }
           });
    }

    public void saveTransaction(){

    }

    public List<JSpinnerItem<String>> getCategoryList() {
        return categoryList;
    }

    public List<JSpinnerItem<String>> getStatusList() {
        return statusList;
    }

    public List<JSpinnerItem<String>> getUserList() {
        return userList;
    }

    public List<JField> getFieldList(){return editElement.getMapLayer().getFieldList();}

    /**
     * Stores the element in the transaction store with the given text and the current user, then
     * reports success without writing to the layer.
     */
    public void saveTransaction(String transaction) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                TransactionDbHelper.getInstance().insertTransaction(editElement, transaction, JWorkspace.getInstance().getjUser());
                savingFinished.postValue(JResult.getSuccessObject(null));
            }
        });
    }
}
