/*
 * Holds the working state for editing one map feature: its attributes in a StringVariantMap, and
 * its geometry as selectable elements in an editable vector layer's local data source. Each
 * constructor fills both from a source object (vector element, image, video, point, task or job),
 * or for a new item from fresh metadata and, optionally, a pending transaction's JSON feature, and
 * then shows the edit layer. Editing calls update the map, the data source and the flags that
 * callers read through hasChanges, hasGeometry and related getters. For existing items,
 * constructors set a creation filter on the owning layer's data source, and removeEditFilter sets
 * it back to null. Transaction queries go to the wrapped vector element when there is one, and
 * otherwise to the pending map held here.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents;

import android.util.Pair;

import com.carto.core.MapPos;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.Geometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.layers.EditableVectorLayer;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.J2MDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JAbstractVectorDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTransaction;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Extends StringVariantMapHelper, whose getString and setString are used on the attribute map.
 */
public class JEditElement extends StringVariantMapHelper {
    /**
     * Style for elements in the edit layer: the image constructor uses the image edit style, and
     * every other constructor uses the element edit style.
     */
    private JStyle editStyle;
    private final JMapLayer mapLayer;
    /**
     * Second layer, set only by the job constructor; removeEditFilter clears its filter when its
     * type is "JPO".
     */
    private JMapLayer mapLayer2;
    /**
     * Set true by each constructor for a new item; callers can reset it through setUpdateRequired.
     */
    private boolean updateRequired = false;
    /**
     * True when the constructor got no source object; prepareInputLists then passes null current
     * values, and removeEditFilter does nothing.
     */
    private boolean isNew = false;
    private boolean hasGeometry = false;
    private LocalVectorDataSource dataSource;
    /**
     * Elements built from the initial geometry only; later reads go to dataSource, so getElements
     * and getGeometryCount reflect edits that this list does not.
     */
    private final VectorElementVector elements = new VectorElementVector();
    private StringVariantMap map;
    private String id;
    private String layerType;
    /**
     * False when the layer allows null geometry, and always false for tasks.
     */
    private boolean geometryRequired = true;
    /**
     * Set by every new-item constructor and by geometry edits; hasChanges reports true whenever it
     * is set.
     */
    private boolean geometryChanged = false;
    private boolean hasChanges = false;
    private Geometry geometry;
    private Geometry geometry2;
    private File file;
    private boolean hasPolygon = false;
    /**
     * Keys whose value actually changed through setAttribute, in call order; a key changed twice
     * appears twice.
     */
    private final List<String> changedFields = new ArrayList<>();
    private final EditableVectorLayer editLayer;
    private JVectorElement jVectorElement;
    private final String gmlGeometry = "";
    private String originalGeogson;
    /**
     * Used only when there is no wrapped vector element; otherwise transaction calls go to that
     * element.
     */
    private boolean loadTransAction = false;
    private HashMap<String, String> pendingTransaction;

    /**
     * Creates an edit with no pending transaction.
     */
    public JEditElement(JVectorElement jVectorElement, EditableVectorLayer editableVectorLayer, JMapLayer mapLayer) {
        this(jVectorElement, editableVectorLayer, mapLayer, null);
    }

