/*
 * Prepares and sends label print jobs, either for one map feature or for one page of features. The
 * JSON config string holds print templates under "prints"; a background thread turns them into the
 * picklist and then posts loadingFinished. After the UI picks a template, loadConfig remembers
 * that choice and resolves the template's __PLACEHOLDER__n__ tokens against feature metadata. In
 * single mode the results go into placeHolderMap; in patch mode each feature gets its own
 * JPrintElement. Either path then posts configLoaded. Both print overloads read
 * currentPrintCommand and currentPrinter, so a template must be loaded and selectPrinter must have
 * finished before printing. Results come back through the LiveData fields.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JPrinter;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JPrinterManager;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JModuleSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LpcPrintModel extends JViewModel {

    /**
     * Parsed module config. Its "prints" array fills the picklist, and its "uuid" is the key under
     * which the chosen template is remembered.
     */
    private JSONObject configObj;
    private List<JSpinnerItem<JSONObject>> printConfigPicklist = new ArrayList<>();
    /**
     * Raw template text taken from the selected config's "print" key. Each loadConfig replaces it,
     * and both print overloads start from it.
     */
    private String currentPrintCommand;
    /**
     * Maps each token to a (label, value) pair for the UI. In single mode the value comes from
     * metadata after modify; in patch mode it is only the placeholder's "default". Each config
     * load builds a new map.
     */
    private HashMap<String, Pair<String,String>> placeHolderMap = new HashMap<>();
    /**
     * Set only by the page constructor. loadConfig checks it to choose loadPatchPrintConfig or
     * loadSinglePrintConfig.
     */
    public boolean patch = false;
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> configLoaded = new MutableLiveData<>(false);
    public MutableLiveData<JResult> printFinished = new MutableLiveData<>();
    public MutableLiveData<JResult> printerSelected = new MutableLiveData<>();
    public MutableLiveData<JResult> scanFinished = new MutableLiveData<>();
    public int page;
    /**
     * rangeStart and rangeEnd are the 1-based global numbers of the first and last feature on this
     * page. print subtracts rangeStart to turn numbers the user typed into list indexes. Single
     * mode keeps 1..50.
     */
    public int rangeStart = 1;
    public int rangeEnd = 50;
    /**
     * Patch mode only: one entry per feature, in jVectorElementList order, so index i is feature
     * number rangeStart + i.
     */
    private List<JPrintElement> printElementList;
    public JPrinter currentPrinter;
    /**
     * Set true by the first loadConfig call and never reset in this class.
     */
    public boolean firstConfigLoaded = false;

    // Patch
    private List<JVectorElement> jVectorElementList;
    // Single (first element of the list in patch mode)
    private JVectorElement jVectorElement;

    // Constructor for Patch printing
    public LpcPrintModel(String config, int page, List<JVectorElement> jVectorElementList) {
        this.configObj = JSONHelper.getJSONObjectFromString(config);

        this.jVectorElementList = jVectorElementList;
        // The list must not be empty, because get(0) throws on an empty list.
        this.jVectorElement = jVectorElementList.get(0);
        patch = true;
        this.page = page;

        // Page numbers start at 1. For example, page 3 with a page size of 20 gives rangeStart
        // (3-1)*20+1 = 41, and a list of 20 features gives rangeEnd 41+19 = 60.
        rangeStart = ((page-1) * JMapSettings.getInstance().getElementListSize())+1;
        rangeEnd = rangeStart + (jVectorElementList.size() - 1);

        // The picklist is filled asynchronously, so it is still empty when the constructor
        // returns.
        initData();
    }

    // Constructor for single label printing
    public LpcPrintModel(String config, JVectorElement jVectorElement) {
        this.configObj = JSONHelper.getJSONObjectFromString(config);
        this.jVectorElement = jVectorElement;

        initData();
    }

    private void initData() {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Observers must wait for loadingFinished before calling getPrintConfigPicklist or
                // getLastSelectedConfigItem.
                generatePrintConfigList();

                if(patch) {
                    // Same formula as the constructor, but the page size is read again when this
                    // thread runs.
                    rangeStart = ((page-1) * JMapSettings.getInstance().getElementListSize())+1;
                    rangeEnd = rangeStart + (jVectorElementList.size() - 1);
                }

                loadingFinished.postValue(true);
            }
        });
        startThread(mThread);
    }

    /**
     * Each "prints" entry becomes a spinner item titled by its "name", with the whole template
     * object as its content, kept in array order.
     */
    private void generatePrintConfigList() {
        JSONArray printConfigArray = JSONHelper.getJSONArray(configObj, "prints");
        for (int i = 0; i < printConfigArray.length(); i++) {
            JSONObject printConfig = JSONHelper.getObjectFromArray(printConfigArray, i);
            String title = JSONHelper.getString(printConfig, "name");
            printConfigPicklist.add(new JSpinnerItem<>(title, printConfig));
        }
    }

    public int getFeatureCount() {
        // Patch mode only, because the single-label constructor never sets jVectorElementList.
        return jVectorElementList.size();
    }


    public String getFeatureId() {
        // In patch mode this returns the first feature's id.
        return jVectorElement.getFid();
    }

    /**
     * Collects placeholders first from the template's "placeholders" array. It then adds every
     * token found in the print text that has no config entry, as a JPlaceHolder without config.
     * Every feature is evaluated against this shared list, so all features fill the same set of
     * tokens.
     */
    private void loadPatchPrintConfig(JSONObject config){
        Thread mThread = new Thread(() -> {
            currentPrintCommand = JSONHelper.getString(config, "print");
            placeHolderMap = new HashMap<>();

            List<JPlaceHolder> placeHolderList = new ArrayList<>();
            JSONArray placeholderArray = JSONHelper.getJSONArray(config, "placeholders");
            List<String> existingPlaceHolders = new ArrayList<>();

            printElementList = new ArrayList<>();

            for (int i = 0; i < placeholderArray.length(); i++) {
                JSONObject placeHolderObject = JSONHelper.getObjectFromArray(placeholderArray, i);
                String name = JSONHelper.getString(placeHolderObject, "name");
                placeHolderList.add(new JPlaceHolder(placeHolderObject));
                existingPlaceHolders.add(name);
            }


            String printCommand = JSONHelper.getString(config, "print");

            // Matches tokens such as __PLACEHOLDER__12__. A token that appears several times in
            // the template is added only once.
            Matcher pMatcher = Pattern.compile("__PLACEHOLDER__\\d+__").matcher(printCommand);
            while (pMatcher.find()) {
                String group = pMatcher.group();
                if (!existingPlaceHolders.contains(group)) {
                    existingPlaceHolders.add(group);
                    placeHolderList.add(new JPlaceHolder(group));
                }
            }

            // The loop variable hides the jVectorElement field, so each JPrintElement is built
            // from its own feature.
            for (JVectorElement jVectorElement : jVectorElementList) {
                JPrintElement jPrintElement = new JPrintElement(jVectorElement, placeHolderList);
                printElementList.add(jPrintElement);
            }

            for (JPlaceHolder jPlaceHolder : placeHolderList) {
                // Map keys are the token strings, so a later placeholder with the same name
                // replaces an earlier one.
                placeHolderMap.put(jPlaceHolder.getPlaceHolderSting(), new Pair<>(jPlaceHolder.getTitle(), jPlaceHolder.getDefaultValue()));
            }

            configLoaded.postValue(true);
        });
        startThread(mThread);
    }

    /**
     * Applies the placeholder's "modify.replace" list as literal (not regex) from/to replacements,
     * in array order, each one working on the previous result. For example, [{from:",",to:"."}]
     * turns "1,5" into "1.5". If the object is null or has no "modify", the input comes back
     * unchanged.
     */
    public static String modify(JSONObject placeHolderObject, String toModify){
        if(placeHolderObject != null && placeHolderObject.has("modify")){
            String result = toModify;
            JSONObject modifyObj = JSONHelper.getJSONObject(placeHolderObject, "modify");
            if(modifyObj.has("replace")){
                JSONArray mArray = JSONHelper.getJSONArray(modifyObj,"replace");
                for (int i = 0; i < mArray.length(); i++) {
                    JSONObject replaceObj = JSONHelper.getObjectFromArray(mArray, i);
                    result = result.replace(JSONHelper.getString(replaceObj,"from"), JSONHelper.getString(replaceObj,"to"));
                }
            }
            return result;

        }
        return toModify;


    }

    /**
     * Single mode: only tokens that actually occur in the print text get an entry, and configured
     * placeholders the text never uses are ignored. For a configured token, the value starts as
     * its "default" and is replaced by metadata when a value is found. The label is the "field"
     * name, or for json placeholders the last path segment.
     */
    public void loadSinglePrintConfig(JSONObject config){
        Thread mThread = new Thread(() -> {
            currentPrintCommand = JSONHelper.getString(config, "print");

            placeHolderMap = new HashMap<>();

            JSONArray placeholderArray = JSONHelper.getJSONArray(config, "placeholders");
            HashMap<String, JSONObject> placeholderMap = new HashMap<>();

            for (int i = 0; i < placeholderArray.length(); i++) {
                JSONObject placeHolderObject = JSONHelper.getObjectFromArray(placeholderArray, i);
                String name = JSONHelper.getString(placeHolderObject, "name");
                placeholderMap.put(name, placeHolderObject);
            }

            List<String> existingPlaceHolders = new ArrayList<>();
            String printCommand = JSONHelper.getString(config, "print");
            Matcher pMatcher = Pattern.compile("__PLACEHOLDER__\\d+__").matcher(printCommand);
            while (pMatcher.find()) {
                String group = pMatcher.group();
                if (!existingPlaceHolders.contains(group)) {
                    existingPlaceHolders.add(group);

                    // The "placeholders" entries are keyed by "name", so a configured placeholder
                    // is only used when its name equals the full token text.
                    if (placeholderMap.containsKey(group)) {
                        JSONObject placeHolderObject = placeholderMap.get(group);
                        String name = JSONHelper.getString(placeHolderObject, "field");

                        StringVariantMap metaData = jVectorElement.getMetaData();

                        String value = JSONHelper.getString(placeHolderObject, "default");

                        if(!JSONHelper.getBoolean(placeHolderObject, "json", false))
                        {
                            // For a plain placeholder, "field" is a metadata key. If the key is
                            // missing, the default stays.
                            if(metaData.has_key(name))
                            {
                                value = StringVariantMapHelper.getString(metaData, name, value);
                            }
                        }
                        else
                        {
                            // For json, "field" is a ';'-separated path. The first segment is a
                            // metadata key that holds JSON text, and later segments walk nested
                            // objects. For example, "attrs;owner;name" parses metadata "attrs",
                            // reads "owner" as a string and parses that, then reads "name".
                            String[] treeArray = name.split(";");
                            String title = treeArray[treeArray.length - 1];
                            String meta = treeArray[0];

                            if(metaData.has_key(meta))
                            {
                                // A one-segment path reads the metadata value directly, the same
                                // as a plain placeholder.
                                if(treeArray.length == 1)
                                {
                                    value = StringVariantMapHelper.getString(metaData, meta, value);
                                }
                                else
                                {
                                    String json = "{}";
                                    String object = "";

                                    try{
                                        json = StringVariantMapHelper.getString(metaData, meta, "{}");
                                        JSONObject workObject = JSONHelper.getJSONObjectFromString(json);

                                        // Segment 0 is the metadata key already used, so the walk
                                        // starts at 1. Each middle value is parsed again as JSON,
                                        // and only the last segment's string becomes the value.
                                        for(int t = 0; t < treeArray.length; t++)
                                        {
                                            if(t == 0)
                                            {
                                                continue;
                                            }

                                            object = JSONHelper.getString(workObject, treeArray[t]);

                                            if(t < treeArray.length - 1)
                                            {
                                                workObject = JSONHelper.getJSONObjectFromString(object);
                                            }
                                        }
                                    }
                                    catch (Exception ex)
                                    {

                                    }

                                    // An empty walk result, or an exception thrown during the
                                    // walk, leaves the default in place.
                                    if(!object.isEmpty())
                                    {
                                        value = object;
                                    }
                                }

                            }

                            // The label becomes the last path segment even when the metadata key
                            // is missing.
                            name = title;
                        }


                        placeHolderMap.put(group,new Pair<>(name, modify(placeHolderObject, value)));
                    } else {
                        // A token with no config entry gets the label "Placeholder n", where n is
                        // its digits, and an empty value for the user to fill in.
                        Matcher matcher = Pattern.compile("\\d+").matcher(group);
                        if (matcher.find()) {
                            placeHolderMap.put(group, new Pair<>("Placeholder " + matcher.group(), ""));
                        }
                    }
                }
            }
            configLoaded.postValue(true);

        });
        startThread(mThread);
    }

    /**
     * Entry point after the user picks a template. It saves the choice and then picks the loader
     * by mode. Both loaders run on their own thread and post configLoaded when they finish.
     */
    public void loadConfig(JSONObject config){
        firstConfigLoaded = true;
        saveLastConfig(config);
        if(patch) {
            loadPatchPrintConfig(config);
        } else {
            loadSinglePrintConfig(config);
        }
    }

    /**
     * In the settings' "default_config" object, records this module config's uuid mapped to the
     * chosen template's uuid. getLastSelectedConfigItem reads this mapping back.
     */
    private void saveLastConfig(JSONObject config){
        JSONObject singlePrintSettings = JModuleSettings.getInstance().getLpcPrintSettings();
        String current_print = JSONHelper.getString(configObj,"uuid");
        String new_print = JSONHelper.getString(config, "uuid");

        JSONObject default_config = JSONHelper.getJSONObject(singlePrintSettings,"default_config");
        JSONHelper.setString(default_config, current_print,new_print);
    }

    /**
     * Returns the picklist item whose "uuid" matches the stored choice for this module config.
     * Otherwise it falls back to the first item, so the picklist must already be filled and not
     * empty.
     */
    public JSpinnerItem<JSONObject> getLastSelectedConfigItem(){
        JSONObject singlePrintSettings = JModuleSettings.getInstance().getLpcPrintSettings();
        JSONObject default_config = JSONHelper.getJSONObject(singlePrintSettings,"default_config");
        JSONHelper.setJSONObject(singlePrintSettings,"default_config",default_config);
        String uuid = JSONHelper.getString(configObj,"uuid");

        if(default_config.has(uuid))
        {
            String set_uuid = JSONHelper.getString(default_config,uuid);
            for (JSpinnerItem<JSONObject> item: printConfigPicklist) {
                if(JSONHelper.getString(item.getContent(), "uuid").equals(set_uuid)){
                    return item;
                }
            }
        }

    return printConfigPicklist.get(0);
}

    /**
     * Clears the stored printer list, then runs Zebra Bluetooth discovery and stores each printer
     * found. scanFinished gets success when discovery ends, or an error from the discovery handler
     * or from an exception thrown when discovery starts.
     */
    public void scanPrinters() {
        startThread(new Thread(() -> {
            try {
                JModuleSettings.getInstance().resetLpcPrinterList();

                BluetoothDiscoverer.findPrinters(JApplication.instance, new DiscoveryHandler() {
                    @Override
                    public void foundPrinter(DiscoveredPrinter discoveredPrinter) {
                        try
                        {
                            String btAddress = discoveredPrinter.address;
                            // If the discovery data has no FRIENDLY_NAME, the printer is listed
                            // under its address.
                            String fName = discoveredPrinter.address;
                            if (discoveredPrinter.getDiscoveryDataMap().containsKey("FRIENDLY_NAME")) {
                                fName = discoveredPrinter.getDiscoveryDataMap().get("FRIENDLY_NAME");
                            }
                            // An exception while storing one printer is ignored, so discovery goes
                            // on with the other printers.
                            JModuleSettings.getInstance().addLpcPrinter(fName, btAddress);
                        }
                        catch (Exception ignored)
                        {}
                    }

                    @Override
                    public void discoveryFinished() {
                        scanFinished.postValue(JResult.getSuccessObject(null));
                    }

                    @Override
                    public void discoveryError(String s) {
                        scanFinished.postValue(JResult.getError(s));
                    }
                });
            } catch (Exception ex) {
                scanFinished.postValue(JResult.getError(ex.getLocalizedMessage()));
            }
        }));

    }

    public List<JSpinnerItem<JSONObject>> getPrintConfigPicklist() {
        return printConfigPicklist;
    }

    /**
     * Posts to printerSelected, the same LiveData selectPrinter uses, so one observer handles
     * both.
     */
    public void refreshPrinterState(){
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (currentPrinter != null) {
                    printerSelected.postValue(currentPrinter.refreshState());
                }else{
                    printerSelected.postValue(JResult.getError("Kein Drucker ausgewählt"));
                }
            }
        });
        startThread(mThread);
    }

    public void selectPrinter(String mac) {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                printerSelected.postValue(connectPrinter(mac));
            }
        });
        startThread(mThread);
    }

    /**
     * Replaces currentPrinter with the manager's printer for this address and reports its last
     * known status without refreshing it.
     */
    private JResult connectPrinter(String mac) {
        currentPrinter = JPrinterManager.getInstance().getPrinter(mac);
        return currentPrinter.getLastStatus();
    }

    public HashMap<String,Pair<String,String>> getPlaceHolderMap() {
        return this.placeHolderMap;
    }

    /**
     * Supplies the single-label constructor arguments. Asking for any class that LpcPrintModel is
     * not assignable to throws IllegalArgumentException.
     */
    public static class LpcPrintModelFactory extends ViewModelProvider.NewInstanceFactory {

        private final String config;
        private final JVectorElement jVectorElement;

        public LpcPrintModelFactory(String config, JVectorElement jVectorElement) {
            this.config = config;
            this.jVectorElement = jVectorElement;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            if (modelClass.isAssignableFrom(LpcPrintModel.class)) {
                return (T) new LpcPrintModel(config, jVectorElement);
            } else {
                throw new IllegalArgumentException("wrong model class");
            }
        }
    }

    /**
     * Supplies the page number and feature list to the patch constructor.
     */
    public static class LpcBatchPrintModelFactory extends ViewModelProvider.NewInstanceFactory {

        private final String config;
        private final int page;
        private final List<JVectorElement> list;


        public LpcBatchPrintModelFactory(String config,int page, List<JVectorElement> list) {
            this.config = config;
            this.list = list;
            this.page = page;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            if (modelClass.isAssignableFrom(LpcPrintModel.class)) {
                return (T) new LpcPrintModel(config,page, list);
            } else {
                throw new IllegalArgumentException("wrong model class");
            }
        }
    }

    /**
     * One template token and the way its value is read from feature metadata. Placeholders built
     * from the token alone have no config object, so getValue and getDefaultValue return "" for
     * them.
     */
    public class JPlaceHolder {

        private JSONObject configObject;
        private String placeHolder;
        private String field;
        private boolean json;
        private String title;
        private boolean valid = true;
        private String[] tree;



        public JPlaceHolder(JSONObject placeHolderObject) {
            configObject = placeHolderObject;
            placeHolder = JSONHelper.getString(placeHolderObject, "name");
            field = JSONHelper.getString(placeHolderObject, "field");
            json = JSONHelper.getBoolean(placeHolderObject, "json", false);

            // A json placeholder whose path has only one segment is switched to a plain field
            // lookup, and that segment is also its title.
            if(isJson())
            {
                tree = field.split(";");
                if(tree.length > 1)
                {
                    title = tree[tree.length - 1];
                }
                else
                {
                    json = false;
                    title = field;
                }
            }
            else
            {
                title = field;
            }
        }

        /**
         * Used for tokens that have no config entry. valid=false marks them, and their title is
         * "Placeholder n", taken from the token's digits.
         */
        public JPlaceHolder(String placeHolder) {
            this.placeHolder = placeHolder;

            Matcher matcher = Pattern.compile("\\d+").matcher(placeHolder);
            if (matcher.find()) {
                title = "Placeholder " + matcher.group();
            }

            valid = false;
        }

        public JSONObject getObject()
        {
            return this.configObject;
        }

        public String getPlaceHolderSting() {
            return placeHolder;
        }

        public boolean isJson(){
            return json;
        }
        public String getField() {
            return field;
        }

        public String getTitle() {
            return title;
        }

        public String getDefaultValue(){
            if (configObject != null) {
                return JSONHelper.getString(configObject,"default");
            }
            return "";
        }

        /**
         * Follows the same path walk as loadSinglePrintConfig. Unlike that method, it returns ""
         * rather than the default when the key is missing or parsing fails.
         */
        public String getValue(StringVariantMap metaData) {
            if (configObject != null) {
                if(!json)
                {
                    return StringVariantMapHelper.getString(metaData, field, "");
                }
                else
                {
                    if(!metaData.has_key(tree[0]))
                    {
                        return "";
                    }

                    try
                    {
                        String json = StringVariantMapHelper.getString(metaData, tree[0], "{}");
                        JSONObject workObject = JSONHelper.getJSONObjectFromString(json);

                        String object = "";
                        for(int t = 0; t < tree.length; t++)
                        {
                            if(t == 0)
                            {
                                continue;
                            }

                            object = JSONHelper.getString(workObject, tree[t]);

                            if(t < tree.length - 1)
                            {
                                workObject = JSONHelper.getJSONObjectFromString(object);
                            }
                        }

                        return object;
                    }
                    catch (Exception ex)
                    {
                        return "";
                    }
                }
            }
            return "";
        }

    }


    /**
     * Holds one feature's placeholder values, computed up front and already passed through modify.
     * valid turns false when any raw value, checked before modify, is empty. Placeholders without
     * config always count as empty, so any such token makes the element invalid.
     */
    public static class JPrintElement {
        private HashMap<String, String> placeHolderMap = new HashMap<>();
        private List<JPlaceHolder> placeHolderList;
        private boolean valid = true;

        public JPrintElement(JVectorElement jVectorElement, List<JPlaceHolder> placeHolderList) {
            this.placeHolderList = placeHolderList;
            StringVariantMap metaData = jVectorElement.getMetaData();
            for (JPlaceHolder jPlaceHolder : placeHolderList) {
                String value = jPlaceHolder.getValue(metaData);
                placeHolderMap.put(jPlaceHolder.getPlaceHolderSting(), modify(jPlaceHolder.getObject(), value));

                // Only the unmodified value is checked, so a replace that turns text into "" does
                // not make the element invalid.
                if(value.isEmpty())
                {
                    valid = false;
                }
            }
        }

        /**
         * Builds one feature's print text by replacing each token with its stored value. When that
         * value is empty, the user-entered value for the same token in attributeMap is used
         * instead.
         */
        public String getPrintCommand(String printCommand, HashMap<String,String> attributeMap) {

            for (JPlaceHolder jPlaceHolder : placeHolderList) {
                String key = jPlaceHolder.getPlaceHolderSting();

                String attValue = placeHolderMap.get(key);

                if(attValue.isEmpty()){
                    attValue = attributeMap.get(key);
                }

                printCommand = printCommand.replace(key, attValue);
            }

            return printCommand;
        }
    }

    /**
     * If range contains '-', it is treated as an inclusive span "a-b"; otherwise it is a
     * comma-separated list. The numbers are global feature numbers, turned into indexes with
     * rangeStart. For example, with rangeStart 41, "43-45" gives indexes 2,3,4 and "41,44" gives
     * 0,3. Entries that cannot be parsed are dropped silently. The loop stops at the first printer
     * error and posts it; otherwise it posts success, even when nothing was printed.
     */
    public void print(List<Pair<String, String>> attributeList, String range, boolean emptyValues) {
        Thread tread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Integer> pageRange = new ArrayList<>();

                if (range.contains("-")) {
                    // Range printing
                    String[] splitRage = range.split("-");
                    try {
                        int start = Integer.parseInt(splitRage[0]);
                        int end = Integer.parseInt(splitRage[1]);

                        if(start == end){
                            // Gives the same result as the loop below would for a one-number span.
                            pageRange.add(start - rangeStart);
                        } else {
                            for (int i = start; i <= end; i++) {
                                pageRange.add(i - rangeStart);
                            }
                        }


                    } catch (Exception ex) {
                    }
                } else {
                    // select printing
                    String[] rangeSplit = range.split(",");
                    for (String r : rangeSplit) {
                        try {
                            int ri = Integer.parseInt(r) - rangeStart;
                            pageRange.add(ri);
                        } catch (Exception ex) {

                        }
                    }
                }


                HashMap<String, String> attributes = new HashMap<>();

                // Turns the user-entered (token, value) pairs into a lookup table that
                // JPrintElement.getPrintCommand uses to fill tokens whose feature value is empty.
                for (Pair<String, String> key_value : attributeList) {
                    attributes.put(key_value.first, key_value.second);
                }


                String printString = currentPrintCommand;
                JResult result;

                for (int i : pageRange) {
                    JPrintElement pElement = printElementList.get(i);
                    // When emptyValues is true, features that are missing any placeholder value
                    // are skipped instead of printed.
                    if(emptyValues && !pElement.valid)
                    {
                        continue;
                    }

                    String mPrintCommand = pElement.getPrintCommand(printString,attributes);
                    result = currentPrinter.print(mPrintCommand);
                    if(result.isError()){
                        printFinished.postValue(result);
                        return;
                    }
                }

                printFinished.postValue(JResult.getSuccessObject(null));
            }
        });

        startThread(tread);
    }

    /**
     * Single-label print: replaces each pair.first token with pair.second in the template, in list
     * order, and sends the result with the copy count. The printer's result is posted whether it
     * succeeded or failed.
     */
    public void print(List<Pair<String, String>> attributeList, int copies) {
        Thread tread = new Thread(new Runnable() {
            @Override
            public void run() {
                String printString = currentPrintCommand;

                for (Pair<String,String> pair: attributeList) {
                    printString = printString.replace(pair.first,pair.second);
                }

                JResult result = currentPrinter.print(printString,copies);
                printFinished.postValue(result);
            }
        });

        startThread(tread);
    }

}
