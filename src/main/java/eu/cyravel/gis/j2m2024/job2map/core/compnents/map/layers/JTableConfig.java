/*
 * Holds the state of a paged feature table for one layer: the constructors choose between a
 * relation view, a map-extent view and a search view, and getCurrentQuery turns that mode plus the
 * layer and field filters into one filter expression. The caller runs that query and hands the
 * JResult and a 1-based page number to prepareData. prepareData rebuilds the row labels, the cell
 * grid and the element list. initHeader builds the column headers from the same visible fields in
 * the same order, so a column index means the same field in headerList and in every row of
 * cellList.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import android.util.Pair;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.core.FeatureQueryCount;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.VirtualDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.table.JCell;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.table.JColumnHeader;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.table.JRowHeader;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
Class to handle search (VectorElement and layer search keeping a current search query)
 */
public class JTableConfig implements Serializable {
    /**
     * In relation mode this is the relation's parent or child layer, not the layer of the element
     * the relation was opened from.
     */
    private final JMapLayer jMapLayer;
    private String searchQuery;
    /**
     * Holds text of the form "field" = value, built once in the relation constructor. It is
     * applied only while useRelationFilter is true.
     */
    private String relationQuery;
    /**
     * Null means no field filter; hasFieldFilter tests only for null.
     */
    private String fieldFilter;
    private JRelation relation;
    /**
     * Holds one inner list per shown element, with one cell per visible field, in field-list
     * order.
     */
    private List<List<JCell>> cellList;
    private List<JRowHeader> rowList;
    private List<JColumnHeader> headerList;
    private List<JVectorElement> vectorElementList;
    private FeatureQueryCount featureQueryCount;
    private boolean search = false;
    private boolean useRelationFilter = false;
    /**
     * Set when the last result held exactly one element more than the configured page size.
     */
    private boolean hasMore;
    private boolean hasData;
    private String errorMessage = null;
    /**
     * Holds the number of rows after any extra element was dropped, or 0 after an error or empty
     * result.
     */
    private int size = 0;
    private final MapBounds mapBounds;
    private boolean showParentRelation = false;
    /**
     * Set only by the relation constructor when the child side is shown; null otherwise.
     */
    private Pair<String, String> childRelationPair;
    private String timeStamp = "";
    /**
     * total, matched and returned are only stored and returned here; callers set them.
     */
    private long total = 0L;
    private long matched = 0L;
    private long returned = 0L;

    /*
    Create the filter for a relation from the VectorElement
     */
    public JTableConfig(JVectorElement vectorElement, JRelation relation, MapBounds mapBounds, boolean showParentRelation) {
        this.showParentRelation = showParentRelation;

        // Parent side: the element's child-field value is matched against the parent field, quoted
        // by VirtualDbHelper.quoteValue for the child field's data type.
        if (showParentRelation) {
            this.jMapLayer = relation.getParentLayer();

            relationQuery = "\"" + relation.getParentField().getFieldName() + "\"" +
                    " = " +
                    VirtualDbHelper.quoteValue(vectorElement.getMetaData().get(relation.getChildField().getFieldName()).getString(), relation.getChildField().getDataType());
        } else {
            // Child side: the element's parent-field value is matched against the child field of
            // the child layer.
            this.jMapLayer = relation.getChildLayer();
            // Pairs the child field name with the raw, unquoted parent value, unlike the quoted
            // value inside relationQuery.
            childRelationPair = new Pair<>(relation.getChildField().getFieldName(), vectorElement.getMetaData().get(relation.getParentField().getFieldName()).getString());

            relationQuery = "\"" + relation.getChildField().getFieldName() + "\"" +
                    " = " +
                    VirtualDbHelper.quoteValue(vectorElement.getMetaData().get(relation.getParentField().getFieldName()).getString(), relation.getParentField().getDataType());
        }
        // The map bounds are kept as well, so the extent filter still applies alongside the
        // relation filter when useMapExtent is on.
        useRelationFilter = true;
        this.mapBounds = mapBounds;
        this.relation = relation;
    }

    /*
    Create the filter for a layer within the given map bounds
    */
    public JTableConfig(JMapLayer jMapLayer, MapBounds mapBounds) {
        // search stays false and no relation is set, so getCurrentQuery combines the extent, the
        // layer filters and any field filter.
        this.jMapLayer = jMapLayer;
        this.mapBounds = mapBounds;
    }

    /*
    Create the filter from layer and start search mode and independent of current map bounds
     */
    public JTableConfig(JMapLayer jMapLayer, MapBounds mapBounds, String query) {
        this.jMapLayer = jMapLayer;
        this.mapBounds = mapBounds;
        this.searchQuery = query;
        // mapBounds is stored but not read by getCurrentQuery while search is true.
        this.search = true;
    }

    public Pair<String, String> getChildRelationPair() {
        return childRelationPair;
    }

    public boolean hasFieldFilter() {
        return this.fieldFilter != null;
    }

