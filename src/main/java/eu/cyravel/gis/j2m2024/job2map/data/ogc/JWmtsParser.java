/*
 * Fetches WMTS capabilities XML over HTTP and turns its layer list into layer objects. testService
 * requests a URL, optionally with credentials from the auth manager, and succeeds only if the XML
 * is no exception report and lists at least one ows:Operation. downloadCapabilities makes the same
 * request with credentials chosen by the config's auth mode, checks for thread interruption
 * between steps, then hands the body to parseCapabilities. parseCapabilities confirms a GetTile
 * endpoint exists and builds one JOgcLayer per complete Layer found under Contents. Each method
 * catches every exception in its body and returns it as an error JResult.
 */
package eu.cyravel.gis.j2m2024.job2map.data.ogc;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.BufferedReader;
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
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The JWmtsParser class provides methods for parsing and handling WMTS (Web Map Tile Service) responses.
 */
public class JWmtsParser {

    /**
     * Test a WMTS service URL for validity.
     *
     * @param testURL  The URL of the WMTS service to be tested.
     * @param authCFG  The authentication configuration name (or null for no authentication).
     * @return  Returns a JResult object indicating success or error.
     */
    public static JResult testService(final String testURL, final String authCFG) {
        // Any failure inside, from a malformed URL through a connection error to an XML parse
        // error, lands in the catch at the end and becomes an error result with the exception's
        // localized message.
        try {
            URL url = new URL(testURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Only the connect phase is bounded, at 5000 ms (5 seconds); no read timeout is set
            // here.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Content-Type", "application/xml");

            // set authentication properties if given
            if (authCFG != null) {
                // Credentials are looked up by configuration name and read from the stored
                // object's auth_username and auth_password keys.
                JSONObject authObj = JAuthManager.getInstance().getAuthObject(authCFG);

                String auth = JNetworkHelper.getAuthenticationString(
                        JSONHelper.getString(authObj, "auth_username"),
                        JSONHelper.getString(authObj, "auth_password"));
                urlConnection.setRequestProperty("Authorization", auth);
            }

            // get connection from service
            urlConnection.connect();

            // Any status other than 200, including other 2xx codes such as 204, is returned as an
            // error carrying that code.
            int code = urlConnection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return JResult.getError(code);
            }

            // read the response body
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();
            // readLine drops line terminators, so lines are joined without breaks and text spread
            // over several lines arrives run together.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            // A 200 response with an empty body fails here, before any parsing is attempted.
            if (response.toString().isEmpty()) {
                return JResult.getError("Service Error");
            }

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // External general and parameter entities are switched off so entity references to
                // outside resources are not resolved; a parser lacking these features is used with
                // its defaults.
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features
            }
            DocumentBuilder documentBuilder = null;

            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader(response.toString()));
            Document document = documentBuilder.parse(inputSource);

            Element rootElement = document.getDocumentElement();

            // parse xml for valid service
            if (rootElement.getTagName().contains("ServiceExceptionReport")) {
                String error = rootElement.getElementsByTagName("ServiceExceptionReport").item(0).getTextContent();
                return JResult.getError(error);
            }
            // The check uses contains on the qualified tag name, so only a root whose name
            // includes the ows: prefix is treated as an exception report here.
            if (rootElement.getTagName().contains("ows:ExceptionReport")) {
                String error = rootElement.getElementsByTagName("ows:ExceptionText").item(0).getTextContent();
                return JResult.getError(error);
            }

