/*
 * Shows the current map's pending transactions in a swipeable list and lets the user reopen or
 * delete each one. createModel binds a dialog-scoped TransactionListModel and the parent
 * fragment's MapModel. onWorkspaceLoaded then subscribes to three LiveData results before calling
 * loadData, so the first loading result is observed. The adapter reads and changes the model's
 * transaction list directly, so rows, positions and removals all go through that one list. A tap
 * on a card or on its revealed delete button goes to the model, and the LiveData events that come
 * back either drive the map fragment or remove the row.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTransaction;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.elements.TransactionListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

public class TransactionListDialog extends JDialogFragment {
    private RecyclerView recyclerView;
    private TransactionListModel model;
    private MapModel mapModel;

    /**
     * Created only once loading succeeds and nulled in clearViews; the delete observer checks it
     * for null before touching rows.
     */
    private TransAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    /**
     * Drops view references when the view goes away, so a delete result that arrives afterwards
     * skips the row update.
     */
    @Override
    protected void clearViews() {
        recyclerView = null;
        adapter = null;
    }

    @Override
    protected void initViews(@NonNull View fragmentView) {
        recyclerView = fragmentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        initToolbar(R.string.title_pending_transactions);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The model answers openTransaction here: a vector element opens feature creation for that
        // element on its own layer, while a bare transaction opens it on the transaction's layer
        // with no element; any other result object is ignored.
        model.prepareTransactionFinished.observe(this, jResult -> {
            if (jResult != null) {
                if (jResult.isError()) {
                    JToast.showToast(jResult.getFullErrorMessage(), false);
                } else {
                    if (jResult.getResultObject() instanceof JVectorElement) {
                        JVectorElement editElement = (JVectorElement) jResult.getResultObject();
                        getMapFragment().startFeatureCreationMode(editElement, editElement.getJMapLayer());
                    } else if (jResult.getResultObject() instanceof JTransaction) {
                        JTransaction transaction = (JTransaction) jResult.getResultObject();
                        getMapFragment().startFeatureCreationMode(null, transaction.getjMapLayer(), transaction);
                    }
                }
                // Resetting to null stops LiveData from replaying this result when the observer
                // reattaches; the reset also calls this observer again with null, which the null
                // check skips.
                model.prepareTransactionFinished.setValue(null);
            }
        });

        model.onDeleteResult.observe(this, jResult -> {
            if (jResult != null) {
                if (jResult.isError()) {
                    JToast.showToast(jResult.getFullErrorMessage(), false);
                } else if (adapter != null) {
                    // The result object is the deleted transaction; removeItem looks it up by
                    // equality in the shared list, so a transaction no longer present changes
                    // nothing.
                    adapter.removeItem((JTransaction) jResult.getResultObject());
                }
                model.onDeleteResult.setValue(null);
            }
        });


        // Both failure paths close the dialog: a load error, or a successful load that yields zero
        // transactions, so an empty list is never shown.
        model.onLoadingFinished.observe(this, jResult -> {
            if (jResult != null) {
                if (jResult.isError()) {
                    JToast.showToast(jResult.getFullErrorMessage(), false);
                    dismiss();
                } else {
                    if (model.getTransactionList().size() == 0) {
                        JToast.showToast(R.string.t_no_transactions_pending, false);
                        dismiss();
                    } else {
                        // The RecyclerView gets its adapter only here, after data exists;
                        // reloading creates a fresh adapter over the same model list.
                        fillList();
                        showLoading(false);
                        model.onLoadingFinished.setValue(null);
                    }
                }
            }
        });

        // Started only after all three observers are registered, so the loading result reaches the
        // observer above.
        model.loadData(mapModel);

    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this).get(TransactionListModel.class);
        // MapModel comes from the parent fragment's scope, so this dialog must be hosted as a
        // child fragment; the same instance is passed to every loadData call.
        mapModel = new ViewModelProvider(getParentFragment()).get(MapModel.class);
    }

    private void fillList() {
        adapter = new TransAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Public refresh entry; the result comes back through onLoadingFinished, which rebuilds the
     * adapter or dismisses if nothing is left.
     */
    public void reloadData() {
        showLoading(true);
        model.loadData(mapModel);
    }

    /**
     * Swipe-aware adapter whose rows reveal a remove button; item count and contents come straight
     * from the model's list.
     */
    private class TransAdapter extends RecyclerSwipeAdapter<TransViewHolder> {
        ResourceHelper rs = ResourceHelper.getInstance();

        @NonNull
        @Override
        public TransViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TransViewHolder(getLayoutInflater().inflate(R.layout.item_simple_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(TransViewHolder holder, final int position) {
            JSpanBuilder jSpanBuilder = new JSpanBuilder();
            // transaction is final so the click listeners below capture this row's object, while
            // position is the index at bind time.
            final JTransaction transaction = model.getTransactionList().get(position);


            // The header reads as a new feature when trans_fid is null or empty, and as a changed
            // feature with that id otherwise.
            String transFid = transaction.getMapValue("trans_fid");
            if (transFid == null) {
                transFid = "";
            }
            if (!transFid.isEmpty()) {
                jSpanBuilder.appendWithLineBreak(getString(R.string.txt_changed_feature) + " " + transFid, new ForegroundColorSpan(rs.colorAccent),
                        new AbsoluteSizeSpan(rs.dimenSmall), new StyleSpan(Typeface.BOLD));
            } else {
                jSpanBuilder.appendWithLineBreak(getString(R.string.txt_new_feature), new ForegroundColorSpan(rs.colorAccent),
                        new AbsoluteSizeSpan(rs.dimenSmall), new StyleSpan(Typeface.BOLD));
            }

            // Each following part gets its own line: the edit date, the layer's legend name, the
            // layer name in parentheses, the layer URL and the transaction's error text in red.
            jSpanBuilder.appendWithLineBreak(JDataTypeHelper.getLocalEditDateStringFromJ2M(transaction.getMapValue("trans_date")), new AbsoluteSizeSpan(rs.dimenSmall));
            jSpanBuilder.appendWithLineBreak(transaction.getjMapLayer().getLegendName(), new ForegroundColorSpan(rs.colorPrimary));
            jSpanBuilder.appendWithLineBreak("(" + transaction.getjMapLayer().getLayerName() + ")", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            jSpanBuilder.appendWithLineBreak(transaction.getjMapLayer().getUrl(), new AbsoluteSizeSpan(rs.dimenSmall));
            jSpanBuilder.appendWithLineBreak(transaction.getMapValue("trans_error"), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(Color.RED));

            holder.textView.setText(jSpanBuilder.build());

            holder.cv_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    model.openTransaction(transaction);
                }
            });
            holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //close the menu and delete the transaction

                    closeItem(position);
                    // The row is removed only when onDeleteResult reports success; on error it
                    // stays and a toast is shown.
                    model.deleteTransAction(transaction);

                }
            });

            // Registers this row with the swipe library's item manager for this position, which
            // tracks which rows are swiped open.
            mItemManger.bindView(holder.itemView, position);


        }


        /**
         * After removal, notifying from index with the new size rebinds every following row so
         * their listeners capture the shifted positions; e.g. with five rows, deleting index 1
         * leaves four and rebinds from index 1 on.
         */
        public void removeItem(JTransaction jTransaction) {
            int index = model.getTransactionList().indexOf(jTransaction);
            if (index != -1) {
                model.getTransactionList().remove(index);
                notifyItemRemoved(index);
                notifyItemRangeChanged(index,
                        model.getTransactionList().size());
            }
        }


        @Override
        public int getItemCount() {
            return model.getTransactionList().size();
        }

        /**
         * Tells the swipe library which child id in each row is the SwipeLayout.
         */
        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }
    }

    /**
     * Caches each row's swipe container, remove button, card and text view so binding does no
     * lookups.
     */
    private class TransViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        CardView cv_item;
        TextView textView;

        public TransViewHolder(View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            rl_remove = itemView.findViewById(R.id.rl_remove);
            textView = itemView.findViewById(R.id.textView);
            cv_item = itemView.findViewById(R.id.cv_item);

        }
    }


}
