/*
 * Builds the list of stored edit transactions for the current user and links each one to a map
 * layer, then opens or deletes single transactions; all of this work runs on background threads,
 * and results are posted as JResult through LiveData. loadData matches each transaction first by
 * layer UUID among the map model's vector layers, then among the workspace's non-active vector
 * layers. After that it matches by a quoted key made of URL, layer name, geometry column and
 * geometry type, preferring an active layer and a matching layer type. Matches on non-active
 * layers ask the map model to create a layer, and a transaction with no match is kept without a
 * layer.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.elements;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTransaction;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.TransactionDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TransactionListModel extends JViewModel {

    /**
     * Raw rows from the transaction database, one map of column name to value per transaction.
     */
    private List<HashMap<String, String>> transactionMapList;
    /**
     * Rebuilt by each loadData call and returned by getTransactionList.
     */
    private List<JTransaction> transactionList;

    public MutableLiveData<JResult> onLoadingFinished = new MutableLiveData<>();
    public MutableLiveData<JResult> prepareTransactionFinished = new MutableLiveData<>();

    public MutableLiveData<JResult> onDeleteResult = new MutableLiveData<>();

    public TransactionListModel() {
    }


    public void loadData(MapModel mapModel){

        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new list is assigned before the rows are read, replacing the one from any
                    // earlier load.
                    transactionList = new ArrayList<>();
                    transactionMapList = TransactionDbHelper.getInstance().getTransactionList(JWorkspace.getInstance().getJUser());
                    HashMap<String, JMapLayer> activeVectorLayerMap = new HashMap<>();
                    // These three maps stay null until a transaction needs them, so a load where
                    // every transaction matches an active layer by UUID never queries the
                    // workspace or builds URL keys.
                    HashMap<String, JMapLayer> activeLayerUrlNameMap = null;
                    HashMap<String, JMapLayer> foregroundVectorLayerMap = null;
                    HashMap<String, JMapLayer> foregroundLayerUrlNameMap = null;

                    for(JMapLayer jMapLayer : mapModel.getVectorLayerList()){
                        activeVectorLayerMap.put(jMapLayer.getUuid(),jMapLayer);
                    }



                    for(HashMap<String, String> map :transactionMapList){
                        String layerUuid = map.get("trans_layer_uuid");


                        // A UUID match only counts when the active layer is a vector layer;
                        // otherwise the transaction falls through to the later checks.
                        if(activeVectorLayerMap.containsKey(layerUuid) && activeVectorLayerMap.get(layerUuid).isVector()){
                            transactionList.add(new JTransaction(activeVectorLayerMap.get(layerUuid),map,true));
                            continue;
                        }

                        if(foregroundVectorLayerMap == null){
                            foregroundVectorLayerMap = JWorkspace.getInstance().getNoneActiveVectorLayerMap();
                        }

                        if(foregroundVectorLayerMap.containsKey(layerUuid)){
                            JMapLayer foregroundLayer = foregroundVectorLayerMap.get(layerUuid);
                            // A non-active layer found by UUID gets a temporary transaction layer
                            // in the map model before the transaction is bound to it.
                            mapModel.createTransactionTempLayer(foregroundLayer);
                            transactionList.add(new JTransaction(foregroundLayer,map,true));
                            continue;
                        }

                        if(activeLayerUrlNameMap == null){
                            activeLayerUrlNameMap = new HashMap<>();
                            for(JMapLayer jMapLayer : activeVectorLayerMap.values()){
                                activeLayerUrlNameMap.put(getUrlName(jMapLayer),jMapLayer);
                            }
                        }

                        // The layer as stored with the transaction, parsed from its trans_layer
                        // JSON, supplies the URL key and layer type for the remaining matches.
                        JMapLayer activeLayerFromMapsEditorJson = new JMapLayer(JSONHelper.getJSONObjectFromString(map.get("trans_layer")));
                        String activeLayerFromMapsEditorJsonUrlName = getUrlName(activeLayerFromMapsEditorJson);


                        // The first key-based match is an active layer with the same key and the
                        // same layer type.
                        if(activeLayerUrlNameMap.containsKey(activeLayerFromMapsEditorJsonUrlName) && activeLayerUrlNameMap.get(activeLayerFromMapsEditorJsonUrlName).getLayerType().equals(activeLayerFromMapsEditorJson.getLayerType())){
                            transactionList.add(new JTransaction(activeLayerUrlNameMap.get(activeLayerFromMapsEditorJsonUrlName),map,true));
                            continue;
                        }


                        if(foregroundLayerUrlNameMap == null){
                            foregroundLayerUrlNameMap = new HashMap<>();
                            // Built from foregroundVectorLayerMap, which the UUID step has already
                            // loaded by this point.
                            for(JMapLayer jMapLayer : foregroundVectorLayerMap.values()){
                                foregroundLayerUrlNameMap.put(getUrlName(jMapLayer),jMapLayer);
                            }
                        }

                        // If a non-active layer has the same URL name but a different layer type,
                        // the fallbacks below bind the transaction.
                        if(foregroundLayerUrlNameMap.containsKey(activeLayerFromMapsEditorJsonUrlName)){
                            JMapLayer foregroundLayerFromMapsEditorJson = foregroundLayerUrlNameMap.get(activeLayerFromMapsEditorJsonUrlName);
                            if(foregroundLayerFromMapsEditorJson.getLayerType().equals(activeLayerFromMapsEditorJson.getLayerType())) {
                                // Unlike the UUID case, a key match on a non-active layer creates
                                // a regular layer through createLayer.
                                mapModel.createLayer(foregroundLayerFromMapsEditorJson);
                                transactionList.add(new JTransaction(foregroundLayerFromMapsEditorJson, map, true));
                                continue;
                            }
                        }

                        // A URL name that matches only with a different layer type binds the
                        // transaction to that layer, an active one before a non-active one.
                        if(activeLayerUrlNameMap.containsKey(activeLayerFromMapsEditorJsonUrlName)){
                            transactionList.add(new JTransaction(activeLayerUrlNameMap.get(activeLayerFromMapsEditorJsonUrlName),map,true));
                            continue;
                        }

                        if(foregroundLayerUrlNameMap.containsKey(activeLayerFromMapsEditorJsonUrlName)){
                            JMapLayer foregroundLayerFromMapsEditorJson = foregroundLayerUrlNameMap.get(activeLayerFromMapsEditorJsonUrlName);
                            mapModel.createLayer(foregroundLayerFromMapsEditorJson);
                            transactionList.add(new JTransaction(foregroundLayerFromMapsEditorJson,map,true));
                            continue;
                        }


                        // No layer matched, so the transaction is kept and built from its row
                        // alone.
                        transactionList.add(new JTransaction(map));
                    }

                    onLoadingFinished.postValue(JResult.getSuccessObject(transactionList));

                }catch (Exception e){

                    // Any failure, such as an unparsable row, posts the error instead of the list.
                    onLoadingFinished.postValue(JResult.getError(e));
                }

            }
        }));

    }



    private String getUrlName(JMapLayer jMapLayer){
        // Each part is wrapped in double quotes before joining so that part boundaries stay
        // distinct: URL a with name bc gives "a""bc", while URL ab with name c gives "ab""c". A
        // null part becomes the text null inside quotes.
        return dq(jMapLayer.getUrl()) + dq(jMapLayer.getLayerName()) + dq(jMapLayer.getGeometryColumn()) + dq(jMapLayer.getGeometryType());
    }

    private String dq(String value){
        return "\"" + value + "\"";
    }



    /**
     * The posted result is the fetched feature with the transaction applied, the error from the
     * metadata request, or the transaction itself when the row has no trans_fid; the result object
     * is therefore a JVectorElement or a JTransaction depending on the case.
     */
    public void openTransaction(JTransaction jTransaction){

        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                JVectorElement element;
                String fid = jTransaction.getMapValue("trans_fid");

                if(fid != null){
                    // Fetches the feature with this fid from the transaction's layer, styled with
                    // the flash style from the map settings.
                    JResult pm = JWfsParser.getMetaData(jTransaction.getjMapLayer(),fid, JMapSettings.getInstance().getFlashStyle());
                    if(pm.isError()){
                        prepareTransactionFinished.postValue(pm);
                        return;
                    }else{
                        element = (JVectorElement)pm.getResultObject();
                    }
                }else{
                    prepareTransactionFinished.postValue(JResult.getSuccessObject(jTransaction));
                    return;
                }
                // The stored transaction values are applied on top of the fetched feature.
                element.loadTransAction(jTransaction.getTransactionMap());
                prepareTransactionFinished.postValue(JResult.getSuccessObject(element));
            }
        }));
    }



    /**
     * Deletes the row from the transaction database and posts the same transaction back on
     * success; a failure posts the exception instead.
     */
    public void deleteTransAction(JTransaction jTransaction){
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TransactionDbHelper.getInstance().deleteTransaction(jTransaction);
                    onDeleteResult.postValue(JResult.getSuccessObject(jTransaction));
                }catch (Exception e){
                    onDeleteResult.postValue(JResult.getError(e));
                }

            }
        }));
    }




    /**
     * Returns the list from the most recent load, or null if no load has started.
     */
    public List<JTransaction> getTransactionList() {
        return transactionList;
    }
}