    /**
     * Builds the edit for a generic layer feature. With a null element it starts an empty map,
     * applies a pending workspace relation and, if a transaction is given, copies its feature JSON
     * into attributes and geometry. Otherwise it takes the element's id and metadata and shows
     * either its stored geometry or its pending transaction's geometry.
     */
    public JEditElement(JVectorElement jVectorElement, EditableVectorLayer editableVectorLayer, JMapLayer mapLayer, JTransaction jTransaction) {
        this.mapLayer = mapLayer;
        this.jVectorElement = jVectorElement;
        this.editLayer = editableVectorLayer;
        this.layerType = mapLayer.getLayerType();
        // The edit layer must be backed by a LocalVectorDataSource, or this cast fails.
        this.dataSource = (LocalVectorDataSource) this.editLayer.getDataSource();
        this.editStyle = JMapSettings.getInstance().getElementEditStyle();

        if (!mapLayer.geometryNotNull()) {
            geometryRequired = false;
        }

        if (jVectorElement == null) {
            this.updateRequired = true;
            this.isNew = true;
            this.geometryChanged = true;
            this.map = new StringVariantMap();
            //check if its a relation
            Pair<String, String> relation = JWorkspace.getInstance().getCurrentRelation();
            if (relation != null) {
                this.setAttribute(relation.first, relation.second);
                // The relation is cleared once applied, so the next new element does not inherit
                // it.
                JWorkspace.getInstance().setCurrentRelation(null);
            }
            if (jTransaction != null) {
                // Stores the transaction map here because there is no wrapped element;
                // getPendingTransaction then returns it for the JSON lookup below.
                this.loadTransAction(jTransaction.getTransactionMap());
                JSONObject jsonObject = JSONHelper.getJSONObjectFromString(this.getPendingTransaction().get("trans_feature"));
                for (JField jField : this.mapLayer.getFieldList()) {
                    // Fields with data type code 8 are not copied from the transaction JSON.
                    if (jField.getDataType() == 8) {
                        continue;
                    }
                    String fld = jField.getFieldName();
                    if (jsonObject.has(fld)) {
                        String v = JSONHelper.getString(jsonObject, fld);
                        // A value read back as null becomes an empty string, and setAttribute does
                        // not add an empty value for a key the map lacks.
                        if (v == null) {
                            v = "";
                        }
                        this.setAttribute(jField.getFieldName(), v);
                    }
                }
                if (jsonObject.has(mapLayer.getGeometryColumn())) {
                    String geom = JSONHelper.getString(jsonObject, mapLayer.getGeometryColumn());
                    // The literal text "null" in the geometry column means no geometry, so nothing
                    // is added to the edit layer.
                    if (!geom.equals("null")) {
                        this.geometry = GeometryHelper.getGeometryFromWkt(geom);
                        // The converted elements go into the elements list and then into the edit
                        // source, and the first one is selected, so the WKT must yield at least
                        // one element.
                        GeometryHelper.addGeometry(this.geometry, this.elements, editStyle);
                        if (this.hasGeometry) {
                            this.dataSource.removeAll(this.dataSource.getAll());
                        }
                        this.dataSource.addAll(this.elements);
                        this.editLayer.setSelectedVectorElement(this.elements.get(0));
                        this.geometryChanged = true;
                        this.hasGeometry = true;
                    }
                }
            }

        } else {
            this.id = jVectorElement.getId();
            this.map = jVectorElement.getMetaData();
            switch (this.layerType) {
                // For DB and WFS layers, the layer's own source gets a creation filter set to this
                // element's id; removeEditFilter later sets it to null.
                case "DB":
                case "WFS":
                    JAbstractVectorDatasource datasource = (JAbstractVectorDatasource) ((VectorLayer) mapLayer.getMapLayer()).getDataSource();
                    datasource.setCreationFilter(jVectorElement.getId());
                    break;
            }
            //set geometry
            if (!jVectorElement.loadTransAction()) {
                if (jVectorElement.hasGeometry()) {
                    this.hasGeometry = true;
                    this.geometry = jVectorElement.getVectorElement().getGeometry();
                    GeometryHelper.addGeometry(this.geometry, this.elements, editStyle);
                    this.dataSource.addAll(this.elements);
                    this.editLayer.setSelectedVectorElement(this.elements.get(0));
                }
            }
            if (jVectorElement.loadTransAction()) {
                JSONObject jsonObject = JSONHelper.getJSONObjectFromString(jVectorElement.getPendingTransaction().get("trans_feature"));
                for (JField jField : this.mapLayer.getFieldList()) {
                    if (jField.getDataType() == 8) {
                        continue;
                    }
                    String fld = jField.getFieldName();
                    if (jsonObject.has(fld)) {
                        String v = JSONHelper.getString(jsonObject, fld);
                        if (v == null) {
                            v = "";
                        }
                        this.setAttribute(jField.getFieldName(), v);
                    }
                }
                //set transaction geometry
                if (jsonObject.has(mapLayer.getGeometryColumn())) {
                    String geom = JSONHelper.getString(jsonObject, mapLayer.getGeometryColumn());
                    // "null" in the transaction means the geometry was removed: if the element had
                    // one, setTransactionGeometry(null) empties the edit source and clears
                    // hasGeometry, and geometryChanged stays as it was.
                    if (geom.equals("null")) {
                        if (jVectorElement.hasGeometry()) {
                            this.setTransactionGeometry(null);
                        }
                    } else {
                        this.geometry = GeometryHelper.getGeometryFromWkt(geom);
                        GeometryHelper.addGeometry(this.geometry, this.elements, editStyle);
                        if (this.hasGeometry) {
                            this.dataSource.removeAll(this.dataSource.getAll());
                        }
                        this.dataSource.addAll(this.elements);
                        this.editLayer.setSelectedVectorElement(this.elements.get(0));
                        this.geometryChanged = true;
                        this.hasGeometry = true;
                    }
                }
            }
        }
        // Every construction path ends by showing the edit layer.
        editableVectorLayer.setVisible(true);
    }

