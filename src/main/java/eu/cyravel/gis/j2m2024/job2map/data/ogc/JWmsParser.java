/*
 * Checks and reads a WMS 1.1.1 service by sending GetCapabilities, DescribeLayer and
 * GetFeatureInfo requests over HttpURLConnection and parsing the XML replies with DOM. testService
 * only validates a service. downloadCapabilities and parseCapabilities turn every named sub-layer
 * into a JOgcLayer, and refreshLayer and parseSingleLayer rebuild one existing map layer the same
 * way. A layer can then be described through DescribeLayer, and on success that step hands it to
 * JWfsParser. The class keeps no state beyond the version constant, but several methods return
 * null instead of a JResult when the running thread is interrupted, so callers must check for
 * null.
 */
package eu.cyravel.gis.j2m2024.job2map.data.ogc;

import android.net.Uri;

import com.carto.core.MapPos;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFilter;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;


/**
 * Only static helpers; each request opens its own connection, and the parse helpers take the
 * downloaded XML string and the data-source map to be stored in the layers.
 */
public class JWmsParser {


    /**
     * Sent as the version parameter of every request and also matched as a prefix of the version
     * attribute in replies, so a server answering with 1.3.0 is rejected even though it was asked
     * for 1.1.1.
     */
    private final static String wmsVersion = "1.1.1";

