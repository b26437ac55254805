/*
 * Shows one image component's details in a dialog and offers actions on it. Once the workspace is
 * loaded, it reads the image UUID from the arguments and asks ImageInfoModel to load that image.
 * It then refills the views each time the model's image LiveData emits. The firstLoad flag keeps
 * one-time steps, such as the job and task side menus and the log menu item, from repeating on
 * later reloads. Share, edit, delete and move become visible from the Glide success callback, and
 * a confirmed delete goes through the model's componenetDeleted LiveData.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.images.ImageInfoModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ChangeLogDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.ImageIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;

public class ImageInfoDialogBackup extends JInfoDialog implements OnJComponentListener, ComponentDeleteDialog.JDeleteCallback {

    /**
     * ViewModel scoped to this dialog, created in createModel; its image LiveData is the single
     * source the menu handlers and inflateImage read from.
     */
    private ImageInfoModel model;
    /**
     * Stays true until the first inflateImage call ends, then false for the rest of this
     * instance's life.
     */
    private boolean firstLoad = true;

    /**
     * Public no-argument constructor lets the framework recreate the fragment; data comes only
     * through the arguments Bundle.
     */
    public ImageInfoDialogBackup(){}

    /**
     * The UUID is stored under JImage's class name as the key, which onWorkspaceLoaded reads back
     * with the same key.
     */
    public static ImageInfoDialogBackup getDialog(String imageUuid) {
        ImageInfoDialogBackup dialog = new ImageInfoDialogBackup();
        Bundle args = new Bundle();
        args.putString(JImage.class.getName(), imageUuid);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_imageinfo, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While loading, taps are consumed but ignored, so no action runs against an image that is
        // still being fetched or deleted.
        if (loading){
            return true;
        }
        JImage image = model.image.getValue();
        switch (item.getItemId()) {
            case R.id.action_info_job:
                openJobInfoDialog(image.getJobUuid());
                return true;
            case R.id.action_info_task:
                openTaskInfoDialog(image.getTaskUuid());
                return true;
            case R.id.action_log: {
                Bundle args = new Bundle();
                args.putSerializable("JCOMPONENT", model.image.getValue());
                ChangeLogDialog dialog = new ChangeLogDialog();
                dialog.setArguments(args);
                dialog.show(fragmentManager, ChangeLogDialog.class.getName());
                return true;
            }
            case R.id.action_move:
                openMoveDialog(image);
                return true;
            case R.id.action_edit:
                // Editing is refused during a data sync; the toast text includes the component's
                // name.
                if (JApplication.isDataSyncRunning()) {
                    JToast.showToast(getString(R.string.t_can_not_edit_placeholder_sync_running,
                            getComponentName(image)), false);
                    return true;
                }
                // Dialogs are hidden before the image is passed to the map's creation mode; the
                // cast requires this dialog to be a child of a MapFragment.
                hideShowAllDialogs(true, true);
                ((MapFragment) getParentFragment()).startImageCreationMode(model.image.getValue());
                return true;
            case R.id.action_share:
                shareImage(image.getLink(), image.getFileName(), JSharedFile.JShareMode.SHARE);
                return true;
            case R.id.action_flash:
                flashFeature(image);
                return true;
            case R.id.action_delete:
                openDeleteDialog(model.image.getValue(), this);
                return true;
            // Returning false for unknown items lets other menu handlers process them.
            default:
                return false;
        }
    }

    /**
     * Filtering is a no-op here.
     */
    @Override
    public void onFilterChanged(String searchText) {
        //Not supported
    }

    @Override
    protected void initViews(View view) {
        initToolbar(R.string.d_t_image);
        initActionMenu(R.menu.dialog_imageinfo, false);


    }

    @Override
    protected void onWorkspaceLoaded() {
        // Without arguments nothing is observed or loaded, so the dialog keeps its initial views.
        if (getArguments() != null) {
            // The observer is registered before loadImage so the first emission is caught; any
            // null value closes the dialog instead of inflating.
            model.image.observe(this, image -> {
                if (image != null) {
                    inflateImage(image);
                } else {
                    dismiss();
                }
            });
            model.loadImage(getArguments().getString(JImage.class.getName()));
        }
    }

    @Override
    protected void clearViews() {
    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this).get(ImageInfoModel.class);
    }

    @Override
    public void onSyncFinished() {
        // Reloads by the current image's UUID, so it relies on an image having already been loaded
        // into the model.
        model.loadImage(model.image.getValue().getUuid());
    }

