/*
 * Shows one video element in a dialog. getDialog stores the video's uuid in the arguments, and
 * createModel binds a VideoInfoModel scoped to this dialog. initViews builds the detail rows
 * inside ll_content. onWorkspaceLoaded observes model.video and then asks the model to load the
 * uuid, so each loaded value reaches inflateVideo, which fills the rows and loads a thumbnail
 * through Glide. The share, edit, delete and move menu items are revealed only once that thumbnail
 * is ready. Menu actions route to sharing, editing in the parent MapFragment, moving, the change
 * log, deletion (confirmed back through deleteConfirmed), flashing, or the related task or job
 * dialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.VideoIconHelper;

/**
 * Shows the details of a single video element.
 */
public class VideoInfoDialog extends JInfoDialog implements OnJComponentListener, ComponentDeleteDialog.JDeleteCallback {

    // views showing the video details
    private LinearLayout ll_content;
    /**
     * Detail rows created in code by initViews rather than by the layout file; inflateVideo fills
     * them on every load of the video.
     */
    private JImageTextView tv_category, tv_job, tv_task;
    private JTextView tv_level, tv_info, tv_created_date, tv_created_by, tv_object, tv_filename;
    private JImageView iv_preview;
    private JSONView gp_info;

    /**
     * Static, so one params object is shared by every row of every instance of this dialog;
     * initViews overwrites its margins each time a dialog builds its views.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Scoped to this dialog by createModel; holds the loaded video as observable data plus the
     * settings for showing the info field.
     */
    private VideoInfoModel model;

    /**
     * Use {@link #getDialog(String)} to create an instance.
     */
    public VideoInfoDialog() {

    }

    /**
     * Create a dialog to show a just a single video element
     * @param uuid the unique ID to load the element
     * @return created instance with given settings
     */
    public static VideoInfoDialog getDialog(String uuid) {
        // The uuid is stored under JVideo's class name, the same key onWorkspaceLoaded reads back
        // before loading.
        VideoInfoDialog dialog = new VideoInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putString(JVideo.class.getName(), uuid);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // The inflated layout must contain R.id.ll_content, because initViews adds every detail
        // row to it.
        return inflater.inflate(R.layout.dialog_elementinfo, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // consume selection when already in loading state, menu should be disabled anyway
        if (loading) {
            // Returning true marks the selection as handled, so nothing else reacts to a tap made
            // while a load or delete is in progress.
            return true;
        }

        // Every action below works on the video currently held by the model, which is the one last
        // passed to inflateVideo.
        JVideo video = model.video.getValue();

        switch (item.getItemId()) {

            case R.id.action_share:
                // SHARE mode hands the file to other apps, while the preview tap uses OPEN to view
                // it.
                shareVideo(video.getLink(), video.getFileName(), JSharedFile.JShareMode.SHARE);
                return true;


            case R.id.action_edit:
                // Editing is refused while a data sync runs; the toast names the component instead
                // of opening the editor.
                if (JApplication.isDataSyncRunning()) {
                    JToast.showToast(getString(R.string.t_can_not_edit_placeholder_sync_running,
                            getComponentName(video)), false);
                } else {
                    // Open dialogs are hidden before edit mode starts on the map. The cast
                    // requires this dialog to be shown as a child of MapFragment.
                    hideShowAllDialogs(true, true);
                    ((MapFragment) getParentFragment()).startVideoCreationMode(model.video.getValue());
                }
                return true;

            case R.id.action_move:
                openMoveDialog(video);
                return true;

            case R.id.action_log:
                Bundle bundle = new Bundle();
                // ChangeLogDialog expects the component under the key "JCOMPONENT".
                bundle.putSerializable("JCOMPONENT", model.video.getValue());
                ChangeLogDialog logDialog = new ChangeLogDialog();
                logDialog.setArguments(bundle);
                logDialog.show(fragmentManager, ChangeLogDialog.class.getName());
                return true;

            case R.id.action_delete:
                // This dialog is passed as the JDeleteCallback, so a confirmed delete returns to
                // deleteConfirmed.
                openDeleteDialog(model.video.getValue(), this);
                return true;

            case R.id.action_flash:
                flashFeature(video);
                return true;

            case R.id.action_info_task:
                openTaskInfoDialog(video.getTaskUuid());
                return true;

            case R.id.action_info_job:
                openJobInfoDialog(video.getJobUuid());
                return true;


            default:
                // Returning false leaves ids not listed here to other handlers.
                return false;
        }

    }


    @Override
    protected void initViews(@NonNull View view) {
        // The toolbar is set up before the rows so the action menu can be attached at the end of
        // this method.
        initToolbar(R.string.d_t_video);
        ll_content = view.findViewById(R.id.ll_content);

        Resources resources = getResources();
        // Converts dp to pixels for the current screen density; on a density of 2.0, 24 dp gives
        // 48 px side margins and 8 dp gives 16 px above each row.
        int sidePadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24f, resources.getDisplayMetrics());

        int topBotPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8f, resources.getDisplayMetrics());

