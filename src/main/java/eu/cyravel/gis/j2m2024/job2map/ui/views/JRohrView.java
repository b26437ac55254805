/*
 * Draws a cross-section of a pipe run as a custom Android view: each entry of the
 * "rohr_positionen" array becomes a filled circle placed by its horizontal "t_pos" and vertical
 * "t_ebene" values, and cables are drawn as small coloured circles. init parses the JSON into
 * RohrPosition objects and records the coordinate extremes. onMeasure calls calculateSpecs to turn
 * those extremes into origin offsets and a view size. onDraw passes the origin to each position,
 * which stores its own hit rectangle, and onTouchEvent later tests touches against those
 * rectangles and reports newly selected entries to the RohrSelectListener.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view with no JSON object falls back to the embedded sample, so every constructor ends up with
 * a non-null obj before init reads it.
 */
public class JRohrView extends View {
    // width of this Widget
    private int screenWidth = 0;
    private float maxRadius = 0;       // in dp
    private float xOffset = 0;          // als Offset auf den negativen Koordinatenursprung
    private float xPostOffset = 0;      // als Offset auf den positiven Koordinatenursprung
    private float yOffset = 0;          // als Offset auf den negativen Koordinatenursprung
    private float yPostOffset = 0;      // als Offset auf den positiven Koordinatenursprung
    /**
     * The four extremes are raw JSON values in the data's own units; calculateSpecs scales them by
     * 100 to get dp before adding the largest pipe size.
     */
    double maxX = 0;                    // base only field, offsets need to be computed
    double minX = 0;                    // base only field, offsets need to be computed
    double maxY = 0;                    // base only field, offsets need to be computed
    double minY = 0;                    // base only field, offsets need to be computed
    private int dp100 = 0;    // 100 dp
    /**
     * Filled in JSON order by init and drawn in that order, so later positions paint over earlier
     * ones where they overlap.
     */
    private List<RohrPosition> rohrPositions = new ArrayList<>();
    private Paint rohrFill;
    private Paint rohrSelect;
    private Paint linePaint;
    private Paint kabelPaint;
    private JSONObject obj;
    private RohrSelectListener rohrSelectListener;