            // test for service operations
            NodeList operationList = rootElement.getElementsByTagName("ows:Operation");
            // The service counts as valid once at least one ows:Operation element appears anywhere
            // below the root; layers and tile endpoints are not examined in this test.
            if (operationList.getLength() == 0) {
                return JResult.getError("No valid Service");
            }

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }

        // Success carries no payload, so the caller learns only that the test passed.
        return JResult.getSuccessObject(null);
    }

    /**
     * Download capabilities document from the given service configuration.
     *
     * @param config  A HashMap containing the service configuration parameters.
     * @return  Returns a JResult object containing a list of JOgcLayer objects or an error, or null if the thread was interrupted.
     */
    public static JResult downloadCapabilities(final HashMap<String, String> config) {
        // An interrupted thread yields null rather than an error result, so callers must treat
        // null as cancellation.
        try {
            if (!JNetworkHelper.hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }

            URL url = new URL(config.get("d_url"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Content-Type", "application/xml");
            // A missing d_auth_mode entry makes the equals call below throw, which the outer catch
            // turns into an error result.
            String authMode = config.get("d_auth_mode");

            // Mode "f" sends d_username and d_password, modes "j" and "c" send auth_username and
            // auth_password from the same map, and any other mode sends no Authorization header.
            if (authMode.equals("f")) {
                String auth = JNetworkHelper.getAuthenticationString(config.get("d_username"), config.get("d_password"));
                urlConnection.setRequestProperty("Authorization", auth);
            } else if(authMode.equals("j") || authMode.equals("c")) {
                String auth = JNetworkHelper.getAuthenticationString(config.get("auth_username"), config.get("auth_password"));
                urlConnection.setRequestProperty("Authorization", auth);
            }

            // Interruption is checked before connecting, after the status code and after reading
            // the body; the blocking network calls in between are not cut short by these checks.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return JResult.getError(code);
            }

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            // The body is parsed with the same config so auth settings can be copied into each
            // layer.
            return parseCapabilities(response.toString(), config);

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Parses the downloaded WMTS capabilities XML document to extract layer information.
     *
     * @param downloadedXML  The downloaded XML document.
     * @param config         A HashMap containing configuration parameters for the service.
     * @return  Returns a JResult object containing a list of JOgcLayer objects or an error.
     */
    private static JResult parseCapabilities(final String downloadedXML, final HashMap<String, String> config) {
        // Parser setup and the exception-report and ows:Operation checks repeat those of
        // testService, so a body that passes the test also passes these first checks.
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features
            }
            DocumentBuilder documentBuilder = null;

            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader(downloadedXML));
            Document document = documentBuilder.parse(inputSource);

            Element rootElement = document.getDocumentElement();

            if (rootElement.getTagName().contains("ServiceExceptionReport")) {
                String error = rootElement.getElementsByTagName("ServiceExceptionReport").item(0).getTextContent();
                return JResult.getError(error);
            }
            if (rootElement.getTagName().contains("ows:ExceptionReport")) {
                String error = rootElement.getElementsByTagName("ows:ExceptionText").item(0).getTextContent();
                return JResult.getError(error);
            }

            NodeList operationList = rootElement.getElementsByTagName("ows:Operation");
            if (operationList.getLength() == 0) {
                return JResult.getError("No valid Service");
            }

            String tileUrl = "";
            // Only the first operation whose name equals GetTile, ignoring case, is used, and its
            // endpoint is taken from the first ows:Get element's xlink:href.
            for (int i = 0; i < operationList.getLength(); i++) {
                Element operation = (Element) operationList.item(i);

                if (operation.getAttribute("name").equalsIgnoreCase("gettile")) {

                    NodeList getList = operation.getElementsByTagName("ows:Get");
                    if (getList.getLength() == 0) {
                        return JResult.getError("No valid Service");
                    }
                    Element getElement = (Element) getList.item(0);
                    tileUrl = getElement.getAttribute("xlink:href");
                    break;
                }
            }

            // tileUrl stays empty when no GetTile operation exists or its Get element lacks an
            // xlink:href, since getAttribute returns an empty string for an absent attribute; the
            // layer URLs themselves come from each layer's ResourceURL template instead.
            if (tileUrl.isEmpty()) {
                return JResult.getError("No valid Service");
            }

            NodeList contentsList = rootElement.getElementsByTagName("Contents");

            if (contentsList.getLength() == 0) {
                return JResult.getError("No valid Service");
            }

            Element contentsElement = (Element) contentsList.item(0);
            // getElementsByTagName returns all descendants named Layer in document order, nested
            // ones included, not only direct children of Contents.
            NodeList layerList = contentsElement.getElementsByTagName("Layer");
            if (layerList.getLength() == 0) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_layers_available));
            }

            List<JOgcLayer> newLayerList = new ArrayList<>();
            String authMode = config.get("d_auth_mode");

            for (int i = 0; i < layerList.getLength(); i++) {
                try {
                    // A missing Title, Identifier, Style, TileMatrixSetLink or ResourceURL leaves
                    // item(0) null, and the resulting exception is caught per layer, so only that
                    // layer is dropped.
                    Element layer = (Element) layerList.item(i);

                    JSONObject layerConfig = new JSONObject();
                    // Each lookup takes the first match in document order among all descendants of
                    // the layer, so an element of the same name nested deeper, such as inside
                    // Style, is picked if it comes first.
                    String title = layer.getElementsByTagName("ows:Title").item(0).getTextContent();
                    String name = layer.getElementsByTagName("ows:Identifier").item(0).getTextContent();
                    // ows:Abstract is optional (MapCache writes it only when the tileset has one)
                    NodeList abstractList = layer.getElementsByTagName("ows:Abstract");
                    String abstractDescription = abstractList.getLength() == 0 ? "" : abstractList.item(0).getTextContent();
                    Element styleElement = (Element) layer.getElementsByTagName("Style").item(0);
                    String style = styleElement.getElementsByTagName("ows:Identifier").item(0).getTextContent();
                    Element tileMatrixSetLinkElement = (Element) layer.getElementsByTagName("TileMatrixSetLink").item(0);
                    String tileMatrixSet = tileMatrixSetLinkElement.getElementsByTagName("TileMatrixSet").item(0).getTextContent();
                    Element resourceUrlElement = (Element) layer.getElementsByTagName("ResourceURL").item(0);
                    String resourceUrl = resourceUrlElement.getAttribute("template");

                    // Placeholders are rewritten to the {x}/{y}/{zoom} form; for example
                    // ".../{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png" with
                    // style "default" and set "GoogleMapsCompatible" becomes
                    // ".../default/GoogleMapsCompatible/{zoom}/{y}/{x}.png".
                    resourceUrl = resourceUrl.replace("{Style}", style);
                    resourceUrl = resourceUrl.replace("{TileMatrixSet}", tileMatrixSet);
                    resourceUrl = resourceUrl.replace("{TileRow}", "{y}");
                    resourceUrl = resourceUrl.replace("{TileCol}", "{x}");
                    resourceUrl = resourceUrl.replace("{TileMatrix}", "{zoom}");

                    // A fresh random UUID is drawn per layer, so parsing the same capabilities
                    // twice yields layers with different ids.
                    layerConfig.put("l_uuid", UUID.randomUUID().toString());
                    layerConfig.put("l_name", name);
                    layerConfig.put("l_ds_type", "WMTS");
                    layerConfig.put("l_url", resourceUrl);
                    layerConfig.put("l_auth_mode", authMode);
                    // Mode "f" copies the plain d_username and d_password into the layer, while
                    // modes "j" and "c" store only the d_auth_cfg name, leaving credentials to be
                    // resolved later.
                    if (authMode.equals("f")) {
                        layerConfig.put("l_username", config.get("d_username"));
                        layerConfig.put("l_password", config.get("d_password"));
                    } else if(authMode.equals("j") || authMode.equals("c")) {
                        layerConfig.put("l_auth_cfg", config.get("d_auth_cfg"));
                    }
                    layerConfig.put("l_legend_name", title);
                    layerConfig.put("l_abstract", abstractDescription);
                    // These flags are the same constants for every layer built from a WMTS
                    // capabilities document.
                    layerConfig.put("l_vecotr", false);
                    layerConfig.put("l_query_orig", false);
                    layerConfig.put("l_query", false);
                    layerConfig.put("l_delete", true);
                    layerConfig.put("l_deactive", true);
                    layerConfig.put("l_active", true);
                    layerConfig.put("l_visible", true);
                    newLayerList.add(new JOgcLayer(layerConfig, config));
                } catch (Exception e) {
                    // skip layers with incomplete definitions
                }
            }

            // When layers exist but every one was skipped as incomplete, the same no-layers error
            // is returned as when Contents holds no Layer at all.
            if (newLayerList.size() == 0) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_layers_available));
            }
            // The success payload is the List of JOgcLayer objects in document order.
            return JResult.getSuccessObject(newLayerList);

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }
}
