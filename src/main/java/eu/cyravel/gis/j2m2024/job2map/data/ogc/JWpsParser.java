/*
 * Builds a WPS Execute request for the aggregate Count process from a layer's URL, name and
 * fields, posts it to the layer's WPS endpoint with the layer's authentication, and turns the XML
 * answer into a JDistinctValueContainer wrapped in a JResult. getDistinctValues drives the flow:
 * createAggregateXML writes the body, using addLiteral for each literal input, and execute sends
 * it and returns the raw response text. The response's object-array rows become distinct values
 * that compareValues sorts. Any exception thrown along the way ends as an error JResult, not as a
 * thrown exception.
 */
package eu.cyravel.gis.j2m2024.job2map.data.ogc;

import android.net.Uri;
import android.util.Xml;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValue;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValueContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * WPS 1.0.0 requests against the server of a WFS layer. Distinct values come from the aggregate
 * process (vec:Aggregate, function Count, grouped by the value field and the optional description
 * field), which reads the layer's features through a WFS GetFeature reference.
 */
public class JWpsParser {

    /**
     * Namespace URIs bound to the wps, ows and xlink prefixes in createAggregateXML; every element
     * and namespaced attribute of the request is written under one of them.
     */
    private static final String WPS = "http://www.opengis.net/wps/1.0.0";
    private static final String OWS = "http://www.opengis.net/ows/1.1";
    private static final String XLINK = "http://www.w3.org/1999/xlink";

    /**
     * Same result as ExternalDbHelper.getDistinctValues: values sorted (numerically for data types
     * 2 and 3), each with its feature count. With a description field, a value that has more than
     * one description makes a conflict result that lists those values.
     */
    public static JResult getDistinctValues(JMapLayer jMapLayer, JField jField, JField grpField) {
        // Checked before any request, so an offline device gets the no-internet result instead of
        // a connection error.
        if (!JNetworkHelper.hasInternet())
            return JResult.getNoInternet();
        try {
            // A 400 response body is returned by execute too, so server exception reports also
            // reach this parser as XML.
            String strXML = execute(jMapLayer, createAggregateXML(jMapLayer, jField, grpField));
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(strXML))).getDocumentElement();
            // Matched by the prefixed tag name; only the first ExceptionText becomes the error
            // message.
            NodeList exceptions = root.getElementsByTagName("ows:ExceptionText");
            if (exceptions.getLength() > 0)
                return JResult.getError(exceptions.item(0).getTextContent());
            // For this kind of report the whole root text, trimmed, is the message.
            if (root.getTagName().contains("ServiceExceptionReport"))
                return JResult.getError(root.getTextContent().trim());

