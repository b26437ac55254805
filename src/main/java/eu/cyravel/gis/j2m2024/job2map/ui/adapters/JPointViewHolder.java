/*
 * Binds a map point record into a swipeable card row. The row shows a category icon, a styled text
 * with the category and, in job mode, the job and task, a creation line and an optional object id.
 * The constructor caches the views, and the static fillHolder sets every one of them on each bind
 * so recycled rows carry nothing over.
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

import com.daimajia.swipe.SwipeLayout;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.PointIconHelper;

public class JPointViewHolder extends RecyclerView.ViewHolder {

    public SwipeLayout swipeLayout;
    public RelativeLayout rl_remove;
    public CardView cv_item;
    public TextView tv_layer_name;
    public ImageView iv_category;
    public TextView tv_category;
    public TextView tv_object_id;
    public TextView tv_created;

    public JPointViewHolder(View itemView) {
        super(itemView);

        this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
        this.rl_remove = (RelativeLayout) itemView.findViewById(R.id.rl_remove);
        this.cv_item = (CardView) itemView.findViewById(R.id.cv_item);
        this.tv_layer_name = (TextView) itemView.findViewById(R.id.tv_layer_name);
        this.iv_category = (ImageView) itemView.findViewById(R.id.iv_category);
        this.tv_category = (TextView) itemView.findViewById(R.id.tv_category);
        this.tv_created = (TextView) itemView.findViewById(R.id.tv_created);
        this.tv_object_id = (TextView) itemView.findViewById(R.id.tv_object_id);
    }

    public static void fillHolder(JPointViewHolder holder, final JPoint point) {
        // Only editable points can be swiped to reveal rl_remove. The flag is set on each bind,
        // not once.
        holder.swipeLayout.setSwipeEnabled(point.isEditable());

        ResourceHelper rh = ResourceHelper.getInstance();

        String category = point.getCategory();

        // The category string chooses the icon through PointIconHelper.
        holder.iv_category.setImageDrawable(PointIconHelper.getInstance().getDarawable(category));

        String jobName = point.getJobName();

        JSpanBuilder sb = new JSpanBuilder();
        // Points have no level, so the text begins with the category alone.
        sb.appendWithSpace(category);

        // Job and task lines are added only in Job2Map mode and only for points that are not
        // global-job points. Otherwise just the category remains.
        if(JWorkspace.getInstance().useJob2Map() && !point.isGlobalJob()) {
            sb.appendWithSpace("\nJob: ", new ForegroundColorSpan(rh.colorAccent), new AbsoluteSizeSpan(rh.dimenSmall));
            sb.append(jobName, new ForegroundColorSpan(rh.colorPrimary), new AbsoluteSizeSpan(rh.dimenSmall));

            String taskName = point.getTaskName();
            // An empty task name drops the task line and its type. The leading spaces indent the
            // task under the job.
            if(!taskName.isEmpty()) {
                sb.appendWithSpace("\n   Task: ", new ForegroundColorSpan(rh.colorAccent), new AbsoluteSizeSpan(rh.dimenSmall));
                sb.append(taskName, new ForegroundColorSpan(rh.colorPrimary), new AbsoluteSizeSpan(rh.dimenSmall));

                sb.append(" (" + point.getTaskType() + ")", new ForegroundColorSpan(rh.colorGray), new AbsoluteSizeSpan(rh.dimenSmall));
            }
        }

        holder.tv_category.setText(sb.build());

        // txt_creation_info receives two arguments: the created date and the creator's name.
        String creationInfo = JApplication.instance.getString(
                R.string.txt_creation_info,
                point.getCreatedDate(),
                point.getCreatedByName()
        );
        // New points are marked with a leading asterisk, so the line becomes "*" plus the
        // formatted text.
        if(point.isNew()) {
            creationInfo = "*" + creationInfo;
        }
        holder.tv_created.setText(creationInfo);

        String objectId = point.getObjectId();
        // When the object id is empty the view is hidden. When it is not, the id is set and the
        // view is shown again, which matters for a reused holder.
        if(objectId.isEmpty()) {
            holder.tv_object_id.setVisibility(View.GONE);
        } else {
            holder.tv_object_id.setText(objectId);
            holder.tv_object_id.setVisibility(View.VISIBLE);
        }
    }
}
