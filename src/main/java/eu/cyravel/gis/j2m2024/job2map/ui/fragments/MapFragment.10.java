package eu.cyravel.gis.j2m2024.job2map.ui.fragments;
import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Color;
import com.carto.layers.VectorEditEventListener;
import com.carto.layers.VectorElementDragPointStyle;
import com.carto.layers.VectorElementDragResult;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.ui.VectorElementDragInfo;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.VirtualDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JLayerViewHolder;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MapFragment extends JFragment implements OnJComponentListener {

    private MapModel mapModel;
    private Toolbar measureToolbar;
    /**
     * Bound to the looper of the thread that constructs the fragment; AutoRotator posts its steps
     * here.
     */
    private final Handler handler = new Handler();

    /**
     * AutoRotator keeps rescheduling itself only while this stays true, so clearing it ends the
     * rotation loop after the step already queued.
     */
    private boolean imageRotating = false;


    private class ElevationSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final List<String> elevList = new ArrayList<>();
        private final List<String> valueList = new ArrayList<>();
        private final LayoutInflater inflater;

        /**
         * Every comma-separated entry must parse as a double, or the constructor throws
         * NumberFormatException. valueList keeps the raw string so positions can be looked up by
         * layer value, while elevList holds the display text.
         */
        public ElevationSpinnerAdapter(JMapLayer layer) {
            String elevationUnit = layer.getElevationUnit();
            inflater = getActivity().getLayoutInflater();
            for (String elevation : layer.getElevationList().split(",")) {
                valueList.add(elevation);
                double elev = Double.parseDouble(elevation);
                // Whole numbers lose their decimals: "100.0" with unit "m" shows as "100 m", while
                // "12.5" stays "12.5 m".
                if (elev % 1 == 0) {
                    elevation = String.valueOf((int) elev);
                }
                elevList.add(elevation + " " + elevationUnit);
            }
        }

        /**
         * Returns the index of the first raw value equal to value, or -1 if none matches.
         */
        public int getItemPosition(String value) {
            int position = 0;
            for (String s : valueList) {
                if (s.equals(value)) {
                    break;
                } else {
                    position++;
                }
            }
            if (position == valueList.size()) {
                return -1;
            } else {
                return position;
            }
        }

        @Override
        public int getCount() {
            return valueList.size();
        }

        @Override
        public Object getItem(int position) {
            return valueList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.item_time, null);
            TextView tv_elev = row.findViewById(R.id.tv_name);
            tv_elev.setText(elevList.get(position));
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.item_time, null);
            TextView tv_elev = row.findViewById(R.id.tv_name);
            tv_elev.setTextColor(getActivity().getColor(R.color.colorPrimary));
            tv_elev.setText(elevList.get(position));
            View layout = row.findViewById(R.id.cl_itemview);
            layout.setBackgroundColor(getActivity().getColor(R.color.edit_overlay));
            return row;
        }
    }

    private class TimeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final List<String> timeList = new ArrayList<>();
        private final List<String> valueList = new ArrayList<>();
        private final LayoutInflater inflater;

        /**
         * valueList keeps the raw time string for lookups; timeList holds the formatted display
         * text.
         */
        public TimeSpinnerAdapter(JMapLayer layer) {
            inflater = getActivity().getLayoutInflater();
            for (String time : layer.getTimeList().split(",")) {
                valueList.add(time);
                String itemTime = JDataTypeHelper.getJ2MDateStringFromLocal(time);
                // A midnight time is shown as date only, so "... 00:00" drops the time part.
                if (itemTime.endsWith(" 00:00")) {
                    itemTime = itemTime.replace(" 00:00", "");
                }
                timeList.add(itemTime);
            }
        }

        /**
         * Returns the index of the first raw time equal to value, or -1 if none matches.
         */
        public int getItemPosition(String value) {
            int position = 0;
            for (String s : valueList) {
                if (s.equals(value)) {
                    break;
                } else {
                    position++;
                }
            }
            if (position == valueList.size()) {
                return -1;
            } else {
                return position;
            }
        }

        @Override
        public int getCount() {
            return valueList.size();
        }

        @Override
        public Object getItem(int position) {
            return valueList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.item_time, null);
            TextView tv_time = row.findViewById(R.id.tv_name);
            tv_time.setText(timeList.get(position));
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.item_time, null);
            TextView tv_time = row.findViewById(R.id.tv_name);
            tv_time.setTextColor(getActivity().getColor(R.color.colorPrimary));
            tv_time.setText(timeList.get(position));
            View layout = row.findViewById(R.id.cl_itemview);
            layout.setBackgroundColor(getActivity().getColor(R.color.edit_overlay));
            return row;
        }
    }

    public class JMeasureEventListener extends VectorEditEventListener {

        PointStyle styleNormal; // Normale Punkte
        PointStyle styleNormalPoint; // Normale Marker, und andere Punkte
        PointStyle styleVirtual; // Für die Erstellung der Punkte (virtuelle Punkte)
        PointStyle styleSelected; // Die standardmäßig gewählten Punkte
        PointStyle styleSelectedPoint; // Die Wahl der Marker und anderen Punkte
        VirtualDbHelper dbHelper = VirtualDbHelper.getInstance();
        /**
         * Field initializers dereference mapModel, so mapModel must be set before this listener is
         * created.
         */
        LocalVectorDataSource source = (LocalVectorDataSource) mapModel.getMeasureLayer().getDataSource();

        private final float editSize = JMapSettings.getInstance().getEditSize();

        /**
         * Berechnet die Länge der Linie und zeigt sie im Titel der Mess-Toolbar an.
         *
         * @param line VectorElement
         */
        private void calculateDistance(Line line) {
            double distance = dbHelper.getLineLength(line);
            StringBuilder builder = new StringBuilder(getString(R.string.d_t_length) + ": ");
            // Output uses the default locale's decimal separator; for example, 1234.5 m gives 1.23
            // km.
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            if (distance < 1000) {
                builder.append(decimalFormat.format(distance))
                        .append(" m");
            } else {
                builder.append(decimalFormat.format(distance / 1000))
                        .append(" km");
            }
            measureToolbar.setTitle(builder.toString());
        }

        @Override
        public void onElementModify(VectorElement vectorElement, Geometry geometry) {
            // A geometry is applied only when its type matches the element; other combinations are
            // ignored.
            if (vectorElement instanceof Polygon && geometry instanceof PolygonGeometry) {
                ((Polygon) vectorElement).setGeometry((PolygonGeometry) geometry);
            } else if (vectorElement instanceof Line && geometry instanceof LineGeometry) {
                ((Line) vectorElement).setGeometry((LineGeometry) geometry);
            }
        }

        @Override
        public VectorElementDragResult onDragStart(VectorElementDragInfo dragInfo) {
            // Every drag is accepted as a modification of the element.
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragMove(VectorElementDragInfo dragInfo) {
            VectorElement vectorElement = dragInfo.getVectorElement();
            if (vectorElement instanceof Line) {
                calculateDistance((Line) vectorElement);
            }
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragEnd(VectorElementDragInfo dragInfo) {
            VectorElement vectorElement = dragInfo.getVectorElement();
            if (vectorElement instanceof Line) {
                calculateDistance((Line) vectorElement);
            }
            // Recalculates the length from the final geometry before the element is handed back to
            // the measure layer.
            mapModel.getMeasureLayer().addNewElement(vectorElement);
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public void onElementDelete(VectorElement vectorElement) {
        }

        @Override
        public boolean onElementSelect(VectorElement vectorElement) {
            if (vectorElement instanceof Line) {
                calculateDistance((Line) vectorElement);
            } else if (vectorElement instanceof Polygon) {
                // Für Polygone wird keine Fläche berechnet
            }
            return super.onElementSelect(vectorElement);
        }

        @Override
        public PointStyle onSelectDragPointStyle(VectorElement vectorElement, VectorElementDragPointStyle vectorElementDragPointStyle) {
            // Styles are built once, on the first call, from a single reused builder, so each
            // style inherits every setting made before it. The order matters: styleNormal keeps
            // the circle bitmap and color set for styleNormalPoint, and styleVirtual keeps that
            // color. styleSelected and styleSelectedPoint share the later color and square bitmap.
            if (styleNormalPoint == null) {
                PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
                pointStyleBuilder.setBitmap(BitmapUtils.loadBitmapFromAssets("j2m_symbols/standard/circle.png"));
                pointStyleBuilder.setColor(new Color(0xff00ffff));
                // Marker and Point handles scale with the configured edit size, for example 10
                // gives 14; line and polygon handles use the fixed sizes below.
                pointStyleBuilder.setSize(editSize * 1.4f);
                styleNormalPoint = pointStyleBuilder.buildStyle();

                pointStyleBuilder.setSize(20);
                styleNormal = pointStyleBuilder.buildStyle();

                pointStyleBuilder.setSize(15);
                pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                        JStyle.getBitmapFromAssets("j2m_symbols/standard/circle_open.png")));
                styleVirtual = pointStyleBuilder.buildStyle();

                pointStyleBuilder.setColor(new Color(0xffffff00));
                pointStyleBuilder.setSize(30);
                pointStyleBuilder.setBitmap(BitmapUtils.loadBitmapFromAssets("j2m_symbols/standard/square.png"));
                styleSelected = pointStyleBuilder.buildStyle();

                pointStyleBuilder.setSize(editSize * 1.4f);
                styleSelectedPoint = pointStyleBuilder.buildStyle();
            }

            PointStyle pointStyle;
            if (vectorElementDragPointStyle == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_SELECTED) {
                if (vectorElement instanceof Marker || vectorElement instanceof Point) {
                    pointStyle = styleSelectedPoint;
                } else {
                    pointStyle = styleSelected;
                }
            } else if (vectorElementDragPointStyle == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_VIRTUAL) {
                pointStyle = styleVirtual;
            } else {
                if (vectorElement instanceof Marker || vectorElement instanceof Point) {
                    pointStyle = styleNormalPoint;
                } else {
                    pointStyle = styleNormal;
                }
            }
            return pointStyle;
        }
    }

    /**
     * Each run rotates the edit element by one step and queues a fresh instance 10 ms later,
     * giving at most about 100 steps per second.
     */
    private class AutoRotator implements Runnable {

        @Override
        public void run() {
            if (imageRotating) {
                mapModel.getEditElement().rotateMarker(1);
                handler.postDelayed(new AutoRotator(), 10);
            }
        }
    }


    private class SelectLayerAdapter extends RecyclerView.Adapter<JLayerViewHolder> {

        /**
         * Read once when the adapter is created, so mapModel must already be set at that point.
         */
        private List<JMapLayer> selectableLayers = mapModel.getVectorLayerList();


        @NonNull
        @Override
        public JLayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_layer_reveal, parent, false);
            return new JLayerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull JLayerViewHolder holder, int position) {
            // Layer rows in this list cannot be swiped open.
            holder.swipeLayout.setSwipeEnabled(false);
            JMapLayer layer = selectableLayers.get(position);

            JSpanBuilder builder = new JSpanBuilder();
            builder.appendWithLineBreak(layer.getLegendName(),
                    new ForegroundColorSpan(ResourceHelper.getInstance().colorPrimary),
                    new StyleSpan(Typeface.BOLD));
            if (!layer.isModuleLayer()) {
                builder.append(layer.getLayerName(),
                        new ForegroundColorSpan(ResourceHelper.getInstance().colorPrimary),
                        new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
            } else {
                builder.append(layer.getModuleName(),
                        new ForegroundColorSpan(ResourceHelper.getInstance().colorPrimary),
                        new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
            }

            holder.tv_type.setText(getLayerIconString(layer.getLayerType()));


            holder.cv_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        @Override
        public int getItemCount() {
            return selectableLayers.size();
        }

        /**
         * Returns the short tag shown for the layer type.
         *
         * @param layerType short layer tag (e.g. WMTS, MF, J2M)
         * @return layerType String
         */
        public String getLayerIconString(String layerType) {
            // A null layerType throws NullPointerException from the string switch; "J2M" and any
            // unlisted type give "J2M".
            switch (layerType) {
                case "DB":
                    return "DB";
                case "MF":
                    return "MF";
                case "WFS":
                    return "WFS";
                case "WMS":
                    return "WMS";
                case "WMTS":
                    return "WMTS";
                case "J2M":
                default:
                    return "J2M";
            }
        }
    }


    private class BaseLayerSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final LayoutInflater inflater;

        public BaseLayerSpinnerAdapter() {
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Read from the map model on each call, so the count follows the current base layer
            // list.
            return mapModel.getBaseLayerList().size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the layer object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.item_baselayer2, null);
            TextView tv_layer = row.findViewById(R.id.tv_name);
            String layer = mapModel.getBaseLayerList().get(position).getLegendName();
            // Names longer than 16 characters are cut to 13 plus "...", keeping them at 16; a
            // 16-character name is shown unchanged.
            if (layer.length() > 16) {
                layer = layer.substring(0, 13) + "...";
            }
            tv_layer.setText(layer);
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.item_baselayer2, null);
            TextView tv_layer = row.findViewById(R.id.tv_name);
            tv_layer.setTextColor(getActivity().getColor(R.color.colorPrimary));
            // The drop-down list shows the layer name, while the closed spinner shows the legend
            // name.
            String layer = mapModel.getBaseLayerList().get(position).getLayerName();
            if (layer.length() > 16) {
                layer = layer.substring(0, 13) + "...";
            }
            tv_layer.setText(layer);
            View layout = row.findViewById(R.id.cl_itemview);
            layout.setBackgroundColor(getActivity().getColor(R.color.colorPrimaryLight));
            return row;
        }
    }
}