    /**
     * Edit for an image item: a new one reads metadata from the file, an existing one uses its
     * map, and an "image_point" key becomes a single selected marker.
     */
    public JEditElement(JImage image, File file, EditableVectorLayer editableVectorLayer, JMapLayer mapLayer) {
        this.mapLayer = mapLayer;
        this.editLayer = editableVectorLayer;
        this.layerType = "IMG";
        this.dataSource = (LocalVectorDataSource) this.editLayer.getDataSource();
        this.editStyle = JMapSettings.getInstance().getImageEditStyle();
        if (image == null) {
            this.updateRequired = true;
            this.isNew = true;
            this.geometryChanged = true;
            this.file = file;
            this.map = JFileHelper.getImageMetaData(file);
        } else {
            this.map = image.getMap();
            if (mapLayer != null) {
                J2MDatasource J2MDatasource = (J2MDatasource) ((VectorLayer) mapLayer.getMapLayer()).getDataSource();
                J2MDatasource.setCreationFilter(image.getUuid());
            }
        }
        if (this.map.has_key("image_point")) {
            this.geometry = GeometryHelper.getGeometryFromWkt(this.map.get("image_point").getString());
            this.hasGeometry = true;
            Marker marker = new Marker(geometry, editStyle.getMarkerStyle(8));
            // The stored rotation is inverted for the marker, so a stored "90" gives a marker
            // rotation of 270; rotateMarker then works on this marker rotation.
            marker.setRotation(360 - Float.valueOf(this.map.get("image_rotation").getString()));
            this.elements.add(marker);
            this.dataSource.addAll(this.elements);
            this.editLayer.setSelectedVectorElement(marker);
        }
        editableVectorLayer.setVisible(true);
    }

    /**
     * Same flow for a video item, using "video_point" and no rotation.
     */
    public JEditElement(JVideo video, File file, EditableVectorLayer editableVectorLayer, JMapLayer mapLayer) {
        this.mapLayer = mapLayer;
        this.editLayer = editableVectorLayer;
        this.layerType = "VID";
        this.dataSource = (LocalVectorDataSource) this.editLayer.getDataSource();
        this.editStyle = JMapSettings.getInstance().getElementEditStyle();

        if (video == null) {
            this.updateRequired = true;
            this.isNew = true;
            this.geometryChanged = true;
            this.file = file;
            this.map = JFileHelper.getVideoMetaData(file);
        } else {
            this.map = video.getMap();
            if (mapLayer != null) {
                J2MDatasource J2MDatasource = (J2MDatasource) ((VectorLayer) mapLayer.getMapLayer()).getDataSource();
                J2MDatasource.setCreationFilter(video.getUuid());
            }
        }
        if (this.map.has_key("video_point")) {
            this.geometry = GeometryHelper.getGeometryFromWkt(this.map.get("video_point").getString());
            this.hasGeometry = true;
            Marker marker = new Marker(geometry, editStyle.getMarkerStyle(8));
            this.elements.add(marker);
            this.dataSource.addAll(this.elements);
            this.editLayer.setSelectedVectorElement(marker);
        }
        editableVectorLayer.setVisible(true);
    }

