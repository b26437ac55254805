package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.LineGeometryVector;
import com.carto.geometry.MultiGeometry;
import com.carto.geometry.MultiLineGeometry;
import com.carto.geometry.MultiPointGeometry;
import com.carto.geometry.MultiPolygonGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PointGeometryVector;
import com.carto.geometry.PolygonGeometry;
import com.carto.geometry.PolygonGeometryVector;
import com.carto.graphics.Color;
import com.carto.layers.EditableVectorLayer;
import com.carto.layers.VectorEditEventListener;
import com.carto.layers.VectorElementDragPointStyle;
import com.carto.layers.VectorElementDragResult;
import com.carto.layers.VectorElementEventListener;
import com.carto.projections.EPSG3857;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.MapView;
import com.carto.ui.VectorElementClickInfo;
import com.carto.ui.VectorElementDragInfo;
import com.carto.vectorelements.GeometryCollection;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JLayerError;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.BookmarkViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JLayerViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.WmsLayerViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCompassView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JScaleBarView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inner adapters and listeners read mapModel when they are constructed, so it must be set
 * before any of them is created.
 */
public class MapFragment extends JFragment  implements OnJComponentListener {

    // region VARIABLES
    private MapModel mapModel;
    private AlertDialog selectLayerDialog;
    private AlertDialog wmsLayerDialog;

    private MapView mapView;
    private DisplayMetrics displayMetrics;
    private Toolbar featureSelectToolbar;

    private JCompassView compassView;
    private JScaleBarView scaleBarView;

    // endregion

    // region RECYCLERVIEW
    private class BookmarkAdapter extends RecyclerSwipeAdapter<BookmarkViewHolder> {
        /**
         * This is read once, when the adapter is built, so mapModel must already be assigned.
         * Removals and additions edit the array held here.
         */
        private final JSONArray array = mapModel.getBookmarkArray();
        public BookmarkAdapter() {

        }
        @NonNull
        @Override
        public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BookmarkViewHolder(getLayoutInflater().inflate(R.layout.item_simple_reveal, parent, false));
        }

        /**
         * The click lambdas capture the position at bind time, which is why removeItem rebinds the
         * following rows.
         */
        @Override
        public void onBindViewHolder(BookmarkViewHolder holder, int position) {
            //Arrays de objectek lekérése
            JSONObject object = JSONHelper.getObjectFromArray(array, position);
            String name = JSONHelper.getString(object, "name");
            holder.textView.setText(name);
            holder.cv_item.setOnClickListener(v -> {
                // A missing coordinate falls back to 0 and a missing zoom to 18. The pan runs for
                // 0.4 s and the zoom for 0.3 s.
                mapView.setFocusPos(new MapPos(JSONHelper.getFloat(object, "x", 0), JSONHelper.getFloat(object, "y", 0)), 0.4f);
                mapView.setZoom(JSONHelper.getFloat(object, "zoom", 18), 0.3f);
            });

            holder.cv_item.setOnLongClickListener(v -> {
                // A long press only pans, more slowly, and keeps the current zoom.
                mapView.setFocusPos(new MapPos(JSONHelper.getFloat(object, "x", 0), JSONHelper.getFloat(object, "y", 0)), 0.7f);
                return true;
            });

            holder.rl_remove.setOnClickListener(v -> removeItem(holder, position));
            mItemManger.bindView(holder.itemView, position);
        }