            // uValues gets one entry per usable row; valueCount counts how many rows share each
            // value, which can exceed one only when the description field splits a value into
            // several groups.
            List<JDistinctValue> uValues = new ArrayList<>();
            HashMap<String, Integer> valueCount = new HashMap<>();
            NodeList rows = root.getElementsByTagName("object-array");
            for (int i = 0; i < rows.getLength(); i++) {
                List<String> cells = new ArrayList<>();
                // Only element children count as cells, so whitespace text nodes between them are
                // skipped.
                for (Node n = rows.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeType() == Node.ELEMENT_NODE) cells.add(n.getTextContent().trim());
                }
                // A row needs at least a value and a count; shorter rows are dropped.
                if (cells.size() < 2) continue;
                String value = cells.get(0);
                // The count is the last cell and may be written as a decimal, e.g. "12.0" gives
                // 12; a non-numeric count throws and ends in the error result.
                int count = (int) Double.parseDouble(cells.get(cells.size() - 1));
                // With a description field the middle cell is the description, e.g. cells [A,
                // North, 5] give value A, description North, count 5; a two-cell row gets an empty
                // description.
                JDistinctValue dv = grpField == null ? new JDistinctValue(value, count)
                        : new JDistinctValue(value, cells.size() > 2 ? cells.get(1) : "", count);
                uValues.add(dv);
                // E.g. rows (A, North, 5) and (A, South, 2) leave A mapped to 2.
                valueCount.merge(value, 1, Integer::sum);
            }
            // No usable rows gives an error result rather than an empty container.
            if (uValues.isEmpty())
                return JResult.getError(JApplication.instance.getString(R.string.t_no_distinct_values_found));

            // Data type codes 2 and 3 switch compareValues to numeric comparison.
            boolean numeric = jField.getDataType() == 2 || jField.getDataType() == 3;
            uValues.sort((lhs, rhs) -> compareValues(lhs.getValue(), rhs.getValue(), numeric));

            // The description field id is "" when there is no description field.
            JDistinctValueContainer container = new JDistinctValueContainer(jMapLayer.getUuid(), jField.getUuid(), grpField != null ? grpField.getUuid() : "");
            HashMap<String, List<JDistinctValue>> dupValues = new HashMap<>();
            List<JDistinctValue> diff = new ArrayList<>();
            // Every row whose value occurs in more than one row goes both into the per-value map
            // and into one flat list.
            for (JDistinctValue dv : uValues) {
                // Never null here, since every value in uValues was counted in the loop above.
                if (valueCount.get(dv.getValue()) > 1) {
                    dupValues.computeIfAbsent(dv.getValue(), k -> new ArrayList<>()).add(dv);
                    diff.add(dv);
                }
            }
            // Duplicates only make a conflict when a description field was given; otherwise the
            // success path is taken.
            if (grpField != null && !diff.isEmpty()) {
                // The list is stable-sorted by plain text, so rows of the same value end up
                // adjacent.
                diff.sort(Comparator.comparing(JDistinctValue::getValue));
                container.setValues(uValues, dupValues, diff, jField, grpField);
                return JResult.getConflictObject(container);
            }
            container.setValues(uValues, jField, grpField);
            return JResult.getSuccessObject(container);
        } catch (Exception e) {
            // Covers the request, the XML parsing and the count parsing alike.
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Empty values first; numbers by value when both parse, everything else as text.
     */
    private static int compareValues(String lhs, String rhs, boolean numeric) {
        // Empty sorts first: Boolean.compare(false, true) is negative, so "" comes before "5"; two
        // empty values compare equal.
        if (lhs.isEmpty() || rhs.isEmpty()) return Boolean.compare(!lhs.isEmpty(), !rhs.isEmpty());
        if (numeric) {
            // If either side fails to parse, the pair falls back to text order; e.g. "10" vs "9"
            // is positive as numbers, but "10" vs "n/a" compares as text.
            try {
                return Double.compare(Double.parseDouble(lhs), Double.parseDouble(rhs));
            } catch (NumberFormatException ignored) {
            }
        }
        return lhs.compareTo(rhs);
    }

    /**
     * The WPS endpoint is the layer URL, with a trailing "/wfs" path replaced by "/wps".
     */
    private static String execute(JMapLayer jMapLayer, String strXML) throws Exception {
        // Case-insensitive and with an optional trailing slash, e.g. ".../geoserver/wfs/" becomes
        // ".../geoserver/wps"; a URL that doesn't end in /wfs is used unchanged.
        String url = jMapLayer.getUrl().replaceAll("(?i)/wfs/?$", "/wps");
        // Service, request and version go in the query string; the XML body names the process and
        // its inputs.
        Uri uri = Uri.parse(url + "?").buildUpon()
                .appendQueryParameter("service", "WPS")
                .appendQueryParameter("request", "Execute")
                .appendQueryParameter("version", "1.0.0")
                .build();

        HttpURLConnection urlConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/xml");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        // Connecting gives up after 5000 ms with an exception, which the caller turns into an
        // error result.
        urlConnection.setConnectTimeout(5000);

        String authString = "";
        String auth_mode = jMapLayer.getAuthMode();
        // Modes j and c take the header from JAuthManager for the layer's auth config, mode f
        // builds it from the layer's username and password; any other mode sends no Authorization
        // header.
        if (auth_mode.equalsIgnoreCase("j") || auth_mode.equalsIgnoreCase("c")) {
            authString = JAuthManager.getInstance().getAuthString(jMapLayer.getAuthCfg());
        } else if (auth_mode.equalsIgnoreCase("f")) {
            authString = JNetworkHelper.getAuthenticationString(jMapLayer.getUsername(), jMapLayer.getPassword());
        }
        if (!authString.isEmpty())
            urlConnection.setRequestProperty("Authorization", authString);

        // The body must be fully written and the stream closed before the response code is read
        // below.
        try (OutputStream os = urlConnection.getOutputStream()) {
            os.write(strXML.getBytes(StandardCharsets.UTF_8));
        }

        int code = urlConnection.getResponseCode();
        // 400 is accepted so that the server's exception report in the error body can be parsed
        // for its message; other codes throw.
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_BAD_REQUEST)
            throw new Exception("HTTP " + code);

        StringBuilder result = new StringBuilder();
        // The error stream is read for 400, the input stream for 200; lines are concatenated
        // without their line breaks.
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(code == HttpURLConnection.HTTP_OK
                ? urlConnection.getInputStream() : urlConnection.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = rd.readLine()) != null) result.append(line);
        }
        return result.toString();
    }

    private static String createAggregateXML(JMapLayer jMapLayer, JField jField, JField grpField) throws Exception {
        // The WFS request asks only for the value field, plus the description field when present,
        // e.g. "kind,region".
        String properties = jField.getFieldName() + (grpField != null ? "," + grpField.getFieldName() : "");
        // This GetFeature URL is never fetched here; it goes into the request as the href from
        // which the WPS server reads the features.
        String features = Uri.parse(jMapLayer.getUrl() + "?").buildUpon()
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("version", jMapLayer.getWfsVersion())
                .appendQueryParameter("request", "GetFeature")
                .appendQueryParameter("typeName", jMapLayer.getLayerName())
                .appendQueryParameter("propertyName", properties)
                .build().toString();

        XmlSerializer xs = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xs.setOutput(writer);
        xs.startDocument("UTF-8", null);
        xs.setPrefix("wps", WPS);
        xs.setPrefix("ows", OWS);
        xs.setPrefix("xlink", XLINK);
        xs.startTag(WPS, "Execute").attribute(null, "service", "WPS").attribute(null, "version", "1.0.0");
        xs.startTag(OWS, "Identifier").text("vec:Aggregate").endTag(OWS, "Identifier");
        xs.startTag(WPS, "DataInputs");
        xs.startTag(WPS, "Input");
        xs.startTag(OWS, "Identifier").text("features").endTag(OWS, "Identifier");
        xs.startTag(WPS, "Reference").attribute(null, "mimeType", "text/xml").attribute(XLINK, "href", features)
                .attribute(null, "method", "GET").endTag(WPS, "Reference");
        xs.endTag(WPS, "Input");
        // Count is computed over the value field and grouped by it, so each group row ends with
        // its feature count.
        addLiteral(xs, "aggregationAttribute", jField.getFieldName());
        addLiteral(xs, "function", "Count");
        addLiteral(xs, "singlePass", "false");
        addLiteral(xs, "groupByAttributes", jField.getFieldName());
        // The second groupByAttributes input adds the description as a grouping column, which is
        // why rows then have three cells.
        if (grpField != null)
            addLiteral(xs, "groupByAttributes", grpField.getFieldName());
        xs.endTag(WPS, "DataInputs");
        // RawDataOutput asks for the bare result document, not a WPS response wrapper, which is
        // the shape the object-array parsing reads.
        xs.startTag(WPS, "ResponseForm").startTag(WPS, "RawDataOutput").attribute(null, "mimeType", "text/xml");
        xs.startTag(OWS, "Identifier").text("result").endTag(OWS, "Identifier");
        xs.endTag(WPS, "RawDataOutput").endTag(WPS, "ResponseForm");
        xs.endTag(WPS, "Execute");
        xs.endDocument();
        return writer.toString();
    }

    /**
     * Writes one literal input as an Identifier followed by Data holding the value as LiteralData.
     */
    private static void addLiteral(XmlSerializer xs, String identifier, String value) throws Exception {
        xs.startTag(WPS, "Input");
        xs.startTag(OWS, "Identifier").text(identifier).endTag(OWS, "Identifier");
        xs.startTag(WPS, "Data").startTag(WPS, "LiteralData").text(value).endTag(WPS, "LiteralData").endTag(WPS, "Data");
        xs.endTag(WPS, "Input");
    }
}
