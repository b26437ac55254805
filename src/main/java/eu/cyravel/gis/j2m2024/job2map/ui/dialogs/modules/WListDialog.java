/*
 * Shows a scrollable dialog listing the elements of one topic, which the WListModel loads from a
 * file name passed in as an argument. getDialog packs the topic and file name, createModel hands
 * them to the model factory, and onWorkspaceLoaded subscribes to the model's two LiveData flags.
 * When the list is ready, loadList picks one of three adapters by topic prefix, and each adapter
 * turns one JSONObject per row into styled text. Tapping a row asks the model for that single
 * element and opens WInfoDialog with the result, while a long press flashes the element's WKT
 * geometry on the map.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules;

import android.graphics.Color;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.WListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.Date;

import org.json.JSONObject;

/**
 * The recyclerView is used only between initViews and clearViews, and the model is created once
 * per dialog by the ViewModelProvider and shared by all three adapters.
 */
public class WListDialog extends JDialogFragment {
    /**
     * Set in initViews and nulled in clearViews, so loadList relies on the views being initialised
     * before the elements arrive.
     */
    private RecyclerView recyclerView;
    private WListModel model;

    /**
     * Factory for the dialog. Both values are read back as strings in createModel, so the topic
     * must be a String even though it is stored with putSerializable.
     */
    public static WListDialog getDialog(String topic, String werk5File) {
        WListDialog dialog = new WListDialog();
        Bundle args = new Bundle();
        args.putSerializable("TOPIC", topic);
        args.putString("RESULT", werk5File);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_elementlist, container, false);
    }

    /**
     * Drops the RecyclerView reference so the dialog holds no view after its views are torn down.
     */
    @Override
    protected void clearViews() {
        recyclerView = null;
    }

    /**
     * Gives the list a vertical linear layout. No adapter is set here; one is attached only once
     * the model reports the elements loaded.
     */
    @Override
    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        initToolbar(R.string.d_t_features);
    }

    /**
     * The factory receives the topic and file name, so ViewModelProvider creates the model with
     * them the first time and returns the same instance on later calls for this fragment.
     */
    @Override
    protected void createModel() {
        String topic = getArguments().getString("TOPIC");
        String filename = getArguments().getString("RESULT");
        ViewModelProvider provider = new ViewModelProvider(this, new WListModel.K5ListFactory(topic, filename));
        model = provider.get(WListModel.class);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Only a true value fills the list and hides the spinner; false or null leaves the loading
        // state untouched.
        model.elementsLoaded.observe(this, isLoaded -> {
            if (isLoaded) {
                loadList();
                showLoading(false);
            }
        });
        // Each tap sets showLoading(true) and calls loadSingleElement; the result comes back here,
        // where an error becomes a toast and a success opens WInfoDialog with the same topic and
        // the result string.
        model.singleElementLoaded.observe(this, load -> {
            if (load != null) {
                showLoading(false);
                if (load.isError())
                    JToast.showToast(load.getFullErrorMessage(), false);
                else
                    WInfoDialog.getDialog(model.getTopic(), load.getResultString()).show(fragmentManager, WInfoDialog.class.getName());
                // Resetting to null consumes the result: LiveData hands its current value to an
                // observer that becomes active again, so without this the toast or info dialog
                // would reappear. The null that follows is skipped by the check above.
                model.singleElementLoaded.setValue(null);
            }
        });
    }

    /**
     * Chooses the row layout logic by topic prefix, for example "kanal_..." gets KanalAdapter. A
     * topic with none of the three prefixes gets no adapter, so the list stays empty while the
     * spinner is already hidden.
     */
    private void loadList() {
        if (model.getTopic().startsWith("wasser_"))
            recyclerView.setAdapter(new WasserAdapter());
        else if (model.getTopic().startsWith("kanal_"))
            recyclerView.setAdapter(new KanalAdapter());
        else if (model.getTopic().startsWith("friedhof_"))
            recyclerView.setAdapter(new GrabAdapter());
    }

    /**
     * Rows for topics starting with "wasser_": person, object, fee number, meter number and the
     * GIS reference from the keys v_id and v_art.
     */
    private class WasserAdapter extends RecyclerView.Adapter<K5ViewHolder> {
        /**
         * Shared resource singleton supplying the gray and primary colours and the small text size
         * used in the spans.
         */
        private ResourceHelper rs = ResourceHelper.getInstance();

        @NonNull
        @Override
        public K5ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new K5ViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
        }

        /**
         * Builds the row text block by block; each block appears only when its key is present in
         * the JSON, so rows can differ in height.
         */
        @Override
        public void onBindViewHolder(@NonNull K5ViewHolder holder, int position) {
            JSONObject obj = model.getElementList().get(position);
            JSpanBuilder txtBuilder = new JSpanBuilder();

            // The name line carries an optional small gray birth date, which is left out when
            // getDateFromObject returns null.
            if (obj.has("name")) {
                txtBuilder.append(JSONHelper.getString(obj, "name"));
                String geburtsdatum = getDateFromObject(obj, "geburtsdatum");
                if (geburtsdatum != null) {
                    txtBuilder.append(" (geb: " + geburtsdatum + ")", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                }
                // Appends an empty string with a line break to end the name line, so the following
                // blocks start on a new line.
                txtBuilder.appendWithLineBreak("");
            }
            // objekt_id defaults to 0 and laufnummer to 1, so an object with id 17 and no
            // laufnummer reads "Objekt: 17 / 1". The address follows in small red text.
            if (obj.has("objekt_adresse")) {
                int objektId = JSONHelper.getInteger(obj, "objekt_id", 0);
                int laufnummer = JSONHelper.getInteger(obj, "laufnummer", 1);
                txtBuilder.appendWithLineBreak("Objekt: " + objektId + " / " + laufnummer, new AbsoluteSizeSpan(rs.dimenSmall));
                txtBuilder.appendWithLineBreak(JSONHelper.getString(obj, "objekt_adresse"), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(Color.RED));
            }
            // -1 is the sentinel for a missing or unreadable value; the line is then left out even
            // though the key exists.
            if (obj.has("gebuehren_id")) {
                int gebuehrenid = JSONHelper.getInteger(obj, "gebuehren_id", -1);
                if (gebuehrenid != -1)
                    txtBuilder.appendWithLineBreak("Gebühren-Nr: " + gebuehrenid, new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
            }
            if (obj.has("zaehler_nr")) {
                int zaehlnr = JSONHelper.getInteger(obj, "zaehler_nr", -1);
                if (zaehlnr != -1)
                    txtBuilder.appendWithLineBreak("Zähler-Nr: " + zaehlnr, new ForegroundColorSpan(rs.colorPrimary));
            }
            // The last segment has no line break. A "gis" object without v_id shows "Gis-Id: -1",
            // and one without v_art shows "unbekannt".
            if (obj.has("gis")) {
                JSONObject gis = JSONHelper.getJSONObject(obj, "gis");
                String art = JSONHelper.getString(gis, "v_art", "unbekannt");
                int gis_id = JSONHelper.getInteger(gis, "v_id", -1);
                txtBuilder.append("Gis-Id: " + gis_id + " - " + art);
            } else {
                txtBuilder.append("Nicht verortet");
            }

            holder.textView.setText(txtBuilder.build());

            // The tapped JSONObject is captured per bind, so recycled holders get a fresh listener
            // for their current row.
            holder.itemView.setOnClickListener(view -> {
                showLoading(true);
                model.loadSingleElement(obj);
            });

            // Flashes only when "gis" has a non-empty wkt_geom. A "gis" object without usable WKT
            // does nothing and shows no toast; only a missing "gis" key gives the toast.
            holder.itemView.setOnLongClickListener(view -> {
                if (obj.has("gis")) {
                    JSONObject gis = JSONHelper.getJSONObject(obj, "gis");
                    if (gis.has("wkt_geom")) {
                        String wkt = JSONHelper.getString(gis, "wkt_geom");
                        // hideShowAllDialogs(true) is called before flashing, so the feature is
                        // flashed on the map while the dialogs are hidden; this dialog is passed
                        // to flashFeature along with the flash element.
                        if (!wkt.isEmpty()) {
                            hideShowAllDialogs(true);
                            VectorElement vectorElement = GeometryHelper.getVectorElement(wkt);
                            getMapFragment().flashFeature(GeometryHelper.getFlashElement(vectorElement), WListDialog.this);
                        }
                    }
                } else {
                    JToast.showToast("Objekt nicht verortet", false);
                }
                // Returning true consumes the long press, so the tap listener does not fire as
                // well.
                return true;
            });
        }

        /**
         * Reads the model's list on every call, so the count follows whatever list the model holds
         * at that moment.
         */
        @Override
        public int getItemCount() {
            return model.getElementList().size();
        }
    }

    /**
     * Rows for topics starting with "kanal_". They match the water rows except that an area line
     * replaces the meter number and the GIS keys are e_id and e_art.
     */
    private class KanalAdapter extends RecyclerView.Adapter<K5ViewHolder> {
        private ResourceHelper rs = ResourceHelper.getInstance();

        @NonNull
        @Override
        public K5ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new K5ViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull K5ViewHolder holder, int position) {
            JSONObject obj = model.getElementList().get(position);
            JSpanBuilder txtBuilder = new JSpanBuilder();

            if (obj.has("name")) {
                txtBuilder.append(JSONHelper.getString(obj, "name"));
                String geburtsdatum = getDateFromObject(obj, "geburtsdatum");
                if (geburtsdatum != null) {
                    txtBuilder.append(" (geb: " + geburtsdatum + ")", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                }
                txtBuilder.appendWithLineBreak("");
            }
            if (obj.has("objekt_adresse")) {
                int objektId = JSONHelper.getInteger(obj, "objekt_id", 0);
                int laufnummer = JSONHelper.getInteger(obj, "laufnummer", 1);
                txtBuilder.appendWithLineBreak("Objekt: " + objektId + " / " + laufnummer, new AbsoluteSizeSpan(rs.dimenSmall));
                txtBuilder.appendWithLineBreak(JSONHelper.getString(obj, "objekt_adresse"), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(Color.RED));
            }
            if (obj.has("gebuehren_id")) {
                int gebuehrenid = JSONHelper.getInteger(obj, "gebuehren_id", -1);
                if (gebuehrenid != -1)
                    txtBuilder.appendWithLineBreak("Gebühren-Nr: " + gebuehrenid, new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
            }
            // Like the other integer fields, an area of -1 is treated as missing and not shown.
            if (obj.has("flaeche")) {
                int flaeche = JSONHelper.getInteger(obj, "flaeche", -1);
                if (flaeche != -1)
                    txtBuilder.appendWithLineBreak("Fläche " + flaeche, new ForegroundColorSpan(rs.colorPrimary));
            }
            // Uses e_art and e_id with the same defaults as the water rows: "unbekannt" and -1.
            if (obj.has("gis")) {
                JSONObject gis = JSONHelper.getJSONObject(obj, "gis");
                String art = JSONHelper.getString(gis, "e_art", "unbekannt");
                int gis_id = JSONHelper.getInteger(gis, "e_id", -1);
                txtBuilder.append("Gis-Id: " + gis_id + " - " + art);
            } else {
                txtBuilder.append("Nicht verortet");
            }

            // Here the listeners are attached before the text is set; the order has no effect,
            // because the text only needs to be set before the bind returns.
            holder.itemView.setOnClickListener(view -> {
                showLoading(true);
                model.loadSingleElement(obj);
            });

            holder.itemView.setOnLongClickListener(view -> {
                if (obj.has("gis")) {
                    JSONObject gis = JSONHelper.getJSONObject(obj, "gis");
                    if (gis.has("wkt_geom")) {
                        String wkt = JSONHelper.getString(gis, "wkt_geom");
                        if (!wkt.isEmpty()) {
                            hideShowAllDialogs(true);
                            VectorElement vectorElement = GeometryHelper.getVectorElement(wkt);
                            getMapFragment().flashFeature(GeometryHelper.getFlashElement(vectorElement), WListDialog.this);
                        }
                    }
                } else {
                    JToast.showToast("Objekt nicht verortet", false);
                }
                return true;
            });

            holder.textView.setText(txtBuilder.build());

        }

        @Override
        public int getItemCount() {
            return model.getElementList().size();
        }
    }

    /**
     * Rows for topics starting with "friedhof_". The deceased and grave blocks come first,
     * followed by the same person, object and fee blocks as in the other adapters.
     */
    private class GrabAdapter extends RecyclerView.Adapter<K5ViewHolder> {
        private ResourceHelper rs = ResourceHelper.getInstance();

        @NonNull
        @Override
        public K5ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new K5ViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull K5ViewHolder holder, int position) {
            JSONObject obj = model.getElementList().get(position);
            JSpanBuilder txtBuilder = new JSpanBuilder();

            // The deceased's name is shown in the primary colour. The line after it always shows a
            // birth-to-death range, with "unbekannt" for each date that is missing or cannot be
            // parsed.
            if (obj.has("verstorbener")) {
                txtBuilder.append(JSONHelper.getString(obj, "verstorbener"), new ForegroundColorSpan(rs.colorPrimary));

                 // The flags are compared as strings "t" and "f" with a default of "f", so a
                 // missing flag counts as not set, and either flag alone adds the gray marker.
                 boolean isAufgelassen = JSONHelper.getString(obj, "aufgelassen", "f").equals("t") ||
                        JSONHelper.getString(obj, "gebuehr_ausgelaufen", "f").equals("t");
                 if(isAufgelassen){
                     txtBuilder.append(" *aufgelassen", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                 }
                 txtBuilder.appendWithLineBreak("");

                String vgb = getDateFromObject(obj, "v_geburtsdatum");
                String vto = getDateFromObject(obj, "v_todesdatum");
                txtBuilder.append(vgb == null ? "unbekannt" : vgb);
                txtBuilder.append(" - ").append(vto == null ? "unbekannt" : vto);
            }

            // The leading empty line break ends the date range line. If "verstorbener" was absent,
            // it produces a blank first line instead.
            if (obj.has("friedhof")) {
                String fhName = JSONHelper.getString(obj, "friedhof");
                int grabId = JSONHelper.getInteger(obj, "grab_id", -1);
                String grabNummer = JSONHelper.getString(obj, "grabnummer");
                String gruppe = JSONHelper.getString(obj, "gruppe");
                String reihe = JSONHelper.getString(obj, "reihe");

                txtBuilder.appendWithLineBreak("");
                txtBuilder.appendWithLineBreak(fhName);

                StringBuilder nummer = new StringBuilder();
                nummer.append("GrabNr: " + grabNummer);
                // Group and row are added only when they are non-empty, so a grave with neither
                // reads just "GrabNr: <nummer>".
                if (!gruppe.isEmpty())
                    nummer.append(" Gruppe: " + gruppe);
                if (!reihe.isEmpty())
                    nummer.append(" Reihe: " + reihe);

                // The number text is followed by the grave id in gray parentheses, which reads -1
                // when grab_id is missing.
                txtBuilder.appendWithSpace(nummer.toString(), new ForegroundColorSpan(rs.colorPrimary));
                txtBuilder.append("(" + grabId + ")", new ForegroundColorSpan(rs.colorGray));
                txtBuilder.appendWithLineBreak("");
            }

            if (obj.has("name")) {
                txtBuilder.append(JSONHelper.getString(obj, "name"));
                String geburtsdatum = getDateFromObject(obj, "geburtsdatum");
                if (geburtsdatum != null) {
                    txtBuilder.append(" (geb: " + geburtsdatum + ")", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                }
                txtBuilder.appendWithLineBreak("");
            }
            if (obj.has("objekt_adresse")) {
                int objektId = JSONHelper.getInteger(obj, "objekt_id", 0);
                int laufnummer = JSONHelper.getInteger(obj, "laufnummer", 1);
                txtBuilder.appendWithLineBreak("Objekt: " + objektId + " / " + laufnummer, new AbsoluteSizeSpan(rs.dimenSmall));
                txtBuilder.appendWithLineBreak(JSONHelper.getString(obj, "objekt_adresse"), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(Color.RED));
            }
            if (obj.has("gebuehren_id")) {
                int gebuehrenid = JSONHelper.getInteger(obj, "gebuehren_id", -1);
                if (gebuehrenid != -1)
                    txtBuilder.appendWithLineBreak("Gebühren-Nr: " + gebuehrenid, new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
            }
            // Unlike the other adapters, this one reads the key gis_id and shows no kind.
            if (obj.has("gis")) {
                JSONObject gis = JSONHelper.getJSONObject(obj, "gis");
                int gisid = JSONHelper.getInteger(gis, "gis_id", -1);
                txtBuilder.append("Gis Id: " + gisid);
            } else {
                txtBuilder.append("Nicht verortet");
            }

            holder.textView.setText(txtBuilder.build());

            holder.itemView.setOnClickListener(view -> {
                showLoading(true);
                model.loadSingleElement(obj);
            });

            holder.itemView.setOnLongClickListener(view -> {
                if (obj.has("gis")) {
                    JSONObject gis = JSONHelper.getJSONObject(obj, "gis");
                    if (gis.has("wkt_geom")) {
                        String wkt = JSONHelper.getString(gis, "wkt_geom");
                        if (!wkt.isEmpty()) {
                            hideShowAllDialogs(true);
                            VectorElement vectorElement = GeometryHelper.getVectorElement(wkt);
                            getMapFragment().flashFeature(GeometryHelper.getFlashElement(vectorElement), WListDialog.this);
                        }
                    }
                } else {
                    JToast.showToast("Objekt nicht verortet", false);
                }
                return true;
            });

        }

        @Override
        public int getItemCount() {
            return model.getElementList().size();
        }
    }

    /**
     * Reads an integer stored as yyyyMMdd and reformats it as day, abbreviated month name and
     * year, using the default locale. It returns null when the field is absent, when it reads as 0
     * (also the fallback when it cannot be read as an integer), or when parsing or formatting
     * throws.
     */
    private String getDateFromObject(JSONObject obj, String field) {
        String date = null;
        if (obj.has(field)) {
            int datum = JSONHelper.getInteger(obj, field, 0);
            if (datum != 0) {
                try {
                    // String.valueOf keeps the digits in the order the pattern expects. A value
                    // with fewer than eight digits is still handed to the parser, and any
                    // exception it throws leads to null.
                    Date d = new SimpleDateFormat("yyyyMMdd").parse(String.valueOf(datum));
                    date = new SimpleDateFormat("dd. MMM yyyy").format(d);
                } catch (Exception e) {
                    date = null;
                }
            }
        }
        return date;
    }

    /**
     * Holds the single TextView of item_simple; this one holder type is used by all three
     * adapters.
     */
    private class K5ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public K5ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
        }
    }
}