    /**
     * Same flow for a point item; a new point starts from JFileHelper.getPointMetaData, and its
     * "point_point" key, if present, gives the marker.
     */
    public JEditElement(JPoint point, EditableVectorLayer editableVectorLayer, JMapLayer mapLayer) {
        this.mapLayer = mapLayer;
        this.editLayer = editableVectorLayer;
        this.layerType = "PT";
        this.dataSource = (LocalVectorDataSource) this.editLayer.getDataSource();
        this.editStyle = JMapSettings.getInstance().getElementEditStyle();
        if (point == null) {
            this.updateRequired = true;
            this.isNew = true;
            this.geometryChanged = true;
            this.file = file;
            this.map = JFileHelper.getPointMetaData();
        } else {
            this.map = point.getMap();
            if (mapLayer != null) {
                J2MDatasource J2MDatasource = (J2MDatasource) ((VectorLayer) mapLayer.getMapLayer()).getDataSource();
                J2MDatasource.setCreationFilter(point.getUuid());
            }
        }
        if (this.map.has_key("point_point")) {
            this.geometry = GeometryHelper.getGeometryFromWkt(this.map.get("point_point").getString());
            this.hasGeometry = true;
            Marker marker = new Marker(geometry, editStyle.getMarkerStyle(8));
            this.elements.add(marker);
            this.dataSource.addAll(this.elements);
            this.editLayer.setSelectedVectorElement(marker);
        }
        editableVectorLayer.setVisible(true);
    }

    /**
     * Task edit: geometry is never required, and a marker is added only when "task_point" is
     * present and not empty.
     */
    public JEditElement(JTask task, EditableVectorLayer editableVectorLayer, JMapLayer mapLayer) {
        this.mapLayer = mapLayer;
        this.editLayer = editableVectorLayer;
        this.layerType = "TSK";
        this.geometryRequired = false;
        this.dataSource = (LocalVectorDataSource) this.editLayer.getDataSource();
        this.editStyle = JMapSettings.getInstance().getElementEditStyle();
        if (task == null) {
            this.updateRequired = true;
            this.isNew = true;
            this.geometryChanged = true;
            this.file = file;
            this.map = JFileHelper.getTaskMetaData();
        } else {
            this.map = task.getMap();
            if (mapLayer != null) {
                J2MDatasource J2MDatasource = (J2MDatasource) ((VectorLayer) mapLayer.getMapLayer()).getDataSource();
                J2MDatasource.setCreationFilter(task.getUuid());
            }
        }
        // Unlike the image, video and point constructors, an empty position string is skipped here
        // rather than parsed.
        if (this.map.has_key("task_point") && !this.map.get("task_point").getString().isEmpty()) {
            this.geometry = GeometryHelper.getGeometryFromWkt(this.map.get("task_point").getString());
            this.hasGeometry = true;
            Marker marker = new Marker(geometry, editStyle.getMarkerStyle(8));
            this.elements.add(marker);
            this.dataSource.addAll(this.elements);
            this.editLayer.setSelectedVectorElement(marker);
        }
        editableVectorLayer.setVisible(true);
    }

    /**
     * Job edit across two layers: when the job exists, both layers get its uuid as creation
     * filter, and the edit source can hold a marker from "job_point" plus an optional polygon from
     * "job_polygon".
     */
    public JEditElement(JJob job, EditableVectorLayer editableVectorLayer, JMapLayer mapLayer, JMapLayer mapLayer2) {
        this.mapLayer = mapLayer;
        this.mapLayer2 = mapLayer2;
        this.editLayer = editableVectorLayer;
        this.layerType = "JPT";
        this.dataSource = (LocalVectorDataSource) this.editLayer.getDataSource();
        this.editStyle = JMapSettings.getInstance().getElementEditStyle();
        if (job == null) {
            this.updateRequired = true;
            this.isNew = true;
            this.geometryChanged = true;
            this.map = JFileHelper.getJobMetaData();
        } else {
            this.map = job.getMap();
            if (mapLayer != null) {
                J2MDatasource J2MDatasource = (J2MDatasource) ((VectorLayer) mapLayer.getMapLayer()).getDataSource();
                J2MDatasource.setCreationFilter(job.getUuid());
            }
            if (this.mapLayer2 != null) {
                J2MDatasource J2MDatasource = (J2MDatasource) ((VectorLayer) this.mapLayer2.getMapLayer()).getDataSource();
                J2MDatasource.setCreationFilter(job.getUuid());
            }
        }
        if (this.map.has_key("job_point")) {
            this.geometry = GeometryHelper.getGeometryFromWkt(this.map.get("job_point").getString());
            this.hasGeometry = true;
            Marker marker = new Marker(this.geometry, editStyle.getMarkerStyle(8));
            elements.add(marker);
            // The polygon is read only when a job point exists, and it must parse to a
            // PolygonGeometry for the cast; it is added after the marker, which stays selected.
            if (this.map.has_key("job_polygon")) {
                String val = this.map.get("job_polygon").getString();
                if (!val.isEmpty()) {
                    this.hasPolygon = true;
                    this.geometry2 = GeometryHelper.getGeometryFromWkt(val);
                    Polygon polygon = new Polygon((PolygonGeometry) geometry2, editStyle.getPolygonStyle());
                    elements.add(polygon);
                }
            }
            this.dataSource.addAll(this.elements);
            this.editLayer.setSelectedVectorElement(marker);
        }
        editableVectorLayer.setVisible(true);
    }

