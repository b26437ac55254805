/*
 * Shows the meter exchanges stored in the local database and lets the user delete one of them.
 * When the model's tauschList holds a non-null list, a new adapter is attached and the loading
 * view is hidden. The adapter reads that LiveData value directly for both the item count and each
 * row. Tapping a row asks for confirmation, deletes the record by its uuid, starts a data sync and
 * closes both the confirmation and this list.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.DeleteTauschModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

public class DeleteTauschListDialog extends JDialogFragment implements SearchView.OnQueryTextListener {
    private DeleteTauschModel model;
    private TauschAdapter tauschAdapter;
    private RecyclerView recyclerView;
    private JSearchView sv_search;
    private CardView cv_search;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    @Override
    protected void clearViews() {
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        tauschAdapter = null;
    }

    @Override
    protected void initViews(View dialogView) {
        recyclerView = dialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        cv_search = dialogView.findViewById(R.id.cv_search);
        sv_search = dialogView.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);
        initToolbar(R.string.d_t_zt_delete);
        initActionMenu(R.menu.dialog_tauschlist, false);
        // The menu is inflated first so that the action_all item exists to be hidden.
        showHideMenuItem(R.id.action_all, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Null emissions are ignored, so the loading view stays up until a real list arrives. Each
        // non-null emission replaces the adapter, which redraws the list from the newest value.
        model.tauschList.observe(this, retValLive -> {
            if (retValLive != null) {
                setupTausche();
                showLoading(false);
            }
        });
    }

    private void setupTausche() {
        // getItemCount and onBindViewHolder both read tauschList.getValue() at call time. A fresh
        // adapter is therefore enough to show the current list, with no change notification
        // needed.
        tauschAdapter = new TauschAdapter();
        recyclerView.setAdapter(tauschAdapter);
    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this).get(DeleteTauschModel.class);
    }

    /**
     * Returning false lets the SearchView fall back to its own default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    private class TauschViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView textView;

        public TauschViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv_item);
            textView = cardView.findViewById(R.id.textView);
        }
    }

    private class TauschAdapter extends RecyclerView.Adapter<TauschViewHolder> implements IK5Zaehlertausch {

        @NonNull
        @Override
        public TauschViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TauschViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TauschViewHolder holder, int position) {
            // Binding reads the same list that getItemCount sizes, so a position given by the
            // RecyclerView indexes inside it.
            StringVariantMap record = model.tauschList.getValue().get(position);

            // Builds three bold lines in the primary colour (old meter number, new meter number,
            // exchange date), then the address in red. The last line puts the name and the
            // bracketed account number side by side at the secondary size.
            JSpanBuilder sb = new JSpanBuilder();
            sb.appendWithLineBreak("Zähler Nr: " + StringVariantMapHelper.getSeparatedString(record, "zaehler_nr", ""),
                JSpanBuilder.getColorSpan(R.color.colorPrimary), JSpanBuilder.getBoldSpan(), JSpanBuilder.getDimenSpan(R.dimen.primarySize));
            sb.appendWithLineBreak("Neue Zähler Nr: " + StringVariantMapHelper.getSeparatedString(record, "t_zaehler_nr", ""),
                JSpanBuilder.getColorSpan(R.color.colorPrimary), JSpanBuilder.getBoldSpan(), JSpanBuilder.getDimenSpan(R.dimen.primarySize));
            sb.appendWithLineBreak("Tausch Datum: " + StringVariantMapHelper.getString(record, "t_datum", ""),
                JSpanBuilder.getColorSpan(R.color.colorPrimary), JSpanBuilder.getBoldSpan(), JSpanBuilder.getDimenSpan(R.dimen.primarySize));
            // The third argument is the fallback text passed for a missing value, for example
            // "Unbekannt" for the name or "-1" for the account number.
            sb.appendWithLineBreak(StringVariantMapHelper.getString(record, "adresse", "Keine Adresse vorhanden"),
                JSpanBuilder.getDimenSpan(R.dimen.secondarrySize), new ForegroundColorSpan(Color.RED));
            sb.appendWithSpace(StringVariantMapHelper.getString(record, "name", "Unbekannt"),
                JSpanBuilder.getColorSpan(R.color.black), JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));
            sb.append("(" + StringVariantMapHelper.getString(record, "kontonummer", "-1") + ")",
                JSpanBuilder.getColorSpan(R.color.gray), JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));

            holder.textView.setText(sb.build());

            // A new listener is set on every bind and captures that bind's record. A recycled
            // holder therefore always deletes the record it currently shows.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
                    builder.setTitle("Zählertausch löschen");
                    builder.setMessage("Soll der Tausch des Zählers" +
                        StringVariantMapHelper.getSeparatedString(record, "zaehler_nr", "") + " aus der lokalen Datenbank gelöscht werden?");

                    builder.setNegativeButton(R.string.b_cancel, null);
                    builder.setPositiveButton(R.string.b_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The record is found by its "uuid" value, with "" passed as the
                            // fallback.
                            WZaehlerDbHelper.getInstance().deleteZaehlertausch(StringVariantMapHelper.getString(record, "uuid", ""));
                            // The sync starts after the local delete has been issued.
                            WZTWorker.startDataSync();
                            dialog.dismiss();
                            // This is the outer fragment's dismiss, so the whole list closes after
                            // one deletion rather than refreshing.
                            dismiss();
                        }
                    });

                    builder.create().show();
                }
            });

        }

        @Override
        public int getItemCount() {
            return model.tauschList.getValue().size();
        }
    }
}
