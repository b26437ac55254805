/*
 * Binds one cell of an image gallery: a preview picture loaded through JGlide, and an icon for the
 * image's category. The constructor looks the views up once, and the static fillHolder is called
 * on each bind.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestListener;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.ImageIconHelper;

public class JImageGalleryViewHolder extends RecyclerView.ViewHolder {

    public ImageView iv_preview;
    public ImageView iv_category;

    public JImageGalleryViewHolder(View itemView) {
        super(itemView);

        iv_preview = (ImageView) itemView.findViewById(R.id.iv_preview);
        iv_category = (ImageView) itemView.findViewById(R.id.iv_category);
    }

    public static void fillHolder(JImageGalleryViewHolder holder, final JImage image, RequestListener requestListener) {
        // requestListener is passed to JGlide unchanged, so callers learn of success or failure
        // through it. The category icon is set right after the load starts.
        JGlide.loadImage(
                JApplication.instance,
                image,
                holder.iv_preview,
                requestListener
        );
        holder.iv_category.setImageDrawable(ImageIconHelper.getInstance().getDarawable(image.getCategory()));
    }
}