    /**
     * Returns the live content of the edit source, including elements added or removed after
     * construction.
     */
    public VectorElementVector getElements() {
        return this.dataSource.getAll();
    }

    /**
     * A geometry change alone is enough to report changes, even when no attribute differs.
     */
    public boolean hasChanges() {
        if (hasGeometryChanged()) {
            return true;
        }
        return hasChanges;
    }

    public boolean hasGeometryChanged() {
        return this.geometryChanged;
    }

    public File getFile() {
        return file;
    }

    /**
     * Prepares value-map inputs (type 7) and picklists (type 2) among the given fields and ignores
     * other input types. Existing items pass the current map value, with "" as the default, and
     * new items pass null.
     */
    public void prepareInputLists(List<JField> listValueMaps) {
        for (JField f : listValueMaps) {
            if (f.getInputType() == 7) {
                f.prepareValueMap(this.isNew, (this.isNew == false) ? getString(this.map, f.getFieldName(), "") : null);
            } else if (f.getInputType() == 2) {
                f.preparePicklist(this.isNew, (this.isNew == false) ? StringVariantMapHelper.getString(this.map, f.getFieldName(), "") : null);
            }
        }
    }

    /**
     * Same preparation over every field of the edit's own layer.
     */
    public void prepareInputLists() {
        for (JField f : this.mapLayer.getFieldList()) {
            if (f.getInputType() == 7) {
                f.prepareValueMap(this.isNew, (this.isNew == false) ? getString(this.map, f.getFieldName(), "") : null);
            } else if (f.getInputType() == 2) {
                f.preparePicklist(this.isNew, (this.isNew == false) ? StringVariantMapHelper.getString(this.map, f.getFieldName(), "") : null);
            }
        }
    }

    /**
     * Undoes the creation filters that the constructors set for existing items; new items never
     * had one, so nothing is done. The switch uses the layer's own type, not this edit's
     * layerType.
     */
    public void removeEditFilter() {
        if (!this.isNew) {
            if (this.mapLayer != null) {
                switch (this.mapLayer.getLayerType()) {
                    case "DB":
                    case "WFS":
                        JAbstractVectorDatasource datasource = (JAbstractVectorDatasource) ((VectorLayer) this.mapLayer.getMapLayer()).getDataSource();
                        datasource.setCreationFilter(null);
                        break;
                    case "PT":
                    case "IMG":
                    case "JPT":
                    case "TSK":
                    case "VID":
                        J2MDatasource datasource1 = (J2MDatasource) ((VectorLayer) this.mapLayer.getMapLayer()).getDataSource();
                        datasource1.setCreationFilter(null);
                        break;
                }
            }
            if (this.mapLayer2 != null) {
                switch (this.mapLayer2.getLayerType()) {
                    case "JPO":
                        J2MDatasource datasource2 = (J2MDatasource) ((VectorLayer) this.mapLayer2.getMapLayer()).getDataSource();
                        datasource2.setCreationFilter(null);
                        break;
                }
            }
        }
    }

