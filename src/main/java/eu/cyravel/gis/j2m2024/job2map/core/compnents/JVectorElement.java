/*
 * Wraps a Carto VectorElement together with the JMapLayer it was drawn from, so callers can read
 * ids, metadata, styles and field definitions through one object. For WFS and WMS layers the id
 * comes from the "_fid" metadata entry rather than the element's numeric id. A text built from the
 * layer's display fields is cached on first use, and a compare string derived from it sorts
 * elements by a layer-type group, then by layer name, id and that text. A pending transaction map
 * can be attached and its "trans_uuid" read back.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JPseudoPoint;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

public class JVectorElement implements Comparable<JVectorElement>, Serializable {

    private final long id;
    private final JMapLayer jMapLayer;
    /**
     * Only ever switched to true by setFullLoaded; nothing here resets it.
     */
    private boolean fullLoaded = false;
    private VectorElement vectorElement;
    private StringVariantMap displayMap;
    /**
     * Built lazily by getCompareString and never cleared, so later changes to the element or its
     * metadata do not change the sort order.
     */
    private String compareString;
    /**
     * Built lazily by getDisplayText and never cleared, like compareString.
     */
    private Spannable displayString;
    /**
     * Kept equal to pendingTransaction != null by loadTransAction(HashMap).
     */
    private boolean loadTransAction = false;
    private HashMap<String, String> pendingTransaction;

    /**
     * The id field is captured once here, so a later setVectorElement does not change it.
     */
    public JVectorElement(VectorElementClickInfo elementClickInfo, JMapLayer jMapLayer) {
        this.vectorElement = elementClickInfo.getVectorElement();
        this.jMapLayer = jMapLayer;
        this.id = this.vectorElement.getId();
    }

    public JVectorElement(VectorElement vectorElement, JMapLayer jMapLayer) {
        this.vectorElement = vectorElement;
        this.jMapLayer = jMapLayer;
        this.id = this.vectorElement.getId();
    }

    /**
     * Builds an element for a feature known only by WKT and fid: a pseudo layer named layerName,
     * metadata holding only "_fid", and id -1. Without WKT a JPseudoPoint in the flash point style
     * is used, which makes hasGeometry return false.
     */
    public static JVectorElement getPseudoElement(String wkt, String layerName, String fid){
        JMapLayer mapLayer = JMapLayer.getPseudoLayer(null, layerName);
        StringVariantMap stringVariantMap = new StringVariantMap();
        stringVariantMap.set("_fid", new Variant(fid));
        VectorElement vectorElement;
        if(wkt != null){
            vectorElement = GeometryHelper.getVectorElement(wkt);
        } else {
            // No geometry: use a pseudo point with the flash style
            vectorElement = new JPseudoPoint(JMapSettings.getInstance().getFlashStyle().getPointStyle());
        }
        // Every pseudo element shares id -1, so its identity rests on the "_fid" entry, which
        // getFid prefers whenever the key exists.
        vectorElement.setId(-1L);
        vectorElement.setMetaData(stringVariantMap);
        return new JVectorElement(vectorElement, mapLayer);
    }

    /**
     * Reads the style uuid from the metadata under JStyle.STYLE_KEY and returns the first layer
     * style with that uuid; null when the key is missing or nothing matches.
     */
    public JStyle getJStyle() {
        if (getMetaData().has_key(JStyle.STYLE_KEY)) {
            String styleUuid = getMetaData().get(JStyle.STYLE_KEY).getString();
            for (JStyle style : jMapLayer.getVectorStyleList()) {
                if (style.getStyleUuid().equals(styleUuid)) {
                    return style;
                }
            }
        }
        return null;
    }

    public JMapLayer getJMapLayer() {
        return jMapLayer;
    }

    public StringVariantMap getMetaData() {
        return vectorElement.getMetaData();
    }

    /**
     * For layer "Trees" and id 42 this gives "Trees 42"; getId already switches to the fid for WFS
     * and WMS layers.
     */
    public String getMultimediaReferenceString(){
        return getJMapLayer().getLayerName()+" "+getId();
    }

    public VectorElement getVectorElement() {
        return vectorElement;
    }

    /**
     * Does not reset the cached display and compare strings or the id captured by the constructor.
     */
    public void setVectorElement(VectorElement vectorElement) {
        this.vectorElement = vectorElement;
    }

    public String getLayerUuid() {
        return jMapLayer.getUuid();
    }

    /**
     * The layer-type check ignores case; the "_fid" Variant is turned into text with
     * String.valueOf and every double quote character is removed from it.
     */
    public String getId() {
        if(jMapLayer.getLayerType().equalsIgnoreCase("WFS") || jMapLayer.getLayerType().equalsIgnoreCase("WMS")) {
            return String.valueOf(vectorElement.getMetaDataElement("_fid")).replace("\"", "");
        }
        return String.valueOf(vectorElement.getId());
    }

    /**
     * Unlike getId, other layer types also use "_fid" when the key is present, and fall back to
     * the numeric id only without it.
     */
    public String getFid() {
        if(jMapLayer.getLayerType().equalsIgnoreCase("WFS") || jMapLayer.getLayerType().equalsIgnoreCase("WMS")) {
            return String.valueOf(vectorElement.getMetaDataElement("_fid")).replace("\"", "");
        } else if(vectorElement.getMetaData().has_key("_fid")){
            return String.valueOf(vectorElement.getMetaDataElement("_fid")).replace("\"", "");
        } else {
            return String.valueOf(vectorElement.getId());
        }
    }

    public void setFullLoaded(){
        fullLoaded = true;
    }

    public boolean isFullLoaded(){
        return fullLoaded;
    }

    public String getLayerType(){
        return jMapLayer.getLayerType();
    }

    public List<JField> getVirtualFields(){
        return jMapLayer.getVirtualFields();
    }

    public String getGeometryColumn() {
        return jMapLayer.getGeometryColumn();
    }

    public String getGeometryType() {
        return jMapLayer.getGeometryType();
    }

    public String getLegendName() {
        return jMapLayer.getLegendName();
    }

    /**
     * Matches each field name against the layer's configured image field name; null when no field
     * has that name.
     */
    public JField getImageField() {
        for (JField imageField : jMapLayer.getFieldList()) {
            if (imageField.getFieldName().equals(jMapLayer.getImageField())) {
                return imageField;
            }
        }
        return null;
    }

    public List<JField> getFieldList() {
        return jMapLayer.getFieldList();
    }

    /**
     * Only checks that the key exists, so an empty value still counts, unlike hasMetadata.
     */
    public boolean hasImageToShow() {
        if(!jMapLayer.useImageField()){
            return false;
        } else {
            return getMetaData().has_key(jMapLayer.getImageField());
        }
    }

    public StringVariantMap getDisplayMap() {
        return displayMap;
    }

    /**
     * True only when the key exists and its string value is not empty.
     */
    public boolean hasMetadata(String fieldName) {
        if (getMetaData().has_key(fieldName)) {
            return !getMetaData().get(fieldName).getString().isEmpty();
        }
        return false;
    }

    public void setDisplayMap(StringVariantMap displayMap) {
        this.displayMap = displayMap;
    }

    /**
     * The leading letter groups elements by layer type so sorting puts types starting with "JP"
     * first, then TSK, IMG, VID, PT, then all others; these checks are case-sensitive. For type
     * "PT", layer "Wells", id 5 and display text "Depth: 12" the result is "e Wells 5 Depth: 12".
     */
    protected String getCompareString() {
        if(compareString == null){
            String id;
            if(jMapLayer.getLayerType().equalsIgnoreCase("WFS") || jMapLayer.getLayerType().equalsIgnoreCase("WMS")) {
                // Unlike getId, the fid here comes from getString without stripping quotes.
                id = vectorElement.getMetaDataElement("_fid").getString();
            } else {
                id = String.valueOf(vectorElement.getId());
            }
            compareString = jMapLayer.getLayerName() + " " + id + " " + getDisplayText();
            if(jMapLayer.getLayerType().startsWith("JP")){
                compareString = "a "+compareString;
            } else if(jMapLayer.getLayerType().equals("TSK")){
                compareString = "b "+compareString;
            } else if(jMapLayer.getLayerType().equals("IMG")){
                compareString = "c "+compareString;
            } else if(jMapLayer.getLayerType().equals("VID")){
                compareString = "d "+compareString;
            } else if(jMapLayer.getLayerType().equals("PT")){
                compareString = "e "+compareString;
            } else {
                compareString = "f "+compareString;
            }
        }
        return compareString;
    }

    /**
     * For each display field it appends the field alias plus ": " in bold primary colour, then the
     * formatted value or the literal "null" when the key is absent, with a newline between entries
     * but not after the last. An empty display field array leaves the result null, so the next
     * call tries again.
     */
    public Spannable getDisplayText() {
        if (displayString == null) {
            JSpanBuilder spanBuilder = new JSpanBuilder();
            try {
                int color = ResourceHelper.getInstance().colorPrimary;
                JSONArray displayFields = jMapLayer.getDisplayFieldArray();
                for (int i = 0; i < displayFields.length(); i++) {
                    // Fresh span objects each round, because attaching the same span instance
                    // again would move it off the earlier text.
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    String fieldName = displayFields.getJSONObject(i).getString("name");
                    JField field = getJField(fieldName);
                    spanBuilder.append(field.getFieldAlias() + ": ", colorSpan, boldSpan );
                    if(vectorElement.containsMetaDataKey(fieldName)){
                        spanBuilder.append(getMetaDataDisplayText(field)+(i == displayFields.length()-1 ? "" : "\n"));
                    } else {
                        spanBuilder.append((i == displayFields.length()-1 ? "null" : "null" + "\n"));
                    }
                    // Rebuilt after every field so a failure in a later field still leaves the
                    // earlier ones in the result.
                    displayString = spanBuilder.build();
                }
            } catch (Exception e) {
                // Reached, for example, when getJField returns null for an unknown name and the
                // alias call throws; the text built so far is kept.
                displayString = spanBuilder.build();
            }
        }
        return displayString;
    }

    /**
     * Formats the raw value by input type: 3 is a date rewritten with the field's date format,
     * converted from the field's time zone to the device default when useTimeZone is set; 8 is
     * resolved to a full name through the database helper; 7 is mapped to its value list
     * description; anything else is shown as stored.
     */
    private String getMetaDataDisplayText(JField field) {
        int inputType = field.getInputType();
        if(inputType == 3){
            // date field
            if(field.useTimeZone()){
                return JDataTypeHelper.getTransformedDate(vectorElement.getMetaDataElement(field.getFieldName()).getString(), field.getDateFormat(), TimeZone.getTimeZone(field.getTimeZone()), TimeZone.getDefault());
            } else {
                return JDataTypeHelper.getTransformedDate(vectorElement.getMetaDataElement(field.getFieldName()).getString(), field.getDateFormat(), null, null);
            }
        } else if(inputType == 8){
            // member field: show the full name
            return J2MDbHelper.getInstance().getFullName(vectorElement.getMetaDataElement(field.getFieldName()).getString());
        } else if(inputType == 7){
            // value list: show the description
            return field.getDescriptionForValue(vectorElement.getMetaDataElement(field.getFieldName()).getString());
        } else {
            return vectorElement.getMetaDataElement(field.getFieldName()).getString();
        }
    }

    /**
     * Linear search returning the first field with that exact name, or null.
     */
    private JField getJField(String fieldName) {
        for (JField field : jMapLayer.getFieldList()) {
            if(field.getFieldName().equals(fieldName)){
                return field;
            }
        }
        return null;
    }

    /**
     * Cached display and compare strings keep the old values after this.
     */
    public void replaceMetaData(StringVariantMap newMetaData) {
        vectorElement.setMetaData(newMetaData);
    }

    /**
     * Only a JPseudoPoint counts as having no geometry; any other element type returns true.
     */
    public boolean hasGeometry() {
        return !(vectorElement instanceof JPseudoPoint);
    }

    @Override
    public int compareTo(JVectorElement vectorElement) {
        // Two distinct elements with the same compare string compare as 0.
        return getCompareString().compareTo(vectorElement.getCompareString());
    }

    public boolean loadTransAction() {
        return loadTransAction;
    }

    /**
     * Passing null clears both the flag and the map.
     */
    public void loadTransAction(HashMap<String, String> pendingTransaction) {
        this.loadTransAction = pendingTransaction != null;
        this.pendingTransaction = pendingTransaction;
    }

    public HashMap<String, String> getPendingTransaction() {
        return pendingTransaction;
    }

    public String getTransActionUuid() {
        // Null when no transaction is attached or it has no "trans_uuid" entry.
        return pendingTransaction != null ? pendingTransaction.get("trans_uuid") : null;
    }
}
