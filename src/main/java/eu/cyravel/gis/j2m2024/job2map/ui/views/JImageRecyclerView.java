/*
 * Horizontal strip of image thumbnails shown inside a dialog fragment. init stores the image list,
 * hides the strip when the list is null or empty, and installs a fresh adapter that reads that
 * list. Each bound row shows the image's category and date and has Glide load a thumbnail. Only
 * once that load succeeds does the row get a tap that opens the image and a long press that pops
 * up a menu for info, flash and share. All of these actions go through the dialog fragment, which
 * is held strongly while the view is attached and otherwise only through a weak reference.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class JImageRecyclerView extends RecyclerView {

    List<JImage> list;
    JDialogFragment dialogFragment;
    /**
     * Survives detach, so onAttachedToWindow can restore the strong field from it after
     * dialogFragment has been cleared.
     */
    private final WeakReference<JDialogFragment> fragmentRef;
    public JImageRecyclerView(JDialogFragment dialogFragment) {
        super(dialogFragment.getContext());
        this.dialogFragment = dialogFragment;
        this.fragmentRef = new WeakReference<>(dialogFragment);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refills the strong field only when detach cleared it. If the weak reference has been
        // cleared as well, dialogFragment stays null.
        if (dialogFragment == null) {
            dialogFragment = fragmentRef.get();
        }
    }




    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the fragment reference on detach means the view does not hold the dialog. The
        // holder creation and click handlers below dereference it, so they must not run while
        // detached; onAttachedToWindow restores it.
        dialogFragment = null;
    }

    /**
     * A null list is replaced by an empty one so that getItemCount can call size() on it. Any
     * other list is kept as the same object. Calling init again installs a new adapter, so the
     * strip always shows the last list given.
     */
    public void init(List<JImage> list) {
        this.list = list;
        if(this.list == null){
            this.list = new ArrayList<>();
            setVisibility(GONE);
        }else if(list.isEmpty()){
            setVisibility(GONE);
        }else{
            setVisibility(VISIBLE);
        }
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        setAdapter(new ImageAdapter());
    }

    public interface JImageListener {
        void onImageChanged(String first);
    }

    private class ImageHolder extends RecyclerView.ViewHolder {
        TextView tvDate;
        TextView tvTitle;
        ImageView ivImage;

        public ImageHolder(View view) {
            super(view);
            tvDate = view.findViewById(R.id.tv_date);
            // The title field maps to the tv_info view in the item layout.
            tvTitle = view.findViewById(R.id.tv_info);
            ivImage = view.findViewById(R.id.iv_image);
        }
    }



    private class ImageAdapter extends Adapter<ImageHolder> {

        @NonNull
        @Override
        public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ImageHolder(dialogFragment.getLayoutInflater().inflate(R.layout.item_image_recyclerview, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
            JImage image = list.get(position);
            holder.tvTitle.setText(image.getCategory());
            holder.tvDate.setText(image.getCreatedDateNoTime());
            String link = image.getLink();
            String fileName = image.getFileName();
            // The listeners are set in the Glide callbacks rather than up front, so only a
            // thumbnail that actually loaded becomes clickable. Clearing them on failure matters
            // because holders are recycled: a holder that earlier showed a loaded image would
            // otherwise keep that image's handlers.
            RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    holder.ivImage.setOnClickListener(null);
                    holder.ivImage.setOnLongClickListener(null);
                    // Returning false in both callbacks lets Glide still apply the loaded
                    // drawable, or its failure handling, to the target itself.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    holder.ivImage.setOnClickListener(v -> {
                        // link and fileName were captured at bind time, so a tap opens the image
                        // this holder was bound to.
                        dialogFragment.shareImage(link, fileName, JSharedFile.JShareMode.OPEN);
                    });
                    holder.ivImage.setOnLongClickListener(v -> {
                        openContextMenu(holder.ivImage, image);
                        return true;
                    });
                    return false;
                }
            };
            JGlide.loadImageThumb(JApplication.instance, image, holder.ivImage, requestListener);
        }

        private void openContextMenu(ImageView imageView, JImage image) {
            PopupMenu popupMenu = new PopupMenu(
                    new ContextThemeWrapper(getContext(), R.style.JPopUpStyle), imageView);
            popupMenu.setGravity(Gravity.NO_GRAVITY);
            popupMenu.getMenu().add(new JSpanBuilder()
                    .append(getResources().getString(R.string.d_t_image),
                            new ForegroundColorSpan(ResourceHelper.getInstance().colorAccent),
                            new StyleSpan(Typeface.BOLD)).build());
            // The first entry is a bold, accent-colored heading. Disabling it keeps it from being
            // picked like an action.
            popupMenu.getMenu().getItem(0).setEnabled(false);
            popupMenu.getMenu().add(R.string.m_info).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Shown through the dialog's parent fragment manager and tagged with the
                    // dialog class name.
                    ImageInfoDialog.getDialog(image.getUuid())
                            .show(JImageRecyclerView.this.dialogFragment.getParentFragmentManager(), ImageInfoDialog.class.getName());
                    return true;
                }
            });
            popupMenu.getMenu().add(R.string.m_flash).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    dialogFragment.flashFeature(image);
                    return true;
                }
            });
            popupMenu.getMenu().add(R.string.m_share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    dialogFragment.shareImage(image.getLink(), image.getFileName(), JSharedFile.JShareMode.SHARE);
                            return true;
                }
            });
            popupMenu.show();
        }

        @Override
        public int getItemCount() {
            // init never leaves list null, and the adapter only exists once init has run.
            return list.size();
        }
    }
}
