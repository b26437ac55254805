/*
 * Lets the user copy an existing workspace into a chosen project: a project spinner drives which
 * workspace containers are listed, and tapping one opens a form for the copy's name, description
 * and source. onWorkspaceLoaded attaches three LiveData observers on the WorkspaceImportModel and
 * then starts loadData. loadingFinished fills the project spinner, and each project selection
 * calls loadConfigList. That call ends in loadListFinished, which rebuilds the list. A confirmed
 * form stamps a new id, name and description on the container and calls downloadWorkspace, whose
 * downloadFinished result either shows the error or posts the "IMPORT" fragment result and closes
 * the dialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.workspaces;

import static eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer.Mode.BOTH;
import static eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer.Mode.OFFLINE;
import static eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer.Mode.ONLINE;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.workspaces.WorkspaceImportModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WorkspaceImportDialog extends JDialogFragment {

    private RecyclerView recyclerView;
    private JSpinner sp_project;
    private WorkspaceImportModel model;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_workspaceimport, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops the view references set in initViews.
        sp_project = null;
        recyclerView = null;
    }

    @Override
    protected void initViews(View view) {
        sp_project = view.findViewById(R.id.sp_project);
        recyclerView = view.findViewById(R.id.recyclerView);
        // Rows are stacked in a single vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        initToolbar(R.string.d_t_import_workspace);
    }

    @Override
    protected void onWorkspaceLoaded() {

        // Initialize a string with the current project name
        String currentProject = JWorkspace.getInstance().getJUser().getCurrentProjectName();
        // Expects the project name to contain "_pro_": for "north_pro_roads" the subtitle is
        // "north" followed by a space and then "roads" in white.
        String[] split = currentProject.split("_pro_");
        JSpanBuilder subtitle = new JSpanBuilder();
        subtitle.appendWithSpace(split[0]);
        subtitle.append(split[1], new ForegroundColorSpan(Color.WHITE));
        setToolbarSubtitle(subtitle.build());


        // Null results are ignored. An error only hides the spinner and shows a toast, so the
        // dialog stays open for another try; success tells the caller through the "IMPORT" result
        // key, with no bundle, and then closes.
        model.downloadFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    if (result.isError()) {
                        showLoading(false);
                        JToast.showToast(result.getFullErrorMessage(), false);
                    }
                    else {
                        fragmentManager.setFragmentResult("IMPORT", null);
                        dismiss();
                    }
                }

            }
        });

        // The flag is set back to false after handling, so the value LiveData hands to a newly
        // attached observer does not rebuild the list a second time.
        model.loadListFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isFinished) {
                if (isFinished) {
                    showLoading(false);
                    loadList();
                    model.loadListFinished.setValue(false);
                }

            }
        });

        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isFinished) {

                if (isFinished) {
                    showLoading(false);

                    // The project list must hold at least one entry, because the first one is
                    // preselected below.
                    sp_project.setAdapter(JSpinnerAdapter.getProjectAdapter(getActivity(),
                            model.getProjectList()));
                    sp_project.setSelectedObject(model.getProjectList().get(0));

                    sp_project.setOnItemSelectListener(new JOnItemSelectListener() {
                        @Override
                        public void onItemSelected(View view, int position, JSpinnerItem item) {
                            // The loading indicator stays up until the model reports the new list
                            // through loadListFinished.
                            showLoading(true);
                            model.loadConfigList((JProject) item.getContent());
                        }
                    });

                    // Reset for the same reason as loadListFinished, so the spinner is not rebuilt
                    // when the latest value is delivered again.
                    model.loadingFinished.setValue(false);
                }
            }
        });
        // Called after all three observers are attached; workspaceModel comes from
        // JDialogFragment.
        model.loadData(workspaceModel);
    }

    private void loadList() {
        // A fresh adapter replaces the old one instead of notifying it, because the adapter reads
        // the model's list directly.
        recyclerView.setAdapter(new WorkspaceAdapter());
        if (model.getWorkspaceList().size() == 0) {
            // An empty list still installs the adapter, which then shows no rows.
            JToast.showToast(R.string.t_no_workspaces_available, false);
        }
    }

    @Override
    protected void createModel() {
        // Scoped to this fragment, so the loaded lists survive a configuration change while the
        // fragment lives.
        model = new ViewModelProvider(this).get(WorkspaceImportModel.class);
    }



    /**
     * Reads model.getWorkspaceList() on every count and bind instead of keeping its own copy. The
     * list must therefore only change together with a new adapter from loadList.
     */
    private class WorkspaceAdapter extends RecyclerView.Adapter<WorkspaceViewHolder> {

        private final ResourceHelper rs;
        private final JUser jUser;

        /**
         * The resources and current user are fetched once per adapter, that is, once per list
         * load.
         */
        public WorkspaceAdapter() {
            rs = ResourceHelper.getInstance();
            jUser = JWorkspace.getInstance().getJUser();
        }

        @Override
        public WorkspaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WorkspaceViewHolder(getLayoutInflater()
                    .inflate(R.layout.item_simple_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(WorkspaceViewHolder holder, int position) {

            JWorkspaceContainer container = model.getWorkspaceList().get(position);

            JSpanBuilder builder = new JSpanBuilder();

            // The first line names the source in small text: OFFLINE is shown in the primary
            // color, BOTH as "offline/" in primary followed by "online" in accent, and any other
            // mode as "online" in accent. The bold name and the gray description follow.
            if (container.getMode() == OFFLINE) {
                builder.appendWithLineBreak(getString(R.string.offline),
                        new ForegroundColorSpan(rs.colorPrimary),
                        new AbsoluteSizeSpan(rs.dimenSmall));
            }
            else if (container.getMode() == BOTH) {
                builder.append(getString(R.string.offline) + "/",
                        new ForegroundColorSpan(rs.colorPrimary),
                        new AbsoluteSizeSpan(rs.dimenSmall));
                builder.appendWithLineBreak(getString(R.string.online),
                        new ForegroundColorSpan(rs.colorAccent),
                        new AbsoluteSizeSpan(rs.dimenSmall));
            }
            else {
                builder.appendWithLineBreak(getString(R.string.online),
                        new ForegroundColorSpan(rs.colorAccent),
                        new AbsoluteSizeSpan(rs.dimenSmall));
            }
            builder.appendWithLineBreak(container.getName(),
                    new ForegroundColorSpan(rs.colorPrimary),
                    new StyleSpan(Typeface.BOLD));
            builder.append(container.getDescription(),
                    new ForegroundColorSpan(rs.colorGray),
                    new AbsoluteSizeSpan(rs.dimenSmall));

            // The owner's full name is added only for ONLINE containers whose email differs from
            // the current user's. Local or BOTH entries never show it.
            if (container.getMode() == ONLINE && !container.getEmail().equals(jUser.getEmail())) {
                builder.append("\n");
                builder.append(container.getFullName(),
                        new ForegroundColorSpan(rs.colorPrimary),
                        new AbsoluteSizeSpan(rs.dimenSmall));
            }

            // The listener is set again on every bind so that a recycled row opens the container
            // now at its position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDownloadDialog(container);
                }
            });

            holder.textView.setText(builder.build());
        }

        @Override
        public int getItemCount() {
            return model.getWorkspaceList().size();
        }

        private void openDownloadDialog(JWorkspaceContainer container) {

            // The project is read once, when the form opens, and that project is the one passed to
            // downloadWorkspace.
            final JProject project = (JProject) sp_project.getSelectedItem().getContent();

            final JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            View diaView = getLayoutInflater().inflate(R.layout.alertdialog_importworkspace, null, false);
            builder.setView(diaView);
            builder.setTitle(R.string.d_t_import_workspace);
            builder.setTitleSubtitle(container.getName());
            // Passing null here and setting the real listener in onShow keeps the form open when
            // validation fails. AlertDialog would otherwise dismiss on any button press.
            builder.setPositiveButton(R.string.b_ok, null);
            builder.setNegativeButton(R.string.b_cancel, null);

            JEditText et_name = diaView.findViewById(R.id.et_name);
            JEditText et_description = diaView.findViewById(R.id.et_description);
            JSpinner sp_source = diaView.findViewById(R.id.sp_source);

            List<JSpinnerItem<JWorkspaceContainer.Mode>> spinnerList = new ArrayList<>();
            JWorkspaceContainer.Mode mode = container.getMode();

            // ONLINE prefills the fields from the online name and description. OFFLINE and BOTH
            // use the local ones, and BOTH offers both sources with OFFLINE listed first.
            if (mode == ONLINE) {
                spinnerList.add(new JSpinnerItem(
                        getString(R.string.online), mode));

                et_description.setText(container.getOnlineDescription());
                et_name.setText(container.getOnlineName());
            }
            else if (mode == OFFLINE) {
                spinnerList.add(new JSpinnerItem(
                        getString(R.string.offline), mode));

                et_name.setText(container.getName());
                et_description.setText(container.getDescription());
            }
            else {
                spinnerList.add(new JSpinnerItem(
                        getString(R.string.offline), OFFLINE));
                spinnerList.add(new JSpinnerItem(
                        getString(R.string.online), ONLINE));

                et_name.setText(container.getName());
                et_description.setText(container.getDescription());
            }

            sp_source.setVisibility(View.VISIBLE);
            sp_source.setAdapter(new JSpinnerAdapter<JWorkspaceContainer.Mode>(
                    getActivity(), R.string.sp_select_source, spinnerList, false, false));
            // The first entry is preselected, so for BOTH the default source is OFFLINE.
            sp_source.setSelectedObject(spinnerList.get(0));


            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The name is checked before the description, so only the first empty
                            // field is reported.
                            if (et_name.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_name, false);
                                return;
                            }
                            else if (et_description.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_description, false);
                                return;
                            }

                            // Each confirmed import gets a fresh random UUID. The list's own
                            // container object is changed in place, so importing the same row
                            // again overwrites these values.
                            container.setNewUuid(UUID.randomUUID().toString());
                            container.setNewName(et_name.getString());
                            container.setNewDescription(et_description.getString());

                            showLoading(true);
                            // The source is the mode chosen in the form, which for BOTH may be
                            // either OFFLINE or ONLINE.
                            model.downloadWorkspace(container,
                                    (JWorkspaceContainer.Mode) sp_source.getSelectedItem().getContent(),
                                    project.getName());
                            // Only the form closes; the import dialog keeps its loading state
                            // until downloadFinished reports.
                            dialog.dismiss();
                        }
                    });
                }
            });
            dialog.show();
        }
    }


    private class WorkspaceViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        TextView textView;
        CardView cv_item;
        ImageView iv_menu;

        public WorkspaceViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            // Swiping is turned off so the shared reveal layout behaves as a plain tappable row.
            swipeLayout.setSwipeEnabled(false);
            textView = itemView.findViewById(R.id.textView);
            cv_item = itemView.findViewById(R.id.cv_item);
            iv_menu = itemView.findViewById(R.id.iv_menu);
        }
    }
}
