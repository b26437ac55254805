/*
 * Binds a photo record into a swipeable card row. The row shows a preview, a category icon and a
 * styled summary of category and level, plus the job and task when in job mode. It also shows a
 * creation line and optional object id and info texts. The constructor caches the views. Of the
 * two fillHolder overloads, the shorter loads the full image and the longer lets callers request a
 * thumbnail.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters;

import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestListener;
import com.daimajia.swipe.SwipeLayout;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.ImageIconHelper;

public class JImageViewHolder extends RecyclerView.ViewHolder {

    public SwipeLayout swipeLayout;
    public RelativeLayout rl_remove;
    public CardView cv_item;
    public TextView tv_layer_name;
    public ImageView iv_category;
    public ImageView iv_preview;
    public TextView tv_category;
    public TextView tv_object_id;
    public TextView tv_info;
    public TextView tv_created;

    public JImageViewHolder(View itemView) {
        super(itemView);

        this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
        this.rl_remove = (RelativeLayout) itemView.findViewById(R.id.rl_remove);
        this.cv_item = (CardView) itemView.findViewById(R.id.cv_item);
        this.tv_layer_name = (TextView) itemView.findViewById(R.id.tv_layer_name);
        this.iv_category = (ImageView) itemView.findViewById(R.id.iv_category);
        this.iv_preview = (ImageView) itemView.findViewById(R.id.iv_preview);
        this.tv_category = (TextView) itemView.findViewById(R.id.tv_category);
        this.tv_object_id = (TextView) itemView.findViewById(R.id.tv_object_id);
        this.tv_info = (TextView) itemView.findViewById(R.id.tv_info);
        this.tv_created = (TextView) itemView.findViewById(R.id.tv_created);
    }

    public static void fillHolder(JImageViewHolder holder, final JImage image, RequestListener requestListener) {
        fillHolder(holder, image, requestListener, false);
    }

    public static void fillHolder(JImageViewHolder holder, final JImage image, RequestListener requestListener, boolean asThumb) {
        // Swiping, which reveals rl_remove, is allowed only for editable images. It is set on
        // every bind, so a recycled row never inherits the previous image's setting.
        holder.swipeLayout.setSwipeEnabled(image.isEditable());

        ResourceHelper rh = ResourceHelper.getInstance();

        // asThumb only chooses which JGlide loader runs. Both loaders get the same image, target
        // view and listener.
        if(asThumb) {
            JGlide.loadImageThumb(
                    JApplication.instance,
                    image,
                    holder.iv_preview,
                    requestListener
            );
        } else {
            JGlide.loadImage(
                    JApplication.instance,
                    image,
                    holder.iv_preview,
                    requestListener
            );
        }

        String category = image.getCategory();
        holder.iv_category.setImageDrawable(ImageIconHelper.getInstance().getDarawable(category));

        String jobName = image.getJobName();
        String level = image.getLevel();

        // The category comes first, then the level in parentheses, for example "(2)", in small
        // gray type.
        JSpanBuilder sb = new JSpanBuilder();
        sb.appendWithSpace(category);
        sb.append("(" + level + ")", new ForegroundColorSpan(rh.colorGray), new AbsoluteSizeSpan(rh.dimenSmall));

        // The job and task lines are added only when the workspace uses Job2Map and the image is
        // not a global-job image. Otherwise the text holds just the category and level.
        if(JWorkspace.getInstance().useJob2Map() && !image.isGlobalJob()) {
            sb.appendWithSpace("\nJob: ", new ForegroundColorSpan(rh.colorAccent), new AbsoluteSizeSpan(rh.dimenSmall));
            sb.append(jobName, new ForegroundColorSpan(rh.colorPrimary), new AbsoluteSizeSpan(rh.dimenSmall));

            String taskName = image.getTaskName();
            // An empty task name skips the whole task line, including the task type in
            // parentheses. The leading spaces indent that line under the job line.
            if(!taskName.isEmpty()) {
                sb.appendWithSpace("\n   Task: ", new ForegroundColorSpan(rh.colorAccent), new AbsoluteSizeSpan(rh.dimenSmall));
                sb.append(taskName, new ForegroundColorSpan(rh.colorPrimary), new AbsoluteSizeSpan(rh.dimenSmall));

                sb.append(" (" + image.getTaskType() + ")", new ForegroundColorSpan(rh.colorGray), new AbsoluteSizeSpan(rh.dimenSmall));
            }
        }

        holder.tv_category.setText(sb.build());

        // txt_creation_info is formatted with two arguments: the created date, then the creator's
        // name.
        String creationInfo = JApplication.instance.getString(
                R.string.txt_creation_info,
                image.getCreatedDate(),
                image.getCreatedByName()
        );
        // A leading asterisk marks new images, so the text becomes "*" followed by the formatted
        // creation info.
        if(image.isNew()) {
            creationInfo = "*" + creationInfo;
        }
        holder.tv_created.setText(creationInfo);

        String objectId = image.getObjectId();
        // Both branches are needed because holders are reused: an empty id hides the view, and a
        // non-empty one sets the text and shows it again.
        if(objectId.isEmpty()) {
            holder.tv_object_id.setVisibility(View.GONE);
        } else {
            holder.tv_object_id.setText(objectId);
            holder.tv_object_id.setVisibility(View.VISIBLE);
        }

        String info = image.getInfo();
        // Same rule as the object id: empty info collapses the view, and anything else is shown.
        if(info.isEmpty()) {
            holder.tv_info.setVisibility(View.GONE);
        } else {
            holder.tv_info.setText(info);
            holder.tv_info.setVisibility(View.VISIBLE);
        }
    }
}
