/*
 * Holds the views of one video row and fills them from a JVideo. fillHolder starts the thumbnail
 * load through JGlide with the caller's listener and sets the category icon. It then builds the
 * category text from the category and level, adding job and task lines only when the workspace
 * reports useJob2Map and the video is not on the global job. Last it writes a creation line,
 * starred for new videos, and shows or hides the object id and info views by whether they are
 * empty.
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
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.VideoIconHelper;

public class JVideoViewHolder extends RecyclerView.ViewHolder {
    public SwipeLayout     swipeLayout;
    public RelativeLayout  rl_remove;

    public CardView    cv_item;
    public TextView    tv_category;
    public TextView    tv_info;
    public TextView    tv_object_id;
    public TextView    tv_created;
    public ImageView   iv_preview;
    public ImageView   iv_category;
    public TextView    tv_layer_name;


    public JVideoViewHolder(View itemView) {
        super(itemView);
        swipeLayout =(SwipeLayout) itemView.findViewById(R.id.swipe_layout) ;
        rl_remove = (RelativeLayout)itemView.findViewById(R.id.rl_remove);

        cv_item = (CardView) itemView.findViewById(R.id.cv_item);
        tv_layer_name = (TextView) itemView.findViewById(R.id.tv_layer_name);
        iv_category = (ImageView) itemView.findViewById(R.id.iv_category);
        iv_preview = (ImageView) itemView.findViewById(R.id.iv_preview);
        tv_category = (TextView) itemView.findViewById(R.id.tv_category);
        tv_object_id = (TextView) itemView.findViewById(R.id.tv_object_id);
        tv_info = (TextView) itemView.findViewById(R.id.tv_info);
        tv_created = (TextView) itemView.findViewById(R.id.tv_created);


    }
    public static void fillHolder(JVideoViewHolder holder, JVideo video, RequestListener glideListener){
        // Set on every bind since the holder is reused for editable and read-only videos.
        holder.swipeLayout.setSwipeEnabled(video.isEditable());
        /// Preview
        ResourceHelper r = ResourceHelper.getInstance();

        // The caller's Glide RequestListener is passed through so the caller can react when the
        // thumbnail loads or fails.
        JGlide.loadVideoThumb(JApplication.instance,video, holder.iv_preview, glideListener);
        /// Category
        String category = video.getCategory();
        // The one category string picks the icon and also starts the label text below.
        holder.iv_category.setImageDrawable(VideoIconHelper.getInstance().getDarawable(category));
        /// job and task
        String job= video.getJobName();
        String level = video.getLevel();
        JSpanBuilder span = new JSpanBuilder();
        span.appendWithSpace(category);
        // The level follows the category in parentheses, in small gray text.
        span.append("("+level+")",
                new ForegroundColorSpan(r.colorGray),
                new AbsoluteSizeSpan(r.dimenSmall));
        // Both conditions must hold for any job line to appear. A video on the global job, or any
        // video when useJob2Map is false, shows only category and level.
        if (JWorkspace.getInstance().useJob2Map()){
            if(!video.isGlobalJob()) {
                span.appendWithSpace("\nJob: ", new ForegroundColorSpan(r.colorAccent),
                        new AbsoluteSizeSpan(r.dimenSmall));
                span.append(job, new ForegroundColorSpan(r.colorPrimary),
                        new AbsoluteSizeSpan(r.dimenSmall));
                String taskName = video.getTaskName();
                // The task line is indented three spaces under the job line and ends with the task
                // type in gray parentheses. An empty task name drops this line, type included.
                if (!taskName.isEmpty()) {
                    span.appendWithSpace("\n   Task: ", new ForegroundColorSpan(r.colorAccent),
                            new AbsoluteSizeSpan(r.dimenSmall));
                    span.append(taskName,
                            new ForegroundColorSpan(r.colorPrimary),
                            new AbsoluteSizeSpan(r.dimenSmall));
                    span.append(" (" + video.getTaskType() + ")",
                            new ForegroundColorSpan(r.colorGray),
                            new AbsoluteSizeSpan(r.dimenSmall));
                }
            }
        }
        holder.tv_category.setText(span.build());

        /// created DateTime and by User
        String createdAt =  JApplication.instance.getString(R.string.txt_creation_info,
                video.getCreatedDate(),
                video.getCreatedByName());

        // The leading "*" is the only mark in the row that a video is new.
        if (video.isNew()) {
            createdAt = "*" + createdAt;
        }
        holder.tv_created.setText(createdAt);
        // Object_Id
        String  objectID = video.getObjectId();
        // Visibility is set in both branches because a recycled holder may still have the view
        // hidden from an earlier video.
        if(objectID.isEmpty()){
            holder.tv_object_id.setVisibility(View.GONE);
        } else {
            holder.tv_object_id.setText(objectID);
            holder.tv_object_id.setVisibility(View.VISIBLE);
        }
        // info
        String info = video.getInfo();
        // Same show-or-hide rule as the object id, for the same recycling reason.
        if(info.isEmpty()){
            holder.tv_info.setVisibility(View.GONE);
        } else {
            holder.tv_info.setText(info);
            holder.tv_info.setVisibility(View.VISIBLE);
        }
    }
}
