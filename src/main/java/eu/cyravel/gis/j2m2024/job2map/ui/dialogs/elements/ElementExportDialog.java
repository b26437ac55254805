/*
 * Dialog that collects export options for a layer's table and hands them to ElementExportModel.
 * The table config travels in the fragment arguments and is read once in createModel to build the
 * ViewModel. onWorkspaceLoaded registers two LiveData observers and then calls loadData, whose
 * result fills the views. The back press acts as the confirm step: it validates the filename and
 * the CSV separator, then starts the export. The queuing result either closes the dialog or shows
 * the error. The model must exist before onWorkspaceLoaded, fillViews or any menu action runs,
 * because each of them dereferences it.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.ExportLayerWorker;
import eu.cyravel.gis.j2m2024.job2map.data.models.elements.ElementExportModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;

public class ElementExportDialog extends JDialogFragment {
    /**
     * Set only in createModel and shared by the observers, fillViews and both the confirm and
     * cancel paths.
     */
    private ElementExportModel model;

    private JCheckbox cb_current_page;
    private JSpinner sp_format;
    private JEditText et_filename;
    private JSpinner sp_geometry;
    private JEditText et_separator;
    private TextView tv_filename_info;

    /**
     * The key "TABLECONFIG" must match the one read in createModel, or the model is built with a
     * null config.
     */
    public static ElementExportDialog getDialog(JTableConfig tableConfig) {
        ElementExportDialog dialog = new ElementExportDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("TABLECONFIG", tableConfig);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_elementexport, viewGroup, false);

        return view;
    }

    @Override
    protected void clearViews() {
        cb_current_page = null;
        sp_format = null;
        et_filename = null;
        et_separator = null;
        tv_filename_info = null;
        sp_geometry = null;
    }

    @Override
    protected void initViews(View view) {
        cb_current_page = view.findViewById(R.id.cb_current_page);
        sp_format = view.findViewById(R.id.sp_format);
        et_filename = view.findViewById(R.id.et_filename);
        tv_filename_info = view.findViewById(R.id.tv_filename_info);
        et_separator = view.findViewById(R.id.et_separator);
        // Limits the separator to one character, so a CSV export uses a single-character
        // delimiter.
        et_separator.setMaxLength(1);
        sp_geometry = view.findViewById(R.id.sp_geometry);

        // The menu is passed false here and is turned on by showHideActionMenu(true) only at the
        // end of fillViews, once the data has loaded.
        initActionMenu(R.menu.menu_single_cancel_white, false);
        initToolbar(R.string.d_t_export_features);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Listen to the LiveData getter in the ViewModel
        model.exportQueuingFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(@Nullable JResult result) {
                if (result != null) {
                    if (result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                        showLoading(false);
                        // Resetting to null stops LiveData from delivering the same error again
                        // when an observer re-attaches.
                        model.exportQueuingFinished.setValue(null);
                    } else
                        ElementExportDialog.this.dismiss();
                }
            }
        });

        // Listen to the LiveData getter in the ViewModel
        model.loadingFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(@Nullable JResult result) {
                if (result != null) {
                    fillViews();

                    // Stop the loading screen
                    showLoading(false);

                    // Cleared for the same reason as the export result, so a re-attached observer
                    // does not refill the views and re-add listeners.
                    model.loadingFinished.setValue(null);
                }
            }
        });

        // Called after both observers are registered, so a quick result cannot be missed.
        model.loadData();
    }

    @Override
    protected void createModel() {
        // When the state has already been saved, no model is obtained here and model keeps
        // whatever value it had.
        if (!isStateSaved()) {
            Bundle arguments = getArguments();
            JTableConfig tableConfig = arguments != null ? (JTableConfig) arguments.getSerializable("TABLECONFIG") : null;
            // The arguments are consumed once; a second pass would read null and pass a null
            // config to the factory.
            setArguments(null);

            // Obtain a new or prior created ViewModel
            ViewModelProvider.Factory factory = new ElementExportModel.ElemetExportFactory(tableConfig);
            ViewModelProvider provider = new ViewModelProvider(this, factory);
            // ViewModelProvider returns the ViewModel already held for this fragment if there is
            // one, so the factory and its table config are only used on first creation.
            model = provider.get(ElementExportModel.class);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Cancel stops the model's threads and calls the parent back handling directly, skipping
        // this class's validate-and-export override.
        if (id == R.id.action_cancel) {
            model.cancelThreads();
            super.onCustomBackPressed();
            return true;
        }
        return false;
    }

    private void fillViews() {
        setToolbarSubtitle(model.getJTableConfig().getjMapLayer().getLegendName());

        cb_current_page.setChecked(true);

        sp_format.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_export_format, model.getFormatList(), false, false));
        // Defaults to the first format, which the file-exists check just below reads through
        // getSelectedItem.
        sp_format.setSelectedObject(model.getFormatList().get(0));

        et_filename.setText(model.getFirstFileName());
        tv_filename_info.setTextColor(Color.RED);
        // Shows the red warning only when a file with the proposed name and the selected format's
        // type already exists.
        tv_filename_info.setVisibility(model.isFileExisting(et_filename.getString(), (ExportLayerWorker.ExportType) sp_format.getSelectedItem().getContent()) ? View.VISIBLE : View.GONE);

        et_separator.setText(";");

        sp_geometry.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_format, model.getGeometryList(), false, false));
        sp_geometry.setSelectedObject(model.getGeometryList().get(0));
        if (model.hasGeometry()) {
            // Index 0 is set first as the fallback. With geometry, a point layer selects entry 2
            // and any other layer entry 1; without geometry the spinner is hidden and stays at 0,
            // which the export still reads.
            sp_geometry.setSelectedObject(model.getGeometryList().get(model.isPoint() ? 2 : 1));
        } else {
            sp_geometry.setVisibility(View.GONE);
        }

        sp_format.setOnItemSelectListener(new JOnItemSelectListener<JSpinnerItem>() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem object) {
                // Spinner items carry an ExportType as their content, so the cast matches the
                // format list supplied by the model.
                ExportLayerWorker.ExportType exportType = (ExportLayerWorker.ExportType) object.getContent();

                tv_filename_info.setVisibility(model.isFileExisting(et_filename.getString(), exportType) ? View.VISIBLE : View.GONE);

                // The geometry choice and the separator only apply to CSV, so both are shown only
                // for that format.
                if (exportType == ExportLayerWorker.ExportType.CSV) {
                    sp_geometry.setVisibility(View.VISIBLE);
                    et_separator.setVisibility(View.VISIBLE);
                } else {
                    sp_geometry.setVisibility(View.GONE);
                    et_separator.setVisibility(View.GONE);
                }
            }
        });
        et_filename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks on every edit, so the warning tracks the typed name against the
                // currently selected format.
                tv_filename_info.setVisibility(model.isFileExisting(s.toString(), (ExportLayerWorker.ExportType) sp_format.getSelectedItem().getContent()) ? View.VISIBLE : View.GONE);
            }
        });

        showHideActionMenu(true);
    }

    @Override
    protected void onCustomBackPressed() {
        // Ignores presses while loading, so an export already under way is not queued a second
        // time.
        if (!loading) {
            // check if values are valid
            if (et_filename.getString().isEmpty()) {
                JToast.showToast(R.string.t_enter_filename, false);
            } else {
                // The default is used for every non-CSV format; only CSV reads the user's
                // separator field.
                String separator = ";";
                if (sp_format.getSelectedItem().getContent() == ExportLayerWorker.ExportType.CSV) {
                    if (et_separator.isEmpty()) {
                        JToast.showToast(R.string.t_enter_separator, false);
                        return;
                    } else {
                        separator = et_separator.getString();
                    }
                }

                showLoading(true);
                // Everything is read from the views at this moment. The loading screen stays up
                // until exportQueuingFinished reports back.
                model.exportFeatures(cb_current_page.isChecked(),et_filename.getString(), separator, (ExportLayerWorker.ExportType) sp_format.getSelectedItem().getContent(), (ExportLayerWorker.GeometryExport) sp_geometry.getSelectedItem().getContent());
            }
        }
    }
}