    /**
     * Sample payload in a Python-like notation with single quotes, True and None, parsed by
     * JSONHelper whenever no object is supplied.
     */
    private static String objString = "{'id': 10664, 't_id': 12292, 'rp_q_id': 10798, 'gespiegelt': True, 'abs_pos': 1, 'abs_ebene': 1, 'dat_quelle': None, 'dat_d': None, 'dat_i': None, 'einfuege_d': None, 'einfuege_i': None, 'modif_d': None, 'modif_i': None, 'temp_text': None, 'temp_num': None, 'temp_select': None, 'winkel': 10.630951908583885, 'geom': 'LINESTRING(-79942.9298480767 253003.323609851,-79942.3213016383 253006.565661731)', 't_geom': 'MULTILINESTRING((-79944.90768 253007.20834,-79937.30764 253005.76859))', 'trassen_id': 8205, 'rohr_positionen': [{'id': 1, 'q_id': 10664, 't_id': 12292, 'rp_q_id': 10798, 'gespiegelt': True, 'abs_pos': 1, 'abs_ebene': 1, 'rp_id': 14454, 'sr_id': 21785, 't_ebene': 1.2, 't_pos': -0.8, 'dm': None, 'material': 'EV', 'label': 'Erdverlegt', 'anmerkung': 'L020-L081', 'leer': False, 'dat_quelle': None, 'dat_d': None, 'dat_i': None, 'einfuege_d': None, 'einfuege_i': None, 'modif_d': None, 'modif_i': None, 'temp_text': None, 'temp_num': None, 'temp_select': None, 'winkel': 10.630951908583885, 'geom': 'POINT(-79943.27400109761 253002.57423764828)', 'kabel': [{'id': 3032, 'k_id': 7023, 'sr_id': 21785, 'von': 'J020', 'nach': None, 'netz': 'HSP', 'b_art': 'Tot', 'k_typ': 'PMBU', 'bemerkung': 'R-16 alter HSP-Plan, MP-14b,MP-5', 'kb_laenge': None, 'ue_laenge': 78.48, 'kt_laenge': 78.48, 'dm': '3x6', 'abschn_nr': 'G22', 'strang_nr': None, 'trenner': None, 'vorlage': None, 'v_datum': None, 'datum': 20040316, 'dat_quelle': 'evu_geb22\u00fcbers.dgn', 'dat_d': None, 'dat_i': None, 'einfuege_d': None, 'einfuege_i': None, 'modif_d': None, 'modif_i': None, 'temp_text': None, 'temp_num': None, 'temp_select': None, 'geom': 'MULTILINESTRING((-79914.76121 252993.64181,-79912.734 252996.185,-79915.317 253007.233,-79930.859 253005.699,-79941.925 253009.908,-79950.596 253011.462,-79951.59 253016.003,-79958.658 253037.852))'}]}, {'id': 2, 'q_id': 10664, 't_id': 12292, 'rp_q_id': 10798, 'gespiegelt': True, 'abs_pos': 1, 'abs_ebene': 1, 'rp_id': 14455, 'sr_id': 21786, 't_ebene': -1.6, 't_pos': -0.3, 'dm': None, 'material': 'EV', 'label': 'Erdverlegt', 'anmerkung': 'L020-L036', 'leer': False, 'dat_quelle': None, 'dat_d': None, 'dat_i': None, 'einfuege_d': None, 'einfuege_i': None, 'modif_d': None, 'modif_i': None, 'temp_text': None, 'temp_num': None, 'temp_select': None, 'winkel': 10.630951908583885, 'geom': 'POINT(-79943.18175993864 253003.06565556471)', 'kabel': [{'id': 3046, 'k_id': 7041, 'sr_id': 21786, 'von': None, 'nach': 'J020', 'netz': 'HSP', 'b_art': 'Ausser Betrieb', 'k_typ': 'PMBU', 'bemerkung': 'MP-5, R-16 alter HSP-Plan', 'kb_laenge': None, 'ue_laenge': 82.15, 'kt_laenge': 82.15, 'dm': '3x25', 'abschn_nr': 'G22', 'strang_nr': None, 'trenner': None, 'vorlage': None, 'v_datum': None, 'datum': 20040317, 'dat_quelle': 'evu_geb22\u00fcbers.dgn', 'dat_d': None, 'dat_i': None, 'einfuege_d': None, 'einfuege_i': None, 'modif_d': None, 'modif_i': None, 'temp_text': None, 'temp_num': None, 'temp_select': None, 'geom': 'MULTILINESTRING((-79963.775 253041.424,-79953.443 253008.405,-79949.302 253008.211,-79942.636 253006.722,-79937.524 253005.2,-79929.629 252996.523,-79928.076 252997.948,-79919.728 252999.566,-79918.758 252994.982,-79914.76121 252993.64181))'}]}, {'id': 3, 'q_id': 10664, 't_id': 12292, 'rp_q_id': 10798, 'gespiegelt': True, 'abs_pos': 1, 'abs_ebene': 1, 'rp_id': 14456, 'sr_id': 21787, 't_ebene': 0.2, 't_pos': 6.2, 'dm': None, 'material': 'EV', 'label': 'Erdverlegt', 'anmerkung': 'VK.Mino.Pl.4-L020(Muffe)', 'leer': False, 'dat_quelle': None, 'dat_d': None, 'dat_i': None, 'einfuege_d': None, 'einfuege_i': None, 'modif_d': None, 'modif_i': None, 'temp_text': None, 'temp_num': None, 'temp_select': None, 'winkel': 10.630951908583885, 'geom': 'POINT(-79943.08951877969 253003.55707348115)', 'kabel': [{'id': 3039, 'k_id': 7031, 'sr_id': 21787, 'von': None, 'nach': None, 'netz': 'NSS', 'b_art': None, 'k_typ': 'PMBU', 'bemerkung': 'MP-5, HA alter NSP-Plan', 'kb_laenge': None, 'ue_laenge': 77.81, 'kt_laenge': 77.81, 'dm': '4x25', 'abschn_nr': 'G22', 'strang_nr': None, 'trenner': None, 'vorlage': None, 'v_datum': None, 'datum': 20040316, 'dat_quelle': 'evu_geb22\u00fcbers.dgn', 'dat_d': None, 'dat_i': None, 'einfuege_d': None, 'einfuege_i': None, 'modif_d': None, 'modif_i': None, 'temp_text': None, 'temp_num': None, 'temp_select': None, 'geom': 'MULTILINESTRING((-79961.03151 253029.9594,-79956.744 253016.707,-79954.349 253009.195,-79949.108 253008.742,-79942.054 253007.188,-79935.195 253004.792,-79929.399 253006.816,-79920.348 253007.721,-79914.888 253007.92,-79912.267 252996.336,-79914.76121 252993.64181))'}]}, {'id': 4, 'q_id': 10664, 't_id': 12292, 'rp_q_id': 10798, 'gespiegelt': True, 'abs_pos': 1, 'abs_ebene': 1, 'rp_id': 14457, 'sr_id': 21788, 't_ebene': 0.2, 't_pos': 0.7, 'dm': None, 'material': 'EV', 'label': 'Erdverlegt', 'anmerkung': 'VK.Mino.Pl.8-L020(Muffe)', 'leer': False, 'dat_quelle': None, 'dat_d': None, 'dat_i': None, 'einfuege_d': None, 'einfuege_i': None, 'modif_d': None, 'modif_i': None, 'temp_text': None, 'temp_num': None, 'temp_select': None, 'winkel': 10.630951908583885, 'geom': 'POINT(-79942.99727762073 253004.04849139758)', 'kabel': [{'id': 2943, 'k_id': 7022, 'sr_id': 21788, 'von': None, 'nach': None, 'netz': 'NSS', 'b_art': None, 'k_typ': 'PMBU', 'bemerkung': 'HA-alter NSP-Plan', 'kb_laenge': None, 'ue_laenge': 40.42, 'kt_laenge': 40.42, 'dm': '3x35+25', 'abschn_nr': 'G22', 'strang_nr': None, 'trenner': None, 'vorlage': None, 'v_datum': None, 'datum': 20040316, 'dat_quelle': 'evu_geb22\u00fcbers.dgn', 'dat_d': None, 'dat_i': None, 'einfuege_d': None, 'einfuege_i': None, 'modif_d': None, 'modif_i': None, 'temp_text': None, 'temp_num': None, 'temp_select': None, 'geom': 'MULTILINESTRING((-79941.507 253009.097,-79930.025 253005.013,-79922.871 253006.035,-79915.588 253006.682,-79913.26 252996.258,-79914.76121 252993.64181))'}]}, {'id': 5, 'q_id': 10664, 't_id': 12292, 'rp_q_id': 10798, 'gespiegelt': True, 'abs_pos': 1, 'abs_ebene': 1, 'rp_id': 14458, 'sr_id': 21789, 't_ebene': 0.2, 't_pos': 1.2, 'dm': None, 'material': 'EV', 'label': 'Erdverlegt', 'anmerkung': 'VK.Mino.Pl.8-L020(Muffe)', 'leer': False, 'dat_quelle': None, 'dat_d': None, 'dat_i': None, 'einfuege_d': None, 'einfuege_i': None, 'modif_d': None, 'modif_i': None, 'temp_text': None, 'temp_num': None, 'temp_select': None, 'winkel': 10.630951908583885, 'geom': 'POINT(-79942.90503646177 253004.53990931401)', 'kabel': [{'id': 2941, 'k_id': 7020, 'sr_id': 21789, 'von': None, 'nach': None, 'netz': 'NSS', 'b_art': None, 'k_typ': 'YY', 'bemerkung': 'MP-6', 'kb_laenge': None, 'ue_laenge': 60.66, 'kt_laenge': 60.66, 'dm': '4x70', 'abschn_nr': 'G22', 'strang_nr': None, 'trenner': None, 'vorlage': None, 'v_datum': 1964, 'datum': 20040316, 'dat_quelle': 'evu_geb22\u00fcbers.dgn', 'dat_d': None, 'dat_i': None, 'einfuege_d': None, 'einfuege_i': None, 'modif_d': None, 'modif_i': None, 'temp_text': None, 'temp_num': None, 'temp_select': None, 'geom': 'MULTILINESTRING((-79957.595 253007.493,-79958.875 253010.736,-79957.216 253011.332,-79949.221 253010.227,-79941.731 253008.613,-79930.043 253004.475,-79923.405 253005.467,-79915.863 253006.2,-79913.708 252996.238,-79914.76121 252993.64181))'}]}]}";