    public void appendFieldFilter(String filter) {
        // Joins the new condition to the current text with a bare AND; getCurrentQuery later wraps
        // the whole field filter in one pair of parentheses.
        setFieldFilter(fieldFilter + " AND " + filter);
    }

    public void setFieldFilter(String filter) {
        this.fieldFilter = filter;
    }

    public String getFieldFilter() {
        return fieldFilter;
    }

    public boolean showParentRelation() {
        return this.showParentRelation;
    }

    public boolean useRelationFilter() {
        return this.useRelationFilter;
    }

    /*
    Try to build the filter query from map extent, layer filter and relation filter
     */
    public String getCurrentQuery() {
        // If search filter the map bounds will be ignored
        if ((this.search)) {
            // In search mode the layer ECQL and table filters and the relation filter are skipped
            // too; only the search query and field filter count.
            if (!hasFieldFilter()) {
                return searchQuery;
            }
            return searchQuery + " AND " + "(" + fieldFilter + ")";
        }

        // Every later part is preceded by " AND " only if something was already appended, so the
        // result never starts with AND.
        StringBuilder query = new StringBuilder();

        // Define the filter on map bounds
        if (jMapLayer.getLayerType().equals("DB")) {
            // A layer with an empty geometry column gets no spatial condition at all.
            if (!jMapLayer.getGeometryColumn().isEmpty()) {
                if ((JMapSettings.getInstance().useMapExtent())) {
                    String st_transform_add_s;
                    String st_transformPrefix;
                    int layerEPSG = jMapLayer.getEpsg();
                    String geomColumn = jMapLayer.getGeometryColumn();

                    // Bounds are in EPSG:3857, so for another layer EPSG the frame is reprojected.
                    // For EPSG 4326 the text becomes search_frame = ST_TRANSFORM(
                    // BuildMBR(minX,minY,maxX,maxY, 3857), 4326)). The last parenthesis closes the
                    // ROWID IN subquery. For 3857 it ends BuildMBR(..., 3857)).
                    if (layerEPSG != 3857) {
                        st_transform_add_s = ", " + layerEPSG + ")";
                        st_transformPrefix = "ST_TRANSFORM(";
                    } else {
                        st_transform_add_s = "";
                        st_transformPrefix = "";
                    }

                    MapPos max = getMapBounds().getMax();
                    MapPos min = getMapBounds().getMin();

                    // Using spatial index
                    query.append(" ROWID IN (SELECT ROWID FROM SpatialIndex WHERE");
                    query.append(" f_table_name = '" + jMapLayer.getLayerName() + "' AND f_geometry_column = '" + jMapLayer.getGeometryColumn() + "' AND search_frame = " + st_transformPrefix + " BuildMBR(");
                    query.append(min.getX() + "," + min.getY() + ",");
                    query.append(max.getX() + "," + max.getY() + ", 3857)");
                    query.append(st_transform_add_s + ")");
                }
            }
        } else {
            // Assume WFS
            if (!jMapLayer.getGeometryColumn().isEmpty()) {
                if ((JMapSettings.getInstance().useMapExtent())) {
                    MapPos max = getMapBounds().getMax();
                    MapPos min = getMapBounds().getMin();

                    // Coordinates are written in EPSG:3857 whatever the layer EPSG is, with the
                    // CRS named inside the BBOX call.
                    query.append("BBOX(" + jMapLayer.getGeometryColumn() + "," + min.getX() + "," + min.getY() + "," + max.getX() + "," + max.getY() + ", 'EPSG:3857')");
                }
            }
        }

        // Add filter from layer configuration
        if (jMapLayer.getEcqlFilter().useFilter()) {
            if (query.length() > 0) {
                query.append(" AND ");
            }
            query.append("(" + jMapLayer.getEcqlFilter().getCurrentQuery() + ")");
        }

        if (jMapLayer.getTableFilter().useFilter()) {
            if (query.length() > 0) {
                query.append(" AND ");
            }
            query.append("(" + jMapLayer.getTableFilter().getCurrentQuery() + ")");
        }

        // The relation text is added even though the extent condition may already be present, so
        // both must hold.
        if (this.useRelationFilter()) {
            if (query.length() > 0) {
                query.append(" AND ");
            }
            query.append("(" + this.getRelationQuery() + ")");
        }

        if (this.hasFieldFilter()) {
            if (query.length() > 0) {
                query.append(" AND ");
            }
            query.append("(" + fieldFilter + ")");
        }

        if (query.length() > 0) {
            return query.toString();
        }

        // Returns null rather than an empty string when no condition applies.
        return null;
    }

    public List<JVectorElement> getVectorElementList() {
        return this.vectorElementList;
    }

    public void useRelationFilter(boolean useRelationFilter) {
        this.useRelationFilter = useRelationFilter;
    }

    public boolean hasRelation() {
        return this.relation != null;
    }

    public JMapLayer getjMapLayer() {
        return jMapLayer;
    }

