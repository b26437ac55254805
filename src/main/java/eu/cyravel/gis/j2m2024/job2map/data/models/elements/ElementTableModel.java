/*
 * Loads pages of vector features for an attribute table on background threads and signals
 * completion through LiveData fields that observers watch. The data source is chosen from the
 * layer type: "DB" layers use an external database file that is opened on first use, and "WFS" and
 * "WMS" layers use a WFS download. Each page is handed to the shared JTableConfig, which keeps the
 * header and rows. Private helpers read a configured field value from a feature's attribute map
 * and write the table's current rows as CSV through an export request.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.elements;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.StringVariantMap;
import com.opencsv.CSVWriter;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JFeatureExportRequest;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

public class ElementTableModel extends JViewModel {

    /**
     * Shared table state: every load writes its page into this config, and the CSV writer reads
     * its current vector element list back out.
     */
    private final JTableConfig tableConfig;

    /**
     * Opened on the first "DB" load and reused for later pages; it stays null for other layer
     * types.
     */
    private ExternalDbHelper externalDbHelper;

    /**
     * Set to true once a page has been handed to the table config; postValue is used because the
     * load runs on a worker thread, and observers receive the value on the main thread.
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>();
    public MutableLiveData<JResult> exportFinished = new MutableLiveData<>();
    public MutableLiveData<JResult> preparePrintFinished = new MutableLiveData<>();

    /**
     * Lets the header be initialised only once, before the first page is prepared.
     */
    public boolean firstLoad = true;


    public ElementTableModel(JTableConfig tableConfig) {
        this.tableConfig = tableConfig;
    }

    public JTableConfig getTableConfig() {
        return tableConfig;
    }



    /**
     * Runs the whole load on a new thread; newPage is passed both to the source query and to
     * prepareData.
     */
    public void loadVectorElements(int newPage){
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if(firstLoad){
                    firstLoad = false;
                    tableConfig.initHeader();
                }
                // Any other layer type matches no case, so no data is prepared, but
                // loadingFinished is still posted.
                switch (tableConfig.getjMapLayer().getLayerType()){
                    case "DB":
                        if(externalDbHelper == null){
                            // The database file is the layer URL resolved against the app's
                            // external database directory; for example, URL "roads.db" becomes
                            // that directory plus "/roads.db".
                            externalDbHelper = ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(),tableConfig.getjMapLayer().getUrl()).toString());
                        }

                        tableConfig.prepareData(externalDbHelper.getFeaturesForTable(tableConfig, newPage), newPage);
                        break;
                    case "WFS":
                    // WMS layers fall through to the same WFS feature download as WFS layers.
                    case "WMS":
                        tableConfig.prepareData(JWfsParser.downloadFeaturesForTable(tableConfig,newPage), newPage);
                        break;

                }


                loadingFinished.postValue(true);
            }
        }));
    }



    // For JSON fields the field name is a ";"-separated path: first the map key, then nested JSON keys
    private Pair<String,String> getValue(StringVariantMap element, JSONObject entrie){
        String fieldName = JSONHelper.getString(entrie,"field");
        String fieldNameResult = fieldName;
        // The configured default is returned when the key is missing or any lookup throws, and the
        // returned field name is the last path segment.
        String value = JSONHelper.getString(entrie,"default");
        try {
            if(JSONHelper.getBoolean(entrie,"json",false)){

                String[] fieldNames = fieldName.split(";");
                fieldNameResult = fieldNames[fieldNames.length-1];

                if(element.has_key(fieldNames[0])){
                    if(fieldNames.length == 1){
                        value = StringVariantMapHelper.getString(element, fieldNames[0], value);
                    }else{
                        String valueTemp = "";
                        JSONObject json = JSONHelper.getJSONObjectFromString(StringVariantMapHelper.getString(element, fieldNames[0], "{}"));
                        // Walks the path from the second segment: each segment reads a string from
                        // the current JSON object and, unless it is the last, parses that string
                        // as the next object; for example, "attrs;address;city" reads attrs from
                        // the map, then address, then city, and returns the pair (city, value).
                        for(int i = 0; i < fieldNames.length;++i){
                            if(i != 0){
                                valueTemp = JSONHelper.getString(json,fieldNames[i]);
                                if(i < fieldNames.length-1){
                                    json = JSONHelper.getJSONObjectFromString(valueTemp);
                                }
                            }
                        }
                        // An empty final value keeps the default instead of overwriting it.
                        if(!valueTemp.isEmpty()){
                            value = valueTemp;
                        }
                    }
                }
            } else{
                if(element.has_key(fieldName)){
                    value = StringVariantMapHelper.getString(element, fieldName,value);
                }
            }

            return new Pair<>(fieldNameResult,value);
        }catch (Exception exception){
            return new Pair<>(fieldNameResult,value);
        }

    }





    public void exportFeatures(JFeatureExportRequest request){
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                request.currentPage();
                exportFinished.postValue(JResult.getSuccessObject(request));
            }
        }));
    }



    /**
     * Writes one header line that includes the geometry columns, then one line per element
     * currently held by the table config, closes the writer and records the row count; any
     * exception is printed and returned as an error result.
     */
    private JResult writePageCsv(JFeatureExportRequest request){

        try {

            List<String> headers = request.getHeaders(tableConfig.getjMapLayer());
            List<String> headersWithGeom = request.getGeomHeaders(headers,tableConfig.getjMapLayer());

            CSVWriter writer = request.getWriter();

            request.insertLine(writer,headersWithGeom);

            for(JVectorElement vectorElement : tableConfig.getVectorElementList()){

                request.insertLine(writer,vectorElement.getVectorElement(),headers,headersWithGeom);
            }
            writer.close();
            request.setCount(tableConfig.getVectorElementList().size());
            return JResult.getSuccessObject(request);
        }catch (Exception e){
            e.printStackTrace();
            return JResult.getError(e);
        }
    }


}