    /**
     * Assigns obj before init, because init only loads the sample data when obj is still null.
     */
    public JRohrView(Context context, JSONObject obj) {
        super(context);
        this.obj = obj;
        init();
    }

    public JRohrView(Context context) {
        super(context);
        init();
    }

    public JRohrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JRohrView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only one listener is kept; passing null stops selection callbacks.
     */
    public void setRohrSelectListener(RohrSelectListener rohrSelectListener) {
        this.rohrSelectListener = rohrSelectListener;
    }

    /**
     * Builds the paints and position list and derives the bounding values that calculateSpecs
     * needs, so it must run before the first measure pass.
     */
    public void init() {
        if (obj == null) {
            // fall back to the built-in sample data
            obj = JSONHelper.getJSONObjectFromString(JRohrView.objString);
        }

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        dp100 = Math.round(getPxFromDp(100));

        kabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        kabelPaint.setColor(Color.MAGENTA);

        try {
            // A missing "rohr_positionen" key or any entry without numeric "t_ebene" or "t_pos"
            // throws JSONException and skips straight to the fallback below.
            JSONArray rohrPositionen = obj.getJSONArray("rohr_positionen");
            List<Double> yValues = new ArrayList<>();
            List<Double> xValues = new ArrayList<>();
            List<Float> radiusList = new ArrayList<>();
            for (int j = 0; j < rohrPositionen.length(); j++) {
                JSONObject position = rohrPositionen.getJSONObject(j);
                RohrPosition pos = new RohrPosition(position);
                this.rohrPositions.add(pos);
                yValues.add(position.getDouble("t_ebene"));
                xValues.add(position.getDouble("t_pos"));
                // radiusAsPx is already converted to pixels by the RohrPosition constructor,
                // unlike the x and y values collected above.
                radiusList.add(pos.radiusAsPx);

            }
            // Sortiere die Elemente der Liste
            Collections.sort(yValues);
            Collections.sort(xValues);
            Collections.sort(radiusList);
            // extract required values for calculations with offsets to zero coordinate
            maxX = xValues.get(xValues.size()-1);
            minX = xValues.get(0);
            maxY = yValues.get(yValues.size()-1);
            minY = yValues.get(0);
            // Stores twice the largest radius, which equals the largest diameter in px; for the
            // sample, where every entry is a 20 dp cable, this is 20 dp in px.
            this.maxRadius = radiusList.get(radiusList.size()-1) * 2;
        } catch (JSONException | IndexOutOfBoundsException e) {
            // On failure the extremes keep their defaults of 0, and positions added before the
            // failing entry stay in rohrPositions and are still drawn.
            obj = new JSONObject();
        }

        rohrFill = new Paint();
        rohrFill.setColor(Color.LTGRAY);
        rohrFill.setAntiAlias(true);

        rohrSelect = new Paint();
        // Selection is drawn as a 3 px black outline around the square hit rectangle of a
        // position.
        rohrSelect.setStrokeWidth(3);
        rohrSelect.setAntiAlias(true);
        rohrSelect.setPathEffect(null);
        rohrSelect.setColor(Color.BLACK);
        rohrSelect.setStyle(Paint.Style.STROKE);

        linePaint = new Paint();
        linePaint.setStrokeWidth(3);
        linePaint.setPathEffect(null);
        linePaint.setColor(Color.BLUE);
        linePaint.setStyle(Paint.Style.STROKE);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // Draws a blue cross 200 dp wide and high centred on the origin that calculateSpecs
        // placed, marking the zero point of t_pos and t_ebene.
        canvas.drawLine(xOffset - (float) dp100, yOffset, xOffset + (float) dp100, yOffset, linePaint);
        canvas.drawLine(xOffset, yOffset - (float) dp100, xOffset, yOffset + (float) dp100, linePaint);

        for (RohrPosition position : this.rohrPositions) {
            // Drawing also recomputes each position's hit rectangle, so touches are tested against
            // where the circle was last painted.
            position.draw(canvas, xOffset, yOffset);
        }
    }

