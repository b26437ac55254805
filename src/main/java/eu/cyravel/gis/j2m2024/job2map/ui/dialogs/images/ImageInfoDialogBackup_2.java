/*
 * Shows the details of one image in a dialog: category, level, file name, creator, creation date,
 * optional job and task rows, info text or JSON fields, object id and a preview. getDialog stores
 * the image UUID in the arguments. Once the workspace is loaded, onWorkspaceLoaded observes the
 * model's image and asks the model to load that UUID. Each non-null image is rendered by
 * inflateImage, and a null image dismisses the dialog. The preview load callback decides which
 * actions appear, and the menu handler sends each action to the shared dialog helpers.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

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
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.ImageIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;

/**
 * Passes itself to openDeleteDialog as the delete callback, so a confirmed deletion comes back to
 * deleteConfirmed.
 */
public class ImageInfoDialogBackup_2 extends JInfoDialog implements OnJComponentListener, ComponentDeleteDialog.JDeleteCallback
{
    /**
     * Created in createModel. Its image LiveData holds the image currently shown, and the menu
     * handler and onSyncFinished read it.
     */
    private ImageInfoModel model;
    /**
     * Stays true until inflateImage has run once. While true, the job and task info menus and the
     * log action are added; later reloads skip them so they are not added twice.
     */
    private boolean firstLoad = true;


    /**
     * Instances come from getDialog or from system re-creation with the saved arguments, so the
     * UUID argument is always set.
     */
    public ImageInfoDialogBackup_2()
    {
    }


    /**
     * The UUID is stored under the JImage class name, which is the same key onWorkspaceLoaded
     * reads back.
     */
    public static ImageInfoDialogBackup_2 getDialog(String imageUUID)
    {
        ImageInfoDialogBackup_2 imageInfoDialog = new ImageInfoDialogBackup_2();
        Bundle args = new Bundle();
        args.putString(JImage.class.getName(), imageUUID);
        imageInfoDialog.setArguments(args);
        return imageInfoDialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_imageinfo, container, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While loading, every selection is consumed and does nothing, so the image is not read
        // before the model has delivered it.
        if(loading)
            return true;

        // Used by the cases that need the image's link, file name, job or task UUIDs.
        JImage img = model.image.getValue();

        switch(item.getItemId())
        {
            case R.id.action_log:
                Bundle bundle = new Bundle();
                bundle.putSerializable("JCOMPONENT", model.image.getValue());
                ChangeLogDialog jobInfoDialog = new ChangeLogDialog();
                jobInfoDialog.setArguments(bundle);
                jobInfoDialog.show(fragmentManager, ChangeLogDialog.class.getName());
                return true;

            case R.id.action_share:
                shareImage(img.getLink(), img.getFileName(), JSharedFile.JShareMode.SHARE);
                return true;

            case R.id.action_move:
                openMoveDialog(img);
                return true;

            case R.id.action_flash:
                flashFeature(img);
                return true;

            case R.id.action_info_job:
                openJobInfoDialog(img.getJobUuid());
                return true;

            case R.id.action_info_task:
                openTaskInfoDialog(img.getTaskUuid());
                return true;

            case R.id.action_delete:
                openDeleteDialog(model.image.getValue(), this);
                return true;

            case R.id.action_edit:
                // Editing is refused while a data sync runs; the toast names the component
                // instead.
                if(JApplication.isDataSyncRunning())
                {
                    JToast.showToast(getString(R.string.t_can_not_edit_placeholder_sync_running, getComponentName(img)), false);
                    return true;
                }
                // All dialogs are hidden first, and creation mode is then started on the parent
                // fragment, which this cast requires to be a MapFragment.
                hideShowAllDialogs(true, true);
                ((MapFragment)getParentFragment()).startImageCreationMode(model.image.getValue());
                return true;
        }
        // Returning false leaves unknown items to other handlers.
        return false;
    }


    @Override
    protected void initViews(View v)
    {
        initToolbar(R.string.d_t_image);
        // Individual items are revealed later through showHideMenuItem, in inflateImage and in the
        // preview callback.
        initActionMenu(R.menu.dialog_imageinfo, false);

    }


    @Override
    protected void onWorkspaceLoaded()
    {
        if(getArguments() != null)
        {
            // The observer is bound to this dialog's lifecycle. A null image means it no longer
            // exists, so the dialog closes.
            model.image.observe(this, new Observer<JImage>()
            {
                @Override
                public void onChanged(JImage newImage)
                {
                    if(newImage != null)
                        inflateImage(newImage);
                    else
                        dismiss();
                }
            });
            // Loading by UUID updates model.image, which triggers the observer above.
            model.loadImage(this.getArguments().getString(JImage.class.getName()));
        }
    }


