/*
 * Shows the details of one image component in a dialog and offers actions on it. getDialog stores
 * the image uuid in the arguments, onWorkspaceLoaded observes the view model and asks it to load
 * that uuid, and each value it emits either refills the rows through inflateImage or, when null,
 * closes the dialog. Rows are built once in initViews and only updated afterwards. Glide loads the
 * preview, and its success callback shows the share, edit, delete and move actions and wires the
 * preview's taps. Deleting goes through the ComponentDeleteDialog callback, and a finished sync
 * reloads the same image.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.ImageIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;

public class ImageInfoDialog extends JInfoDialog implements OnJComponentListener, ComponentDeleteDialog.JDeleteCallback {

    /**
     * Rows appear in the order addView is called in initViews, so that order is the on-screen
     * order.
     */
    private LinearLayout ll_content;
    private JImageTextView tv_category;
    private JTextView tv_level;
    private JImageTextView tv_job;
    private JImageTextView tv_task;
    private JTextView tv_filename;
    private JTextView tv_created_by;
    private JTextView tv_created_date;
    private JTextView tv_info;
    private JTextView tv_object;
    private JSONView gp_info;
    private JImageView iv_preview;
    /**
     * A single static object is shared by every row of every instance, so the margins set in
     * initViews apply to all rows that hold it.
     */
    private static final ViewGroup.LayoutParams layoutParams;

    /**
     * Stays null until createModel runs, and every other method here reads it.
     */
    private ImageInfoModel model;

    static {
        // Width fills the parent and height wraps the row; the margins are added in initViews once
        // display metrics are available.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Instances are created only through getDialog, which always sets the uuid argument.
     */
    private ImageInfoDialog() {

    }

    /**
     * The key is the fully qualified class name of JImage, and onWorkspaceLoaded reads the uuid
     * back under the same key.
     */
    public static ImageInfoDialog getDialog(String uuid) {
        ImageInfoDialog dlg = new ImageInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putString(JImage.class.getName(), uuid);
        dlg.setArguments(bundle);
        return dlg;
    }

    @Override
    protected void initViews(View v) {
        initToolbar(R.string.d_t_image);
        ll_content = v.findViewById(R.id.ll_content);
        Resources r = getResources();
        // Converts dp to pixels by multiplying by screen density and truncating, e.g. at density
        // 2.0 the 24 dp side margin becomes 48 px and the 8 dp top margin becomes 16 px; the
        // bottom margin is 0.
        int marginHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int marginVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        ((LinearLayout.LayoutParams) layoutParams).setMargins(marginHorizontal, marginVertical, marginHorizontal, 0);
        int imageTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());

        tv_category = new JImageTextView(getContext());
        tv_category.setTitel(getString(R.string.v_t_category));
        addView(tv_category);

        // The job, task, info, JSON info and object rows start hidden, and inflateImage makes them
        // visible only when the image has data for them.
        tv_job = new JImageTextView(getContext());
        tv_job.setTitel(getString(R.string.v_t_job));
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
        addView(tv_info);

        // Shares its title with tv_info; inflateImage fills and shows at most one of the two,
        // depending on model.isUseJSON().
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
        tv_object.setVisibility(View.GONE);
        addView(tv_object);

        tv_filename = new JTextView(getContext());
        tv_filename.setTitel(getString(R.string.v_t_filename));
        addView(tv_filename);

        // Added last, so the preview sits below all text rows; Glide loads into its inner image
        // view.
        iv_preview = new JImageView(getContext());
        addView(iv_preview);
        initActionMenu(R.menu.dialog_imageinfo, false);
    }


    @Override
    protected void onWorkspaceLoaded() {
        // Without arguments there is no uuid, so nothing is observed or loaded and the rows stay
        // empty.
        if (getArguments() != null) {
            // The observer is bound to this dialog's lifecycle, so it stops with the dialog; a
            // null image closes the dialog.
            model.image.observe(this, new Observer<JImage>() {
                @Override
                public void onChanged(JImage image) {
                    if (image != null) {
                        inflateImage(image);
                    } else {
                        dismiss();
                    }
                }
            });
            model.loadImage(getArguments().getString(JImage.class.getName()));
        }
    }

    @Override
    protected void createModel() {
        // The provider is scoped to this dialog, so the model and its LiveData belong to this
        // dialog alone.
        model = new ViewModelProvider(this).get(ImageInfoModel.class);
    }

    @Override
    public void onSyncFinished() {
        // Reloads by the uuid of the image already shown; a sync that finishes while no image
        // is held reloads nothing.
        JImage image = model.image.getValue();
        if (image != null) {
            model.loadImage(image.getUuid());
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The layout must contain ll_content, which initViews looks up and fills.
        return inflater.inflate(R.layout.dialog_elementinfo, container, false);
    }

    @Override
    public void onFilterChanged(String filter) {

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // While a load or delete is in progress every menu tap is consumed and ignored.
        if (loading) {
            return true;
        }
        // Read once and used by the cases below for uuids, link and file name.
        JImage image = model.image.getValue();

        switch (item.getItemId()) {
            case R.id.action_edit:
                // Editing is refused while a data sync runs, and the toast names the component.
                if (JApplication.isDataSyncRunning()) {
                    JToast.showToast(this.getString(R.string.t_can_not_edit_placeholder_sync_running, getComponentName(image)), false);

                } else {
                    // The parent fragment is cast to MapFragment, so this dialog must be shown as
                    // a child of MapFragment for editing to work.
                    hideShowAllDialogs(true, true);
                    ((MapFragment) getParentFragment()).startImageCreationMode(model.image.getValue());
                }
                return true;
            case R.id.action_info_task:
                openTaskInfoDialog(image.getTaskUuid());
                return true;
            case R.id.action_info_job:
                openJobInfoDialog(image.getJobUuid());
                return true;
            case R.id.action_flash:
                flashFeature(image);
                return true;
            case R.id.action_share:
                shareImage(image.getLink(), image.getFileName(), JSharedFile.JShareMode.SHARE);
                return true;
            case R.id.action_delete:
                openDeleteDialog(model.image.getValue(), this);
                return true;
            case R.id.action_move:
                openMoveDialog(image);
                return true;
            case R.id.action_log:
                // The change log dialog receives the whole image, serialized under the key
                // "JCOMPONENT".
                Bundle bundle = new Bundle();
                bundle.putSerializable("JCOMPONENT", model.image.getValue());
                ChangeLogDialog dialog = new ChangeLogDialog();
                dialog.setArguments(bundle);
                dialog.show(fragmentManager, ChangeLogDialog.class.getName());
                return true;
        }
        // Ids not handled here return false, so normal menu handling continues.
        return false;
    }

    /**
     * True until the first inflateImage finishes; it limits the job and task info menus and the
     * log action to the first fill, so reloads after a sync do not add them again.
     */
    private boolean firstLoad = true;

    private void inflateImage(JImage image) {
        View v = getView();
        tv_category.setText(image.getCategory());
        tv_category.setImageDrawable(ImageIconHelper.getInstance().getDarawable(image.getCategory()));
        tv_level.setText(getString(R.string.txt_level_info, image.getLevel()));
        tv_filename.setText(image.getFileName());
        tv_created_by.setText(JSpanBuilder.getLineSeperatedUserSapn(image.getCreatedByName(), image.getCreatedBy()));
        tv_created_date.setText(image.getCreatedDate());

        // Job and task rows are filled only when the workspace uses Job2Map; otherwise they keep
        // the hidden state from initViews.
        if (JWorkspace.getInstance().useJob2Map()) {
            String job_name = image.getJobName();

            // A global job hides both the job and task rows.
            if (!image.isGlobalJob()) {
                // The job info menu is added only when no job is open, no JobInfoDialog is showing
                // and this is the first fill.
                if (!JWorkspace.getInstance().isJobOpen() && !hasDialogOpen(JobInfoDialog.class) && firstLoad) {
                    tv_job.inflateRightMenu(this, R.menu.menu_job_info_blue);
                }
                JSpanBuilder jb = new JSpanBuilder();
                // Builds the job name in the primary colour followed by the topic in parentheses.
                jb.appendWithSpace(job_name, new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
                jb.append("(" + image.getJobTopic() + ")");
                tv_job.setText(jb.build());
                tv_job.setImageDrawable(JobIconHelper.getInstance().getDarawable(image.getJobPriority()));
                tv_job.setTitleColor(getActivity().getColor(R.color.colorAccent));
                tv_job.setVisibility(View.VISIBLE);

                // An empty task uuid hides the task row; the uuid must not be null, since isEmpty
                // is called on it.
                if (!image.getTaskUuid().isEmpty()) {
                    String task_name = image.getTaskName();
                    // Follows the same rule as the job menu, checked against an open task and an
                    // open TaskInfoDialog.
                    if (!JWorkspace.getInstance().isTaskOpen() && firstLoad && !hasDialogOpen(TaskInfoDialog.class)) {
                        tv_task.inflateRightMenu(this, R.menu.menu_task_info_blue);
                    }
                    JSpanBuilder tb = new JSpanBuilder();
                    tb.appendWithSpace(task_name, new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
                    tb.append("(" + image.getTaskType() + ")");
                    tv_task.setText(tb.build());
                    tv_task.setImageDrawable(TaskIconHelper.getInstance().getDarawable(image.getTaskPriority()));
                    tv_task.setTitleColor(getActivity().getColor(R.color.colorAccent));
                    tv_task.setVisibility(View.VISIBLE);
                } else {
                    tv_task.setVisibility(View.GONE);
                }

            } else {
                tv_job.setVisibility(View.GONE);
                tv_task.setVisibility(View.GONE);
            }
        }


        String info = image.getInfo();
        // In JSON mode the info string is shown through the model's field list; in either mode an
        // empty string hides the row, and the unused row stays hidden.
        if (model.isUseJSON()) {
            gp_info.setString(model.getFieldList(), info);
            gp_info.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        } else {

            tv_info.setText(info);
            tv_info.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        }

        String object = image.getObjectId();

        tv_object.setText(object);
        // An empty object id hides the row.
        tv_object.setVisibility(object.isEmpty() ? View.GONE : View.VISIBLE);

        // On failure the preview's click handlers are removed, so taps cannot open a file from an
        // earlier successful load. Both callbacks return false, so Glide still applies the result
        // or error to the target as usual.
        RequestListener listener = new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                iv_preview.setOnClickListener(null);
                iv_preview.setOnLongClickListener(null);
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                showHideMenuItem(R.id.action_share, true);
                // Edit and delete, and move in Job2Map mode, follow isEditable, while share is
                // shown whenever the preview loads.
                boolean editable = image.isEditable();
                showHideMenuItem(R.id.action_edit, editable);
                showHideMenuItem(R.id.action_delete, editable);
                if (JWorkspace.getInstance().useJob2Map()) {
                    showHideMenuItem(R.id.action_move, editable);
                }

                // A tap opens the file and a long press shares it; the lambdas capture this image,
                // so they act on the most recently loaded one.
                iv_preview.setOnClickListener(view -> shareImage(image.getLink(), image.getFileName(), JSharedFile.JShareMode.OPEN));
                iv_preview.setOnLongClickListener((view) -> {
                    shareImage(image.getLink(), image.getFileName(), JSharedFile.JShareMode.SHARE);
                    return true;
                });
                iv_preview.requestLayout();
                iv_preview.invalidate();
                return false;
            }
        };

        // The application context is passed, so the request is not bound to this dialog's
        // lifecycle.
        JGlide.loadImage(JApplication.instance, image, iv_preview.getImageView(), listener);
        if (firstLoad) {
            showHideMenuItem(R.id.action_log, true);
        }
        firstLoad = false;
        // The action menu and the loading indicator change on every fill, while share, edit,
        // delete and move wait for onResourceReady.
        showHideActionMenu(true);

        showLoading(false);
    }

    private void addView(View v) {
        // Every row gets the same shared layoutParams object, so all rows use one set of margins.
        v.setLayoutParams(layoutParams);
        ll_content.addView(v);
    }

    @Override
    protected void clearViews() {

    }

    @Override
    public void deleteConfirmed(JComponent component) {
        // The loading flag also blocks menu taps in onOptionsItemSelected until the dialog closes.
        showLoading(true);
        // A new observer is added on each confirmation. When componenetDeleted emits and a
        // component was passed in, the dialog closes, the map fragment is told a sync finished,
        // and onImageChanged(null) is called.
        model.componenetDeleted.observe(this, new Observer<JComponentContainer>() {
            @Override
            public void onChanged(JComponentContainer deleted) {
                if (component != null) {
                    dismiss();
                    getMapFragment().onSyncFinished();
                    ImageInfoDialog.this.onImageChanged(null);
                }
            }
        });
        // Deletion starts only after the observer is in place, so its result is received.
        model.deleteComponent(component);
    }
}