    /**
     * Keeps only keys that start with the given prefix: with "job_", a "job_point" key stays and
     * "task_point" is deleted. Keys are collected first and deleted afterwards, because deleting
     * inside the indexed loop would shift later keys down and skip some of them.
     */
    public void removeUnwantedVariants(String filter) {
        List<String> unwantedKeys = new ArrayList<>();
        for (int i = 0; i < map.size(); i++) {
            String key = map.get_key(i);
            if (!key.startsWith(filter)) {
                unwantedKeys.add(key);
            }
        }
        for (String k : unwantedKeys) {
            map.del(k);
        }
    }

    /**
     * Writes "job_priority" only when it is missing or differs; each write runs the closed-job
     * check and marks changes, but does not add to changedFields.
     */
    public void setJobStateAttribute(String val) {
        if (map.has_key("job_priority")) {
            if (!map.get("job_priority").getString().equals(val)) {
                map.set("job_priority", new Variant(val));
                setClosedJobMetaData(val);
                hasChanges = true;
            }
        } else {
            map.set("job_priority", new Variant(val));
            setClosedJobMetaData(val);
            hasChanges = true;
        }
    }

    public void setTaskStateAttribute(String val) {
        if (map.has_key("task_priority")) {
            if (!map.get("task_priority").getString().equals(val)) {
                map.set("task_priority", new Variant(val));
                setClosedTaskMetaData(val);
                hasChanges = true;
            }
        } else {
            map.set("task_priority", new Variant(val));
            setClosedTaskMetaData(val);
            hasChanges = true;
        }
    }

    /**
     * Only the value "0" stamps the current user's e-mail and the current date; other values leave
     * earlier stamps in place.
     */
    private void setClosedJobMetaData(String val) {
        if (val.equals("0")) {
            this.setString(this.map, "job_closed_by", JWorkspace.getInstance().getJUser().getEmail());
            this.setString(this.map, "job_closed_date", JDataTypeHelper.getCurrentDate());

        }
    }

    /**
     * Same stamping for tasks, under the task_ keys.
     */
    private void setClosedTaskMetaData(String val) {
        if (val.equals("0")) {
            this.setString(this.map, "task_closed_by", JWorkspace.getInstance().getJUser().getEmail());
            this.setString(this.map, "task_closed_date", JDataTypeHelper.getCurrentDate());

        }
    }

    /**
     * Values are compared as strings, so setting an equal value changes nothing. A missing key
     * with an empty value is not stored; otherwise the key is written, recorded in changedFields,
     * and hasChanges is set.
     */
    public void setAttribute(String key, String val) {
        if (map.has_key(key)) {
            if (!map.get(key).getString().equals(val)) {
                map.set(key, new Variant(val));
                changedFields.add(key);
                hasChanges = true;
            }
        } else {
            if (!val.isEmpty()) {
                map.set(key, new Variant(val));
                changedFields.add(key);
                hasChanges = true;
            }
        }
    }