    /**
     * Places the origin and the space around it: each side gets the larger of 100 dp and the
     * furthest coordinate on that side (value × 100 dp) plus maxRadius. Example on a 1080 px wide
     * view with minX = -0.8 and density 1: xOffset starts at 540, the left need is 80 + 20 = 100,
     * so xOffset stays at 540.
     */
    public void calculateSpecs(int width) {
        xOffset = width / 2f;

        // Math.abs is applied because minX is expected to lie left of zero; a positive minX still
        // yields a positive distance here.
        float neededSpaceLeft = getPxFromDp((float) (Math.abs(minX * 100))) + this.maxRadius;

        int minSpace = Math.round(getPxFromDp(100));

        if (neededSpaceLeft > xOffset) {
            xOffset = neededSpaceLeft;
        }
        if (minSpace > xOffset) {
            xOffset = minSpace;
        }

        // The right-hand space first fills the rest of screenWidth; onMeasure updates screenWidth
        // only after this call returns, so this uses the value from init or from the previous
        // measure.
        xPostOffset = screenWidth - xOffset;

        float neededSpaceRight = getPxFromDp((float) maxX * 100) + this.maxRadius;

        if (neededSpaceRight > xPostOffset) {
            xPostOffset = neededSpaceRight;
        }
        if (minSpace > xPostOffset) {
            xPostOffset = minSpace;
        }

        // Screen y grows downward while t_ebene is negated in RohrPosition, so the largest t_ebene
        // value sets the space above the origin.
        yOffset = minSpace;
        float neededSpaceTop = getPxFromDp((float) maxY * 100) + this.maxRadius;
        if (neededSpaceTop > yOffset) {
            yOffset = neededSpaceTop;
        }

        yPostOffset = minSpace;
        // Uses the lowest t_ebene for the space below the origin; with minY = -1.6 this gives 160
        // dp plus maxRadius, which exceeds the 100 dp minimum.
        float neededSpaceBottom = getPxFromDp((float) (Math.abs(minY * 100))) + this.maxRadius;
        if (neededSpaceBottom > yPostOffset) {
            yPostOffset = neededSpaceBottom;
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Actions other than down and move keep result true, so the view claims the whole gesture.
        boolean result = true;
        boolean invalidate = false;
        List<JSONObject> selectedRohrList = new ArrayList<JSONObject>();
        // Check if the touch event is within the rectangle

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // check for elements to select
                for (RohrPosition position : this.rohrPositions) {
                    // setSelection returns true only when the selected state changed, so the list
                    // holds positions that have just become selected and leaves out those that
                    // stay selected or were deselected.
                    if (position.setSelection(event)) {
                        invalidate = true;
                        if (position.selected) {
                            // Overlapping rectangles can select several positions with one touch,
                            // so the listener may receive more than one object.
                            selectedRohrList.add(position.getObj());
                        }
                    }
                }
                result = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves are handed to View's default handling and do not change the selection.
                result = super.onTouchEvent(event);
                break;
            }
        }
        if (invalidate) {
            // redraw view
            this.postInvalidate();
            // The listener is called whenever any state changed, including when the touch only
            // deselected positions and the list is empty.
            if (this.rohrSelectListener != null) {
                this.rohrSelectListener.onRohrSelected(selectedRohrList);
            }
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Takes the size from the spec whatever its mode, so the view asks for origin-plus-extent
        // dimensions that may exceed the parent's width.
        calculateSpecs(MeasureSpec.getSize(widthMeasureSpec));
        this.screenWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Width is the space left of the origin plus the space right of it, height the space above
        // plus below; the int casts drop fractional pixels.
        setMeasuredDimension(
                (int) (xOffset + xPostOffset),
                (int) (yOffset + yPostOffset)
        );
    }

