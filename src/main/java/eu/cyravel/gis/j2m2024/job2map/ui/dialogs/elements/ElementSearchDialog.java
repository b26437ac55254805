/*
 * Searches one map layer's elements either by a field equals value comparison or by a stored SQL
 * expression. A toggle picks the mode, and the choice is kept in the model's search settings.
 * createModel builds an ElementSearchModel from the layer in the arguments and listens for
 * "FILTERRESULT", through which SqlFilterDialog adds or edits expressions in the query spinner.
 * After the workspace loads, model.loadData leads to loadAttributes filling the form. doSearch
 * builds the SQL text for model.doSearch, and the result opens ElementInfoDialog for exactly one
 * hit and ElementTableDialog for any other count.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.VirtualDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.elements.ElementSearchModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.ElementSearchFactory;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.SqlFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToggleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;

public class ElementSearchDialog extends JDialogFragment {

    private ElementSearchModel model;
    /**
     * Created in loadAttributes and later used by onFragmentResult and doSearch to add, rename and
     * reorder expressions.
     */
    private JSpinnerAdapter<String> queryAdapter;
    private JToggleView ts_search_type;
    private JSpinner sp_fields;
    private JEditText et_value;
    private JSpinner sp_query;
    /**
     * Data type of the previously selected field; toogleInputType clears the value only when the
     * new field's type differs from it.
     */
    private int lastDataType = 1;
    private Button bt_search;

    /**
     * The layer is stored under "JMAPLAYER", the key createModel reads.
     */
    public static ElementSearchDialog getDialog(JMapLayer jMapLayer) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("JMAPLAYER", jMapLayer);
        ElementSearchDialog tableDialog = new ElementSearchDialog();
        tableDialog.setArguments(arguments);
        return tableDialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_elementsearch, container, false);
    }

    @Override
    protected void clearViews() {
        this.ts_search_type = null;
        this.sp_fields = null;
        this.et_value = null;
        this.sp_query = null;
        this.bt_search = null;
    }

    @Override
    protected void initViews(View root) {
        this.ts_search_type = root.findViewById(R.id.ts_search_type);
        this.sp_fields = root.findViewById(R.id.sp_fields);
        this.sp_query = root.findViewById(R.id.sp_query);
        // The add action opens SqlFilterDialog with a null query to create a new expression, whose
        // result arrives in onFragmentResult.
        this.sp_query.inflateRightMenu(this, R.menu.menu_single_add_blue, (view, item) -> {
            SqlFilterDialog.getDialog(this.model.getMapLayer(), 2, null, 0)
                    .show(this.fragmentManager, SqlFilterDialog.class.getName());
            return;
        });

        // A long press opens SqlFilterDialog seeded with the selected expression's text for
        // editing. With nothing selected it does nothing, but the press is still consumed.
        this.sp_query.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (ElementSearchDialog.this.sp_query.getSelectedItem() != null) {
                    JQuery jQuery = new JQuery();
                    jQuery.setQueryString(ElementSearchDialog.this.sp_query.getSelectedItem().getText());
                    SqlFilterDialog.getDialog(ElementSearchDialog.this.model.getMapLayer(), 2, jQuery, 0)
                            .show(ElementSearchDialog.this.fragmentManager, SqlFilterDialog.class.getName());
                }
                return true;
            }
        });
        this.et_value = root.findViewById(R.id.et_value);
        this.bt_search = root.findViewById(R.id.bt_search);
        initToolbar(R.string.d_t_search);
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        if (requestKey.equals("FILTERRESULT") && result != null) {
            JQuery query = (JQuery) result.getSerializable("QUERY");
            // A new expression is appended and selected. An edited one replaces the text of the
            // currently selected item and moves it to the top, which relies on that item still
            // being selected.
            if (result.getBoolean("NEW", false)) {
                JSpinnerItem item = new JSpinnerItem(query.getQueryString(), null);
                this.queryAdapter.addItem(item);
                this.sp_query.setSelectedObject(item);
            } else {
                JSpinnerItem item = this.sp_query.getSelectedItem();
                item.setText(query.getQueryString());
                this.queryAdapter.moveItemToFirst(item);
                this.sp_query.setSelectedObject(item);
            }
        }
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The value is reset to null after handling, because LiveData replays its latest value to
        // a newly registered observer; the null check skips that reset value.
        this.model.searchFinished.observe(this, searchResultContainer -> {
            if (searchResultContainer != null) {
                showLoading(false);
                JResult jResult = searchResultContainer.getResult();
                if (jResult.isError()) {
                    JToast.showToast(jResult.getFullErrorMessage(), false);
                } else {
                    // Exactly one hit opens that element directly. Any other count, zero included,
                    // opens a table for the layer limited to the current map bounds and the search
                    // query.
                    if (searchResultContainer.getCount() == 1) {
                        ElementInfoDialog.getDialog(searchResultContainer.getjVectorElement()).show(this.fragmentManager, ElementInfoDialog.class.getName());
                    } else {
                        ElementTableDialog.getDialog(new JTableConfig(searchResultContainer.getjMapLayer(), getMapFragment().getCurrentMapBounds(), searchResultContainer.getQuery())).show(this.fragmentManager, ElementTableDialog.class.getName());
                    }
                }
                this.model.searchFinished.setValue(null);
            }
        });
        // Reset to false after use, so the form is filled once per completed load.
        this.model.loadingFinished.observe(this, result -> {
            if (result) {
                showLoading(false);
                loadAttributes();
                this.model.loadingFinished.setValue(false);
            }
        });
        this.model.loadData();
    }

    private void loadAttributes() {
        setToolbarSubtitle(this.model.getMapLayer().getLegendName());
        // "1" means expression search and "0" means field search. The listener below writes each
        // change back into the search settings.
        if (this.model.getSearchSettings().useExpression()) {
            this.ts_search_type.setCurrentValue("1");
            this.sp_query.setVisibility(View.VISIBLE);
            this.sp_fields.setVisibility(View.GONE);
            this.et_value.setVisibility(View.GONE);
        } else {
            this.ts_search_type.setCurrentValue("0");
        }
        this.ts_search_type.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
            @Override
            public void onToggleChanged(String s, JToggleView.State state) {
                if (s.equals("1")) {
                    ElementSearchDialog.this.model.getSearchSettings().useExpression(true);
                    ElementSearchDialog.this.sp_query.setVisibility(View.VISIBLE);
                    ElementSearchDialog.this.sp_fields.setVisibility(View.GONE);
                    ElementSearchDialog.this.et_value.setVisibility(View.GONE);
                } else {
                    ElementSearchDialog.this.model.getSearchSettings().useExpression(false);
                    ElementSearchDialog.this.sp_fields.setVisibility(View.VISIBLE);
                    ElementSearchDialog.this.et_value.setVisibility(View.VISIBLE);
                    ElementSearchDialog.this.sp_query.setVisibility(View.GONE);
                }
            }
        });

        this.sp_fields.setAdapter(JSpinnerAdapter.getFieldListAdapter(getActivity(), this.model.getFieldList(), true));
        String uuid = this.model.getSearchSettings().getLastFieldUuid();
        // The first field is the default, which needs a non-empty field list. If a field matches
        // the stored uuid, it is selected instead and its last searched value is restored.
        this.sp_fields.setSelectedObject(this.model.getFieldList().get(0));
        for (JSpinnerItem<JField> spItem : this.model.getFieldList()) {
            if (spItem.getContent().getUuid().equals(uuid)) {
                this.sp_fields.setSelectedObject(spItem);
                this.et_value.setText(this.model.getSearchSettings().getLastValue());
                break;
            }
        }
        // lastDataType is set to the selected field's type before toogleInputType runs. The types
        // then match, so the value restored above is not cleared.
        JField field = (JField) this.sp_fields.getSelectedItem().getContent();
        this.lastDataType = field.getDataType();
        toogleInputType();
        this.sp_fields.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int i, JSpinnerItem jSpinnerItem) {
                toogleInputType();
            }
        });
        // The spinner shows the "select expression" hint when no expression is selected.
        this.queryAdapter = new JSpinnerAdapter(getActivity(), R.string.sp_select_expression, this.model.getQueryList(), false, false);
        this.sp_query.setAdapter(this.queryAdapter);
        // The most recently used expression sits first, because doSearch and edits move an item to
        // the top.
        if (this.model.getQueryList().size() > 0) {
            this.sp_query.setSelectedObject(this.model.getQueryList().get(0));
        }
        this.bt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSearch();
            }
        });
    }

    private void doSearch() {
        boolean isExpressionSearch = this.model.getSearchSettings().useExpression();
        // Expression mode needs a selected expression, and field mode needs a non-empty value;
        // otherwise a toast is shown and no search starts.
        if (isExpressionSearch) {
            if (this.sp_query.getSelectedItem() == null) {
                JToast.showToast(R.string.t_enter_query, false);
                return;
            }
        } else if (this.et_value.isEmpty()) {
            JToast.showToast(R.string.t_enter_value, false);
            return;
        }
        String sql;
        if (isExpressionSearch) {
            JSpinnerItem item = this.sp_query.getSelectedItem();
            // Moving the used expression to the front keeps recently used ones at the top of the
            // list.
            this.queryAdapter.moveItemToFirst(item);
            sql = item.getText();
        } else {
            JField field = (JField) this.sp_fields.getSelectedItem().getContent();
            // Builds a single equality such as <quoted field name> = <value quoted for that
            // field's data type>. The field uuid and value are saved so loadAttributes can restore
            // them next time.
            sql = field.getQuotedFieldName() + " = " + VirtualDbHelper.quoteValue(this.et_value.getText().toString(), field.getDataType());
            this.model.getSearchSettings().setLastFieldUuid(field.getUuid());
            this.model.getSearchSettings().setLastValue(this.et_value.getString());
        }
        showLoading(true);
        this.model.doSearch(sql, isExpressionSearch);
    }

    private void toogleInputType() {
        JField field = (JField) this.sp_fields.getSelectedItem().getContent();
        int dataType = field.getDataType();
        // The field's data type is passed directly as the edit text's input type.
        this.et_value.setInputType(dataType);
        // Switching, for example, from a field of type 1 to one of type 3 clears the entered
        // value; a field with the same type keeps it.
        if (this.lastDataType != dataType) {
            this.et_value.setText("");
        }
        this.lastDataType = dataType;
    }

    @Override
    protected void createModel() {
        // The arguments are cleared once the model is built, so a view created again for the
        // same dialog keeps the model and the listener it already has.
        if (!isStateSaved() && getArguments() != null) {
            // The dialog is both lifecycle owner and listener, so filter results are delivered to
            // onFragmentResult only while it is at least started.
            this.fragmentManager.setFragmentResultListener("FILTERRESULT", this, this);
            this.model = new ViewModelProvider(this, new ElementSearchFactory((JMapLayer) getArguments().getSerializable("JMAPLAYER")))
                    .get(ElementSearchModel.class);
            setArguments(null);
        }
    }
}