    public MapBounds getMapBounds() {
        return mapBounds;
    }

    public String getRelationQuery() {
        return this.relationQuery;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean hasData() {
        return this.hasData;
    }

    public boolean isSearch() {
        return this.search;
    }

    public void isSearch(boolean search) {
        this.search = search;
    }

    /**
     * Must run before getField, which indexes headerList; hidden fields get no column.
     */
    public void initHeader() {
        // Define the column header
        headerList = new ArrayList<>();

        for (JField field : jMapLayer.getFieldList()) {
            if (field.isVisible()) {
                headerList.add(new JColumnHeader(field));
            }
        }
    }

    public void setFeatureQueryCount(FeatureQueryCount featureQueryCount) {
        this.featureQueryCount = featureQueryCount;
    }

    public FeatureQueryCount getFeatureQueryCount() {
        return this.featureQueryCount;
    }

    public void prepareData(JResult jResult, int page) {
        // The lists are replaced before the error check, so an error or empty result leaves no
        // rows from an earlier page.
        this.size = 0;
        this.cellList = new ArrayList<>();
        this.rowList = new ArrayList<>();
        this.vectorElementList = new ArrayList<>();

        if (jResult.isError()) {
            errorMessage = jResult.getFullErrorMessage();
            hasData = false;
            return;
        } else {
            errorMessage = null;
            // The result object is cast without a check and must be a List of JVectorElement.
            vectorElementList = (List<JVectorElement>) jResult.getResultObject();
            hasData = vectorElementList.size() > 0;
            // With page size N, exactly N+1 elements signals a further page; any other count,
            // including fewer than N, means this is the last page.
            this.hasMore = vectorElementList.size() == (JMapSettings.getInstance().getElementListSize() + 1);

            if (!hasData) {
                return;
            }
        } // if if

        if (vectorElementList.size() == (JMapSettings.getInstance().getElementListSize() + 1)) {
            this.hasMore = true;          // Page increase is valid
            // Dropping the extra element keeps rowList, cellList and vectorElementList the same
            // length. For N=50 and 51 results, 50 rows remain.
            vectorElementList.remove(vectorElementList.size() - 1);   // Remove element from final list
        }  // if

        this.size = vectorElementList.size();
        // Row labels continue across pages: for page 3 and N=50 the counter starts at 100, and the
        // pre-increment below makes the first label "101".
        int rowNumber = (page - 1) * JMapSettings.getInstance().getElementListSize();

        List<JField> fieldList = jMapLayer.getFieldList();

        // Create JRowHeader and JCell list objects
        for (JVectorElement vectorElement : vectorElementList) {
            rowList.add(new JRowHeader("" + ++rowNumber));

            List<JCell> columnCell = new ArrayList<>();
            StringVariantMap metaData = vectorElement.getMetaData();

            // Uses the same visibility test and field order as initHeader, so cell i lines up with
            // headerList.get(i).
            for (JField field : fieldList) {
                if (field.isVisible()) {
                    // Input type 3: date/time, 7: value map, 8: J2M user, otherwise plain value
                    switch (field.getInputType()) {
                        default:
                            columnCell.add(new JCell(StringVariantMapHelper.getVariant(metaData, field.getFieldName())));
                            break;
                        case 7:
                            columnCell.add(new JCell(StringVariantMapHelper.getValueMapVariant(metaData, field.getFieldName(), field)));
                            break;
                        case 3:
                            columnCell.add(new JCell(StringVariantMapHelper.getDateTimeVariant(metaData, field.getFieldName(), field)));
                            break;
                        case 8:
                            columnCell.add(new JCell(StringVariantMapHelper.getJ2MUserVariant(metaData, field.getFieldName())));
                            break;
                    }  // switch
                } // if
            } // for

            // The cell list's index matches the element's index in vectorElementList and rowList.
            cellList.add(columnCell);

        } // for
    }

    public boolean hasMoreData() {
        return this.hasMore;
    }

    public String getSearchQuery() {
        return this.searchQuery;
    }

    public int getDataSize() {
        return this.size;
    }

    public JVectorElement getElement(int row) {
        // Valid rows are 0 to getDataSize()-1 of the current page; indices are page-local, not the
        // displayed row labels.
        return vectorElementList.get(row);
    }

    public JField getField(int column) {
        return headerList.get(column).getField();
    }

    public String getRowData(int row, int column) {
        // Assumes the cell data is a String; the cast fails for any other type.
        return (String) cellList.get(row).get(column).getData();
    }

    public List<JColumnHeader> getHeaderList() {
        return this.headerList;
    }

    public List<List<JCell>> getCellList() {
        return this.cellList;
    }

    public List<JRowHeader> getRowList() {
        return this.rowList;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTotal() {
        return this.total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getMatched() {
        return this.matched;
    }

    public void setMatched(long matched) {
        this.matched = matched;
    }

    public long getReturned() {
        return this.returned;
    }

    public void setReturned(long returned) {
        this.returned = returned;
    }
}
