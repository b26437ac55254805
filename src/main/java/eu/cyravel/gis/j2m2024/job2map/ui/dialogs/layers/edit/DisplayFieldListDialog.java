/*
 * Edits the ordered list of up to three display fields of a map layer. The model is built from the
 * layer passed in the arguments. Once the model reports that its fields are loaded, a spinner
 * offers the remaining fields and a RecyclerView shows the chosen ones. Rows can be reordered by
 * dragging and removed by swiping, and each add or remove hides or shows the matching spinner
 * item, so a field cannot appear in both places. Going back saves the model and posts a
 * "DISPLAYFIELD" fragment result, but only when at least one field is chosen.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.DisplayFieldListFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.DisplayFieldListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JTouchHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.FieldListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.Collections;

public class DisplayFieldListDialog extends JDialogFragment implements JViewMenuCallback{

    private DisplayFieldListModel model;
    private RecyclerView recyclerView;
    private JSpinner sp_fields;
    private FieldAdapter fieldAdapter;

    /**
     * The layer travels as a serializable under "JMAPLAYER", and createModel reads it back once.
     */
    public static DisplayFieldListDialog getDialog(JMapLayer mapLayer){
        DisplayFieldListDialog dialog = new DisplayFieldListDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("JMAPLAYER",mapLayer);
        dialog.setArguments(bundle);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.dialog_displayfields,container,false);
    }

    @Override
    protected void initViews(View withView) {
        recyclerView = (RecyclerView) withView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        sp_fields = (JSpinner) withView.findViewById(R.id.sp_fields);

        // The add button sits in the spinner's right menu, and its clicks reach onClick below
        // through JViewMenuCallback. The cancel action menu starts hidden until loadFields shows
        // it.
        sp_fields.inflateRightMenu(this,R.menu.menu_single_add_blue,this);
        initActionMenu(R.menu.menu_single_cancel_white,false);

        initToolbar(R.string.d_t_display_fields);
    }

    @Override
    protected void clearViews() {
        recyclerView = null;
        sp_fields = null ;
        fieldAdapter = null;
    }

    @Override
    protected void onWorkspaceLoaded() {
        // LiveData hands the last value to every new observer, so the flag is reset to false after
        // handling. This keeps a later re-subscription from loading the fields a second time.
        model.displayFieldsLoaded.observe(this, aBoolean -> {
            if (aBoolean) {
                showLoading(false);
                DisplayFieldListDialog.this.loadFields();

                model.displayFieldsLoaded.setValue(false);
            }
        });

        loadData();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cancel){
            dismiss();
            return true;
        }
        return false;
    }
    private void loadData() {
        model.loadDisplayList();

    }
    @Override
    protected void createModel() {
        // Runs only when no state is saved, then clears the arguments so the layer is not read
        // again. The ViewModelProvider keyed to this fragment returns the model that already
        // exists.
        if (!isStateSaved()) {
            Bundle bundle = getArguments();
            JMapLayer mapLayer = (JMapLayer) bundle.getSerializable("JMAPLAYER");
            DisplayFieldListFactory factory = new DisplayFieldListFactory(mapLayer);
            model = new ViewModelProvider(this, factory).get(DisplayFieldListModel.class);
            setArguments(null);
        }

    }

    public void loadFields() {


        setToolbarSubtitle(model.getMapLayer().getLayerName());
        showHideActionMenu(true);

        // The spinner holds every field. Chosen ones are hidden with canShowItem(false) rather
        // than removed, so removing a row only has to make its item visible again.
        spinnerAdapter = JSpinnerAdapter.getFieldListAdapter(getActivity(),model.getFullDisplayFieldSpinnerList(),true);
        sp_fields.setAdapter(spinnerAdapter);

        fieldAdapter = new FieldAdapter();
        recyclerView.setAdapter(fieldAdapter);

        // attaching swipe and drag
        touchcallback = new JTouchHelper(fieldAdapter);
        // JTouchHelper calls the adapter's swapItem, through JSwapCallback, as rows are dragged.
        new ItemTouchHelper(touchcallback).attachToRecyclerView(recyclerView);
    }


    private class JFieldViewHolder extends RecyclerView.ViewHolder{
        View itemView;
        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        TextView textView,tv_type;
        CardView cv_item;

        public JFieldViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            rl_remove = (RelativeLayout) itemView.findViewById(R.id.rl_remove);
            textView = (TextView) itemView.findViewById(R.id.textView);
            tv_type = (TextView) itemView.findViewById(R.id.tv_type);
            cv_item = (CardView) itemView.findViewById(R.id.cv_item);
            // Rows here have no per-item menu, so its icon is hidden.
            itemView.findViewById(R.id.iv_menu).setVisibility(View.GONE);
        }
    }
    private class FieldAdapter extends RecyclerSwipeAdapter<JFieldViewHolder> implements JTouchHelper.JSwapCallback {

        /**
         * Colors and dimension are read from the ResourceHelper once per adapter instead of once
         * per bind.
         */
        private final ResourceHelper rs = ResourceHelper.getInstance();
        private final int colorGray = rs.colorGray;
        private final int colorPrimary = rs.colorPrimary;
        private final int dimen = rs.dimenSmall;
        @Override
        public JFieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            return new JFieldViewHolder(
                    inflater.inflate(R.layout.item_field_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(JFieldViewHolder holder, int position) {

            JField field = model.getDisplayFieldList().get(position).getContent();

            // Swiping is disabled when only one field is left, so the last display field cannot be
            // removed from the list.
            holder.swipeLayout.setSwipeEnabled(model.getDisplayFieldList().size() != 1);

            holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click listener captures the bind-time position. The full refreshes after
                    // a swap or a removal rebind the rows, which keeps these captured positions
                    // current.
                    removeItem(position, model.getDisplayFieldList().get(position));
                }
            });

            JSpanBuilder spanBuilder = new JSpanBuilder();
            // Visible fields show their alias in the primary color, and hidden fields show it in
            // gray.
            spanBuilder.appendWithLineBreak(field.getFieldAlias(), new ForegroundColorSpan(field.isVisible() ? colorPrimary : colorGray));
            holder.textView.setText(spanBuilder.build());

            holder.tv_type.setText(FieldListDialog.getDatatypeIconString(field.getDataType()));

            // Lets the swipe library track the open or closed state of this row.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return model.getDisplayFieldList().size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }


        @Override
        public void swapItem(int from, int shiftTo) {

            // The model list is swapped first, and the view is notified afterwards. Both rows are
            // then rebound so their remove listeners capture their new positions. For example,
            // dragging from 0 to 1 swaps the items at indices 0 and 1 and rebinds both rows.
            Collections.swap(model.getDisplayFieldList(), from, shiftTo);
            notifyItemMoved(from, shiftTo);
            notifyItemChanged(from);
            notifyItemChanged(shiftTo);
        }


        private void removeItem(int index, JSpinnerItem<JField> item){

            // The item is removed by object rather than by index. Any swipe layouts still open are
            // closed before the full refresh, so no other row is left revealed.
            model.getDisplayFieldList().remove(item);
            item.canShowItem(true);
            spinnerAdapter.notifyDataSetChanged();
            notifyItemRemoved(index);
            mItemManger.closeAllItems();
            notifyDataSetChanged();
        }
    }


    @Override
    protected void onCustomBackPressed() {

        // An empty list blocks leaving: a toast is shown, and nothing is saved or posted.
        if (model.getDisplayFieldList().size() == 0) {
            JToast.showToast(R.string.t_select_display_fields,false);
            return;
        }
        model.save();
        // The result carries no bundle, only the "DISPLAYFIELD" key. A listener has to read the
        // saved fields through its own means.
        fragmentManager.setFragmentResult("DISPLAYFIELD",null);
        super.onCustomBackPressed();
    }

    private JSpinnerAdapter<JField> spinnerAdapter;

    @Override
    public void onClick(View view, MenuItem item) {
        JSpinnerItem<JField> selectedSpinItem = sp_fields.getSelectedItem();
        if (selectedSpinItem != null){

            // The limit is checked before anything changes. For example, with two fields chosen,
            // an add makes three and the next add is refused.
            if (model.getDisplayFieldList().size() == 3){
                JToast.showToast(R.string.t_max_three_fields_allows,false);
                return;
            }

            // The chosen item is hidden in the spinner and the selection is cleared, so the same
            // field cannot be added twice.
            selectedSpinItem.canShowItem(false);
            spinnerAdapter.notifyDataSetChanged();

            sp_fields.setSelectedObject(null);
            model.getDisplayFieldList().add(selectedSpinItem);

            // The new row always lands at the end, at index size - 1 after the add.
            fieldAdapter.notifyItemInserted(model.getDisplayFieldList().size() - 1);
            fieldAdapter.notifyDataSetChanged();

        }
    }

    private JTouchHelper touchcallback;


}
