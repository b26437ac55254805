/*
 * Shows the details of one video in a dialog. getDialog puts the video uuid in the arguments, and
 * onWorkspaceLoaded observes the view model and asks it to load that uuid. Each new video value
 * refills the layout through inflateVideo, and a null value closes the dialog. The toolbar menu
 * leads to job or task info, sharing, editing on the map, moving, flashing, the change log and
 * deletion. Deletion returns through deleteConfirmed, which watches the model's deletion result
 * before it closes the dialog and refreshes the map.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.videos.VideoInfoModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ChangeLogDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.VideoIconHelper;

public class VideoInfoDialogBackup extends JInfoDialog implements OnJComponentListener, ComponentDeleteDialog.JDeleteCallback {

    /**
     * Stays true until the first inflateVideo finishes. Later inflations, such as the reload after
     * a sync, then skip adding the job and task info buttons and showing the log item, so these
     * are added only once.
     */
    private boolean firstLoad = true;
    /**
     * Set in createModel. The menu handler and onSyncFinished read its current video, so they
     * expect a video to be loaded already.
     */
    private VideoInfoModel model;

    public VideoInfoDialogBackup(){}

    /**
     * The uuid is stored under the JVideo class name as the key, and onWorkspaceLoaded reads it
     * back with the same key.
     */
    public static VideoInfoDialogBackup getDialog(String uuid) {
        VideoInfoDialogBackup dialog = new VideoInfoDialogBackup();
        Bundle args = new Bundle();
        args.putString(JVideo.class.getName(), uuid);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_videoinfo, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // While loading, every menu click is consumed and ignored, so no action runs against a
        // video that is half loaded.
        if(loading)return true;

        // This local is named like the class, so the calls below such as JVideo.getJobUuid() are
        // instance calls on the current video.
        JVideo JVideo = model.video.getValue();

        switch (item.getItemId()) {
            case R.id.action_info_job: {
                openJobInfoDialog(JVideo.getJobUuid());
                return true;
            }
            case R.id.action_info_task: {
                openTaskInfoDialog(JVideo.getTaskUuid());
                return true;
            }
            case R.id.action_share: {
                shareImage(JVideo.getLink(), JVideo.getFileName(), JSharedFile.JShareMode.SHARE);
                return true;
            }
            case R.id.action_edit: {
                // Editing is refused while a data sync runs, and a toast names the component
                // instead.
                if(JApplication.isDataSyncRunning()){
                    JToast.showToast(getString(R.string.t_can_not_edit_placeholder_sync_running,getComponentName(JVideo)),false);
                    return true;
                }
                // Hides the open dialogs, then passes the video to the map's creation mode. The
                // cast expects this dialog's parent fragment to be a MapFragment.
                hideShowAllDialogs(true,true);
                MapFragment mapFragment = (MapFragment) getParentFragment();
                mapFragment.startVideoCreationMode(model.video.getValue());
                return true;
            }
            case R.id.action_delete: {
                // Passing this as the callback makes the delete dialog call deleteConfirmed after
                // the user confirms.
                openDeleteDialog(model.video.getValue(), this);
                return true;
            }
            case R.id.action_move: {
                openMoveDialog(JVideo);
                return true;
            }
            case R.id.action_flash: {
                flashFeature(JVideo);
                return true;
            }
            case R.id.action_log: {
                Bundle data = new Bundle();
                // ChangeLogDialog receives the whole component under the "JCOMPONENT" key.
                data.putSerializable("JCOMPONENT", model.video.getValue());
                ChangeLogDialog changeLogDialog = new ChangeLogDialog();
                changeLogDialog.setArguments(data);
                changeLogDialog.show(fragmentManager, ChangeLogDialog.class.getName());
                return true;
            }
        }
        // Ids not handled here return false, so the default menu handling can still process them.
        return false;
    }

    @Override
    protected void initViews(@NonNull View view) {
        initToolbar(R.string.d_t_video);
        initActionMenu(R.menu.dialog_imageinfo, false);
    }

    @Override
    protected void clearViews() {
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Without arguments nothing is observed or loaded, and the dialog stays empty.
        if (getArguments() != null) {
            // Observed with this dialog as lifecycle owner. Every emitted video rebuilds the
            // views, and a null value, such as when no video is found, dismisses the dialog.
            model.video.observe(this, new Observer<JVideo>() {
                @Override
                public void onChanged(JVideo video) {
                    if(video != null) {
                        inflateVideo(video);
                        return;
                    }
                    dismiss();
                }
            });
            model.loadVideo(getArguments().getString(JVideo.class.getName()));
        }
    }

    @Override
    protected void createModel() {
        // Scoping the model to this dialog keeps the loaded video in the same instance for as long
        // as the dialog exists.
        model = new ViewModelProvider(this).get(VideoInfoModel.class);
    }

    @Override
    public void onSyncFinished() {
        // Reloads the same video by its current uuid so the views show the synced data. This
        // expects a video to be present.
        model.loadVideo(model.video.getValue().getUuid());
    }

    @Override
    public void onFilterChanged(String filter) {
        //not used in this dialog
    }

    @Override
    public void deleteConfirmed(JComponent component) {
        showLoading(true);
        // The observer is registered before deleteComponent runs, so the result emitted by the
        // deletion is caught.
        model.componenetDeleted.observe(this, new Observer<JComponentContainer>() {
            @Override
            public void onChanged(JComponentContainer deletedComponent) {
            // The check tests the component passed to deleteConfirmed, not the emitted container.
            // When an emission arrives, the dialog closes and the map fragment refreshes through
            // onSyncFinished.
            if(component != null){
                dismiss();
                getMapFragment().onSyncFinished();
            }
            }
        });
        model.deleteComponent(component);
    }

    /**
     * Fills every field from the given video and runs on each emission from the model, so it must
     * also handle repeated calls. It needs the fragment view to exist.
     */
    private void inflateVideo(@NonNull JVideo JVideo) {
        View parent = getView();
        JImageTextView jImageTextView = parent.findViewById(R.id.tv_category);
        jImageTextView.setText(JVideo.getCategory());
        Drawable categoryIcon = VideoIconHelper.getInstance().getDarawable(JVideo.getCategory());
        jImageTextView.setImageDrawable(categoryIcon);

        ((JTextView) parent.findViewById(R.id.tv_level)).setText(getString(R.string.txt_level_info, JVideo.getLevel()));
        ((JTextView) parent.findViewById(R.id.tv_filename)).setText(JVideo.getFileName());
        ((JTextView) parent.findViewById(R.id.tv_created_by)).setText(JSpanBuilder.getLineSeperatedUserSapn(JVideo.getCreatedByName(), JVideo.getCreatedBy()));
        ((JTextView) parent.findViewById(R.id.tv_created_date)).setText(JVideo.getCreatedDate());

        // Job and task rows are set only in a job2map workspace. Otherwise they keep their state
        // from the layout.
        if (JWorkspace.getInstance().useJob2Map()) {
            String jobName = JVideo.getJobName();

            // A global job hides both the job row and the task row.
            if (!JVideo.isGlobalJob()) {
                JImageTextView tv_job = parent.findViewById(R.id.tv_job);
                // add only an info button, if a job is not open and no JobInfoDialog is open.
                if (!JWorkspace.getInstance().isJobOpen() && !hasDialogOpen(JobInfoDialog.class) && firstLoad) {
                    // Puts an info button on the job row only on the first load, and only when no
                    // job is open and no JobInfoDialog is showing.
                    tv_job.inflateRightMenu(this, R.menu.menu_job_info_blue);
                }

                // Builds text like "Name (Topic)", with the name in the primary colour followed by
                // the topic in parentheses.
                JSpanBuilder jobNameBuilder = new JSpanBuilder();
                jobNameBuilder.appendWithSpace(jobName, new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
                jobNameBuilder.append("(" + JVideo.getJobTopic() + ")");
                tv_job.setText(jobNameBuilder.build());

                //set appropriate job icon and color
                Drawable jobIcon = JobIconHelper.getInstance().getDarawable(JVideo.getJobPriority());
                tv_job.setImageDrawable(jobIcon);
                tv_job.setTitleColor(getActivity().getColor(R.color.colorAccent));
                tv_job.setVisibility(View.VISIBLE);

                // An empty task uuid hides the task row. getTaskUuid is expected to return a
                // non-null string.
                if (!JVideo.getTaskUuid().isEmpty()) {
                    String taskName = JVideo.getTaskName();
                    JImageTextView tv_task = parent.findViewById(R.id.tv_task);

                    // add only an info button, if a task is not open and none TaskInfoDialog is open.
                    if (!JWorkspace.getInstance().isTaskOpen() && !hasDialogOpen(TaskInfoDialog.class)&& firstLoad) {
                        tv_task.inflateRightMenu(this, R.menu.menu_task_info_blue);
                    }

                    JSpanBuilder taskNameBuilder = new JSpanBuilder();
                    taskNameBuilder.appendWithSpace(taskName, new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
                    taskNameBuilder.append("(" + JVideo.getTaskType() + ")");
                    tv_task.setText(taskNameBuilder.build());
                    //set appropriate task icon and color
                    Drawable taskIcon = TaskIconHelper.getInstance().getDarawable(JVideo.getTaskPriority());
                    tv_task.setImageDrawable(taskIcon);
                    tv_task.setTitleColor(getActivity().getColor(R.color.colorAccent));
                    tv_task.setVisibility(View.VISIBLE);

                } else {
                    (parent.findViewById(R.id.tv_task)).setVisibility(View.GONE);
                }
            } else {
                (parent.findViewById(R.id.tv_job)).setVisibility(View.GONE);
                (parent.findViewById(R.id.tv_task)).setVisibility(View.GONE);
            }
        }

        String info = JVideo.getInfo();
        // The info text is shown either as JSON, laid out with the model's field list, or as plain
        // text. Empty info hides whichever view is used.
        if (model.isUseJSON()) {
            JSONView jsonView = parent.findViewById(R.id.gp_info);
            jsonView.setString(model.getFieldList(), info);
            jsonView.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            JTextView tvInfo = parent.findViewById(R.id.tv_info);
            tvInfo.setText(info);
            tvInfo.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        }
        String objectId = JVideo.getObjectId();
        JTextView objectIdTextView = parent.findViewById(R.id.tv_object);
        objectIdTextView.setText(objectId);
        // The object id row is hidden when the id is empty.
        objectIdTextView.setVisibility(objectId.isEmpty() ? View.GONE : View.VISIBLE);

        ImageView iv_preview = parent.findViewById(R.id.iv_preview);
        // Glide calls this when the thumbnail load ends. Returning false from both methods lets
        // Glide go on with its usual target handling. A failed load removes the click handlers, so
        // a missing thumbnail offers neither play nor share.
        RequestListener requestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                iv_preview.setOnClickListener(null);
                iv_preview.setOnLongClickListener(null);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                //Show Share Button in any case
                showHideMenuItem(R.id.action_share, true);
                //Show Edit and Delete Button only when the video is editable
                boolean isEditable = JVideo.isEditable();
                // Edit and delete are shown only for editable videos. Move is handled the same
                // way, but only in job2map workspaces.
                showHideMenuItem(R.id.action_edit, isEditable);
                showHideMenuItem(R.id.action_delete, isEditable);

                if (JWorkspace.getInstance().useJob2Map()) {
                    showHideMenuItem(R.id.action_move, isEditable);
                }

                iv_preview.setForegroundGravity(Gravity.CENTER);
                // Places a play icon over the thumbnail. A tap opens the video, and a long press
                // shares it.
                iv_preview.setForeground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play_accent));
                iv_preview.setOnClickListener((v) -> {
                    shareVideo(JVideo.getLink(), JVideo.getFileName(), JSharedFile.JShareMode.OPEN);
                });

                iv_preview.setOnLongClickListener((v) -> {
                    shareVideo(JVideo.getLink(), JVideo.getFileName(), JSharedFile.JShareMode.SHARE);
                    return true;
                });

                // Asks for a new layout and redraw so that the newly set foreground appears.
                iv_preview.requestLayout();
                iv_preview.invalidate();

                return false;
            }
        };

        // Loads the thumbnail with the application context and reports back through the listener
        // above.
        JGlide.loadVideoThumb(JApplication.instance, JVideo, iv_preview, requestListener);

        if (firstLoad) {
            // The log menu item is shown only on the first inflation.
            showHideMenuItem(R.id.action_log, true);
        }

        firstLoad = false;
        // The menu is shown and the loading state cleared only after all fields are set.
        showHideActionMenu(true);
        showLoading(false);
    }

    @Override
    protected void onCustomBackPressed() {
        //cancel all running threads
        workspaceModel.cancelThreads();
        super.onCustomBackPressed();
    }
}