    /**
     * Converts density-independent pixels to screen pixels with the current display density, e.g.
     * 100 dp becomes 300 px at density 3.
     */
    private float getPxFromDp(float dp) {
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()
        );
        return px;
    }

    public interface RohrSelectListener {
        void onRohrSelected(List<JSONObject> selected);
    }

    /**
     * TYPE_KABEL draws a single cable, TYPE_ROHR a grey pipe with its cables on the rim,
     * TYPE_NOT_VALID only the grey pipe.
     */
    private enum ROHRTYPE {
        TYPE_ROHR, TYPE_KABEL, TYPE_NOT_VALID
    }

    ;

    /**
     * Inner class so it can share the outer paints and getPxFromDp; one instance exists per JSON
     * entry and owns its hit rectangle.
     */
    public class RohrPosition {
        private ROHRTYPE rohrType;
        private boolean erdverlegt = false;
        private int kabelAnzahl = 0;
        private JSONArray kabelArray;
        /**
         * Every cable circle is 8 dp across regardless of the pipe size.
         */
        private float kabelRadius = getPxFromDp(4);
        /**
         * Null until draw runs, so setSelection depends on the view having been drawn at least
         * once.
         */
        private RectF rect;
        boolean selected = false;
        private JSONObject obj;
        private float position;
        private float ebene;
        private String material;
        private float dimension;
        private float dimensionAsPx;    // in px for diameter
        private float positionAsPx;
        private float ebeneAsPx;
        private float radiusAsPx;


        public JSONObject getObj() {
            return this.obj;
        }

        public RohrPosition(JSONObject obj) {
            // set the input object
            this.obj = obj;
            // get the base values
            position = JSONHelper.getFloat(obj, "t_pos", 0) * 100;
            // convert all values to px
            positionAsPx = getPxFromDp(position);

            // Negated so that positive t_ebene values appear above the origin; 1.2 becomes -120
            // dp, 120 dp above the centre line.
            ebene = JSONHelper.getFloat(obj, "t_ebene", 0) * -100;
            ebeneAsPx = getPxFromDp(ebene);
            // get material type
            material = JSONHelper.getString(obj, "material", "unbekannt");
            // Only the exact, case-sensitive value "EV" counts as laid directly in the ground; a
            // missing material becomes "unbekannt" and is not EV.
            this.erdverlegt = material.equals("EV");

            this.kabelArray = JSONHelper.getJSONArray(obj, "kabel");
            this.kabelAnzahl = kabelArray.length();

            /*
            TYPE_ROHR, TYPE_KABEL, TYPE_NOT_VALID
             */
            if (this.erdverlegt && this.kabelAnzahl == 0) {
                rohrType = ROHRTYPE.TYPE_NOT_VALID;
            } else if (this.erdverlegt && this.kabelAnzahl > 1) {
                rohrType = ROHRTYPE.TYPE_ROHR;
            } else if (this.erdverlegt && this.kabelAnzahl == 1) {
                rohrType = ROHRTYPE.TYPE_KABEL;
            } else {
                rohrType = ROHRTYPE.TYPE_ROHR;
            }
            if (rohrType == ROHRTYPE.TYPE_ROHR) {
                // A diameter value is divided by 10 and raised to at least 30 dp, so the fallback
                // of 200 gives 20 and is drawn at 30 dp, radius 15 dp.
                float dimension = JSONHelper.getFloat(obj, "dm", 200);
                dimension = dimension / 10;
                if (dimension < 30) {
                    dimension = 30;
                }
                this.dimension = dimension;
            } else {
                // Lone cables and invalid entries get a fixed 20 dp circle, a 10 dp radius,
                // regardless of any "dm" value.
                this.dimension = 20;
            }

            this.dimensionAsPx = getPxFromDp(dimension);
            this.radiusAsPx = this.dimensionAsPx / 2;
        }

        public boolean setSelection(MotionEvent event) {
            boolean formerSelected = this.selected;
            // Hit test in view coordinates against the square around the circle, so touches near
            // its corners also count.
            this.selected = rect.contains(event.getX(), event.getY());
            return this.selected != formerSelected;
        }


        public void draw(Canvas canvas, float xOffset, float yOffset) {
            // Rebuilt on every draw relative to the origin, then shifted by the offsets so it
            // lands in view coordinates.
            rect = new RectF(
                    positionAsPx - this.radiusAsPx, ebeneAsPx - this.radiusAsPx,
                    positionAsPx + this.radiusAsPx, ebeneAsPx + this.radiusAsPx
            );
            rect.offset(xOffset, yOffset);

            if (rohrType == ROHRTYPE.TYPE_KABEL) {
                // Shares kabelPaint with the other positions, so the colour is set right before
                // each cable is painted.
                kabelPaint.setColor(getKabelColor(kabelArray.optJSONObject(0)));
                // Corner radii equal to half the square's side turn the rounded rectangle into a
                // circle.
                canvas.drawRoundRect(rect, this.radiusAsPx, this.radiusAsPx, kabelPaint);
                if (selected) {
                    drawSelection(canvas);
                }
            } else if (rohrType == ROHRTYPE.TYPE_ROHR) {
                canvas.drawRoundRect(rect, this.radiusAsPx, this.radiusAsPx, rohrFill);

                // The outline goes on before the cables are painted, so cables on the rim lie over
                // it.
                if (selected) {
                    drawSelection(canvas);
                }
                int angle = 0;
                // Cables are spaced 40 degrees apart starting at the bottom of the pipe; with more
                // than nine cables the angles pass 360 and later cables land on earlier ones.
                for (int k = 0; k < this.kabelArray.length(); k++) {
                    kabelPaint.setColor(getKabelColor(kabelArray.optJSONObject(k)));
                    RectF kabelRectangle = getKabelRectangle(angle);
                    canvas.drawRoundRect(kabelRectangle, this.kabelRadius, this.kabelRadius, kabelPaint);
                    angle = angle + 40;
                }

            } else if (rohrType == ROHRTYPE.TYPE_NOT_VALID) {
                canvas.drawRoundRect(rect, this.radiusAsPx, this.radiusAsPx, rohrFill);
                if (selected) {
                    drawSelection(canvas);
                }

            }
        }

        private void drawSelection(
                Canvas canvas
        ) {
            canvas.drawRect(rect, rohrSelect);
        }

        private RectF getKabelRectangle(int angle) {
            // Angle 0 gives sin 0 = 0 and cos 0 = 1, placing the first cable straight below the
            // centre on the rim, and the second at 40 degrees toward the right.
            float x = (float) (rect.centerX() + this.radiusAsPx * Math.sin(Math.toRadians(angle)));
            float y = (float) (rect.centerY() + this.radiusAsPx * Math.cos(Math.toRadians(angle)));
            RectF rect = new RectF(
                    x - kabelRadius,
                    y - kabelRadius,
                    x + kabelRadius,
                    y + kabelRadius);
            return rect;
        }

        /**
         * Maps the "netz" field, ignoring case, to a fixed colour; a missing or unlisted value
         * falls back to yellow.
         */
        private int getKabelColor(JSONObject kabel) {
            String netz = JSONHelper.getString(kabel, "netz", "");
            if (netz.equalsIgnoreCase("HSP")) {
                return Color.rgb(130, 12, 29);       // HSP
            } else if (netz.equalsIgnoreCase("BEL")) {
                return Color.rgb(4, 56, 18);
            } else if (netz.equalsIgnoreCase("NSH")) {
                return Color.rgb(1, 131, 148);     // NSH
            } else if (netz.equalsIgnoreCase("NSS")) {
                return Color.rgb(1, 5, 122);
            } else if (netz.equalsIgnoreCase("STK")) {
                return Color.rgb(135, 114, 224);
            } else {
                return Color.rgb(255, 252, 94);
            }
        }
    }
}
