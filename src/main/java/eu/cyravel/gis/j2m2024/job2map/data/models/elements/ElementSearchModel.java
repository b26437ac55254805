/*
 * Runs attribute searches against one map layer and reports each outcome as a
 * JSearchResultContainer through searchFinished. The search reads a local database file for layers
 * of type "DB" and uses WFS for every other type. loadData must finish first, since it builds the
 * searchable field list and loads the layer's search settings and stored expressions, which
 * doSearch reads. A search first counts matches. No match gives an error, several matches give
 * only the count, and exactly one match leads to fetching that feature into the container.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.elements;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JSearchResultContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JSearchSettings;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ElementSearchModel extends JViewModel {

    /**
     * Starts false; loadData posts true once the field list, search settings and query list are
     * set.
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<JSearchResultContainer> searchFinished = new MutableLiveData<>();

    private final JMapLayer jMapLayer;
    private JSearchSettings jSearchSettings;

    private List<JSpinnerItem<JField>> fieldList;
    /**
     * Holds the stored search expressions from the layer's search settings; doSearch writes their
     * texts back when asked to.
     */
    private List<JSpinnerItem> queryList;

    public ElementSearchModel(JMapLayer jMapLayer) {
        this.jMapLayer = jMapLayer;
    }

    public void loadData() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                fieldList = new ArrayList<>();

                for(JField jField : jMapLayer.getFieldList()) {
                    //fields of data type 8 are not offered for searching
                    if(jField.getDataType() != 8) {
                        fieldList.add(new JSpinnerItem<JField>(jField.getFieldAlias(), jField));
                    }
                }

                jSearchSettings = jMapLayer.getSearchSettings();
                // queryList and jSearchSettings are null until this runs, and doSearch
                // dereferences both.
                queryList = jSearchSettings.getLastExpressions();

                loadingFinished.postValue(true);
            }
        }));
    }

    /**
     * When addToExpressions is set, the texts of the items now in queryList are stored back into
     * the settings before the search runs. The count and fetch calls then run on the worker
     * thread, and every path ends by posting exactly one container and returning.
     */
    public void doSearch(String searchString, boolean addToExpressions) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if(addToExpressions) {
                    JSONArray jsonArray = new JSONArray();
                    // Caps the stored expressions at ten. For example, with 12 items, items 0 to 9
                    // are written and the loop breaks when maxCount reaches 10.
                    int maxCount = 0;
                    for(JSpinnerItem<?> jSpinnerItem : queryList) {
                        if(maxCount == 10) {
                            break;
                        } else {
                            jsonArray.put(jSpinnerItem.getText());//add item to json array
                            maxCount++;
                        }
                    }
                    jSearchSettings.setLastExpressions(jsonArray);
                }

                JSearchResultContainer jSearchResultContainer = new JSearchResultContainer(jMapLayer, searchString);

                if(jMapLayer.getLayerType().equals("DB")) {
                    // For DB layers, the layer url is treated as a file name inside the
                    // application's external database directory.
                    File dbFile = new File(JApplication.instance.getExternalDbDirectory(), jMapLayer.getUrl());

                    ExternalDbHelper edbh = ExternalDbHelper.getInstance(dbFile.getAbsolutePath());
                    JResult featureCountResult = edbh.getFeatureCount(jMapLayer, searchString);

                    if (featureCountResult.isError()) {
                        //Error is set in the featureCountResult object
                        jSearchResultContainer.setResult(featureCountResult);
                        searchFinished.postValue(jSearchResultContainer);
                        return;
                    } else {
                        // The count result object is unboxed as a Long; any other type would throw
                        // a ClassCastException here.
                        long count = (long) featureCountResult.getResultObject();

                        // No match gives an error result with the localized "no features found"
                        // text and no count.
                        if(count == 0) {
                            jSearchResultContainer.setResult(JResult.getError(JApplication.instance.getString(R.string.t_no_features_found)));
                            searchFinished.postValue(jSearchResultContainer);
                            return;
                        } else if(count > 1) {
                            //More than 1 feature, we only show the count
                            jSearchResultContainer.setResult(JResult.getSuccessObject(null));
                            jSearchResultContainer.setCount(count);

                            searchFinished.postValue(jSearchResultContainer);
                            return;
                        } else if(count == 1) {
                            //just one feature, we query and add it to our jSearchResultContainer object
                            JResult queryResult = edbh.getSingleFeatureFromSearch(jMapLayer, searchString);

                            if(queryResult.isError()) {
                                //Within this case, we return a successful result, but without a vector element.
                                jSearchResultContainer.setResult(JResult.getSuccessObject(null));
                                searchFinished.postValue(jSearchResultContainer);
                                return;
                            } else {
                                // In both single-feature branches the result itself is a success
                                // with a null object. The feature travels in the container's
                                // jVectorElement, together with a count of 1.
                                jSearchResultContainer.setResult(JResult.getSuccessObject(null));
                                JVectorElement jVectorElement = (JVectorElement) queryResult.getResultObject();
                                jSearchResultContainer.setjVectorElement(jVectorElement);
                                jSearchResultContainer.setCount(count);
                                searchFinished.postValue(jSearchResultContainer);
                                return;
                            }

                        } else {
                            // Reached only for a negative count, which is reported as a generic
                            // error.
                            jSearchResultContainer.setResult(JResult.getError("ERROR"));
                            searchFinished.postValue(jSearchResultContainer);
                            return;
                        }
                    }
                } else {//layer is queried via WFS
                    // The WFS branch mirrors the DB branch case for case; only the count and the
                    // single-feature fetch come from JWfsParser.
                    JResult featureCountResult = JWfsParser.getFeatureCount(jMapLayer, searchString);

                    if (featureCountResult.isError()) {
                        //Error is set in the featureCountResult object
                        jSearchResultContainer.setResult(featureCountResult);
                        searchFinished.postValue(jSearchResultContainer);
                        return;
                    } else {
                        long count = (long) featureCountResult.getResultObject();

                        if(count == 0) {
                            jSearchResultContainer.setResult(JResult.getError(JApplication.instance.getString(R.string.t_no_features_found)));
                            searchFinished.postValue(jSearchResultContainer);
                            return;
                        } else if(count > 1) {
                            //More than 1 feature, we only show the count
                            jSearchResultContainer.setResult(JResult.getSuccessObject(null));
                            jSearchResultContainer.setCount(count);

                            searchFinished.postValue(jSearchResultContainer);
                            return;
                        } else if(count == 1) {
                            //just one feature, we query and add it to our jSearchResultContainer object
                            JResult queryResult = JWfsParser.getSingleFeatureFromSearch(jMapLayer, searchString);

                            if(queryResult.isError()) {
                                //Within this case, we return a successful result, but without a vector element.
                                jSearchResultContainer.setResult(JResult.getSuccessObject(null));
                                searchFinished.postValue(jSearchResultContainer);
                                return;
                            } else {
                                jSearchResultContainer.setResult(JResult.getSuccessObject(null));
                                JVectorElement jVectorElement = (JVectorElement) queryResult.getResultObject();
                                jSearchResultContainer.setjVectorElement(jVectorElement);
                                jSearchResultContainer.setCount(count);
                                searchFinished.postValue(jSearchResultContainer);
                                return;
                            }

                        } else {
                            // As in the DB branch, only a negative count reaches this generic
                            // error.
                            jSearchResultContainer.setResult(JResult.getError("ERROR"));
                            searchFinished.postValue(jSearchResultContainer);
                            return;
                        }
                    }
                }
            }
        }));
    }


    /**
     * This and the other getters return the raw fields, so all but the layer are null before
     * loadData completes.
     */
    public JMapLayer getMapLayer() {
        return jMapLayer;
    }

    public JSearchSettings getSearchSettings() {
        return jSearchSettings;
    }

    public List<JSpinnerItem<JField>> getFieldList() {
        return fieldList;
    }

    public List<JSpinnerItem> getQueryList() {
        return queryList;
    }

}
