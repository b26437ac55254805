/*
 * Talks to a WFS server over HTTP and keeps every outcome inside a JResult. GetCapabilities
 * responses become candidate JOgcLayer definitions, and DescribeFeatureType responses add fields,
 * geometry, display and sort fields and a default style to each chosen layer's JSON. GetFeature
 * requests serve table pages, print, export, map-click search, counts and single-feature lookups.
 * WFS 1.0.0 Transaction XML is posted to insert, update and delete features. Each request takes
 * the layer or data-source URL with "?" appended, adds query parameters with the Uri builder, and
 * sets an Authorization header by auth mode: "f" uses the stored username and password, "j" and
 * "c" use an auth configuration. The only state shared between methods is the geometry placeholder
 * constant used by the transaction builders.
 */
package eu.cyravel.gis.j2m2024.job2map.data.ogc;

import android.graphics.Color;
import android.net.Uri;
import android.util.Xml;

import com.carto.core.MapPos;
import com.carto.core.StringVariantMap;
import com.itextpdf.layout.element.Table;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFilter;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JSortField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.ExportLayerWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WorkspaceHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IField;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.ILayer;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Declares no instance fields and no instance methods, so every member is static and is called on
 * the class itself.
 */
public class JWfsParser implements ILayer, IField {

    /**
     * The marker is written as ordinary element text by the XmlSerializer and is later replaced by
     * the raw geometry string. The random UUID suffix makes it differ in each process, so it will
     * not match text that already sits in field values.
     */
    private static final String geomPlaceHolder = "_*__456781MYS_PIC_2MAP_UPERP_JOB2MAP_LA1111CEHOLDER123__*_"+ UUID.randomUUID().toString();

    /**
     * Returns a success holding a null object only when four checks pass: the GetCapabilities call
     * answers 200, the root is not an exception report, and its version attribute starts with
     * "2.0.0" or "1.1.0". For example, a root with version="1.0.0" yields the error "Version 1.0.0
     * not supported". Credentials are sent only when auth_cfg is not null; the username and
     * password are then read from the auth object that JAuthManager returns for that
     * configuration.
     */
    public static JResult testService(String url, String auth_cfg){
        String strQry = url+"?";
        // Appending to a base of "url?" yields a request such as
        // url?service=WFS&request=GetCapabilities. The same pattern is used by every request in
        // this class.
        Uri uri = Uri.parse(strQry).buildUpon()
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("request", "GetCapabilities")
                .build();

        try {
            URL wfsURL = new URL(uri.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            // Only the connect phase is bounded, to 5 seconds. No read timeout is set, so reading
            // the body waits as long as the connection allows.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Content-Type", "application/xml");
            if(auth_cfg != null){
                JSONObject oAuth = JAuthManager.getInstance().getAuthObject(auth_cfg);
                String authString = JNetworkHelper.getAuthenticationString(JSONHelper.getString(oAuth,"auth_username"),JSONHelper.getString(oAuth,"auth_password"));
                urlConnection.setRequestProperty ("Authorization", authString);
            }
            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK)
                return JResult.getError(code);

            // readLine drops line breaks, so the whole XML arrives as one joined string. The DOM
            // parser reads it the same way, because the breaks fall between markup.
            BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder result = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            rd.close();

            // Any parse failure, such as an HTML error page returned with status 200, throws. The
            // catch turns it into an error result carrying the exception message.
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new StringReader(result.toString())));

            Element xmlCapabilities = doc.getDocumentElement();

            // The tag-name checks use contains, so both prefixed and unprefixed exception roots
            // are caught. item(0) assumes the report holds at least one message element; if it
            // holds none, the resulting exception ends in the catch.
            if(xmlCapabilities.getTagName().contains("ServiceExceptionReport"))
                return JResult.getError(xmlCapabilities.getElementsByTagName("ServiceException").item(0).getTextContent());

            if(xmlCapabilities.getTagName().contains("ows:ExceptionReport"))
                return JResult.getError(xmlCapabilities.getElementsByTagName("ows:ExceptionText").item(0).getTextContent());

            // getAttribute returns an empty string when the attribute is missing. A root without a
            // version therefore fails both startsWith tests and yields "Version  not supported".
            String strVersion = xmlCapabilities.getAttribute("version");
            if(!strVersion.startsWith("2.0.0") && !strVersion.startsWith("1.1.0"))
                return JResult.getError("Version " +strVersion+ " not supported");

