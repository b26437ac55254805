/*
 * Shows a dialog where the user picks one value from a spinner and then sees, in a list, the
 * entries the model returns for that value, each of which can be swiped open and removed.
 * getDialog packs a distinct-value container into the fragment arguments, and createModel moves it
 * into a DuplicateValueModel once. onWorkspaceLoaded starts the model's load and waits for
 * loadingFinished before fillData fills the spinner. Each spinner selection builds a fresh
 * ValueMapAdapter over the model's list for that value. Removals update both the adapter's list
 * and the model.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValue;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValueContainer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields.DuplicateValueModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.List;

/**
 * A DialogFragment for handling duplicate values.
 */
public class DuplicateValueDialog extends JDialogFragment {

    /**
     * Obtained through ViewModelProvider, so it outlives view recreation and keeps the container
     * after the arguments have been cleared.
     */
    private DuplicateValueModel model;
    private RecyclerView recyclerView;
    private JSpinner sp_values;

    /**
     * Returns an instance of {@link DuplicateValueDialog}.
     *
     * @param picklist The container for distinct values.
     * @return An instance of {@link DuplicateValueDialog}.
     */
    public static DuplicateValueDialog getDialog(JDistinctValueContainer picklist) {
        DuplicateValueDialog fragment = new DuplicateValueDialog();
        Bundle bundle = new Bundle();
        // The key must match the one read back in createModel.
        bundle.putSerializable("CONTAINER", picklist);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_duplicatevalues, container, false);
    }

    @Override
    protected void clearViews() {
        recyclerView = null;
        sp_values = null;
    }

    @Override
    protected void initViews(@NonNull View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        sp_values = view.findViewById(R.id.sp_values);

        initToolbar(R.string.d_t_remove_duplicates);
        initActionMenu(R.menu.menu_single_cancel_white, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Only a true status triggers filling. Resetting it to false afterwards matters because
        // LiveData re-delivers its last value to a newly registered observer, which would
        // otherwise refill the views a second time.
        model.loadingFinished.observe(this, (status) -> {
            if (status) {
                showLoading(false);
                fillData();
                model.loadingFinished.setValue(false);
            }
        });
        // Called after the observer is registered, so the finished signal has a listener when it
        // fires.
        model.loadList();
    }

    private void fillData() {
        sp_values.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_value, model.getValuePicklist(), new JSpinnerAdapter.JSpinnerConfig() {

            @Override
            public CharSequence getSelectedText(JSpinnerItem o) {
                // An empty value text is shown as "NULL". getText below applies the same rule, so
                // the closed spinner and its dropdown display the value identically.
                return o.getText().isEmpty() ? "NULL" : o.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem o) {
                return o.getText().isEmpty() ? "NULL" : o.getText();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem i) {
                return null;
            }

            @Override
            public boolean validate(JSpinnerItem item, String selectedItem) {
                // Every item is accepted, so any value can be selected.
                return true;
            }

        }, false, false));

        sp_values.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem item) {
                // Passes the raw item text, not the "NULL" label, so an empty value is looked up
                // as an empty string. A new adapter replaces the old one on each selection.
                recyclerView.setAdapter(new ValueMapAdapter(model.getDuplicateList(item.getText())));
            }
        });
    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this).get(DuplicateValueModel.class);
        // setArguments throws once the fragment state is saved, hence the guard. Clearing the
        // arguments after reading them stops a recreated fragment from overwriting the model's
        // container with the original one.
        if(!isStateSaved() && getArguments() != null) {
            model.setContainer((JDistinctValueContainer) getArguments().getSerializable("CONTAINER"));
            setArguments(null);
        }
    }

    private class PicklistViewHolder extends  RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        TextView textView;
        CardView cv_item;

        public PicklistViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            rl_remove = (RelativeLayout) itemView.findViewById(R.id.rl_remove);
            textView = (TextView) itemView.findViewById(R.id.textView);
            cv_item = (CardView) itemView.findViewById(R.id.cv_item);
        }
    }

    /**
     * Removals mutate the list object handed in from the model as well as calling
     * model.removeFromList.
     */
    private class ValueMapAdapter extends RecyclerSwipeAdapter<PicklistViewHolder> {
        private final List<JDistinctValue> list;
        private final ResourceHelper rs = ResourceHelper.getInstance();

        public ValueMapAdapter(List<JDistinctValue> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public PicklistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PicklistViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_simple_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PicklistViewHolder holder, final int position) {
            final JDistinctValue item = list.get(position);

            JSpanBuilder span = new JSpanBuilder();
            span.appendWithSpace(item.getDescription());
            // The value follows the description in parentheses, drawn in the gray color and small
            // size held in the fields below. For example, description Oak with value 12 gives Oak
            // followed by (12).
            span.append("(" + item.getValue() + ")", new ForegroundColorSpan(color), new AbsoluteSizeSpan(dimen));
            holder.textView.setText(span.build());

            holder.rl_remove.setOnClickListener((View view) -> {
                // The position is captured at bind time and stays valid only because removeItem
                // rebinds the shifted rows.
                removeItem(holder, position);
            });

            mItemManger.bindView(holder.itemView, position);
        }

        /**
         * Field initializers run in the constructor, before any bind, even though they are
         * declared after onBindViewHolder.
         */
        int color = rs.colorGray;

        int dimen = rs.dimenSmall;

        @Override
        public int getItemCount() {
            return list.size();
        }

        private void removeItem(final PicklistViewHolder holder, final int position) {
            // Detaches the open swipe layout before the row is removed, so a recycled view does
            // not reappear in its revealed state.
            mItemManger.removeShownLayouts(holder.swipeLayout);
            final JDistinctValue item = list.get(position);
            list.remove(position);
            model.removeFromList(item);
            notifyItemRemoved(position);
            // Rebinds every row from the removed position onward so that their click handlers
            // capture updated positions. For example, removing index 1 from four items leaves
            // three, and the rows now at indices 1 and 2 are rebound.
            notifyItemRangeChanged(position, list.size());
            mItemManger.closeAllItems();
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
            // The swipe item manager uses this id to find each row's SwipeLayout.
            return R.id.swipe_layout;
        }
    }
}