    public String getId() {
        return id;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isGeometryRequired() {
        return geometryRequired;
    }

    public boolean hasGeometry() {
        return hasGeometry;
    }

    /**
     * Replaces whatever is in the edit source; a null element leaves it empty and clears
     * hasGeometry without setting geometryChanged.
     */
    public void setTransactionGeometry(VectorElement vectorElement) {
        this.dataSource.removeAll(this.dataSource.getAll());
        if (vectorElement != null) {
            this.dataSource.add(vectorElement);
            this.hasGeometry = true;
            this.geometryChanged = true;
        } else {
            this.hasGeometry = false;
        }
    }

    /**
     * The new element becomes the selection, which removeVectorElement, getSelectedGeometry and
     * rotateMarker act on.
     */
    public void addVectorElement(VectorElement vectorElement) {
        this.dataSource.add(vectorElement);
        this.editLayer.setSelectedVectorElement(vectorElement);
        this.hasGeometry = true;
        this.geometryChanged = true;
    }

    /**
     * Removes the selected element; hasGeometry stays true only if others remain, so removing one
     * of a marker and a polygon leaves a count of 1 and keeps it true.
     */
    public void removeVectorElement() {
        this.dataSource.remove(this.editLayer.getSelectedVectorElement());
        this.editLayer.setSelectedVectorElement(null);
        this.hasGeometry = this.dataSource.getAll().size() > 0;
        this.geometryChanged = true;
    }

    /**
     * Removes by position, then selects the previous element in the updated list: removing index 1
     * selects index 0, and removing index 0 leaves nothing selected. The index must be below the
     * current element count.
     */
    public void removeJobVectorElement(int index) {
        this.dataSource.remove(this.dataSource.getAll().get(index));
        this.editLayer.setSelectedVectorElement((index == 0) ? null : this.dataSource.getAll().get(index - 1));
        this.hasGeometry = this.dataSource.getAll().size() > 0;
        this.geometryChanged = true;
    }

    /**
     * Adds a marker at a map position with the constructors' marker style and selects it.
     */
    public void addImageMarker(MapPos pos) {
        this.addVectorElement(new Marker(pos, editStyle.getMarkerStyle(8)));
    }

    /**
     * Needs a selected element; after removeVectorElement or removeJobVectorElement(0) there is
     * none.
     */
    public Geometry getSelectedGeometry() {
        return this.editLayer.getSelectedVectorElement().getGeometry();
    }

    public void setGeometryChanged() {
        geometryChanged = true;
    }

    /**
     * Turns the selected marker, which must be a Marker, by subtracting i degrees: 10 minus 30
     * gives -20, stored as 340, and 10 minus 10 gives 0, stored as 360.
     */
    public void rotateMarker(int i) {
        float currentRotation = ((Marker) this.editLayer.getSelectedVectorElement()).getRotation();
        float newrotation = currentRotation - i;
        // wrap non-positive angles back into the 0..360 range
        if (newrotation <= 0) {
            newrotation = 360 + newrotation;
        }
        setGeometryChanged();
        ((Marker) this.editLayer.getSelectedVectorElement()).setRotation(newrotation);
    }

    public StringVariantMap getMap() {
        return map;
    }

    /**
     * Constructors set layerType, so the fallback to the layer's type applies only when it is
     * null.
     */
    public String getLayerType() {
        return (layerType != null) ? layerType : this.mapLayer.getLayerType();
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    /**
     * Counted from the live edit source, not from the initial elements list.
     */
    public long getGeometryCount() {
        return this.dataSource.getAll().size();
    }

    public JStyle getEditStyle() {
        return this.editStyle;
    }

    public JMapLayer getMapLayer() {
        return mapLayer;
    }

    /**
     * Returns the internal list itself, so later setAttribute calls show up in it.
     */
    public List<String> getChangedFields() {
        return changedFields;
    }

    public JVectorElement getJVectorElement() {
        return this.jVectorElement;
    }

    public String getOriginalGeogson() {
        return originalGeogson;
    }

    public void setOriginalGeogson(String originalGeogson) {
        this.originalGeogson = originalGeogson;
    }

    /**
     * Prefers the wrapped element's transaction uuid, then "trans_uuid" from the pending map, and
     * otherwise returns null.
     */
    public String getTransactionUuid() {
        if (this.jVectorElement != null) {
            return jVectorElement.getTransActionUuid();
        } else if (this.pendingTransaction != null) {
            return this.pendingTransaction.get("trans_uuid");
        } else {
            return null;
        }
    }

    /**
     * Reports whether a pending transaction is loaded, asking the wrapped element when there is
     * one.
     */
    public boolean loadTransAction() {
        if (this.jVectorElement != null) {
            return jVectorElement.loadTransAction();
        }
        return loadTransAction;
    }

    /**
     * With a wrapped element the map is handed to it; otherwise it is kept here, and a null map
     * turns the flag off.
     */
    public void loadTransAction(HashMap<String, String> pendingTransAction) {
        if (this.jVectorElement != null) {
            this.jVectorElement.loadTransAction(pendingTransAction);
        } else {
            this.pendingTransaction = pendingTransAction;
            this.loadTransAction = (pendingTransAction != null);
        }
    }

    /**
     * Same delegation as the other transaction methods: the wrapped element first, then the map
     * held here.
     */
    public HashMap<String, String> getPendingTransaction() {
        if (this.jVectorElement != null) {
            return jVectorElement.getPendingTransaction();
        }
        return this.pendingTransaction;
    }
}