    /**
     * Returns a success with a null payload when the server answers GetCapabilities with valid
     * 1.1.1 XML, lists image/png under GetMap and offers EPSG:3857 in the first Layer; otherwise
     * it returns an error carrying a message, an HTTP status or the caught exception.
     */
    public static JResult testService(String service_url, String auth_cfg) {
        if (!JNetworkHelper.hasInternet())
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));

        // A '?' is added to the base URL before the three query parameters are appended to it.
        Uri requestUri = Uri.parse(service_url + "?").buildUpon()
                .appendQueryParameter("service", "WMS")
                .appendQueryParameter("request", "GetCapabilities")
                .appendQueryParameter("version", wmsVersion)
                .build();

        String xmlString;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUri.toString()).openConnection();
            // Only the connect phase is limited to 5000 ms; no read timeout is set, so a server
            // that accepts the connection but stalls can block this call.
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/xml");

            // A null auth_cfg sends no Authorization header; otherwise the username and password
            // are read from the stored auth object and passed to the helper that builds the header
            // value.
            if (auth_cfg != null) {
                JSONObject auth_obj = JAuthManager.getInstance().getAuthObject(auth_cfg);
                connection.setRequestProperty("Authorization",
                        JNetworkHelper.getAuthenticationString(
                                JSONHelper.getString(auth_obj, "auth_username"),
                                JSONHelper.getString(auth_obj, "auth_password")));
            }

            connection.connect();
            // Any status other than 200, redirects included, ends the check with the numeric code
            // as the error.
            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK)
                return JResult.getError(statusCode);

            InputStream responseInputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseInputStream));
            StringBuilder contentSb = new StringBuilder();
            // readLine strips the line breaks, so the reply is joined into one line and text split
            // across lines loses its separator.
            for (String line; (line = reader.readLine()) != null; ) {
                contentSb.append(line);
            }
            reader.close();
            xmlString = contentSb.toString();
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = documentBuilder.parse(new InputSource(new StringReader(xmlString)));
            Element rootElement = doc.getDocumentElement();

            // Servers report failures as XML with an exception root, so the first exception text
            // is returned as the error instead of trying to read capabilities; an empty exception
            // list makes item(0) null and lands in the catch.
            if (rootElement.getTagName().contains("ServiceExceptionReport"))
                return JResult.getError(rootElement.getElementsByTagName("ServiceException").item(0).getTextContent());
            if (rootElement.getTagName().contains("ows:ExceptionReport"))
                return JResult.getError(rootElement.getElementsByTagName("ows:ExceptionText").item(0).getTextContent());

            // startsWith means "1.1.1" and "1.1.1-x" pass while "1.1.0" and "1.3.0" fail; a
            // missing attribute gives "" and also fails.
            String version = rootElement.getAttribute("version");
            if (!version.startsWith(wmsVersion))
                return JResult.getError("Version " + version + " not supported");

            // The first Request and its first GetMap are used; if either is absent the cast value
            // is null and the NullPointerException is turned into an error by the catch.
            Element capabilitiesElement = (Element) rootElement.getElementsByTagName("Request").item(0);
            Element getMapElement = (Element) capabilitiesElement.getElementsByTagName("GetMap").item(0);

            NodeList dendu;
            dendu= getMapElement.getElementsByTagName("Format");

            boolean isImageFormat = false;
            // The loop does not stop at the first match; one image/png entry anywhere in the
            // GetMap formats is enough.
            for(int i = 0; i < dendu.getLength(); i++) {
                if(dendu.item(i).getTextContent().equalsIgnoreCase("image/png"))
                    isImageFormat = true;
            }
            if(!isImageFormat)
                return JResult.getError("Imageformats not supported");


            // Only the first Layer in document order is checked, but getElementsByTagName searches
            // all of its descendants, so an EPSG:3857 listed only on a nested layer also passes.
            NodeList rootLayer = rootElement.getElementsByTagName("Layer");
            dendu= ((Element) rootLayer.item(0)).getElementsByTagName("SRS");
            boolean isSrsOk = false;
            for(int i = 0; i < dendu.getLength(); i++) {
                if(dendu.item(i).getTextContent().equalsIgnoreCase("EPSG:3857"))
                    isSrsOk = true;
            }
            if(!isSrsOk)
                return JResult.getError("Coordinatesytem not supported");

            // Success carries no data; callers only learn that the service is usable.
            return JResult.getSuccessObject(null);

        } catch (Exception e) {
            // Any parse, network or null-pointer failure above ends here as an error built from
            // the exception itself.
            return JResult.getError(e);
        }
    }


    /**
     * Fetches the capabilities XML with the credentials selected by d_auth_mode and passes it to
     * parseCapabilities, whose result, a list of JOgcLayer or an error, is returned unchanged.
     */
    public static JResult downloadCapabilities(HashMap<String, String> ds_cfg) {
        if (!JNetworkHelper.hasInternet())
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));

        Uri requestUri = Uri.parse(ds_cfg.get("d_url") + "?").buildUpon()
                .appendQueryParameter("service", "WMS")
                .appendQueryParameter("request", "GetCapabilities")
                .appendQueryParameter("version", wmsVersion)
                .build();

        String xmlString = "";

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/xml");


            // Mode "f" takes d_username and d_password from the map, while "j" and "c" take
            // auth_username and auth_password, which the caller must already have copied into the
            // map; any other mode sends no header. A null mode throws here and is reported through
            // the catch.
            String auth_mode = ds_cfg.get("d_auth_mode");
            if (auth_mode.equals("f")) {
                connection.setRequestProperty("Authorization",
                        JNetworkHelper.getAuthenticationString(
                                ds_cfg.get("d_username"),
                                ds_cfg.get("d_password")));
            } else if (auth_mode.equals("j") || auth_mode.equals("c")) {
                connection.setRequestProperty("Authorization",
                        JNetworkHelper.getAuthenticationString(
                                ds_cfg.get("auth_username"),
                                ds_cfg.get("auth_password")));
            }

            connection.connect();

            // Interruption is checked after connecting and again after the status, so a cancelled
            // task stops before reading the body; here it yields an error result rather than null.
            if (Thread.currentThread().isInterrupted())
                return JResult.getError("Thread interrupted");

            int statusCode = connection.getResponseCode();

            if (statusCode != HttpURLConnection.HTTP_OK)
                return JResult.getError(statusCode);

            if (Thread.currentThread().isInterrupted())
                return JResult.getError("Thread interrupted");

            InputStream responseInputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseInputStream));
            StringBuilder contentSb = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                contentSb.append(line);

            }
            reader.close();

            xmlString = contentSb.toString();
        } catch (Exception e) {
            // Only the exception's localized message is kept, which may itself be null.
            return JResult.getError(e.getLocalizedMessage());
        }

        // Runs outside the try, so parse failures are handled by parseCapabilities' own catch.
        return parseCapabilities(xmlString, ds_cfg);
    }


    /**
     * Repeats testService's checks on the XML, then builds one JSON layer description per named
     * Layer whose parent element is also a Layer. It wraps each in a JOgcLayer together with
     * ds_cfg and returns the list; it returns null if the thread is interrupted.
     */
    private static JResult parseCapabilities(String xmlString, HashMap<String, String> ds_cfg) {
        try {
            // Null, not an error result, is the interrupt signal of this method and of the layer
            // and style loops below.
            if (Thread.currentThread().isInterrupted()) return null;

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = documentBuilder.parse(new InputSource(new StringReader(xmlString)));
            Element rootElement = doc.getDocumentElement();

            if (rootElement.getTagName().contains("ServiceExceptionReport"))
                return JResult.getError(rootElement.getElementsByTagName("ServiceException").item(0).getTextContent());
            if (rootElement.getTagName().contains("ows:ExceptionReport"))
                return JResult.getError(rootElement.getElementsByTagName("ows:ExceptionText").item(0).getTextContent());

            String version = rootElement.getAttribute("version");
            if (!version.startsWith(wmsVersion))
                return JResult.getError("Version " + version + " not supported");

            Element capabilitiesElement = (Element) rootElement.getElementsByTagName("Request").item(0);
            Element getMapElement = (Element) capabilitiesElement.getElementsByTagName("GetMap").item(0);
            NodeList dendu;
            dendu= getMapElement.getElementsByTagName("Format");
            boolean isImageFormat = false;
            for(int i = 0; i < dendu.getLength(); i++) {
               if(dendu.item(i).getTextContent().equalsIgnoreCase("image/png")){
                   isImageFormat = true;
               }
            }

            if(!isImageFormat)
                return JResult.getError("Imageformats not supported");

            // Both flags are true when the element appears anywhere under the first Request; they
            // are applied to every layer further down.
            boolean getFeatureInfoAvailable = capabilitiesElement.getElementsByTagName("GetFeatureInfo").getLength() > 0;
            boolean describeLayerAvailable = capabilitiesElement.getElementsByTagName("DescribeLayer").getLength() > 0;


            NodeList rootLayer = rootElement.getElementsByTagName("Layer");
            dendu= ((Element) rootLayer.item(0)).getElementsByTagName("SRS");
            boolean isSrsOk = false;
            for(int i = 0; i < dendu.getLength(); i++) {
                if(dendu.item(i).getTextContent().equalsIgnoreCase("EPSG:3857"))
                    isSrsOk = true;
            }
            if(!isSrsOk)
                return JResult.getError("Coordinatesytem not supported");


            List<JOgcLayer> layerList = new ArrayList<>();
            // Every layer gets the data-source URL unchanged, not any URL given inside the
            // capabilities.
            String geoviewros_url = ds_cfg.get("d_url");
            String auth_mode = ds_cfg.get("d_auth_mode");

            NodeList layerL = rootElement.getElementsByTagName("Layer");

            // getElementsByTagName returns every Layer at any depth in document order, so a layer
            // nested under another is visited after its parent.
            for (int i = 0; i < layerL.getLength(); i++) {
                if (Thread.currentThread().isInterrupted()) return null;
                // only named layers nested inside another layer are taken
                Element layer = (Element) layerL.item(i);
                // The top-level Layer is skipped because its parent is Capability; every Layer
                // nested inside another Layer is considered.
                String parentNodeName = layer.getParentNode().getNodeName();
                if (!parentNodeName.equalsIgnoreCase("Layer")) continue;
                // The Name lookup also searches descendants, so the first Name in document order
                // under this element is taken; a layer with no Name anywhere below it is skipped.
                String name = getFirstTextContent(layer.getElementsByTagName("Name"));
                if (name == null) continue;

                JSONObject layerObj = new JSONObject();

                String extentUnit = null;
                String timeUnit = null;

                // In WMS 1.1.1 a Dimension declares an axis and its units, while a matching Extent
                // lists its values; this pass only records the elevation unitSymbol and whether a
                // time axis exists ("t" is just a marker).
                NodeList dimensionList = layer.getElementsByTagName("Dimension");
                if (dimensionList.getLength() > 0) {

                    for (int e = 0; e < dimensionList.getLength(); e++) {
                        Node extentNode = dimensionList.item(e);

                        String extentType = ((Element) extentNode).getAttribute("name");
                        if (extentType.equals("elevation"))
                            extentUnit = ((Element) extentNode).getAttribute("unitSymbol");
                        else if (extentType.equals("time"))
                            timeUnit = "t";
                    }
                }
                // Extents are read only when an elevation or time Dimension was found; an
                // elevation Dimension without unitSymbol still counts, because getAttribute
                // returns "" rather than null.
                if (extentUnit != null || timeUnit != null) {

                    NodeList extentList = layer.getElementsByTagName("Extent");

                    for (int e = 0; e < extentList.getLength(); e++) {
                        Node extentNode = extentList.item(e);

                        String extentType = ((Element) extentNode).getAttribute("name");
                        if (extentType.equals("elevation")) {
                            layerObj.put("l_ElevationEnabled", true);
                            layerObj.put("l_ElevationEnabledOrig", true);
                            // The default attribute becomes both the default and the current
                            // value; an absent attribute gives "".
                            String s = ((Element) extentNode).getAttribute("default");
                            layerObj.put("l_defaultElevation",s );
                            layerObj.put("l_Elevation", s);

                            // For example, an Extent named elevation with default "0" and text
                            // "0,10,20" sets l_Elevation "0", l_ElevationList and
                            // l_ElevationValues "0,10,20", and l_ElevationUnit the unitSymbol from
                            // the Dimension, such as "m".
                            layerObj.put("l_ElevationList", extentNode.getTextContent());
                            layerObj.put("l_ElevationValues", extentNode.getTextContent());
                            layerObj.put("l_ElevationUnit", extentUnit);
                        } else if (extentType.equals("time")) {
                            layerObj.put("l_TimeEnabled", true);
                            layerObj.put("l_TimeEnabledOrig", true);
                            String s = ((Element) extentNode).getAttribute("default");
                            layerObj.put("l_defaultTime", s);
                            layerObj.put("l_Time", s);

                            layerObj.put("l_TimeList", extentNode.getTextContent());
                            layerObj.put("l_TimeValues", extentNode.getTextContent());

                        }
                    }
                }


                // A new random id is generated on every parse, so the same server layer parsed
                // twice gets two different l_uuid values.
                layerObj.put("l_uuid", UUID.randomUUID().toString());
                layerObj.put("l_name", name);

                layerObj.put("l_ds_type", "WMS");

                layerObj.put("l_url", geoviewros_url);

                layerObj.put("l_auth_mode", auth_mode);

                // Mode "f" copies the plain username and password into the layer; "j" and "c"
                // store only the d_auth_cfg reference.
                if (auth_mode.equals("f")) {
                    layerObj.put("l_username", ds_cfg.get("d_username"));
                    layerObj.put("l_password", ds_cfg.get("d_password"));
                } else if (auth_mode.equals("j") || auth_mode.equals("c")) {
                    layerObj.put("l_auth_cfg", ds_cfg.get("d_auth_cfg"));
                }

                layerObj.put("l_legend_name", getFirstTextContent(layer.getElementsByTagName("Title")));

                layerObj.put("l_abstract", getFirstTextContent(layer.getElementsByTagName("Abstract")));

                // Only the exact attribute value "1" makes a layer queryable, and a server without
                // GetFeatureInfo forces it off whatever the layer declares.
                boolean queryable = getBoolFromIntAttribute(layer.getAttribute("queryable"));
                if (!getFeatureInfoAvailable) queryable = false;
                layerObj.put("l_vecotr", false);
                layerObj.put("l_query_orig", queryable);
                layerObj.put("l_query", queryable);
                layerObj.put("l_describe_feature_info", describeLayerAvailable);
                layerObj.put("l_req_object", false);
                layerObj.put("l_delete", true);
                layerObj.put("l_deactive", true);
                layerObj.put("l_active", true);
                layerObj.put("l_visible", true);

                JSONArray rootStyleArray = new JSONArray();

                // Style elements are searched among all descendants, so a parent layer also
                // collects the styles of its nested layers; unnamed styles are skipped.
                NodeList layerStyleList = layer.getElementsByTagName("Style");
                for (int e = 0; e < layerStyleList.getLength(); e++) {
                    if (Thread.currentThread().isInterrupted()) return null;

                    Element styles = (Element) layerStyleList.item(e);
                    String styleServiceName = getFirstTextContent(styles.getElementsByTagName("Name"));
                    if (styleServiceName == null) continue;

                    JSONObject styleObj = new JSONObject();
                    styleObj.put("s_name", styleServiceName);
                    styleObj.put("s_title", getFirstTextContent(styles.getElementsByTagName("Title")));

                    rootStyleArray.put(styleObj);
                }

                // When no named style exists, one entry with an empty name and the title "Default"
                // is added and the active style is ""; otherwise the first style found becomes
                // active, e.g. styles "a" then "b" give style "a".
                if (rootStyleArray.length() == 0) {
                    JSONObject defaultStyleObj = new JSONObject();

                    defaultStyleObj.put("s_name", "");
                    defaultStyleObj.put("s_title", "Default");

                    rootStyleArray.put(defaultStyleObj);

                    layerObj.put("style", "");
                } else
                    layerObj.put("style", rootStyleArray.getJSONObject(0).getString("s_name"));

                layerObj.put("styles", rootStyleArray);

                // ds_cfg is passed as it is, so every JOgcLayer from one call shares the same map
                // instance.
                layerList.add(new JOgcLayer(layerObj, ds_cfg));
            }

            // No qualifying layer, for example when the only Layer is the top-level one, turns
            // into an error instead of an empty list.
            if (layerList.size() == 0)
                return JResult.getError(JApplication.instance.getString(R.string.t_no_layers_available));
            else {
                return JResult.getSuccessObject(layerList);
            }

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the JSON of every selected layer, first trying DescribeLayer for each so that layers
     * with a WFS counterpart are updated before their JSON is read.
     */
    public static List<JSONObject> addWfsCapabilities(List<JOgcLayer> layers) {


        List<JSONObject> layerList = new ArrayList<>();

        boolean noError = true;
        for(JOgcLayer layer : layers) {
            if (!layer.isSelected()) continue;

            // After a failure, later layers are still described only if that failure was a network
            // error; any other error stops all further DescribeLayer requests, but the remaining
            // selected layers are still added without them.
            if(noError) {
                JResult result = downloadDescribeLayer(layer);
                if (result.isError())
                    noError = result.isNetworkError();
            }
            // getJsonObject is read after the describe step, so any WFS settings it stored on the
            // layer are included.
            layerList.add(layer.getJsonObject());
        }
        return layerList;
    }

    /**
     * Re-reads the capabilities of the service behind an existing map layer and passes the XML to
     * parseSingleLayer, which returns that one layer rebuilt; this method, too, returns null when
     * interrupted.
     */
    public static JResult refreshLayer(JMapLayer layer) {
        // Builds the same key set downloadCapabilities expects, with empty name and uuid because
        // no stored data source exists for a single map layer.
        HashMap<String, String> ds_cfg = new HashMap<>();
        ds_cfg.put("d_name", "");
        ds_cfg.put("d_uuid", "");
        ds_cfg.put("d_url", layer.getUrl());
        String auth_mode = layer.getAuthMode();
        ds_cfg.put("d_auth_mode", auth_mode);

        if (auth_mode.equals("f")) {
            ds_cfg.put("d_username", layer.getUsername());
            ds_cfg.put("d_password", layer.getPassword());
        } else if (auth_mode.equals("j") || auth_mode.equals("c")) {
            // For "j" and "c" the stored auth object is resolved here and its username and
            // password are copied into the map, where the request below and DescribeLayer read
            // them.
            ds_cfg.put("d_auth_cfg", layer.getAuthCfg());
            JSONObject authObj = JAuthManager.getInstance().getAuthObject(layer.getAuthCfg());
            ds_cfg.put("auth_username", JSONHelper.getString(authObj, "auth_username"));
            ds_cfg.put("auth_password", JSONHelper.getString(authObj, "auth_password"));
        }

        Uri requestUri = Uri.parse(ds_cfg.get("d_url") + "?").buildUpon()
                .appendQueryParameter("service", "WMS")
                .appendQueryParameter("request", "GetCapabilities")
                .appendQueryParameter("version", wmsVersion)
                .build();

        String xmlString;
        try{
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/xml");

            if (auth_mode.equals("f")) {
                connection.setRequestProperty("Authorization",
                        JNetworkHelper.getAuthenticationString(
                                ds_cfg.get("d_username"),
                                ds_cfg.get("d_password")));
            } else if (auth_mode.equals("j") || auth_mode.equals("c")) {
                connection.setRequestProperty("Authorization",
                        JNetworkHelper.getAuthenticationString(
                                ds_cfg.get("auth_username"),
                                ds_cfg.get("auth_password")));
            }



            connection.connect();


            // Interruption returns null here, unlike downloadCapabilities, which returns an error.
            if (Thread.currentThread().isInterrupted()) return null;

            int statusCode = connection.getResponseCode();

            if (statusCode != HttpURLConnection.HTTP_OK)
                return JResult.getError(statusCode);

            if (Thread.currentThread().isInterrupted()) return null;

            InputStream responseInputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseInputStream));

            StringBuilder contentSb = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                contentSb.append(line);

            }
            reader.close();

            xmlString = contentSb.toString();
        } catch (Exception e) {
            return JResult.getError(e);
        }

        // Runs outside the try so that parse errors are reported by parseSingleLayer itself.
        return parseSingleLayer(layer, xmlString, ds_cfg);

    }


    /**
     * Repeats the capability checks, then looks for the first nested Layer whose Name equals the
     * map layer's name and builds the same JSON as parseCapabilities, adding the base-layer flag.
     * It returns that layer wrapped in a JOgcLayer, or the DescribeLayer result when that applies.
     */
    public static JResult parseSingleLayer(JMapLayer layerIn, String xmlString, HashMap<String, String> ds_cfg) {

        try {
            if (Thread.currentThread().isInterrupted()) return null;


            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = documentBuilder.parse(new InputSource(new StringReader(xmlString)));
            Element rootElement = doc.getDocumentElement();

            if (rootElement.getTagName().contains("ServiceExceptionReport"))
                return JResult.getError(rootElement.getElementsByTagName("ServiceException").item(0).getTextContent());
            if (rootElement.getTagName().contains("ows:ExceptionReport"))
                return JResult.getError(rootElement.getElementsByTagName("ows:ExceptionText").item(0).getTextContent());

            String version = rootElement.getAttribute("version");
            if (!version.startsWith(wmsVersion))
                return JResult.getError("Version " + version + " not supported");

            Element capabilitiesElement = (Element) rootElement.getElementsByTagName("Request").item(0);
            Element getMapElement = (Element) capabilitiesElement.getElementsByTagName("GetMap").item(0);
            NodeList dendu;
            dendu= getMapElement.getElementsByTagName("Format");
            boolean isImageFormat = false;
            for(int i = 0; i < dendu.getLength(); i++) {
                if(dendu.item(i).getTextContent().equalsIgnoreCase("image/png"))
                    isImageFormat = true;
            }
            if(!isImageFormat)
                return JResult.getError("Imageformats not supported");

            boolean getFeatureInfoAvailable = capabilitiesElement.getElementsByTagName("GetFeatureInfo").getLength() > 0;
            boolean describeLayerAvailable = capabilitiesElement.getElementsByTagName("DescribeLayer").getLength() > 0;

            NodeList rootLayer = rootElement.getElementsByTagName("Layer");
            dendu= ((Element) rootLayer.item(0)).getElementsByTagName("SRS");
            boolean isSrsOk = false;
            for(int i = 0; i < dendu.getLength(); i++) {
                if(dendu.item(i).getTextContent().equalsIgnoreCase("EPSG:3857"))
                    isSrsOk = true;
            }
            if(!isSrsOk)
                return JResult.getError("Coordinatesytem not supported");

            NodeList layerL = rootElement.getElementsByTagName("Layer");

            for (int i = 0; i < layerL.getLength(); i++) {
                if (Thread.currentThread().isInterrupted()) return null;

                Element layer = (Element) layerL.item(i);
                String parentNodeName = layer.getParentNode().getNodeName();
                if (!parentNodeName.equalsIgnoreCase("Layer")) continue;
                String name = getFirstTextContent(layer.getElementsByTagName("Name"));
                if (name == null) continue;
                // Matching is exact and case-sensitive, and only the first match is used because
                // every path below returns.
                if (!name.equals(layerIn.getLayerName())) continue;

                JSONObject layerObj = new JSONObject();

                String extentUnit = null;
                String timeUnit = null;

                NodeList dimensionList = layer.getElementsByTagName("Dimension");
                if (dimensionList.getLength() > 0) {

                    for (int e = 0; e < dimensionList.getLength(); e++) {
                        Node extentNode = dimensionList.item(e);

                        String extentType = ((Element) extentNode).getAttribute("name");
                        if (extentType.equals("elevation"))
                            extentUnit = ((Element) extentNode).getAttribute("unitSymbol");
                        else if (extentType.equals("time"))
                            timeUnit = "t";
                    }
                }
                if (extentUnit != null || timeUnit != null) {

                    NodeList extentList = layer.getElementsByTagName("Extent");

                    for (int e = 0; e < extentList.getLength(); e++) {
                        Node extentNode = extentList.item(e);

                        String extentType = ((Element) extentNode).getAttribute("name");
                        if (extentType.equals("elevation")) {
                            layerObj.put("l_ElevationEnabled", true);
                            layerObj.put("l_ElevationEnabledOrig", true);
                            String s = ((Element) extentNode).getAttribute("default");
                            layerObj.put("l_defaultElevation",s );
                            layerObj.put("l_Elevation", s);

                            layerObj.put("l_ElevationList", extentNode.getTextContent());
                            layerObj.put("l_ElevationValues", extentNode.getTextContent());
                            layerObj.put("l_ElevationUnit", extentUnit);
                        } else if (extentType.equals("time")) {
                            layerObj.put("l_TimeEnabled", true);
                            layerObj.put("l_TimeEnabledOrig", true);
                            String s = ((Element) extentNode).getAttribute("default");
                            layerObj.put("l_defaultTime", s);
                            layerObj.put("l_Time", s);

                            layerObj.put("l_TimeList", extentNode.getTextContent());
                            layerObj.put("l_TimeValues", extentNode.getTextContent());

                        }
                    }
                }


                // The rebuilt layer gets a fresh l_uuid, not the one of layerIn.
                layerObj.put("l_uuid", UUID.randomUUID().toString());
                layerObj.put("l_name", name);

                layerObj.put("l_ds_type", "WMS");

                layerObj.put("l_url", layerIn.getUrl());

                layerObj.put("l_auth_mode", layerIn.getAuthMode());
                // Stored so the flag survives the refresh, since capabilities carry no base-layer
                // information.
                layerObj.put("l_baselayer", layerIn.isBaseLayer());

                if (layerIn.getAuthMode().equals("f")) {
                    layerObj.put("l_username", ds_cfg.get("d_username"));
                    layerObj.put("l_password", ds_cfg.get("d_password"));
                } else if (layerIn.getAuthMode().equals("j") || layerIn.getAuthMode().equals("c")) {
                    layerObj.put("l_auth_cfg", ds_cfg.get("d_auth_cfg"));
                }

                layerObj.put("l_legend_name", getFirstTextContent(layer.getElementsByTagName("Title")));

                layerObj.put("l_abstract", getFirstTextContent(layer.getElementsByTagName("Abstract")));

                boolean queryable = getBoolFromIntAttribute(layer.getAttribute("queryable"));
                if (!getFeatureInfoAvailable) queryable = false;
                layerObj.put("l_vecotr", false);
                layerObj.put("l_query_orig", queryable);
                layerObj.put("l_query", queryable);
                layerObj.put("l_describe_feature_info", describeLayerAvailable);
                layerObj.put("l_req_object", false);
                layerObj.put("l_delete", true);
                layerObj.put("l_deactive", true);
                layerObj.put("l_active", true);
                layerObj.put("l_visible", true);


                JSONArray rootStyleArray = new JSONArray();

                NodeList layerStyleList = layer.getElementsByTagName("Style");
                for (int e = 0; e < layerStyleList.getLength(); e++) {
                    if (Thread.currentThread().isInterrupted()) return null;

                    Element styles = (Element) layerStyleList.item(e);
                    String styleServiceName = getFirstTextContent(styles.getElementsByTagName("Name"));
                    if (styleServiceName == null) continue;

                    JSONObject styleObj = new JSONObject();
                    styleObj.put("s_name", styleServiceName);
                    styleObj.put("s_title", getFirstTextContent(styles.getElementsByTagName("Title")));

                    rootStyleArray.put(styleObj);
                }

                if (rootStyleArray.length() == 0) {
                    JSONObject defaultStyleObj = new JSONObject();

                    defaultStyleObj.put("s_name", "");
                    defaultStyleObj.put("s_title", "Default");

                    rootStyleArray.put(defaultStyleObj);

                    layerObj.put("style", "");
                } else
                    layerObj.put("style", rootStyleArray.getJSONObject(0).getString("s_name"));

                layerObj.put("styles", rootStyleArray);


                // For a non-base layer on a server offering DescribeLayer, the caller receives
                // whatever downloadDescribeLayer returns, including its errors, instead of the
                // plain layer; base layers skip the WFS lookup.
                if(!layerIn.isBaseLayer() && describeLayerAvailable) {
                    JResult describe = downloadDescribeLayer(new JOgcLayer(layerObj, ds_cfg));
                    return describe;
                }
                else
                    return JResult.getSuccessObject(new JOgcLayer(layerObj, ds_cfg));
            }

            // Reached when no nested named layer matches, e.g. after the layer was removed from
            // the server.
            return JResult.getError(JApplication.instance.getString(R.string.t_layer_not_found_found));

        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Sends DescribeLayer for one layer using the URL and credentials in the layer's data-source
     * map and passes the reply to parseDescribeLayer; unlike the other downloads it checks neither
     * connectivity nor interruption.
     */
    public static JResult downloadDescribeLayer(JOgcLayer layer) {
        // The layer's own name is sent as the layers parameter, so the reply describes exactly
        // that layer.
        Uri requestUri = Uri.parse(layer.getDataSourceMap().get("d_url") + "?").buildUpon()
                .appendQueryParameter("service", "WMS")
                .appendQueryParameter("request", "DescribeLayer")
                .appendQueryParameter("version", wmsVersion)
                .appendQueryParameter("layers", layer.getLayerName())
                .build();

        String xmlString = "";

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/xml");


            // Uses the same mode rules as downloadCapabilities, so for "j" and "c" the map must
            // already hold auth_username and auth_password.
            String auth_mode = layer.getDataSourceMap().get("d_auth_mode");
            if (auth_mode.equals("f")) {
                connection.setRequestProperty("Authorization",
                        JNetworkHelper.getAuthenticationString(
                                layer.getDataSourceMap().get("d_username"),
                                layer.getDataSourceMap().get("d_password")));
            } else if (auth_mode.equals("j") || auth_mode.equals("c")) {
                connection.setRequestProperty("Authorization",
                        JNetworkHelper.getAuthenticationString(
                                layer.getDataSourceMap().get("auth_username"),
                                layer.getDataSourceMap().get("auth_password")));
            }


            connection.connect();

            int statusCode = connection.getResponseCode();

            if (statusCode != HttpURLConnection.HTTP_OK)
                return JResult.getError(statusCode);

            InputStream responseInputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseInputStream));
            StringBuilder contentSb = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                contentSb.append(line);
            }
            reader.close();

            xmlString = contentSb.toString();
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
        // A successful HTTP reply leads on to parsing, whose result may come from JWfsParser.
        return parseDescribeLayer(xmlString, layer);
    }


    /**
     * Reads the wfs attribute and the Query typeName of the first LayerDescription, stores both on
     * the layer with setWfsEnabled and then asks JWfsParser for the feature type description,
     * returning that result.
     */
    private static JResult parseDescribeLayer(String xmlString, JOgcLayer layer) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = documentBuilder.parse(new InputSource(new StringReader(xmlString)));
            Element rootElement = doc.getDocumentElement();

            if (rootElement.getTagName().contains("ServiceExceptionReport"))
                return JResult.getError(rootElement.getElementsByTagName("ServiceException")
                        .item(0).getTextContent());
            // For this report the text of the whole report element is returned, not only an
            // ExceptionText child.
            if (rootElement.getTagName().contains("ows:ExceptionReport"))
                return JResult.getError(rootElement.getElementsByTagName("ows:ExceptionReport")
                        .item(0).getTextContent());

            Element layerDescription = (Element) rootElement.getElementsByTagName("LayerDescription").item(0);
            // replace removes every '?' in the attribute, so a value ending in "?" becomes a bare
            // base URL; an empty or missing attribute means the layer has no WFS counterpart.
            String wfs = layerDescription.getAttribute("wfs").replace("?", "");
            if (wfs.isEmpty())
                return JResult.getError("No wfs available");

            // A missing Query element makes query null and ends in the catch; a missing typeName
            // gives "" and the explicit error.
            Element query = (Element) layerDescription.getElementsByTagName("Query").item(0);
            String typeName = query.getAttribute("typeName");
            if(typeName.isEmpty())
                return JResult.getError("No Layername");

            // The layer is changed before the WFS request, so it keeps the WFS endpoint even if
            // downloadDescribeFeatureType then fails.
            layer.setWfsEnabled(wfs, typeName);
            return JWfsParser.downloadDescribeFeatureType(layer);

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }

    }

    /**
     * Returns null for an empty list so callers can use null as "element absent"; otherwise the
     * text of the first node, including text of its descendants.
     */
    private static String getFirstTextContent(NodeList nodeList) {
        if (nodeList.getLength() == 0)
            return null;

        return nodeList.item(0).getTextContent();
    }

    /**
     * Maps the capability flag "1" to true; "0", "" and any other text, such as "true", give
     * false.
     */
    private static boolean getBoolFromIntAttribute(String attribute) {
        return attribute.equals("1");
    }



   ///////////////////////////////////          GetFeatureInfo


    public static JResult getFeatureInfo(JMapLayer jMapLayer, MapPos mapPos, double mapResPerPixel) {
        // Asks the server for HTML feature info at one map point through a 256×256 GetMap frame
        // centred on the point, applying the layer's CQL filter when active, and returns the
        // parsed HTML with links added as a string, or an error when there is no table.
        StringBuilder contentSb= new StringBuilder();
        try {
            JFilter filter = jMapLayer.getEcqlFilter();

            // The box spans mapResPerPixel on each side of the point; for x 1000, y 2000 and 10 it
            // is "990.0,1990.0,1010.0,2010.0", because doubles are concatenated with their decimal
            // part.
            String boundingbox = (mapPos.getX() - mapResPerPixel) + "," + (mapPos.getY() - mapResPerPixel) + "," +
                    (mapPos.getX() + mapResPerPixel) + "," + (mapPos.getY() + mapResPerPixel);


            // Pixel 128,128 is the centre of the 256×256 frame, so the query hits the clicked
            // point itself; at most 50 features are requested, and the coordinates are in
            // EPSG:3857 like the capabilities check requires.
            Uri requestUri = Uri.parse(jMapLayer.getUrl() + "?").buildUpon()
                    .appendQueryParameter("request", "GetFeatureInfo")
                    .appendQueryParameter("version", wmsVersion)
                    .appendQueryParameter("service", "WMS")
                    .appendQueryParameter("layers", jMapLayer.getLayerName())
                    .appendQueryParameter("query_layers", jMapLayer.getLayerName())
                    .appendQueryParameter("WIDTH", Integer.toString(256))
                    .appendQueryParameter("HEIGHT", Integer.toString(256))
                    .appendQueryParameter("styles", jMapLayer.getWmsStyle())
                    .appendQueryParameter("info_format", "text/html")
                    .appendQueryParameter("SRS","epsg:3857" )
                    .appendQueryParameter("feature_count", "50")
                    .appendQueryParameter("BBOX",boundingbox)
                    .appendQueryParameter("x",Integer.toString(128))
                    .appendQueryParameter("y",Integer.toString(128))
                    .build();

            Uri cqlUri;
            // The filter is only added when it is enabled and its current query is non-empty, so
            // an enabled but blank filter leaves the request unfiltered.
            if(filter.useFilter() && !filter.getCurrentQuery().isEmpty()){

                cqlUri= requestUri.buildUpon()
                        .appendQueryParameter("cql_filter", filter.getCurrentQuery())
                        .build();
                requestUri= cqlUri;
            }

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(requestUri.toString()).openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);


            // For "j" and "c" the ready header value comes from the auth manager, for "f" it is
            // built from the layer's credentials; any other mode leaves the string empty and no
            // header is sent.
            String authString = "";
            String authType = jMapLayer.getAuthMode();

            if (authType.equalsIgnoreCase("j") || authType.equalsIgnoreCase("c")) {
                authString = JAuthManager.getInstance().getAuthString(jMapLayer.getAuthCfg());

            } else if (authType.equalsIgnoreCase("f")) {
                authString = JNetworkHelper.getAuthenticationString(jMapLayer.getUsername(), jMapLayer.getPassword());
            }
            if (!authString.isEmpty()) {
                urlConnection.setRequestProperty("Authorization", authString);
            }
            urlConnection.connect();
            int statusCode = urlConnection.getResponseCode();

            if (statusCode != HttpURLConnection.HTTP_OK)
                return JResult.getError(statusCode);

                InputStream responseInputStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseInputStream));
                for (String line; (line =reader.readLine()) != null; )
                contentSb.append(line);
            responseInputStream.close();

            String html = contentSb.toString();
            // An exception report embedded in the HTML reply becomes an error holding the text
            // between the ExceptionText tags.
            if(html.contains("<ows:ExceptionReport"))
            return JResult.getError(StringUtils.substringBetween(html,
                    "<ows:ExceptionText>", "</ows:ExceptionText>"));

            // An empty body is treated as "no features found", the same as a reply without a
            // table.
            if(html.isEmpty())
                return  JResult.getError(JApplication.instance.getString(R.string.t_no_features_found));
            Document doc= Jsoup.parse(contentSb.toString());

            // Only replies containing at least one table count as a hit; an HTML page with text
            // but no table is reported as no features found.
            Elements table = doc.getElementsByTag("table");
            if (table.size() > 0) {
                // turn plain URLs inside the table into links
                Elements table_elements = table.select(":containsOwn(http://)");
                for (int i = 0; i < table_elements.size(); i++) {
                    String text = table_elements.get(i).text();
                    table_elements.get(i).text("").appendElement("a").attr("href", text).text(text);
                }

                table_elements = table.select(":containsOwn(https://)");
                for (int i = 0; i < table_elements.size(); i++) {
                    String text = table_elements.get(i).text();
                    table_elements.get(i).text("").appendElement("a").attr("href", text).text(text);
                }

                // doc.toString() returns the whole parsed document, including the html and body
                // wrappers Jsoup adds, not only the table.
                return JResult.getSuccessString(doc.toString());

            } else {
                // Any reply without a table, including plain text, is reported as no features
                // found.
                return JResult.getError(JApplication.instance.getString(R.string.t_no_features_found));

            }
        } catch (Exception e){
            return JResult.getError(e.getLocalizedMessage());
        }

    }}