        /**
         * The swipe layout is unregistered before the row is removed. The rows from this position
         * onward are then rebound so that their click lambdas capture the shifted positions.
         */
        private void removeItem(BookmarkViewHolder holder, int position) {
            mItemManger.removeShownLayouts(holder.swipeLayout);
            array.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, array.length());
            mItemManger.closeAllItems();
        }

        /**
         * Stores the current focus position and zoom as a bookmark. The list is not notified here.
         */
        private void addItem(String name) {
            JSONObject object = new JSONObject();
            JSONHelper.setString(object, "name", name);
            MapPos pos = mapView.getFocusPos();
            // Values are narrowed to float, which keeps about 7 significant digits. A coordinate
            // of 2,000,000 is stored in steps of 0.125 map units; one above 2,097,152 is stored in
            // steps of 0.25.
            JSONHelper.setFloat(object, "x", (float) pos.getX());
            JSONHelper.setFloat(object, "y", (float) pos.getY());
            JSONHelper.setFloat(object, "zoom", mapView.getZoom());
            array.put(object);
        }

        @Override
        public int getItemCount() {
            return array.length();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }
    }

    private class WmsLayerAdapter extends RecyclerView.Adapter<WmsLayerViewHolder> {
        /**
         * Rows 0 and 1 are fixed commands for address lookup and navigation. Their labels still
         * come from layers.get(0) and layers.get(1), so query layers start at index 2.
         */
        private final List<JMapLayer> layers = mapModel.getVisibleWmsLayerList();

        public WmsLayerAdapter() {

        }

        @NonNull
        @Override
        public WmsLayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WmsLayerViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull WmsLayerViewHolder holder, final int position) {
            ResourceHelper rs = ResourceHelper.getInstance();
            JSpanBuilder spanBuilder = new JSpanBuilder();
            JMapLayer layer = layers.get(position);
            spanBuilder.appendWithLineBreak(layer.getLegendName(), new ForegroundColorSpan(rs.colorPrimary), new StyleSpan(Typeface.BOLD));
            // Module layers show their module name as the second line instead of the layer name.
            if (!layer.isModuleLayer()) {
                spanBuilder.append(layer.getLayerName(), new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenSmall));
            }
            else
            {
                spanBuilder.append(layer.getModuleName(), new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenSmall));
            }
            holder.textView.setText(spanBuilder.build());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 0)
                    {
                        showLoading(true);
                        mapModel.fetchAddress(mapModel.lastClickedMapPos.getValue());
                    }
                    else if (position == 1)
                    {
                        try {
                            EPSG3857 proj = new EPSG3857();
                            // toWgs84 gives longitude as x and latitude as y, but the ll parameter
                            // takes latitude first. For example, x=19.04 and y=47.50 give
                            // "ll=47.5,19.04".
                            MapPos wgsPos = proj.toWgs84(mapModel.lastClickedMapPos.getValue());
                            String uri = "google.navigation:ll=" + wgsPos.getY() + "," + wgsPos.getX();
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            // No loading indicator is shown for the navigation branch.
                            intent = Intent.createChooser(intent, "Choose navigationApp");
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            JToast.showToast(ex.getLocalizedMessage(), false);
                        }
                    }
                    else {
                        JMapLayer layer = layers.get(position);
                        showLoading(true);
                        // Vector layers that request objects are queried with a touch buffer
                        // factor of 0.1. All other layers use 1.0, ten times the factor.
                        if (layer.isVector() && layer.requestObjects()) {
                            mapModel.fetchWmsVectorList(layer, mapModel.lastClickedMapPos.getValue(), GeometryHelper.getTouchBuffer(mapView, displayMetrics, 0.1f));
                        } else {
                            mapModel.fetchWmsFeatureInfo(layer, mapModel.lastClickedMapPos.getValue(), GeometryHelper.getTouchBuffer(mapView, displayMetrics, 1.0f));
                        }
                    }
                    // The dialog is dismissed for every row, including after navigation fails to
                    // start.
                    wmsLayerDialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return layers.size();
        }
    }

    private class LayerAdapter extends RecyclerSwipeAdapter<JLayerViewHolder> {

        private final ResourceHelper rs = ResourceHelper.getInstance();
        private final String queryText = "";

        public LayerAdapter() {

        }

        @NonNull
        @Override
        public JLayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new JLayerViewHolder(getLayoutInflater().inflate(R.layout.item_layer_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull JLayerViewHolder holder, final int position) {
            // Each entry of the table layer list must be a JSpinnerItem wrapping a JMapLayer, or
            // this cast throws ClassCastException.
            final JMapLayer layer = (JMapLayer) ((JSpinnerItem) mapModel.getTableLayerList().get(position)).getContent();
            // Holders are recycled, so every bind disables swipe and clears any remove listener
            // left from an earlier binding.
            holder.swipeLayout.setSwipeEnabled(false);
            holder.rl_remove.setOnClickListener(null);

            JSpanBuilder spanBuilder = getTitleSpan(layer);
            if (!layer.isModuleLayer()) {
                // An empty appendWithLineBreak only starts a new line. Inactive layers get a grey
                // layer name.
                spanBuilder.appendWithLineBreak("");
                if (layer.isActive())
                    spanBuilder.append(layer.getLayerName(), new AbsoluteSizeSpan(rs.dimenSmall));
                else
                    spanBuilder.append(layer.getLayerName(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            }

            holder.tv_type.setText(getLayerIconString(layer.getLayerType()));
            // getUrl() must not return null, because isEmpty() is called on it. Module layers skip
            // the URL and show their module name instead.
            String userLabel = layer.getUrl();
            if (!userLabel.isEmpty() && !layer.isModuleLayer())
            {
                spanBuilder.appendWithLineBreak("");
                if (layer.isVector())
                {
                    String geometry = layer.getGeometryType();
                    // A vector layer without a geometry type shows the Nogeometry string.
                    if (geometry.isEmpty())
                    {
                        geometry = getString(R.string.Nogeometry);
                    }
                    spanBuilder.appendWithLineBreak(geometry, new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                }
                spanBuilder.append(userLabel, new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            }
            else if (layer.isModuleLayer())
            {
                spanBuilder.appendWithLineBreak("");
                spanBuilder.append(layer.getModuleName(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            }

            holder.textView.setText(spanBuilder.build());

            holder.cv_item.setOnClickListener(v -> {
                // Picking a layer makes it the selection target and shows its legend name as the
                // toolbar subtitle.
                mapModel.setLastSelectionLayer(layer);
                featureSelectToolbar.setSubtitle(layer.getLegendName());
                selectLayerDialog.dismiss();
            });
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return mapModel.getTableLayerList().size();
        }

        private JSpanBuilder getTitleSpan(JMapLayer layer) {
            JSpanBuilder spanBuilder = new JSpanBuilder();
            // The error line goes above the name, and only for non-module layers.
            if (layer.getError() != JLayerError.NONE && !layer.isModuleLayer()) {
                spanBuilder.appendWithLineBreak(JLayerError.getMessage(layer.getError()), new ForegroundColorSpan(android.graphics.Color.RED), new AbsoluteSizeSpan(rs.dimenSmall));
            }
            if (layer.isActive()) {
                spanBuilder.append(layer.getLegendName());
            } else {
                spanBuilder.append(layer.getLegendName(), new ForegroundColorSpan(rs.colorGray));
            }
            return  spanBuilder;
        }


        /**
         * Known types are returned unchanged, and any other type is labelled J2M. A null type
         * throws NullPointerException in the String switch.
         */
        public String getLayerIconString(String type) {
            switch (type) {
                case "WMS": return "WMS";
                case "WFS": return "WFS";
                case "WMTS": return "WMTS";
                case "MF": return "MF";
                case "DB": return "DB";
                default: return "J2M";
            }
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }
    }
    // endregion

    // region LISTENERS
    private class JVectorElementSelectListener extends VectorElementEventListener {

        @Override
        public boolean onVectorElementClicked(VectorElementClickInfo info) {
            // Returning true marks the click as handled.
            mapModel.getEditLayer().setSelectedVectorElement(info.getVectorElement());
            return true;
        }
    }

    private class JVectorEditEventListener extends VectorEditEventListener {
        PointStyle styleNormal;
        PointStyle styleNormalPoint;
        PointStyle styleSelected;
        PointStyle styleSelectedPoint;
        PointStyle styleVirtual;
        LocalVectorDataSource source;
        private final float editSize;
        private JElementSelectionCallback callback;

        public JVectorEditEventListener() {
            // The edit layer must use a LocalVectorDataSource, or this cast fails. editSize is
            // read once here, so later settings changes reach only listeners created afterwards.
            source = (LocalVectorDataSource) mapModel.getEditLayer().getDataSource();
            editSize = JMapSettings.getInstance().getEditSize();
        }

        public JVectorEditEventListener(JElementSelectionCallback callback) {
            source = (LocalVectorDataSource) mapModel.getEditLayer().getDataSource();
            editSize = JMapSettings.getInstance().getEditSize();
            this.callback = callback;
        }

        @Override
        public void onElementModify(VectorElement element, Geometry geometry) {
            // The change flag is set on every call, even when no branch below matches the element
            // and geometry types.
            mapModel.getEditElement().setGeometryChanged();
            if (element instanceof Marker && geometry instanceof PointGeometry) {
                ((Marker) element).setGeometry((PointGeometry) geometry);
            }
            if (element instanceof Point && geometry instanceof PointGeometry) {
                ((Point) element).setGeometry((PointGeometry) geometry);
            }
            if (element instanceof Line && geometry instanceof LineGeometry) {
                ((Line) element).setGeometry((LineGeometry) geometry);
            }
            if (element instanceof Polygon && geometry instanceof PolygonGeometry) {
                ((Polygon) element).setGeometry((PolygonGeometry) geometry);
            }
            // Each typed branch applies only when the element and geometry types agree. Any other
            // pair leaves the element's geometry unchanged.
            boolean isCollection = element instanceof GeometryCollection;
            // A generic multi geometry is rebuilt as the typed multi geometry of its first part
            if (isCollection && geometry instanceof MultiGeometry) {
                MultiGeometry multiGeometry = (MultiGeometry) geometry;
                // Every part is cast to the first part's type, so a multi geometry with mixed part
                // types fails with ClassCastException.
                if (multiGeometry.getGeometry(0) instanceof PolygonGeometry) {
                    PolygonGeometryVector vector = new PolygonGeometryVector();
                    for (int i = 0; i < multiGeometry.getGeometryCount(); i++) {
                        vector.add((PolygonGeometry) multiGeometry.getGeometry(i));
                    }
                    ((GeometryCollection) element).setGeometry(new MultiPolygonGeometry(vector));
                } else if (multiGeometry.getGeometry(0) instanceof LineGeometry) {
                    LineGeometryVector vector = new LineGeometryVector();
                    for (int i = 0; i < multiGeometry.getGeometryCount(); i++) {
                        vector.add((LineGeometry) multiGeometry.getGeometry(i));
                    }
                    ((GeometryCollection) element).setGeometry(new MultiLineGeometry(vector));
                } else if (multiGeometry.getGeometry(0) instanceof PointGeometry) {
                    PointGeometryVector vector = new PointGeometryVector();
                    for (int i = 0; i < multiGeometry.getGeometryCount(); i++) {
                        vector.add((PointGeometry) multiGeometry.getGeometry(i));
                    }
                    ((GeometryCollection) element).setGeometry(new MultiPointGeometry(vector));
                }
            }
            if (isCollection && geometry instanceof MultiPointGeometry) {
                ((GeometryCollection) element).setGeometry((MultiPointGeometry) geometry);
            }
            if (isCollection && geometry instanceof MultiLineGeometry) {
                ((GeometryCollection) element).setGeometry((MultiLineGeometry) geometry);
            }
            if (isCollection && geometry instanceof MultiPolygonGeometry) {
                ((GeometryCollection) element).setGeometry((MultiPolygonGeometry) geometry);
            }
        }

        @Override
        public void onElementDelete(VectorElement element) {
            source.remove(element);
        }

        @Override
        public VectorElementDragResult onDragStart(VectorElementDragInfo info) {
            // Every drag phase is accepted as a modification.
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragMove(VectorElementDragInfo info) {
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragEnd(VectorElementDragInfo info) {
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public boolean onElementSelect(VectorElement element) {
            // The callback is optional, and the return value is left to the base class.
            if (callback != null) {
                callback.onSelectionChanged(element);
            }
            return super.onElementSelect(element);
        }

        @Override
        public PointStyle onSelectDragPointStyle(VectorElement element, VectorElementDragPointStyle style) {
            // Styles are built lazily on first use
            if (styleNormalPoint == null) {
                // All five styles share one builder. The first color applies to styleNormalPoint,
                // styleNormal and styleVirtual, the second to styleSelected and
                // styleSelectedPoint. Point styles scale with editSize (editSize 20 gives size
                // 28). The others use fixed sizes of 20, 15 and 30.
                PointStyleBuilder builder = new PointStyleBuilder();
                builder.setColor(new Color(-16711681));
                builder.setSize(editSize * 1.4f);
                styleNormalPoint = builder.buildStyle();
                builder.setSize(20.0f);
                styleNormal = builder.buildStyle();
                builder.setSize(15.0f);
                styleVirtual = builder.buildStyle();
                builder.setColor(new Color(-256));
                builder.setSize(30.0f);
                styleSelected = builder.buildStyle();
                builder.setSize(editSize * 1.4f);
                styleSelectedPoint = builder.buildStyle();
            }
            // Markers and points get the editSize-based styles, while other elements get the fixed
            // sizes. Virtual points use size 15 for every element type.
            if (style == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_SELECTED) {
                if (!(element instanceof Marker) && !(element instanceof Point)) {
                    return styleSelected;
                }
                return styleSelectedPoint;
            }
            if (style == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_VIRTUAL) {
                return styleVirtual;
            }
            if (!(element instanceof Marker) && !(element instanceof Point)) {
                return styleNormal;
            }
            return styleNormalPoint;
        }
    }

    private class JVectorElementDeselectListener extends MapEventListener {
        private JElementSelectionCallback callback;

        public JVectorElementDeselectListener() {

        }

        public JVectorElementDeselectListener(JElementSelectionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onMapClicked(MapClickInfo info) {
            EditableVectorLayer editLayer = mapModel.getEditLayer();
            // A selected marker is moved to the clicked position instead of being deselected
            if (editLayer.getSelectedVectorElement() instanceof Marker) {
                ((Marker) editLayer.getSelectedVectorElement()).setPos(info.getClickPos());
                // Moving a marker keeps it selected and does not call the callback.
                mapModel.getEditElement().setGeometryChanged();
            } else {
                // Any other map click clears the selection and reports null to the callback.
                editLayer.setSelectedVectorElement(null);
                if (callback != null) {
                    callback.onSelectionChanged(null);
                }
            }
        }

        @Override
        public void onMapMoved() {
            // The compass is notified only while the rotation is non-zero, but the scale bar is
            // notified on every move.
            if (compassView != null && 0.0f != mapView.getMapRotation()) {
                mapView.getMapRotation();
                compassView.notifyCompass();
            }
            if (scaleBarView != null) {
                scaleBarView.notifyScaleBar();
            }
        }
    }

    /**
     * Receives the newly selected element, or null when the selection was cleared.
     */
    private interface JElementSelectionCallback {
        void onSelectionChanged(VectorElement element);
    }
    // endregion
}