        ((LinearLayout.LayoutParams) layoutParams).setMargins(sidePadding, topBotPadding, sidePadding, 0);

        int heightShortTextView = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40f, resources.getDisplayMetrics());

        // inflate components in a linear layout

        tv_category = new JImageTextView(getContext());
        // Rows appear in the order they are added: category, job, task, level, info (text or
        // JSON), creation date, creator, object, filename, then the preview image.
        tv_category.setTitel(getString(R.string.v_t_category));
        addView(tv_category);

        tv_job = new JImageTextView(getContext());
        tv_job.setTitel(getString(R.string.v_t_job));
        // Job and task rows stay hidden until inflateVideo finds a non-global job in a Job2Map
        // workspace.
        tv_job.setVisibility(View.GONE);
        addView(tv_job);

        tv_task = new JImageTextView(getContext());
        tv_task.setTitel(getString(R.string.v_t_task));
        tv_task.setVisibility(View.GONE);
        addView(tv_task);

        tv_level = new JTextView(getContext());
        tv_level.setTitel(getString(R.string.v_t_level));
        addView(tv_level);

        tv_info = new JTextView(getContext());
        tv_info.setTitel(getString(R.string.v_t_info));
        tv_info.setVisibility(View.GONE);
        // Only one of the two info rows is ever shown, chosen in inflateVideo by
        // model.isUseJSON().
        addView(tv_info);

        gp_info = new JSONView(getContext());
        gp_info.setTitle(getString(R.string.v_t_info));
        gp_info.setVisibility(View.GONE);
        addView(gp_info);

        tv_created_date = new JTextView(getContext());
        tv_created_date.setTitel(getString(R.string.v_t_creation_date));
        addView(tv_created_date);

        tv_created_by = new JTextView(getContext());
        tv_created_by.setTitel(getString(R.string.v_t_creator));
        addView(tv_created_by);

        tv_object = new JTextView(getContext());
        tv_object.setTitel(getString(R.string.v_t_object));
        // The object row is shown only when the video has a non-empty object id.
        tv_object.setVisibility(View.GONE);
        addView(tv_object);

        tv_filename = new JTextView(getContext());
        tv_filename.setTitel(getString(R.string.v_t_filename));
        addView(tv_filename);

        iv_preview = new JImageView(getContext());
        addView(iv_preview);

        // The menu starts without share, edit, delete, move and log; inflateVideo and the
        // thumbnail listener reveal them.
        initActionMenu(R.menu.dialog_imageinfo, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        if (getArguments() != null) {
            // The observer is registered before loadVideo, so the loaded value is delivered to it.
            // A null value, meaning the video could not be loaded, closes the dialog.
            model.video.observe(this, video -> {
                if (video != null) {
                    inflateVideo(video);
                } else {
                    dismiss();
                }
            });
            model.loadVideo(getArguments().getString(JVideo.class.getName()));
        }
    }

    @Override
    protected void clearViews() {

    }

    @Override
    protected void createModel() {
        // Using this dialog as the ViewModelStoreOwner keeps the model tied to the dialog and
        // keeps it across configuration changes.
        model = new ViewModelProvider(this).get(VideoInfoModel.class);
    }

    @Override
    public void onSyncFinished() {
        // Reloads by the uuid of the video currently shown; a sync that finishes while no video
        // is held reloads nothing.
        JVideo video = model.video.getValue();
        if (video != null) {
            model.loadVideo(video.getUuid());
        }
    }

    /**
     * True only until the first inflateVideo call ends. Reloads, such as the one after a sync,
     * skip the right-hand info menus and the log item, since they were set up on the first load.
     */
    private boolean firstLoad = true;
    /**
     * Shows the data of the given video in the views and loads its preview.
     * @param video JVideo to show
     */
    private void inflateVideo(@NonNull JVideo video) {
        View view = getView();

        // inflate data of selected component and show his view
        tv_category.setText(video.getCategory());
        // The category string picks both the row text and its icon.
        tv_category.setImageDrawable(VideoIconHelper.getInstance().getDarawable(video.getCategory()));

        tv_level.setText(getString(R.string.txt_level_info, video.getLevel()));
        tv_filename.setText(video.getFileName());
        tv_created_by.setText(JSpanBuilder.getLineSeperatedUserSapn(video.getCreatedByName(), video.getCreatedBy()));
        tv_created_date.setText(video.getCreatedDate());

        // set job and task when Job2Map is used
        if (JWorkspace.getInstance().useJob2Map()) {
            // The job and task rows change only in Job2Map workspaces; otherwise they keep the
            // GONE state set in initViews.
            String jobName = video.getJobName();

            if (!video.isGlobalJob()) {
                // The job info shortcut is offered only when no job is open, no JobInfoDialog is
                // already showing, and this is the first load.
                if (!JWorkspace.getInstance().isJobOpen() && !hasDialogOpen(JobInfoDialog.class) && firstLoad) {
                    tv_job.inflateRightMenu(this, R.menu.menu_job_info_blue);
                }

                // Builds the row text as the job name in the primary colour followed by the topic
                // in brackets, for example a job "Pipe" with topic "Repair" gives "Pipe (Repair)".
                JSpanBuilder sb = new JSpanBuilder();
                sb.appendWithSpace(
                        jobName,
                        new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
                sb.append("(" + video.getJobTopic() + ")");
                tv_job.setText(sb.build());
                tv_job.setImageDrawable(JobIconHelper.getInstance().getDarawable(video.getJobPriority()));
                tv_job.setTitleColor(getActivity().getColor(R.color.colorAccent));
                tv_job.setVisibility(View.VISIBLE);

                // An empty task uuid means the video has no task, so the task row is hidden.
                if (!video.getTaskUuid().isEmpty()) {
                    String taskName = video.getTaskName();
                    if (!JWorkspace.getInstance().isTaskOpen() && !hasDialogOpen(TaskInfoDialog.class) && firstLoad) {
                        tv_task.inflateRightMenu(this, R.menu.menu_task_info_blue);
                    }
                    JSpanBuilder sb2 = new JSpanBuilder();
                    sb2.appendWithSpace(
                            taskName,
                            new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
                    sb2.append("(" + video.getTaskType() + ")");
                    tv_task.setText(sb2.build());
                    tv_task.setImageDrawable(TaskIconHelper.getInstance().getDarawable(video.getTaskPriority()));
                    tv_task.setTitleColor(getActivity().getColor(R.color.colorAccent));
                    tv_task.setVisibility(View.VISIBLE);
                } else {
                    tv_task.setVisibility(View.GONE);
                }

            } else {
                // A global job shows neither a job row nor a task row.
                tv_job.setVisibility(View.GONE);
                tv_task.setVisibility(View.GONE);
            }
        }

        String info = video.getInfo();
        if (model.isUseJSON()) {
            // The JSON view lays out the info string using the model's field list; an empty string
            // hides it in either mode.
            gp_info.setString(model.getFieldList(), info);
            gp_info.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            tv_info.setText(info);
            tv_info.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        }

        String objectId = video.getObjectId();
        tv_object.setText(objectId);
        tv_object.setVisibility(objectId.isEmpty() ? View.GONE : View.VISIBLE);

        // Glide calls this listener for the thumbnail request; both callbacks return false, so
        // Glide still applies its own result or error handling to the image view.
        RequestListener listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(
                    @androidx.annotation.Nullable GlideException e,
                    Object model,
                    Target<Drawable> target,
                    boolean isFirstResource) {

                // If the thumbnail fails, tap and long tap are removed, leaving no way to open or
                // share the file from the preview.
                iv_preview.setOnClickListener(null);
                iv_preview.setOnLongClickListener(null);
                return false;
            }

            @Override
            public boolean onResourceReady(
                    Drawable resource, Object model, Target<Drawable> target,
                    DataSource dataSource, boolean isFirstResource) {

                // show option to share the element
                showHideMenuItem(R.id.action_share, true);

                // edit, delete and move are only offered for editable videos
                boolean editable = video.isEditable();
                showHideMenuItem(R.id.action_edit, editable);
                showHideMenuItem(R.id.action_delete, editable);

                if (JWorkspace.getInstance().useJob2Map()) {
                    // Move is shown only in Job2Map workspaces and only for editable videos.
                    showHideMenuItem(R.id.action_move, editable);
                }

                // center the overlay
                iv_preview.getImageView().setForegroundGravity(Gravity.CENTER);

                // show the play symbol as overlay
                iv_preview.getImageView().setForeground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play_accent));

                // Tapping the preview opens the video; the long press below shares it instead.
                iv_preview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareVideo(video.getLink(), video.getFileName(), JSharedFile.JShareMode.OPEN);
                    }
                });
                iv_preview.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        shareVideo(video.getLink(), video.getFileName(), JSharedFile.JShareMode.SHARE);
                        return true;
                    }
                });

                // refresh the preview after loading the thumbnail
                iv_preview.requestLayout();
                // Requests a new layout and redraw so the preview takes the size of the thumbnail
                // with its play overlay.
                iv_preview.invalidate();
                return false;
            }
        };

        // The application context is passed to the loader rather than the dialog's own.
        JGlide.loadVideoThumb(JApplication.instance, video, iv_preview.getImageView(), listener);

        // show the log option on the first load
        if (firstLoad) {
            // The log item is revealed only on the first load; later loads keep its visibility as
            // it is.
            showHideMenuItem(R.id.action_log, true);
        }

        firstLoad = false;

        // show the action menu now that the video is loaded
        showHideActionMenu(true);

        // loading is finished once the video is shown
        showLoading(false);
    }

    @Override
    protected void onCustomBackPressed() {
        // Background work started through the workspace model is cancelled before the dialog
        // handles the back press.
        workspaceModel.cancelThreads();
        super.onCustomBackPressed();
    }

    @Override
    public void deleteConfirmed(JComponent component) {
        showLoading(true);
        // The observer is registered before deleteComponent runs, so it sees the result. It checks
        // the captured component rather than the delivered container, then closes the dialog and
        // tells the map fragment to refresh as if a sync had finished.
        model.componenetDeleted.observe(this, new Observer<JComponentContainer>() {
            @Override
            public void onChanged(JComponentContainer container) {
                if (component != null) {
                    dismiss();
                    getMapFragment().onSyncFinished();
                }
            }
        });
        model.deleteComponent(component);
    }

    @Override
    public void onFilterChanged(String filter) {
        // not used
    }

    private void addView(View view) {
        // Every row gets the shared margins (24 dp on both sides, 8 dp on top, none below).
        // ll_content must already be found, so this only works after initViews has looked it up.
        view.setLayoutParams(layoutParams);
        ll_content.addView(view);
    }
}