            return JResult.getSuccessObject(null);

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Reads d_url and d_auth_mode from the map, plus d_username and d_password for mode "f", or
     * already resolved auth_username and auth_password for modes "j" and "c". If the thread is
     * interrupted at any of the three checkpoints it returns null rather than an error, so callers
     * must treat null as a cancellation. Otherwise it hands the body to parseCapabilities.
     */
    public static JResult downloadCapabilities(HashMap<String, String> dataSourceMap){
        // Fails fast with the localized no-internet text before any URL is built.
        if (!JNetworkHelper.hasInternet())
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));

        String strQry = dataSourceMap.get("d_url")+"?";
        Uri uri = Uri.parse(strQry).buildUpon()
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("request", "GetCapabilities")
                .build();

        try {
            URL wfsURL = new URL(uri.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Content-Type", "application/xml");
            // A missing d_auth_mode makes equals throw a NullPointerException inside the try. It
            // comes back as an error result, not as a crash.
            String auth_mode = dataSourceMap.get("d_auth_mode");
            if(auth_mode.equals("f")){
                String authString = JNetworkHelper.getAuthenticationString(dataSourceMap.get("d_username"),dataSourceMap.get("d_password"));
                urlConnection.setRequestProperty ("Authorization", authString);
            }else if(auth_mode.equals("j") || auth_mode.equals("c")){
                String authString = JNetworkHelper.getAuthenticationString(dataSourceMap.get("auth_username"),dataSourceMap.get("auth_password"));
                urlConnection.setRequestProperty ("Authorization", authString);
            }

            // These checkpoints come before connecting, after the status check and after the body
            // is read. A cancelled worker thread therefore stops at the next stage instead of
            // parsing a response nobody waits for.
            if(Thread.currentThread().isInterrupted())
                return null;

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK)
                return JResult.getError(code);

            if(Thread.currentThread().isInterrupted())
                return null;

            BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder result = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            rd.close();

            if(Thread.currentThread().isInterrupted())
                return null;

            return parseCapabilities(result.toString(),dataSourceMap);

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Builds one JOgcLayer per FeatureType that has a Name. Each gets a fresh random l_uuid, the
     * normalized WFS version and the credentials of the data source. An exception report, an
     * unsupported version or a missing FeatureTypeList ends in an error. An empty result list
     * returns the localized "no layers available" error instead of an empty success.
     */
    private static JResult parseCapabilities(String strXML, HashMap<String,String> ds){
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new StringReader(strXML)));

            Element xmlCapabilities = doc.getDocumentElement();

            if(Thread.currentThread().isInterrupted())
                return null;

            if(xmlCapabilities.getTagName().contains("ServiceExceptionReport"))
                return JResult.getError(xmlCapabilities.getElementsByTagName("ServiceException").item(0).getTextContent());

            if(xmlCapabilities.getTagName().contains("ows:ExceptionReport"))
                return JResult.getError(xmlCapabilities.getElementsByTagName("ows:ExceptionText").item(0).getTextContent());

            String strVersion = xmlCapabilities.getAttribute("version");
            String strWfsVersion = "2.0.0";


            if(strVersion.startsWith("2.0.0")){
                strWfsVersion = "2.0.0";
            }else if(strVersion.startsWith("1.1.0")){
                strWfsVersion = "1.1.0";
            }else
                return JResult.getError("Version " +strVersion+ " not supported");

            // getElementsByTagName searches all descendants of the root. If no FeatureTypeList
            // exists, item(0) is null, and the next line throws into the catch and returns an
            // error.
            Element xmlFeatureList = (Element) xmlCapabilities.getElementsByTagName("FeatureTypeList").item(0);
            NodeList xmlLayers = xmlFeatureList.getElementsByTagName("FeatureType");

            ArrayList<JOgcLayer> alLayer = new ArrayList<>();

            String url = ds.get("d_url");
            String auth_mode = ds.get("d_auth_mode");


            for(int i = 0; i < xmlLayers.getLength(); i++){
                Element xmlLayer = (Element) xmlLayers.item(i);

                // Each lookup is recursive, so the text of the first matching descendant in
                // document order is taken. A missing Title or Abstract gives null, which
                // JSONObject.put treats as removing that key.
                String layerName = getFirstTextContent(xmlLayer.getElementsByTagName("Name"));
                String layerTitle = getFirstTextContent(xmlLayer.getElementsByTagName("Title"));
                String layerAbstract = getFirstTextContent(xmlLayer.getElementsByTagName("Abstract"));

                // Only the Name is required; feature types without one are skipped silently.
                if(layerName == null)
                    continue;

                JSONObject oLayerDef = new JSONObject();
                oLayerDef.put("l_uuid", UUID.randomUUID().toString());
                oLayerDef.put("l_name",layerName);
                oLayerDef.put("l_ds_type","WFS");
                oLayerDef.put("l_url",url);
                oLayerDef.put("l_auth_mode",auth_mode);
                // Mode "f" copies the plain username and password into the layer definition. Modes
                // "j" and "c" store only the auth configuration reference, and any other mode
                // stores neither.
                if(auth_mode.equals("f")){
                    oLayerDef.put("l_username",ds.get("d_username"));
                    oLayerDef.put("l_password",ds.get("d_password"));
                }else if(auth_mode.equals("j") || auth_mode.equals("c")){
                    oLayerDef.put("l_auth_cfg",ds.get("d_auth_cfg"));
                }

                oLayerDef.put("l_legend_name",layerTitle);
                oLayerDef.put("l_abstract",layerAbstract);

                // The key spellings, including "l_vecotr", are written exactly as the rest of the
                // app reads them, so they must stay unchanged.
                oLayerDef.put("l_vecotr",true);
                oLayerDef.put("l_query", true);

                oLayerDef.put("l_delete", true);
                oLayerDef.put("l_deactive", true);
                oLayerDef.put("l_active", true);
                oLayerDef.put("l_visible", true);
                oLayerDef.put("l_wfs_version", strWfsVersion);
                // The data-source map travels with the layer. downloadDescribeFeatureType later
                // reads its credentials from that map, not from the JSON.
                alLayer.add(new JOgcLayer(oLayerDef,ds));
            }

            if(alLayer.size() == 0)
                return JResult.getError(JApplication.instance.getString(R.string.t_no_layers_available));

            return JResult.getSuccessObject(alLayer);

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Rebuilds a data-source map from an existing layer. For modes "j" and "c" it resolves the
     * auth configuration at once, so the map holds auth_username and auth_password as
     * downloadDescribeFeatureType expects. It then fetches GetCapabilities and lets
     * parseSingleLayer find the layer again and redescribe it. d_name and d_uuid are filled with
     * empty strings only so the map carries every key a data source normally has. Errors carry the
     * exception object itself, not just its message.
     */
    public static JResult refreshLayer(JMapLayer jMapLayer){
        HashMap<String,String> ds = new HashMap<>();
        ds.put("d_name","");
        ds.put("d_uuid","");
        ds.put("d_url",jMapLayer.getUrl());
        // getAuthMode must not return null. The equals calls run before the try block, so a null
        // would throw out of this method.
        String auth_mode = jMapLayer.getAuthMode();
        ds.put("d_auth_mode",auth_mode);
        if(auth_mode.equals("f")){
            ds.put("d_username",jMapLayer.getUsername());
            ds.put("d_password",jMapLayer.getPassword());
        }else if(auth_mode.equals("j") || auth_mode.equals("c")){
            ds.put("d_auth_cfg",jMapLayer.getAuthCfg());
            JSONObject oAuth = JAuthManager.getInstance().getAuthObject(jMapLayer.getAuthCfg());
            ds.put("auth_username",JSONHelper.getString(oAuth,"auth_username"));
            ds.put("auth_password",JSONHelper.getString(oAuth,"auth_password"));
        }

        // The request repeats the GetCapabilities call of downloadCapabilities, but it is
        // authorized from the map built above.
        String strQry = ds.get("d_url")+"?";
        Uri uri = Uri.parse(strQry).buildUpon()
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("request", "GetCapabilities")
                .build();

        try {
            URL wfsURL = new URL(uri.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Content-Type", "application/xml");
            if(auth_mode.equals("f")){
                String authString = JNetworkHelper.getAuthenticationString(ds.get("d_username"),ds.get("d_password"));
                urlConnection.setRequestProperty ("Authorization", authString);
            }else if(auth_mode.equals("j") || auth_mode.equals("c")){
                String authString = JNetworkHelper.getAuthenticationString(ds.get("auth_username"),ds.get("auth_password"));
                urlConnection.setRequestProperty ("Authorization", authString);
            }

            if(Thread.currentThread().isInterrupted())
                return null;

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK)
                return JResult.getError(code);

            if(Thread.currentThread().isInterrupted())
                return null;

            BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder result = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            rd.close();

            if(Thread.currentThread().isInterrupted())
                return null;

            // Interrupt checkpoints return null, as in downloadCapabilities. A caller must tell
            // null (cancelled) apart from an error result.
            return parseSingleLayer(result.toString(),jMapLayer,ds);

        } catch (Exception e) {
            return JResult.getError(e);
        }

    }

    /**
     * Parses the document like parseCapabilities, but stops at the first FeatureType whose Name
     * equals the layer's name. It returns the DescribeFeatureType result for a newly built
     * JOgcLayer, whose definition has a freshly generated l_uuid rather than the existing layer's
     * uuid. When no feature type matches, the result is the generic error "Error".
     */
    private static JResult parseSingleLayer(String strXML, JMapLayer jMapLayer, HashMap<String,String> ds){
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new StringReader(strXML)));

            Element xmlCapabilities = doc.getDocumentElement();

            if(Thread.currentThread().isInterrupted())
                return null;

            if(xmlCapabilities.getTagName().contains("ServiceExceptionReport"))
                return JResult.getError(xmlCapabilities.getElementsByTagName("ServiceException").item(0).getTextContent());

            if(xmlCapabilities.getTagName().contains("ows:ExceptionReport")){
                return JResult.getError(xmlCapabilities.getElementsByTagName("ows:ExceptionText").item(0).getTextContent());
            }

            String strVersion = xmlCapabilities.getAttribute("version");
            String strWfsVersion = "2.0.0";


            if(strVersion.startsWith("2.0.0")){
                strWfsVersion = "2.0.0";
            }else if(strVersion.startsWith("1.1.0")){
                strWfsVersion = "1.1.0";
            }else
                return JResult.getError("Version " +strVersion+ " not supported");

            Element xmlFeatureList = (Element) xmlCapabilities.getElementsByTagName("FeatureTypeList").item(0);
            NodeList xmlLayers = xmlFeatureList.getElementsByTagName("FeatureType");

            String url = ds.get("d_url");
            String auth_mode = ds.get("d_auth_mode");

            for(int i = 0; i < xmlLayers.getLength(); i++){
                Element xmlLayer = (Element) xmlLayers.item(i);

                String layerName = getFirstTextContent(xmlLayer.getElementsByTagName("Name"));
                String layerTitle = getFirstTextContent(xmlLayer.getElementsByTagName("Title"));
                String layerAbstract = getFirstTextContent(xmlLayer.getElementsByTagName("Abstract"));

                // The comparison is exact and case-sensitive, so "topp:Roads" does not match a
                // stored "topp:roads".
                if(layerName == null || !layerName.equals(jMapLayer.getLayerName()))
                    continue;

                JSONObject oLayerDef = new JSONObject();
                oLayerDef.put("l_uuid", UUID.randomUUID().toString());
                oLayerDef.put("l_name",layerName);
                oLayerDef.put("l_ds_type","WFS");
                oLayerDef.put("l_url",url);
                oLayerDef.put("l_auth_mode",auth_mode);
                if(auth_mode.equals("f")){
                    oLayerDef.put("l_username",ds.get("d_username"));
                    oLayerDef.put("l_password",ds.get("d_password"));
                }else if(auth_mode.equals("j") || auth_mode.equals("c")){
                    oLayerDef.put("l_auth_cfg",ds.get("d_auth_cfg"));
                }

                oLayerDef.put("l_legend_name",layerTitle);
                oLayerDef.put("l_abstract",layerAbstract);

                oLayerDef.put("l_vecotr",true);
                oLayerDef.put("l_query", true);

                oLayerDef.put("l_delete", true);
                oLayerDef.put("l_deactive", true);
                oLayerDef.put("l_active", true);
                oLayerDef.put("l_visible", true);
                oLayerDef.put("l_wfs_version", strWfsVersion);
                // Returning from inside the loop means later feature types with the same name are
                // never looked at.
                return downloadDescribeFeatureType(new JOgcLayer(oLayerDef,ds));
            }

            return JResult.getError("Error");

        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Describes each selected layer in list order and collects the JSON of those that succeed,
     * enriched in place by parseDescribeLayer. Layers that fail are left out of the result, as are
     * all selected layers after the loop stops. After an error, running takes the value of
     * isNetworkError(). An error for which that returns false stops further downloads, while one
     * for which it returns true keeps the loop going.
     */
    public static List<JSONObject> addWfsCapabilities(List<JOgcLayer> alLayer){
        List<JSONObject> alSelectedLayers = new ArrayList<>();
        boolean running = true;
        for(JOgcLayer layer: alLayer){
            if(layer.isSelected() && running){
                JResult result = JWfsParser.downloadDescribeFeatureType(layer);
                if(!result.isError())
                    alSelectedLayers.add(layer.getJsonObject());
                if(result.isError())
                    running = result.isNetworkError();
            }
        }
        return alSelectedLayers;
    }

    /**
     * For a layer of type "WMS", the stored WFS endpoint and type name are used in place of the
     * layer's own URL and name. Any other type uses getUrl and getLayerName. The response is
     * parsed into the layer's JSON, and the result holds the same JOgcLayer on success.
     */
    public static JResult downloadDescribeFeatureType(JOgcLayer jOgcLayer){
        String typeName = jOgcLayer.getLayerName();
        String strQry = jOgcLayer.getUrl();
        String checkUrl = strQry.replace("https://","").replace("http://","");
        // known servers get intersection queries enabled
        if(checkUrl.startsWith("vendor-gis.example") ||
                checkUrl.startsWith("203.0.113.10") || checkUrl.startsWith("customer-a.example") || checkUrl.startsWith("203.0.113.11")
                || checkUrl.startsWith("customer-b.example") || checkUrl.startsWith("customer-c.example") || checkUrl.startsWith("203.0.113.12")){
            try {
                // The flag is written into the layer definition. A JSONException here is only
                // printed, and the describe request continues.
                jOgcLayer.getJsonObject().put("l_use_intersection",true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(jOgcLayer.getType().equals("WMS")){
            typeName = jOgcLayer.getTypeName();
            strQry = jOgcLayer.getWfsUrl();
        }
        strQry = strQry+"?";
        Uri uri = Uri.parse(strQry).buildUpon()
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("request", "DescribeFeatureType")
                .appendQueryParameter("typeName", typeName)
                .build();

        try {
            URL wfsURL = new URL(uri.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Content-Type", "application/xml");

            // Credentials come from the data-source map attached to the layer. For modes "j" and
            // "c" that map must already hold resolved auth_username and auth_password values, as
            // refreshLayer and the capabilities path supply. A layer map without d_auth_mode
            // throws into the catch.
            String auth_mode = jOgcLayer.getDataSourceMap().get("d_auth_mode");
            if(auth_mode.equals("f")){
                String authString = JNetworkHelper.getAuthenticationString(jOgcLayer.getDataSourceMap().get("d_username"),jOgcLayer.getDataSourceMap().get("d_password"));
                urlConnection.setRequestProperty ("Authorization", authString);
            }else if(auth_mode.equals("j") || auth_mode.equals("c")){
                String authString = JNetworkHelper.getAuthenticationString(jOgcLayer.getDataSourceMap().get("auth_username"),jOgcLayer.getDataSourceMap().get("auth_password"));
                urlConnection.setRequestProperty ("Authorization", authString);
            }

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK)
                return JResult.getError(code);

            BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder result = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            rd.close();

            // Reading the body fully before parsing keeps the connection work apart from the
            // schema interpretation in parseDescribeLayer.
            return parseDescribeLayer(result.toString(),jOgcLayer);

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Reads the XSD returned by DescribeFeatureType and writes everything it learns into the
     * layer's JSON. That covers namespace, schema location, feature element name and type, field
     * list, geometry column, type and not-null flag, display and sort field, WFS version and, for
     * WFS layers, a default style set. It returns a success holding the same layer object. Tags
     * are matched with the literal "xsd:" prefix. A schema without an xsd:sequence makes the cast
     * below fail into the catch, which returns an error.
     */
    private static JResult parseDescribeLayer(String strXML, JOgcLayer jWmsLayer){

        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new StringReader(strXML)));

            Element xmlCapabilities = doc.getDocumentElement();


            if(xmlCapabilities.getTagName().contains("ServiceExceptionReport"))
                return JResult.getError(xmlCapabilities.getElementsByTagName("ServiceException").item(0).getTextContent());

            if(xmlCapabilities.getTagName().contains("ows:ExceptionReport")){
                return JResult.getError(xmlCapabilities.getElementsByTagName("ows:ExceptionText").item(0).getTextContent());
            }

            // targetNamespace is required. It is stored as l_namespace and is later needed to
            // build the transaction XML namespaces.
            String targetNameSpace = xmlCapabilities.getAttribute("targetNamespace");
            if(targetNameSpace.isEmpty())
                return JResult.getError("No targetNameSpace");

            xmlCapabilities.getAttribute("schemaLocation");
            // The version is inferred from the value of the xmlns:wfs declaration. A value
            // containing "2.0" gives "2.0.0", and anything else, including a missing declaration,
            // gives "1.1.0". This value overwrites the version that parseCapabilities stored.
            String strWfsVersion = "1.1.0";
            String wfs_version = xmlCapabilities.getAttribute("xmlns:wfs");
            if(!wfs_version.isEmpty() && wfs_version.contains("2.0"))
                strWfsVersion = "2.0.0";

            // bGeom_notnull starts true and turns false only when a gml: field has
            // nillable="true". Without any geometry field it stays true, while the column and type
            // stay null.
            String strGeom_column = null, strGeom_type = null;
            boolean bGeom_notnull = true;

            jWmsLayer.getJsonObject().put("l_namespace", targetNameSpace);

            // Only an import whose parent is the schema root counts, and only the first such
            // import is kept as l_schema_location.
            NodeList xmlImports = xmlCapabilities.getElementsByTagName("xsd:import");
            for(int i = 0; i < xmlImports.getLength(); i++){
                if(!xmlImports.item(i).getParentNode().getNodeName().equals("xsd:schema"))
                    continue;

                Element xmlImport = (Element) xmlImports.item(i);
                jWmsLayer.getJsonObject().put("l_schema_location", xmlImport.getAttribute("schemaLocation"));
                break;
            }
            // The first top-level element declares the feature itself. Its name and type are kept,
            // and the nested elements read below become the fields.
            NodeList xmlElements = xmlCapabilities.getElementsByTagName("xsd:element");

            for(int i = 0; i < xmlElements.getLength(); i++){
                if(!xmlElements.item(i).getParentNode().getNodeName().equals("xsd:schema"))
                    continue;
                Element xmlElement = (Element) xmlElements.item(i);
                jWmsLayer.getJsonObject().put("l_wfs_layer_name", xmlElement.getAttribute("name"));
                jWmsLayer.getJsonObject().put("l_wfs_layer_type", xmlElement.getAttribute("type"));
                break;
            }

            // The first xsd:sequence in the document is taken as the property list. Every
            // xsd:element under it, including nested ones, becomes a field candidate.
            Element xmlComplexType = (Element) xmlCapabilities.getElementsByTagName("xsd:sequence").item(0);
            NodeList xmlFields = xmlComplexType.getElementsByTagName("xsd:element");
            JSONArray fields = new JSONArray();
            // Order ids start at 1000 and grow for every element, geometry included. For the
            // properties id, geom and name, the stored fields get 1000 and 1002, and 1001 is
            // consumed by the skipped geometry.
            int orderId = 1000;
            boolean bFirstField = true;
            for(int u = 0; u < xmlFields.getLength(); u++){
                Element xmlField = (Element) xmlFields.item(u);
                JSONObject oField = new JSONObject();
                oField.put("vf_c_uuid", UUID.randomUUID().toString());
                String strField_name = xmlField.getAttribute("name");
                oField.put("vf_c_name",strField_name);
                oField.put("vf_c_alias",strField_name);
                oField.put("vf_order_id",orderId);
                orderId++;

                // Only the "xsd:" prefix is stripped, so "xsd:int" becomes "int" and maps to 2.
                // gml types keep their prefix and fall to the default type 1.
                String strField_type = xmlField.getAttribute("type").replace("xsd:","");
                int iDataType = getDataType(strField_type);
                oField.put("vf_c_data_type",iDataType);
                String strMinOccurs = xmlField.getAttribute("minOccurs");
                String strMaxOccurs = xmlField.getAttribute("maxOccurs");
                String strNillabe = xmlField.getAttribute("nillable");
                // A field is not-null only when nillable is explicitly "false". A missing
                // attribute reads as an empty string, so the field counts as nullable.
                oField.put("vf_c_not_null",strNillabe.equalsIgnoreCase("false"));
                // A field is treated as the primary key and made read-only only when
                // minOccurs="1", maxOccurs="1" and nillable="false" are all written out. For
                // example, minOccurs="0" or a missing maxOccurs keeps the field editable. More
                // than one field can pass this test.
                if(strMaxOccurs.equals("1") && strMinOccurs.equals("1") && strNillabe.equalsIgnoreCase("false")){
                    oField.put("vf_pk",true);
                    oField.put("vf_edit",false);
                }else{
                    oField.put("vf_pk",false);
                    oField.put("vf_edit",true);
                }

                // data types: 4 = date, 5 = time, 6 = timestamp, 7 = boolean
                String strDateFormat = "yyyy-MM-dd HH:mm:ss";
                // Every field gets a date format string, even non-date ones. Type 6 and all other
                // types keep the full timestamp pattern; only types 4 and 5 narrow it.
                if(iDataType == 4){
                    strDateFormat = "yyyy-MM-dd";
                }else if(iDataType == 5){
                    strDateFormat = "HH:mm:ss";
                }
                oField.put("vf_dateformat",strDateFormat);
                // Date, time and timestamp fields get control type 3 and the device's default time
                // zone id at the moment the layer is described. Boolean fields get control type 4
                // with a third, unset state allowed. Every other field gets type 1.
                if(iDataType == 4 || iDataType == 5 || iDataType == 6){
                    oField.put("vf_cit",3);
                    oField.put("vf_usetimezone",true);
                    oField.put("vf_timezone", TimeZone.getDefault().getID());
                }else if(iDataType == 7){
                    oField.put("vf_cit",4);
                    oField.put("vf_tristate",true);
                }else{
                    oField.put("vf_cit",1);
                }
                // The checked and unchecked strings and an empty pick list are set on every field,
                // so later code can read these keys without checking for them.
                oField.put("vf_checked_v","true");
                oField.put("vf_unchecked_v","false");
                oField.put("vf_picklist",new JSONArray());

                boolean bGeom = false;

                // Any type with the gml: prefix marks a geometry property. If several exist, the
                // last one sets the column. An unlisted gml type such as a surface collection
                // leaves strGeom_type unchanged from the previous geometry, or null if there was
                // none, while the column is still updated.
                if(strField_type.startsWith("gml:")){
                    bGeom = true;
                    if(strNillabe.equalsIgnoreCase("true"))
                        bGeom_notnull = false;
                    strGeom_column = strField_name;
                    switch (strField_type){
                        case "gml:MultiPointPropertyType":
                            strGeom_type = "MultiPoint";
                            break;
                        case "gml:PointPropertyType":
                            strGeom_type = "Point";
                            break;
                        case "gml:MultiLineStringPropertyType":
                        case "gml:MultiCurvePropertyType":
                            strGeom_type = "MultiLineString";
                            break;
                        case "gml:LineStringPropertyType":
                        case "gml:CurvePropertyType":
                            strGeom_type = "LineString";
                            break;
                        case "gml:MultiPolygonPropertyType":
                        case "gml:MultiSurfacePropertyType":
                            strGeom_type = "MultiPolygon";
                            break;
                        case "gml:PolygonPropertyType":
                        case "gml:SurfacePropertyType":
                            strGeom_type = "Polygon";
                            break;
                        case "gml:GeometryPropertyType":
                            strGeom_type = "Geometry";
                            break;
                    }
                }
                // Geometry properties never enter the field list. The first non-geometry field
                // becomes the only display field and the only ascending sort field, both with
                // orderid 1; for example, with properties geom, id and name, "id" is chosen.
                if(!bGeom){
                    if(bFirstField){
                        bFirstField = false;
                        JSONObject oDisplayField = new JSONObject();
                        oDisplayField.put("name",strField_name);
                        oDisplayField.put("orderid",1);
                        JSONArray arDisplayFields = new JSONArray();
                        arDisplayFields.put(oDisplayField);
                        jWmsLayer.getJsonObject().put("l_display_fields",arDisplayFields);
                        JSONObject oSortField = new JSONObject();
                        oSortField.put("name",strField_name);
                        oSortField.put("order", "A");
                        oSortField.put("orderid",1);
                        JSONArray arSortFields = new JSONArray();
                        arSortFields.put(oSortField);
                        jWmsLayer.getJsonObject().put("l_sort_fields",arSortFields);
                    }
                    fields.put(oField);
                }
            }

            jWmsLayer.getJsonObject().put("l_wfs_version", strWfsVersion);
            // With no geometry property found, the column and type are null. JSONObject.put with a
            // null value removes those keys rather than storing null.
            jWmsLayer.getJsonObject().put("l_geom_column",strGeom_column);
            jWmsLayer.getJsonObject().put("l_geom_type",strGeom_type);
            jWmsLayer.getJsonObject().put("l_geom_notnull",bGeom_notnull);

            jWmsLayer.getJsonObject().put("l_vecotr",true);
            jWmsLayer.getJsonObject().put("l_req_object",true);

            jWmsLayer.getJsonObject().put("fields",fields);

            // A default style set is created only for layers whose data-source type is WFS and
            // whose geometry type was recognized. WMS-backed layers described through their WFS
            // endpoint keep whatever styling they had.
            if(jWmsLayer.getJsonObject().getString("l_ds_type").equalsIgnoreCase("WFS") && strGeom_type != null){
                JSONObject oStyleSet = new JSONObject();
                oStyleSet.put("vs_styleset_uuid", UUID.randomUUID().toString());
                oStyleSet.put("vs_styleset_name","Default");
                JSONArray styles = new JSONArray();
                Random rnd = new Random();
                // Each describe call creates its own Random, so each new layer gets an independent
                // opaque colour with each channel drawn from 0 to 255.
                styles.put(WorkspaceHelper.getStyle("Default",strGeom_type,null,Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)),null,1000,true,false));
                oStyleSet.put("styles",styles);
                jWmsLayer.getJsonObject().put("styleset",oStyleSet);
            }

            return JResult.getSuccessObject(jWmsLayer);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Tests a filter by asking the server for at most one feature that matches it. The result is a
     * success carrying the filter string unchanged, or an error with the server's exception text.
     * A 400 status passes the status check along with 200, and any other status becomes an error
     * holding the code.
     */
    public static JResult testQuery(JMapLayer jMapLayer, String ecql_filter){
        try {
            // WFS 2.0.0 names the result limit "count", while 1.1.0 uses "maxFeatures". Every
            // GetFeature request here picks the name this way.
            String strMaxFeatures = "maxFeatures";
            if(jMapLayer.getWfsVersion().equals("2.0.0"))
                strMaxFeatures = "count";

            String strQry = jMapLayer.getUrl()+"?";
            Uri uri = Uri.parse(strQry).buildUpon()
                    .appendQueryParameter("request", "GetFeature")
                    .appendQueryParameter("version", jMapLayer.getWfsVersion())
                    .appendQueryParameter("service", "WFS")
                    .appendQueryParameter("typeName", jMapLayer.getLayerName())
                    .appendQueryParameter(strMaxFeatures, "1")
                    .appendQueryParameter("srsName", "epsg:3857")
                    .appendQueryParameter("outputFormat", "application/json")
                    .appendQueryParameter("cql_filter",ecql_filter)
                    .build();

            URL wfsURL = new URL(uri.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);

            // Mode matching ignores case here. "j" and "c" take a ready header value from
            // JAuthManager, and "f" encodes the stored username and password. Any other mode
            // leaves the string empty, and no Authorization header is sent.
            String authString = "";
            String auth_mode = jMapLayer.getAuthMode();
            if(auth_mode.equalsIgnoreCase("j") || auth_mode.equalsIgnoreCase("c")){
                authString = JAuthManager.getInstance().getAuthString(jMapLayer.getAuthCfg());
            }else if(auth_mode.equalsIgnoreCase("f")){
                authString = JNetworkHelper.getAuthenticationString(jMapLayer.getUsername(),jMapLayer.getPassword());
            }
            if(!authString.isEmpty())
                urlConnection.setRequestProperty ("Authorization", authString);

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_BAD_REQUEST){
                return JResult.getError(code);
            }

            InputStream in = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            in.close();

            // The body is scanned as text rather than parsed, because a successful response is
            // JSON. substringBetween returns null if the exception text tags are absent, so the
            // error message can be null.
            if(result.toString().contains("<ows:ExceptionReport")){
                return JResult.getError(StringUtils.substringBetween(result.toString(),"<ows:ExceptionText>","</ows:ExceptionText>"));
            }else{
                return JResult.getSuccessObject(ecql_filter);
            }
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Requests every matching feature in one unpaged GetFeature call, as JSON in EPSG:3857, sorted
     * by the layer's sort field. It streams the response straight into
     * JOgcHelper.getFeaturesForExport together with the flash style. After the status check, an
     * interrupted thread gives an error result here, not null.
     */
    public static JResult exportAllFeatures(JMapLayer mapLayer, String strFile, String strFilter, String strDatasetName, ExportLayerWorker.ExportType type, ExportLayerWorker.GeometryExport geometryExport){

        JSortField jsField = mapLayer.getSortField();

        String strQry = mapLayer.getUrl()+"?";
        Uri uri = Uri.parse(strQry).buildUpon()
                .appendQueryParameter("request", "GetFeature")
                .appendQueryParameter("version", mapLayer.getWfsVersion())
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("typeName", mapLayer.getLayerName())
                .appendQueryParameter("srsName", "epsg:3857")
                .appendQueryParameter("sortBy", jsField.getSortField() + " " + jsField.getSortOrder())
                .appendQueryParameter("outputFormat", "application/json")
                .build();

        // A null filter leaves cql_filter out. An empty string would still be sent as an empty
        // parameter.
        if(strFilter != null){
            uri = uri.buildUpon()
                    .appendQueryParameter("cql_filter",strFilter)
                    .build();
        }

        try {
            URL wfsURL = new URL(uri.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);

            String authString = "";
            String auth_mode = mapLayer.getAuthMode();
            if(auth_mode.equalsIgnoreCase("j") || auth_mode.equalsIgnoreCase("c")){
                authString = JAuthManager.getInstance().getAuthString(mapLayer.getAuthCfg());
            }else if(auth_mode.equalsIgnoreCase("f")){
                authString = JNetworkHelper.getAuthenticationString(mapLayer.getUsername(),mapLayer.getPassword());
            }
            if(!authString.isEmpty())
                urlConnection.setRequestProperty ("Authorization", authString);

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_BAD_REQUEST)
                return JResult.getError(code);

            if(Thread.currentThread().isInterrupted())
                return JResult.getError("Thread interrupted");

            // The open response stream is handed over unread, so the export helper consumes the
            // body directly.
            return JOgcHelper.getFeaturesForExport(urlConnection.getInputStream(),mapLayer,strFile,strDatasetName,type,geometryExport,JMapSettings.getInstance().getFlashStyle());
        } catch (Exception e) {
            e.printStackTrace();
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Fetches all features for a table configuration and lets JOgcHelper.printFeaturesForRelation
     * write them into the given iText table. The filter is built exactly as in
     * downloadFeaturesForTable, but no paging parameters are added.
     */
    public static JResult getFeaturesForPrint(JTableConfig jTableConfig, Table table, boolean bWithRelation){

        JMapLayer mapLayer = jTableConfig.getjMapLayer();
        JSortField jsField = mapLayer.getSortField();

        String strQry = mapLayer.getUrl()+"?";
        Uri uri = Uri.parse(strQry).buildUpon()
                .appendQueryParameter("request", "GetFeature")
                .appendQueryParameter("version", mapLayer.getWfsVersion())
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("typeName", mapLayer.getLayerName())
                .appendQueryParameter("srsName", "epsg:3857")
                .appendQueryParameter("sortBy", jsField.getSortField() + " " + jsField.getSortOrder())
                .appendQueryParameter("outputFormat", "application/json")
                .build();

        // Outside search mode, up to four parts are joined with AND, each added only when it
        // applies. They are the map-extent BBOX (only with a geometry column and the map-extent
        // setting on), the layer's ECQL filter, the table filter and the relation filter. For
        // example, with a bbox and a layer filter the result is "BBOX(geom,1.0,2.0,3.0,4.0,
        // 'EPSG:3857') AND (a=1)".
        StringBuilder sbFilter = new StringBuilder();

        if(!jTableConfig.isSearch()){
            if(!mapLayer.getGeometryColumn().isEmpty() && JMapSettings.getInstance().useMapExtent()){
                MapPos mapMax = jTableConfig.getMapBounds().getMax();
                MapPos mapMin = jTableConfig.getMapBounds().getMin();
                sbFilter.append("BBOX("+mapLayer.getGeometryColumn()+","+mapMin.getX()+","+mapMin.getY()+","+mapMax.getX()+","+mapMax.getY()+", 'EPSG:3857')");
            }
            if(mapLayer.getEcqlFilter().useFilter()){
                if(sbFilter.length() > 0){
                    sbFilter.append(" AND ");
                }
                sbFilter.append("("+mapLayer.getEcqlFilter().getCurrentQuery()+")");
            }

            if(mapLayer.getTableFilter().useFilter()){
                if(sbFilter.length() > 0){
                    sbFilter.append(" AND ");
                }
                sbFilter.append("("+mapLayer.getTableFilter().getCurrentQuery()+")");
            }

            if(jTableConfig.useRelationFilter()){
                if(sbFilter.length() > 0){
                    sbFilter.append(" AND ");
                }
                sbFilter.append("("+jTableConfig.getRelationQuery()+")");
            }
        }else{
            // In search mode the search query replaces all the other parts and is appended without
            // parentheses.
            sbFilter.append(jTableConfig.getSearchQuery());
        }

        // The field filter is ANDed in both modes, as a parenthesized part. When every part is
        // absent, the builder stays empty and no cql_filter is sent.
        if(jTableConfig.hasFieldFilter()){
            if(sbFilter.length() > 0){
                sbFilter.append(" AND ");
            }
            sbFilter.append("("+jTableConfig.getFieldFilter()+")");
        }


        if(sbFilter.length() > 0)
            uri = uri.buildUpon()
                    .appendQueryParameter("cql_filter",sbFilter.toString())
                    .build();

        try {
            URL wfsURL = new URL(uri.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);

            String authString = "";
            String auth_mode = mapLayer.getAuthMode();
            if(auth_mode.equalsIgnoreCase("j") || auth_mode.equalsIgnoreCase("c")){
                authString = JAuthManager.getInstance().getAuthString(mapLayer.getAuthCfg());
            }else if(auth_mode.equalsIgnoreCase("f")){
                authString = JNetworkHelper.getAuthenticationString(mapLayer.getUsername(),mapLayer.getPassword());
            }
            if(!authString.isEmpty())
                urlConnection.setRequestProperty ("Authorization", authString);

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_BAD_REQUEST)
                return JResult.getError(code);

            if(Thread.currentThread().isInterrupted())
                return JResult.getError("Thread interrupted");

            return JOgcHelper.printFeaturesForRelation(urlConnection.getInputStream(),mapLayer,table,bWithRelation);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * page is 1-based. startIndex is (page-1)*iListSize, and the limit is iListSize+1, one feature
     * more than the list size. For example, with a list size of 50, page 3 asks for startIndex=100
     * and a limit of 51. The features are parsed into JVectorElements with the flash style, and
     * the list is returned as the success object.
     */
    public static JResult downloadFeaturesForTable(JTableConfig jTableConfig, int page){

        JMapLayer mapLayer = jTableConfig.getjMapLayer();
        String strMaxFeatures = "maxFeatures";
        if(mapLayer.getWfsVersion().equals("2.0.0"))
            strMaxFeatures = "count";

        JSortField jsField = mapLayer.getSortField();
        int iListSize = JMapSettings.getInstance().getElementListSize();

        String strQry = mapLayer.getUrl()+"?";
        Uri uri = Uri.parse(strQry).buildUpon()
                .appendQueryParameter("request", "GetFeature")
                .appendQueryParameter("version", mapLayer.getWfsVersion())
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("typeName", mapLayer.getLayerName())
                .appendQueryParameter("startIndex", String.valueOf((page-1)*iListSize))
                .appendQueryParameter(strMaxFeatures, String.valueOf((iListSize+1)))
                .appendQueryParameter("srsName", "epsg:3857")
                .appendQueryParameter("sortBy", jsField.getSortField() + " " + jsField.getSortOrder())
                .appendQueryParameter("outputFormat", "application/json")
                .build();

        StringBuilder sbFilter = new StringBuilder();
        // Filter composition matches getFeaturesForPrint line for line. A change to one should be
        // mirrored in the other, or printed tables will differ from the paged view.
        if(!jTableConfig.isSearch()){
            if(!mapLayer.getGeometryColumn().isEmpty() && JMapSettings.getInstance().useMapExtent()){
                MapPos mapMax = jTableConfig.getMapBounds().getMax();
                MapPos mapMin = jTableConfig.getMapBounds().getMin();
                sbFilter.append("BBOX("+mapLayer.getGeometryColumn()+","+mapMin.getX()+","+mapMin.getY()+","+mapMax.getX()+","+mapMax.getY()+", 'EPSG:3857')");
            }
            if(mapLayer.getEcqlFilter().useFilter()){
                if(sbFilter.length() > 0){
                    sbFilter.append(" AND ");
                }
                sbFilter.append("("+mapLayer.getEcqlFilter().getCurrentQuery()+")");
            }

            if(mapLayer.getTableFilter().useFilter()){
                if(sbFilter.length() > 0){
                    sbFilter.append(" AND ");
                }
                sbFilter.append("("+mapLayer.getTableFilter().getCurrentQuery()+")");
            }

            if(jTableConfig.useRelationFilter()){
                if(sbFilter.length() > 0){
                    sbFilter.append(" AND ");
                }
                sbFilter.append("("+jTableConfig.getRelationQuery()+")");
            }
        }else{
            sbFilter.append(jTableConfig.getSearchQuery());
        }

        if(jTableConfig.hasFieldFilter()){
            if(sbFilter.length() > 0){
                sbFilter.append(" AND ");
            }
            sbFilter.append("("+jTableConfig.getFieldFilter()+")");
        }

        if(sbFilter.length() > 0)
            uri = uri.buildUpon()
                    .appendQueryParameter("cql_filter",sbFilter.toString())
                    .build();

        try {
            URL wfsURL = new URL(uri.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);

            String authString = "";
            String auth_mode = mapLayer.getAuthMode();
            if(auth_mode.equalsIgnoreCase("j") || auth_mode.equalsIgnoreCase("c")){
                authString = JAuthManager.getInstance().getAuthString(mapLayer.getAuthCfg());
            }else if(auth_mode.equalsIgnoreCase("f")){
                authString = JNetworkHelper.getAuthenticationString(mapLayer.getUsername(),mapLayer.getPassword());
            }
            if(!authString.isEmpty())
                urlConnection.setRequestProperty ("Authorization", authString);

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_BAD_REQUEST)
                return JResult.getError(code);

            if(Thread.currentThread().isInterrupted())
                return JResult.getError("Thread interrupted");

            List<JVectorElement> alVectorElements = new ArrayList<>();
            // The helper fills the list passed in. The interrupt check after it keeps a cancelled
            // load from returning a list that nobody will use.
            JOgcHelper.getFeaturesForSearch(urlConnection.getInputStream(),mapLayer,JMapSettings.getInstance().getFlashStyle(),alVectorElements,jTableConfig);

            if(Thread.currentThread().isInterrupted())
                return JResult.getError("Thread interrupted");

            return JResult.getSuccessObject(alVectorElements);

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Builds a square of side 2*searchDistance around the clicked point in EPSG:3857 units. The
     * variables named lat hold X and those named long hold Y. For a click at (1000, 2000) with
     * distance 10, the BBOX filter becomes BBOX(geom,990.0,1990.0,1010.0,2010.0, 'EPSG:3857'). At
     * most 50 features are requested, and only status 200 is accepted.
     */
    public static JResult searchByClickPos(JMapLayer mapLayer, MapPos mapPos, double searchDistance){
        try {
            double lat_min = mapPos.getX() - searchDistance;
            double lat_max = mapPos.getX() + searchDistance;
            double long_min = mapPos.getY() - searchDistance;
            double long_max = mapPos.getY() + searchDistance;

            JStyle style = JMapSettings.getInstance().getFlashStyle();

            String strMaxFeatures = "maxFeatures";
            if(mapLayer.getWfsVersion().equals("2.0.0"))
                strMaxFeatures = "count";

            JFilter jFilter = mapLayer.getEcqlFilter();

            StringBuilder filter = new StringBuilder();
            // When the layer uses intersection, the same square is sent as a closed five-point
            // ring in EWKT form with the SRID prefix. The first point is repeated at the end to
            // close the ring, and the filter uses intersects instead of BBOX.
            if(mapLayer.useIntersection()){
                StringBuilder sbPolygon = new StringBuilder();
                sbPolygon.append("SRID=3857;POLYGON((");
                sbPolygon.append(lat_min);sbPolygon.append(" ");sbPolygon.append(long_min);
                sbPolygon.append(", ");
                sbPolygon.append(lat_min);sbPolygon.append(" ");sbPolygon.append(long_max);
                sbPolygon.append(", ");
                sbPolygon.append(lat_max);sbPolygon.append(" ");sbPolygon.append(long_max);
                sbPolygon.append(", ");
                sbPolygon.append(lat_max);sbPolygon.append(" ");sbPolygon.append(long_min);
                sbPolygon.append(", ");
                sbPolygon.append(lat_min);sbPolygon.append(" ");sbPolygon.append(long_min);
                sbPolygon.append("))");
                filter.append("intersects("+mapLayer.getGeometryColumn()+","+sbPolygon.toString()+")");
            }else{
                filter.append("BBOX("+mapLayer.getGeometryColumn()+","+lat_min+","+long_min+","+lat_max+","+long_max+", 'EPSG:3857')");
            }

            String strUrl = mapLayer.getUrl();
            // The layer's ECQL filter is ANDed after the spatial part inside parentheses, so an OR
            // inside it cannot escape the spatial limit.
            if(jFilter.useFilter()){
                filter.append(" AND ("+jFilter.getCurrentQuery()+")");
            }

            // propertyName limits the response to the geometry column and the display fields, for
            // example "geom,name,type". That keeps the click response small.
            StringBuilder sbPropertyName = new StringBuilder();
            sbPropertyName.append(mapLayer.getGeometryColumn());
            JSONArray arDisplayFields = mapLayer.getDisplayFieldArray();
            for(int i = 0; i < arDisplayFields.length(); i++){
                try {
                    sbPropertyName.append(",");
                    sbPropertyName.append(arDisplayFields.getJSONObject(i).get("name"));
                } catch (Exception ignored) { }
            }

            // this module always needs the "netz" property
            if(mapLayer.getUuid().equals("MODULE_BRUCK_KABEL")){
                // "netz" is appended only when it is not already a display field, so the property
                // list never names it twice.
                boolean bHasNetz = false;
                for(int i = 0; i < arDisplayFields.length(); i++){
                    if(arDisplayFields.getJSONObject(i).get("name").equals("netz")){
                        bHasNetz = true;
                        break;
                    }
                }
                if(!bHasNetz)
                    sbPropertyName.append(",netz");
            }

            // The image field is added to the requested properties only when the layer uses one.
            if(mapLayer.useImageField()){
                sbPropertyName.append(","+mapLayer.getImageField());
            }

            Uri uri = Uri.parse(strUrl+"?").buildUpon()
                    .appendQueryParameter("request", "GetFeature")
                    .appendQueryParameter("version", mapLayer.getWfsVersion())
                    .appendQueryParameter("service", "WFS")
                    .appendQueryParameter("typeName", mapLayer.getLayerName())
                    .appendQueryParameter(strMaxFeatures, "50")
                    .appendQueryParameter("srsName", "epsg:3857")
                    .appendQueryParameter("propertyName", sbPropertyName.toString())
                    .appendQueryParameter("sortBy", mapLayer.getWfsSortFilterString())
                    .appendQueryParameter("outputFormat", "application/json")
                    .appendQueryParameter("cql_filter",filter.toString())
                    .build();

            URL wfsURL = new URL(uri.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);

            String authString = "";
            String auth_mode = mapLayer.getAuthMode();
            if(auth_mode.equalsIgnoreCase("j") || auth_mode.equalsIgnoreCase("c")){
                authString = JAuthManager.getInstance().getAuthString(mapLayer.getAuthCfg());
            }else if(auth_mode.equalsIgnoreCase("f")){
                authString = JNetworkHelper.getAuthenticationString(mapLayer.getUsername(),mapLayer.getPassword());
            }
            if(!authString.isEmpty())
                urlConnection.setRequestProperty ("Authorization", authString);

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK)
                return JResult.getError(code);


            // This call uses the overload without a table configuration, and the whole list is
            // returned as the success object.
            ArrayList<JVectorElement> alVectorElements = new ArrayList<>();

            JOgcHelper.getFeaturesForSearch(urlConnection.getInputStream(),mapLayer,style,alVectorElements);
            return JResult.getSuccessObject(alVectorElements);

        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Returns the first feature matching the CQL filter, parsed by JOgcHelper.getFeaturesInfo. The
     * Authorization header is built before the URL. No connect timeout is set, and the status is
     * not checked. getInputStream connects on its own and throws an IOException for an HTTP error
     * status; that exception comes back as an error result.
     */
    public static JResult getSingleFeatureFromSearch(JMapLayer jMapLayer, String cql){
        String authString = "";
        String auth_mode = jMapLayer.getAuthMode();
        if(auth_mode.equalsIgnoreCase("j") || auth_mode.equalsIgnoreCase("c")){
            authString = JAuthManager.getInstance().getAuthString(jMapLayer.getAuthCfg());
        }else if(auth_mode.equalsIgnoreCase("f")){
            authString = JNetworkHelper.getAuthenticationString(jMapLayer.getUsername(),jMapLayer.getPassword());
        }

        String strMaxFeatures = "maxFeatures";
        if(jMapLayer.getWfsVersion().equals("2.0.0"))
            strMaxFeatures = "count";

        String strUrl = jMapLayer.getUrl()+"?";
        Uri uri = Uri.parse(strUrl).buildUpon()
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("request", "GetFeature")
                .appendQueryParameter("version", jMapLayer.getWfsVersion())
                .appendQueryParameter("typeName",jMapLayer.getLayerName())
                .appendQueryParameter(strMaxFeatures, "1")
                .appendQueryParameter("srsName", "epsg:3857")
                .appendQueryParameter("outputFormat", "application/json")
                .appendQueryParameter("cql_filter",cql)
                .build();
        try {
            URL wfsURL = new URL(uri.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            if(!authString.isEmpty())
                urlConnection.setRequestProperty ("Authorization", authString);
            InputStream inputStream = urlConnection.getInputStream();

            JResult result = JOgcHelper.getFeaturesInfo(inputStream, jMapLayer);
            // The stream is closed only after getFeaturesInfo has returned. If the parser throws,
            // the jump to the catch skips this close.
            inputStream.close();

            return result;
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Asks for resultType=hits, so the server returns a FeatureCollection XML root carrying only
     * the count. The result is a success holding a Long. WFS 2.0.0 reports the count in
     * numberMatched and 1.1.0 in numberOfFeatures, and a missing attribute counts as 0.
     */
    public static JResult getFeatureCount(JMapLayer jMapLayer, String cql){

        String strQry = jMapLayer.getUrl()+"?";
        Uri uri = Uri.parse(strQry).buildUpon()
                .appendQueryParameter("request", "GetFeature")
                .appendQueryParameter("version", jMapLayer.getWfsVersion())
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("typeName", jMapLayer.getLayerName())
                .appendQueryParameter("resultType", "hits")
                .build();

        if(cql != null){
            uri = uri.buildUpon()
                    .appendQueryParameter("cql_filter",cql)
                    .build();
        }

        try {
            URL wfsURL = new URL(uri.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);

            String authString = "";
            String auth_mode = jMapLayer.getAuthMode();
            if(auth_mode.equalsIgnoreCase("j") || auth_mode.equalsIgnoreCase("c")){
                authString = JAuthManager.getInstance().getAuthString(jMapLayer.getAuthCfg());
            }else if(auth_mode.equalsIgnoreCase("f")){
                authString = JNetworkHelper.getAuthenticationString(jMapLayer.getUsername(),jMapLayer.getPassword());
            }
            if(!authString.isEmpty())
                urlConnection.setRequestProperty ("Authorization", authString);

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_BAD_REQUEST)
                return JResult.getError(code);

            // For a 400 status the body is read from the error stream, because getInputStream
            // throws for that status. That way the server's exception report can be parsed and
            // returned as the error text.
            BufferedReader rd = new BufferedReader(new InputStreamReader(code == HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getErrorStream() : urlConnection.getInputStream()));

            StringBuilder result = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            rd.close();

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new StringReader(result.toString())));
            Element xmlCapabilities = doc.getDocumentElement();

            if(xmlCapabilities.getTagName().contains("ServiceExceptionReport"))
                return JResult.getError(xmlCapabilities.getElementsByTagName("ServiceException").item(0).getTextContent());

            if(xmlCapabilities.getTagName().contains("ows:ExceptionReport"))
                return JResult.getError(xmlCapabilities.getElementsByTagName("ows:ExceptionText").item(0).getTextContent());

            String numberReturned = "0";

            if(jMapLayer.getWfsVersion().equals("2.0.0")){
                if(xmlCapabilities.hasAttribute("numberMatched"))
                    numberReturned = xmlCapabilities.getAttribute("numberMatched");
            }else{
                if(xmlCapabilities.hasAttribute("numberOfFeatures"))
                    numberReturned = xmlCapabilities.getAttribute("numberOfFeatures");
            }

            // A non-numeric attribute value makes parseLong throw. The catch then returns it as an
            // error result instead of a count.
            return JResult.getSuccessObject(Long.parseLong(numberReturned));

        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Fetches one feature by its feature id and parses it with JOgcHelper.getFeaturesInfo. It
     * checks for internet access first. Statuses 200 and 400 pass the status check, and anything
     * else becomes an error holding the code.
     */
    public static JResult getMetaData(JMapLayer jMapLayer, String featureID, JStyle style){
        if (!JNetworkHelper.hasInternet())
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));

        String authString = "";
        String auth_mode = jMapLayer.getAuthMode();
        if(auth_mode.equalsIgnoreCase("j") || auth_mode.equalsIgnoreCase("c")){
            authString = JAuthManager.getInstance().getAuthString(jMapLayer.getAuthCfg());
        }else if(auth_mode.equalsIgnoreCase("f")){
            authString = JNetworkHelper.getAuthenticationString(jMapLayer.getUsername(),jMapLayer.getPassword());
        }

        String strMaxFeatures = "maxFeatures";
        if(jMapLayer.getWfsVersion().equals("2.0.0"))
            strMaxFeatures = "count";

        String strUrl = jMapLayer.getUrl()+"?";
        Uri uri = Uri.parse(strUrl).buildUpon()
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("request", "GetFeature")
                .appendQueryParameter("version", jMapLayer.getWfsVersion())
                .appendQueryParameter("typeName",jMapLayer.getLayerName())
                .appendQueryParameter(strMaxFeatures, "1")
                .appendQueryParameter("srsName", "epsg:3857")
                .appendQueryParameter("outputFormat", "application/json")
                .appendQueryParameter("featureID",featureID)
                .build();
        try {
            URL metaURL = new URL(uri.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) metaURL.openConnection();

            if(!authString.isEmpty())
                urlConnection.setRequestProperty ("Authorization", authString);
            // getResponseCode connects the request on its own, so no explicit connect call is
            // needed here.
            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_BAD_REQUEST)
                return JResult.getError(code);

            InputStream inputStream = urlConnection.getInputStream();

            JResult result = JOgcHelper.getFeaturesInfo(inputStream, jMapLayer);
            inputStream.close();

            return result;
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Works the same as the overload above, but takes the layer and the feature id from the given
     * element.
     */
    public static JResult getMetaData(JVectorElement jElement, JStyle style){
        if (!JNetworkHelper.hasInternet())
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));

        JMapLayer jMapLayer = jElement.getJMapLayer();
        String authString = "";
        String auth_mode = jMapLayer.getAuthMode();
        if(auth_mode.equalsIgnoreCase("j") || auth_mode.equalsIgnoreCase("c")){
            authString = JAuthManager.getInstance().getAuthString(jMapLayer.getAuthCfg());
        }else if(auth_mode.equalsIgnoreCase("f")){
            authString = JNetworkHelper.getAuthenticationString(jMapLayer.getUsername(),jMapLayer.getPassword());
        }

        String strMaxFeatures = "maxFeatures";
        if(jMapLayer.getWfsVersion().equals("2.0.0"))
            strMaxFeatures = "count";

        String strUrl = jMapLayer.getUrl()+"?";
        Uri uri = Uri.parse(strUrl).buildUpon()
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("request", "GetFeature")
                .appendQueryParameter("version", jMapLayer.getWfsVersion())
                .appendQueryParameter("typeName",jMapLayer.getLayerName())
                .appendQueryParameter(strMaxFeatures, "1")
                .appendQueryParameter("srsName", "epsg:3857")
                .appendQueryParameter("outputFormat", "application/json")
                .appendQueryParameter("featureID",jElement.getId())
                .build();
        try {
            URL metaURL = new URL(uri.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) metaURL.openConnection();

            if(!authString.isEmpty())
                urlConnection.setRequestProperty ("Authorization", authString);
            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_BAD_REQUEST)
                return JResult.getError(code);

            InputStream inputStream = urlConnection.getInputStream();

            JResult result = JOgcHelper.getFeaturesInfo(inputStream, jMapLayer);
            inputStream.close();

            return result;
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Returns null for an empty list, so callers can skip absent elements. Otherwise it returns
     * the text of the first node in document order, which includes the text of all its
     * descendants.
     */
    private static String getFirstTextContent(NodeList nl){
        if(nl.getLength() == 0)
            return null;
        return nl.item(0).getTextContent();
    }

    // maps XSD types to data types: 1 = text, 2 = integer, 3 = decimal, 4 = date, 5 = time, 6 = timestamp, 7 = boolean
    private static int getDataType(String strType){
        // Matching is exact and case-sensitive. For example, "long" gives 2, "dateTime" gives 6,
        // "string" gives 1, and "gml:PointPropertyType" also gives 1 because only the xsd: prefix
        // is removed earlier.
        int iDataType;
        switch (strType){
            case "int":
            case "integer":
            case "short":
            case "long":
                iDataType = 2;
                break;
            case "double":
            case "float":
            case "decimal":
                iDataType = 3;
                break;
            case "date":
                iDataType = 4;
                break;
            case "time":
                iDataType = 5;
                break;
            case "dateTime":
                iDataType = 6;
                break;
            case "boolean":
                iDataType = 7;
                break;
            default:
                iDataType = 1;
                break;
        }
        return iDataType;
    }

    /**
     * Posts a WFS 1.0.0 Delete transaction for the element's feature id and returns the parsed
     * transaction report. If createDeleteXML returns null, getBytes throws inside the try, and the
     * result is an error.
     */
    public static JResult deleteFeature(JVectorElement jVectorElement){

        String strXML = createDeleteXML(jVectorElement);

        try {

            JMapLayer jMapLayer = jVectorElement.getJMapLayer();
            String strQry = jMapLayer.getUrl()+"?";
            Uri uri = Uri.parse(strQry).buildUpon()
                    .appendQueryParameter("service", "WFS")
                    .appendQueryParameter("request", "Transaction")
                    .appendQueryParameter("version", "1.0.0")
                    .build();

            URL wfsURL = new URL(uri.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/xml");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);

            urlConnection.setRequestProperty("Content-Type", "application/xml");

            String authString = "";
            String auth_mode = jMapLayer.getAuthMode();
            if(auth_mode.equalsIgnoreCase("j") || auth_mode.equalsIgnoreCase("c")){
                authString = JAuthManager.getInstance().getAuthString(jMapLayer.getAuthCfg());
            }else if(auth_mode.equalsIgnoreCase("f")){
                authString = JNetworkHelper.getAuthenticationString(jMapLayer.getUsername(),jMapLayer.getPassword());
            }
            if(!authString.isEmpty())
                urlConnection.setRequestProperty ("Authorization", authString);
            // getOutputStream opens the connection, and the body has to be fully written before
            // getResponseCode sends the request. The later connect() then has no further effect.
            OutputStream os = urlConnection.getOutputStream();

            os.write(strXML.getBytes(StandardCharsets.UTF_8));

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            // Only 200 is accepted for transactions. A failure reported inside a 200 response is
            // detected by parseTransactionReport.
            if(code != HttpURLConnection.HTTP_OK)
                return JResult.getError(code);

            InputStream in = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            return parseTransactionReport(result.toString());
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Builds Insert XML for a new element and Update XML for an existing one, then posts it as a
     * WFS 1.0.0 Transaction. After an insert, the success string from parseTransactionReport holds
     * the server's new feature id. A null body from a builder's IOException returns "Body is null"
     * before any connection is opened.
     */
    public static JResult saveFeature(JEditElement jEditElement){
        try {

            String strXML;
            if(jEditElement.isNew()){
                strXML = createInsertXML(jEditElement);
            }else{
                strXML = createUpdateXML(jEditElement);
            }

            if(strXML == null)
                return JResult.getError("Body is null");

            JMapLayer jMapLayer = jEditElement.getMapLayer();
            String strQry = jMapLayer.getUrl()+"?";
            Uri uri = Uri.parse(strQry).buildUpon()
                    .appendQueryParameter("service", "WFS")
                    .appendQueryParameter("request", "Transaction")
                    .appendQueryParameter("version", "1.0.0")
                    .build();

            URL wfsURL = new URL(uri.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) wfsURL.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/xml");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);

            urlConnection.setRequestProperty("Content-Type", "application/xml");

            String authString = "";
            String auth_mode = jMapLayer.getAuthMode();
            if(auth_mode.equalsIgnoreCase("j") || auth_mode.equalsIgnoreCase("c")){
                authString = JAuthManager.getInstance().getAuthString(jMapLayer.getAuthCfg());
            }else if(auth_mode.equalsIgnoreCase("f")){
                authString = JNetworkHelper.getAuthenticationString(jMapLayer.getUsername(),jMapLayer.getPassword());
            }
            if(!authString.isEmpty())
                urlConnection.setRequestProperty ("Authorization", authString);
            OutputStream os = urlConnection.getOutputStream();

            os.write(strXML.getBytes(StandardCharsets.UTF_8));

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK)
                return JResult.getError(code);

            InputStream in = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            return parseTransactionReport(result.toString());
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Turns a transaction response into a result. Exception roots and a FAILED status become
     * errors with their message text. A SUCCESS carrying an ogc:FeatureId becomes a success string
     * with its fid attribute. Any other parsable response, such as a successful update or delete
     * without ids, ends as a success holding a null object.
     */
    private static JResult parseTransactionReport(String strReport){
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new StringReader(strReport.toString())));

            Element xmlCapabilities = doc.getDocumentElement();

            // For this root, the first ServiceException text is returned as the error.
            if(xmlCapabilities.getTagName().contains("ServiceExceptionReport")){
                JResult.getError(xmlCapabilities.getElementsByTagName("ServiceException").item(0).getTextContent());
                return JResult.getError(xmlCapabilities.getElementsByTagName("ServiceException").item(0).getTextContent());
            }

            if(xmlCapabilities.getTagName().contains("ows:ExceptionReport"))
                return JResult.getError(xmlCapabilities.getElementsByTagName("ows:ExceptionText").item(0).getTextContent());

            // FAILED and SUCCESS are found by substring search on the raw text, while the message
            // and ids are read from the parsed document. Both forms therefore have to agree on the
            // "wfs:" and "ogc:" prefixes.
            if(strReport.contains("<wfs:FAILED")){
                return JResult.getError(xmlCapabilities.getElementsByTagName("wfs:Message").item(0).getTextContent());
            }

            if(strReport.contains("<wfs:SUCCESS")){
                NodeList fids = xmlCapabilities.getElementsByTagName("ogc:FeatureId");
                if(fids.getLength() > 0){
                    // Only the first FeatureId is returned. An id element without an attribute
                    // named exactly "fid" makes getNamedItem return null, and the call throws into
                    // the catch.
                    return JResult.getSuccessString(fids.item(0).getAttributes().getNamedItem("fid").getTextContent());
                }
            }

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }

        return JResult.getSuccessObject(null);
    }



    /**
     * Builds a WFS 1.0.0 Update of the feature named by "_fid". It holds one Property for each
     * changed field whose data type is not 8 and whose key is in the value map, plus the geometry
     * when it changed. On a serializer IOException it returns null.
     */
    private static String createUpdateXML(JEditElement jEditElement){
        JMapLayer jMapLayer = jEditElement.getMapLayer();
        StringVariantMap oValues = jEditElement.getMap();

        try {
            // The prefix is the text before the first ":" of the layer name; for "topp:roads" it
            // is "topp". A name without a colon yields the whole name as the prefix.
            String prefix = jMapLayer.getLayerName().split(":")[0];
            // The target namespace has its "xmlns:prefix:" lead removed so that only the namespace
            // URI remains, which is then used as the default namespace and in schemaLocation.
            String namespace = jMapLayer.getTargetNameSpace().replace("xmlns:"+prefix+":","");
            String schemaLocation = namespace + " " + jMapLayer.getUrl()+"?SERVICE=WFS&REQUEST=DescribeFeatureType&VERSION=1.0.0&TYPENAME="+jMapLayer.getLayerName();

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.setPrefix("wfs","http://www.opengis.net/wfs");
            serializer.setPrefix("ogc","http://www.opengis.net/ogc");
            serializer.setPrefix("gml","http://www.opengis.net/gml");
            serializer.setPrefix("xsi","http://www.w3.org/2001/XMLSchema-instance");

            serializer.startTag("http://www.opengis.net/wfs", "Transaction");

            // The layer namespace is declared as the default xmlns attribute, so the unprefixed
            // property names resolve against the feature type's namespace.
            serializer.attribute(null,"xmlns",namespace);
            serializer.attribute(null,"version","1.0.0");
            serializer.attribute(null,"service","WFS");
            serializer.attribute("http://www.w3.org/2001/XMLSchema-instance","schemaLocation",schemaLocation);
            serializer.startTag("http://www.opengis.net/wfs", "Update");
            serializer.attribute(null,"typeName",jMapLayer.getLayerName());

            String strFID = oValues.get("_fid").getString();

            List<String> changedFields = jEditElement.getChangedFields();

            for(JField jField : jMapLayer.getFieldList()){
                // data type 8 is skipped
                if(jField.getDataType() == 8)
                    continue;
                String strField = jField.getFieldName();
                // Only fields recorded as changed are sent, so untouched attributes keep their
                // server values.
                if(!changedFields.contains(strField))
                    continue;
                if(oValues.has_key(strField)){
                    String strValue = oValues.get(strField).getString();
                    serializer.startTag("http://www.opengis.net/wfs","Property");
                    serializer.startTag("http://www.opengis.net/wfs","Name");
                    serializer.text(jField.getFieldName());
                    serializer.endTag("http://www.opengis.net/wfs","Name");
                    // An empty value produces a Property with a Name but no Value, which asks the
                    // server to clear that attribute. Date, time and timestamp values are
                    // reformatted by JDataTypeHelper first.
                    if(!strValue.isEmpty()){
                        serializer.startTag("http://www.opengis.net/wfs","Value");
                        switch (jField.getDataType()){
                            // date, time and timestamp values
                            case 4:
                            case 5:
                            case 6:
                                strValue = JDataTypeHelper.getDateForGeoserver(strValue,jField);
                        }
                        serializer.text(strValue);
                        serializer.endTag("http://www.opengis.net/wfs","Value");
                    }
                    serializer.endTag("http://www.opengis.net/wfs","Property");
                }
            }
            String strValue = "";
            boolean bSetGeom = false;
            // The geometry is written only when the layer has a geometry type and the element
            // reports a changed geometry. When the new geometry string is empty, the Property is
            // written without a Value, as for plain fields.
            if(!jMapLayer.getGeometryType().isEmpty() && jEditElement.hasGeometryChanged()){
                String strField = jMapLayer.getGeometryColumn();
                if(oValues.has_key(strField)){
                    strValue = oValues.get(strField).getString();
                }
                serializer.startTag("http://www.opengis.net/wfs","Property");
                serializer.startTag("http://www.opengis.net/wfs","Name");
                serializer.text(strField);
                serializer.endTag("http://www.opengis.net/wfs","Name");
                if(!strValue.isEmpty()){
                    bSetGeom = true;
                    serializer.startTag("http://www.opengis.net/wfs","Value");
                    serializer.text(geomPlaceHolder);
                    serializer.endTag("http://www.opengis.net/wfs","Value");
                }
                serializer.endTag("http://www.opengis.net/wfs","Property");
            }
            // The update is limited to one feature through an ogc:FeatureId filter whose fid
            // attribute sits in the gml namespace.
            serializer.startTag("http://www.opengis.net/ogc","Filter");
            serializer.startTag("http://www.opengis.net/ogc","FeatureId");
            serializer.attribute("http://www.opengis.net/gml","fid",strFID);
            serializer.endTag("http://www.opengis.net/ogc","FeatureId");
            serializer.endTag("http://www.opengis.net/ogc","Filter");
            serializer.endTag("http://www.opengis.net/wfs","Update");
            serializer.endTag("http://www.opengis.net/wfs","Transaction");
            serializer.endDocument();

            // the geometry is inserted unescaped in place of the placeholder
            if(bSetGeom){
                // The substitution happens after endDocument, so the geometry string goes into the
                // finished text exactly as stored. It must therefore already be well-formed
                // geometry markup.
                return writer.toString().replace(geomPlaceHolder,strValue);
            }else{
                return writer.toString();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a WFS 1.0.0 Insert with one feature element, named after the layer name without its
     * prefix, in the layer's namespace. The geometry is written first, when present, then each
     * changed, non-empty field whose type is not 8. On a serializer IOException it returns null.
     */
    private static String createInsertXML(JEditElement jEditElement){
        JMapLayer jMapLayer = jEditElement.getMapLayer();
        StringVariantMap oValues = jEditElement.getMap();

        try {
            String prefix = jMapLayer.getLayerName().split(":")[0];
            String namespace = jMapLayer.getTargetNameSpace().replace("xmlns:"+prefix+":","");
            String schemaLocation = namespace + " " + jMapLayer.getUrl()+"?SERVICE=WFS&REQUEST=DescribeFeatureType&VERSION=1.0.0&TYPENAME="+jMapLayer.getLayerName();

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            // The layer prefix is bound to the namespace, so the feature and property tags come
            // out as prefix:name, for example "topp:roads".
            serializer.setPrefix(prefix,namespace);
            serializer.setPrefix("wfs","http://www.opengis.net/wfs");
            serializer.setPrefix("gml","http://www.opengis.net/gml");
            serializer.setPrefix("xsi","http://www.w3.org/2001/XMLSchema-instance");

            serializer.startTag("http://www.opengis.net/wfs", "Transaction");

            serializer.attribute(null,"service","WFS");
            serializer.attribute(null,"version","1.0.0");
            serializer.attribute("http://www.w3.org/2001/XMLSchema-instance","schemaLocation",schemaLocation);
            serializer.startTag("http://www.opengis.net/wfs", "Insert");
            serializer.startTag(namespace,jMapLayer.getLayerName().replace(prefix+":",""));
            String strValue = "";
            boolean bSetGeom = false;
            // The geometry element is written whenever the map holds the geometry column, even
            // with an empty value. The placeholder is then replaced with that empty string, which
            // leaves an empty geometry element.
            if(!jMapLayer.getGeometryType().isEmpty()){
               String strField = jMapLayer.getGeometryColumn();
                if(oValues.has_key(strField)){
                    strValue = oValues.get(strField).getString();
                    bSetGeom = true;
                    serializer.startTag(namespace,strField);
                    serializer.text(geomPlaceHolder);
                    serializer.endTag(namespace,strField);
                }
            }

            List<String> changedFields = jEditElement.getChangedFields();

            for(JField jField : jMapLayer.getFieldList()){
                // data type 8 is skipped
                if(jField.getDataType() == 8)
                    continue;
                String strField = jField.getFieldName();
                // An insert sends only fields marked as changed. Fields the user never touched are
                // absent and get the server's defaults.
                if(!changedFields.contains(strField))
                    continue;
                if(oValues.has_key(strField)){
                    String strFieldValue = oValues.get(strField).getString();
                    // Empty values are left out entirely on insert, unlike the update builder,
                    // which sends a Property without a Value.
                    if(!strFieldValue.isEmpty()){
                        serializer.startTag(namespace,strField);
                        switch (jField.getDataType()){
                            // date, time and timestamp values
                            case 4:
                            case 5:
                            case 6:
                                strFieldValue = JDataTypeHelper.getDateForGeoserver(strFieldValue,jField);
                        }
                        serializer.text(strFieldValue);
                        serializer.endTag(namespace,strField);
                    }
                }
            }
            serializer.endTag(namespace,jMapLayer.getLayerName().replace(prefix+":",""));
            serializer.endTag("http://www.opengis.net/wfs","Insert");
            serializer.endTag("http://www.opengis.net/wfs","Transaction");
            serializer.endDocument();

            // the geometry is inserted unescaped in place of the placeholder
            if(bSetGeom){
                return writer.toString().replace(geomPlaceHolder,strValue);
            }else{
                return writer.toString();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a WFS 1.0.0 Delete of the single feature whose fid is the element's id. It uses the
     * same namespace and schemaLocation derivation as the other builders and returns null on a
     * serializer IOException.
     */
    private static String createDeleteXML(JVectorElement oElement){
        JMapLayer jMapLayer = oElement.getJMapLayer();

        String strFID = oElement.getId();

        try {
            String prefix = jMapLayer.getLayerName().split(":")[0];
            String namespace = jMapLayer.getTargetNameSpace().replace("xmlns:"+prefix+":","");
            String schemaLocation = namespace + " " + jMapLayer.getUrl()+"?SERVICE=WFS&REQUEST=DescribeFeatureType&VERSION=1.0.0&TYPENAME="+jMapLayer.getLayerName();

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.setPrefix("wfs","http://www.opengis.net/wfs");
            serializer.setPrefix("ogc","http://www.opengis.net/ogc");
            serializer.setPrefix("gml","http://www.opengis.net/gml");
            serializer.setPrefix("xsi","http://www.w3.org/2001/XMLSchema-instance");

            serializer.startTag("http://www.opengis.net/wfs", "Transaction");
            // The namespace is declared through a plain xmlns attribute here too, next to the
            // bound wfs, ogc, gml and xsi prefixes.
            serializer.attribute(null,"xmlns",namespace);
            serializer.attribute(null,"version","1.0.0");
            serializer.attribute(null,"service","WFS");
            serializer.attribute("http://www.w3.org/2001/XMLSchema-instance","schemaLocation",schemaLocation);
            serializer.startTag("http://www.opengis.net/wfs", "Delete");
            serializer.attribute(null,"typeName",jMapLayer.getLayerName());
            serializer.startTag("http://www.opengis.net/ogc","Filter");
            serializer.startTag("http://www.opengis.net/ogc","FeatureId");
            serializer.attribute("http://www.opengis.net/gml","fid",strFID);
            serializer.endTag("http://www.opengis.net/ogc","FeatureId");
            serializer.endTag("http://www.opengis.net/ogc","Filter");
            serializer.endTag("http://www.opengis.net/wfs","Delete");
            serializer.endTag("http://www.opengis.net/wfs","Transaction");
            serializer.endDocument();
            return writer.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