    @Override
    protected void createModel()
    {
        model = new ViewModelProvider(this).get(ImageInfoModel.class);
    }


    @Override
    public void onSyncFinished()
    {
        // After a sync, the same image is reloaded by its current UUID so the rows show the synced
        // data; this expects an image to have been loaded already.
        model.loadImage(model.image.getValue().getUuid());
    }


    private void inflateImage(JImage img)
    {
        View view = getView();

        JImageTextView tvCategory = view.findViewById(R.id.tv_category);
        tvCategory.setText(img.getCategory());
        tvCategory.setImageDrawable(ImageIconHelper.getInstance().getDarawable(img.getCategory()));

        JTextView tvLevel = view.findViewById(R.id.tv_level);
        tvLevel.setText(getString(R.string.txt_level_info, img.getLevel()));

        JTextView tvFilename = view.findViewById(R.id.tv_filename);
        tvFilename.setText(img.getFileName());

        JTextView tvCreatedBy = view.findViewById(R.id.tv_created_by);
        tvCreatedBy.setText(JSpanBuilder.getLineSeperatedUserSapn(img.getCreatedByName(), img.getCreatedBy()));

        JTextView tvCreatedDate = view.findViewById(R.id.tv_created_date);
        tvCreatedDate.setText(img.getCreatedDate());

        // job2map
        if(JWorkspace.getInstance().useJob2Map())
        {
            String jobName = img.getJobName();
            // Images of a global job hide both the job row and the task row.
            if(img.isGlobalJob() == false)
            {
                JImageTextView tvJob = view.findViewById(R.id.tv_job);
                // The job info menu is added only when no job is open, no JobInfoDialog is showing
                // and this is the first render.
                if(!JWorkspace.getInstance().isJobOpen() && !hasDialogOpen(JobInfoDialog.class) &&firstLoad)
                    tvJob.inflateRightMenu(this, R.menu.menu_job_info_blue);

                // Builds the job name in the primary color followed by the topic in parentheses;
                // for example, job "Survey" with topic "Roads" reads as Survey (Roads).
                JSpanBuilder spanBuilder = new JSpanBuilder();
                spanBuilder.appendWithSpace(jobName, new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
                spanBuilder.append("(" + img.getJobTopic() + ")");
                tvJob.setText(spanBuilder.build());
                tvJob.setImageDrawable(JobIconHelper.getInstance().getDarawable(img.getJobPriority()));
                tvJob.setTitleColor(getActivity().getColor(R.color.colorAccent));
                tvJob.setVisibility(View.VISIBLE);

                // An empty task UUID means the image belongs to no task, so the task row is
                // hidden.
                if(!img.getTaskUuid().isEmpty())
                {
                    String taskName = img.getTaskName();
                    JImageTextView tvTask = view.findViewById(R.id.tv_task);
                    if(!JWorkspace.getInstance().isTaskOpen() && firstLoad && !hasDialogOpen(TaskInfoDialog.class))
                        tvTask.inflateRightMenu(this, R.menu.menu_task_info_blue);

                    JSpanBuilder spanBuilder2 = new JSpanBuilder();
                    spanBuilder2.appendWithSpace(taskName, new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
                    spanBuilder2.append("(" + img.getTaskType() + ")");
                    tvTask.setText(spanBuilder2.build());
                    tvTask.setImageDrawable(TaskIconHelper.getInstance().getDarawable(img.getTaskPriority()));
                    tvTask.setTitleColor(getActivity().getColor(R.color.colorAccent));
                    tvTask.setVisibility(View.VISIBLE);
                }
                else
                    view.findViewById(R.id.tv_task).setVisibility(View.GONE);
            }
            else
            {
                view.findViewById(R.id.tv_job).setVisibility(View.GONE);
                view.findViewById(R.id.tv_task).setVisibility(View.GONE);
            }
        }

        String info = img.getInfo();
        // Info is shown either as JSON fields, using the model's field list, or as plain text. In
        // both cases an empty string hides the view.
        if(model.isUseJSON())
        {
            JSONView gpInfo = view.findViewById(R.id.gp_info);
            gpInfo.setString(model.getFieldList(), info);
            gpInfo.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        }
        else
        {
            JTextView tvInfo = view.findViewById(R.id.tv_info);
            tvInfo.setText(info);
            tvInfo.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // The object id row is hidden when the id is empty.
        String objectId = img.getObjectId();
        JTextView tvObjectId = view.findViewById(R.id.tv_object);
        tvObjectId.setText(objectId);
        tvObjectId.setVisibility(objectId.isEmpty() ? View.GONE : View.VISIBLE);

        ImageView iv_preview = view.findViewById(R.id.iv_preview);

        // On failure the click handlers are removed, so a preview that did not load does nothing
        // when tapped. On success the share, edit, delete and move actions are set up.
        RequestListener<Drawable> listener = new RequestListener<Drawable>()
        {
            @Override
            public boolean onLoadFailed(GlideException arg0, Object arg1, Target<Drawable> arg2, boolean arg3)
            {
                iv_preview.setOnClickListener(null);
                iv_preview.setOnLongClickListener(null);
                // Returning false lets Glide carry on with its normal handling of the failure.
                return false;
            }


            @Override
            public boolean onResourceReady(Drawable arg0, Object arg1, Target<Drawable> arg2, DataSource arg3, boolean arg4)
            {
                showHideMenuItem(R.id.action_share, true);
                // Share is shown whenever the preview loads, while edit, delete and move are shown
                // only for editable images.
                boolean isEditable = img.isEditable();
                showHideMenuItem(R.id.action_edit, isEditable);
                showHideMenuItem(R.id.action_delete, isEditable);

                // Moving is offered only when job2map is in use.
                if(JWorkspace.getInstance().useJob2Map())
                    showHideMenuItem(R.id.action_move, isEditable);

                // A tap opens the image file and a long press shares it.
                iv_preview.setOnClickListener((view)->
                {
                    shareImage(img.getLink(), img.getFileName(), JSharedFile.JShareMode.OPEN);
                });

                iv_preview.setOnLongClickListener((view)->
                {
                    shareImage(img.getLink(), img.getFileName(), JSharedFile.JShareMode.SHARE);
                    return true;
                });

                // Re-measures and redraws the view so it fits the newly set drawable.
                iv_preview.requestLayout();
                iv_preview.invalidate();
                return false;
            }
        };
        JGlide.loadImage(JApplication.instance, img, iv_preview, listener);

        // The change log action is revealed on the first render only.
        if(firstLoad)
            showHideMenuItem(R.id.action_log, true);

        firstLoad = false;
        // The action menu is shown and the loading indicator removed only after every row has been
        // filled.
        showHideActionMenu(true);
        showLoading(false);
    }


    @Override
    public void deleteConfirmed(JComponent component)
    {
        // The loading state stays on until the deletion result arrives.
        showLoading(true);
        // When the model reports the deletion, the dialog closes, the map fragment refreshes
        // through onSyncFinished and onImageChanged is sent a null image.
        model.componenetDeleted.observe(this, new Observer<JComponentContainer>()
        {
            @Override
            public void onChanged(JComponentContainer container)
            {
                if(component != null)
                {
                    dismiss();
                    getMapFragment().onSyncFinished();
                    onImageChanged(null);
                }
            }
        });
        // The observer is registered before the delete starts, so the result is handled by it.
        this.model.deleteComponent(component);
    }


    /**
     * The dialog has no filtering, so filter changes are ignored.
     */
    @Override
    public void onFilterChanged(String filter)
    {
    }


    /**
     * The dialog has no views that need clearing.
     */
    @Override
    protected void clearViews()
    {
    }

    /**
     * Holds the views of one item_field_reveal row so binding does not look them up again.
     */
    private class DummyViewHolder extends RecyclerView.ViewHolder
    {
        View itemView;
        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        TextView textView;
        TextView tv_type;
        CardView cv_item;

        public DummyViewHolder(View itemView)
        {
            super(itemView);
            this.itemView = itemView;
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            rl_remove = itemView.findViewById(R.id.rl_remove);
            textView = itemView.findViewById(R.id.textView);
            tv_type = itemView.findViewById(R.id.tv_type);
            cv_item = itemView.findViewById(R.id.cv_item);
            // not used
            itemView.findViewById(R.id.iv_menu).setVisibility(View.GONE);
        }
    }

    /**
     * Lists the image's comments, one row per entry, with each row showing the entry's toString
     * text.
     */
    private class DummyAdapter extends RecyclerSwipeAdapter<DummyViewHolder>
    {
        private final ResourceHelper rs = ResourceHelper.getInstance();
        private final int colorGray = rs.colorGray;
        private final int colorPrimary = rs.colorPrimary;
        private JImage img;
        private final int dimen = rs.dimenSmall;

        public DummyAdapter(JImage img)
        {
            this.img = img;
        }

        @Override
        public DummyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            return new DummyViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_field_reveal, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(DummyViewHolder holder, int position)
        {
            // Swiping is turned off, so rows stay static. The view is still bound through
            // mItemManger, as RecyclerSwipeAdapter expects.
            holder.swipeLayout.setSwipeEnabled(false);
            // The position stays between zero and size minus one, because getItemCount returns the
            // size of the same comment list.
            String comment = img.getComments().get(position).toString();
            holder.textView.setText(comment);
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount()
        {
            return img.getComments().size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position)
        {
            // RecyclerSwipeAdapter needs this id to find the SwipeLayout in each row.
            return R.id.swipe_layout;
        }
    }

}