//    region Inflate Methods

    private void inflateImage(JImage image) {
        // Called from the LiveData observer, so the view is expected to exist at this point.
        View view = getView();

        JImageTextView tv_category = view.findViewById(R.id.tv_category);
        tv_category.setText(image.getCategory());
        tv_category.setImageDrawable(ImageIconHelper.getInstance()
                .getDarawable(image.getCategory()));

        ((JTextView) view.findViewById(R.id.tv_level)).setText(getString(R.string.txt_level_info,
                image.getLevel()));

        ((JTextView) view.findViewById(R.id.tv_filename)).setText(image.getFileName());

        ((JTextView) view.findViewById(R.id.tv_created_by)).setText(
                JSpanBuilder.getLineSeperatedUserSapn(image.getCreatedByName(),
                        image.getCreatedBy()));
        ((JTextView) view.findViewById(R.id.tv_created_date)).setText(image.getCreatedDate());

//                Show or hide job info
        if (JWorkspace.getInstance().useJob2Map()) {
            // This whole job and task block runs only in Job2Map mode; otherwise those rows keep
            // their layout defaults.
            String jobName = image.getJobName();

            // Images of a global job show neither a job row nor a task row.
            if (!image.isGlobalJob()) {
                JImageTextView tv_job = view.findViewById(R.id.tv_job);
                // The job side menu is added only on the first fill, and only when no job is open
                // and no JobInfoDialog is showing, so reloads don't inflate it again.
                if (!JWorkspace.getInstance().isJobOpen() && !hasDialogOpen(JobInfoDialog.class)
                        && firstLoad) {
                    tv_job.inflateRightMenu(this, R.menu.menu_job_info_blue);
                }

                // Builds the job text as the name in the primary color followed by the topic in
                // parentheses.
                JSpanBuilder jobNameSpan = new JSpanBuilder();
                jobNameSpan.appendWithSpace(jobName, new ForegroundColorSpan(
                        getActivity().getColor(R.color.colorPrimary)));
                jobNameSpan.append("(" + image.getJobTopic() + ")");

                tv_job.setText(jobNameSpan.build());
                tv_job.setImageDrawable(JobIconHelper.getInstance()
                        .getDarawable(image.getJobPriority()));
                tv_job.setTitleColor(getActivity().getColor(R.color.colorAccent));
                tv_job.setVisibility(View.VISIBLE);

//                Check if a task is assigened to the image
                if (!image.getTaskUuid().isEmpty()) {
                    String taskName = image.getTaskName();

                    JImageTextView tv_task = view.findViewById(R.id.tv_task);
                    // Same one-time rule as the job menu, checked against the open task and
                    // TaskInfoDialog.
                    if (!JWorkspace.getInstance().isTaskOpen() && firstLoad
                            && !hasDialogOpen(TaskInfoDialog.class)) {
                        tv_task.inflateRightMenu(this, R.menu.menu_task_info_blue);
                    }

                    JSpanBuilder taskNameSpan = new JSpanBuilder();
                    taskNameSpan.appendWithSpace(taskName, new ForegroundColorSpan(
                            getActivity().getColor(R.color.colorPrimary)));
                    taskNameSpan.append("(" + image.getTaskType() + ")");

                    tv_task.setText(taskNameSpan.build());
                    tv_task.setImageDrawable(TaskIconHelper.getInstance()
                            .getDarawable(image.getTaskPriority()));
                    tv_task.setTitleColor(getActivity().getColor(R.color.colorAccent));
                    tv_task.setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.tv_task).setVisibility(View.GONE);
                }
            } else {
                view.findViewById(R.id.tv_job).setVisibility(View.GONE);
                view.findViewById(R.id.tv_task).setVisibility(View.GONE);
            }
        }

        String info = image.getInfo();
        JTextView tv_info = view.findViewById(R.id.tv_info);
        tv_info.setText(info);
        // The info row is hidden for an empty string: "" gives GONE, while any text gives VISIBLE.
        tv_info.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);

        String objectId = image.getObjectId();
        JTextView tv_object = view.findViewById(R.id.tv_object);
        tv_object.setText(objectId);
        // The object row follows the same empty-string rule as the info row.
        tv_object.setVisibility(objectId.isEmpty() ? View.GONE : View.VISIBLE);

        ImageView iv_preview = view.findViewById(R.id.iv_preview);
        // Glide callbacks that wire the preview and the menu to the load result.
        RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model,
                    Target<Drawable> target, boolean isFirstResource) {
                // On failure, click handlers are removed so a preview that did not load can
                // neither open nor share the file.
                iv_preview.setOnClickListener(null);
                iv_preview.setOnLongClickListener(null);
                // Returning false lets Glide carry on with its default failure handling.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model,
                    Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Share is always offered after a successful load; edit and delete depend on
                // isEditable.
                showHideMenuItem(R.id.action_share, true);

                boolean editable = image.isEditable();
                showHideMenuItem(R.id.action_edit, editable);
                showHideMenuItem(R.id.action_delete, editable);

                if (JWorkspace.getInstance().useJob2Map()) {
                    // Move is offered only in Job2Map mode, where images belong to jobs.
                    showHideMenuItem(R.id.action_move, editable);
                }

                // Tap opens the file, and a long press shares it, consuming the event by returning
                // true.
                iv_preview.setOnClickListener(view -> shareImage(image.getLink(),
                        image.getFileName(), JSharedFile.JShareMode.OPEN));

                iv_preview.setOnLongClickListener(view -> {
                    shareImage(image.getLink(), image.getFileName(),
                            JSharedFile.JShareMode.SHARE);
                    return true;
                });

                // Re-measures and redraws the view for the new drawable's size.
                iv_preview.requestLayout();
                iv_preview.invalidate();
                // False lets Glide set the drawable on the target itself.
                return false;
            }
        };
        JGlide.loadImage(JApplication.instance, image, iv_preview, requestListener);

        // The log item is shown once; clearing firstLoad afterwards also stops the side menus from
        // being inflated again.
        if (firstLoad) {
            showHideMenuItem(R.id.action_log, true);
        }
        firstLoad = false;

        // After each fill, the action menu is shown and the loading state is cleared, which
        // re-enables onOptionsItemSelected.
        showHideActionMenu(true);
        showLoading(false);
    }

    //endregion

//    region Delete Callback

    @Override
    public void deleteConfirmed(JComponent component) {
        // Loading is set first so menu taps are ignored while the delete runs.
        showLoading(true);
        // The observer is registered before deleteComponent so the result is not missed; when it
        // fires with a non-null argument component, the dialog closes and the map fragment's
        // onSyncFinished runs.
        model.componenetDeleted.observe(this, container -> {
            if (component != null) {
                dismiss();
                getMapFragment().onSyncFinished();
            }
        });
        model.deleteComponent(component);
    }

//    endregion
}
