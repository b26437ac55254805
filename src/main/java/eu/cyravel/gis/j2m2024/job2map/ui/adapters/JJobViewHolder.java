/*
 * Binds a job record into a card row. The row shows the name, with an extra line when the priority
 * is "0", plus the topic and responsibility, a priority icon, a creation line, and an optional
 * object id and description. The constructor caches the views and disables swiping. The static
 * fillHolder then sets swiping again for each job and fills every view.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters;

import android.graphics.Typeface;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;

public class JJobViewHolder extends RecyclerView.ViewHolder {

    public SwipeLayout swipeLayout;
    public RelativeLayout rl_remove;
    public CardView cv_item;
    public TextView tv_layer_name;
    public TextView tv_topic;
    public TextView tv_object_id;
    public TextView tv_name;
    public TextView tv_description;
    public TextView tv_created;
    public ImageView iv_priority;

    public JJobViewHolder(View itemView) {
        super(itemView);

        this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
        // Swiping starts off, so a holder that has not been bound yet cannot reveal the remove
        // area. fillHolder enables it only for editable jobs.
        this.swipeLayout.setSwipeEnabled(false);

        this.rl_remove = (RelativeLayout) itemView.findViewById(R.id.rl_remove);
        this.cv_item = (CardView) itemView.findViewById(R.id.cv_item);
        this.iv_priority = (ImageView) itemView.findViewById(R.id.iv_priority);
        this.tv_layer_name = (TextView) itemView.findViewById(R.id.tv_layer_name);
        this.tv_topic = (TextView) itemView.findViewById(R.id.tv_topic);
        this.tv_object_id = (TextView) itemView.findViewById(R.id.tv_object_id);
        this.tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        this.tv_description = (TextView) itemView.findViewById(R.id.tv_description);
        this.tv_created = (TextView) itemView.findViewById(R.id.tv_created);
    }

    public static void fillHolder(JJobViewHolder holder, final JJob job) {
        // This is reset on every bind, so a recycled row takes the current job's editability, not
        // the previous one's.
        holder.swipeLayout.setSwipeEnabled(job.isEditable());

        ResourceHelper rh = ResourceHelper.getInstance();

        // Any priority other than "0" shows the bare name. The closed code "0" adds a second,
        // smaller line from sp_i_closed_priority.
        if(!job.getPriority().equals("0")) {
            holder.tv_name.setText(job.getName());
        } else {
            // The name goes on its own line, and the closed-priority text follows on the next line
            // in small type, coloured primary.
            JSpanBuilder sb = new JSpanBuilder();
            sb.appendWithLineBreak(job.getName());
            sb.append(
                    JApplication.instance.getString(R.string.sp_i_closed_priority),
                    new ForegroundColorSpan(rh.colorPrimary),
                    new AbsoluteSizeSpan(rh.dimenSmall)
            );
            holder.tv_name.setText(sb.build());
        }

        // The trailing space separates the topic from the responsibility name that follows.
        String type = job.getTopic() + " ";
        String responsibilityName = job.getResponsibilityName();

        // The topic is bold and primary-coloured. The responsibility name below it is only
        // primary-coloured.
        ForegroundColorSpan prim = new ForegroundColorSpan(rh.colorPrimary);
        StyleSpan s1 = new StyleSpan(Typeface.BOLD);

        JSpanBuilder sb = new JSpanBuilder();
        sb.append(type, prim, s1);
        sb.appendWithSpace(responsibilityName, prim);
        holder.tv_topic.setText(sb.build());

        // The icon is chosen from the raw priority string, the same value that is compared with
        // "0" above.
        holder.iv_priority.setImageDrawable(JobIconHelper.getInstance().getDarawable(job.getPriority()));

        // The creation line is formatted from the job's created date and creator name.
        String creationInfo = JApplication.instance.getString(
                R.string.txt_creation_info,
                job.getCreatedDate(),
                job.getCreatedByName()
        );
        // New jobs get a leading asterisk on the creation line.
        if(job.isNew()) {
            creationInfo = "*" + creationInfo;
        }
        holder.tv_created.setText(creationInfo);

        String objectId = job.getObjectId();
        // An empty object id hides the view. Otherwise the id is set and the view is shown again,
        // which a recycled row needs.
        if(objectId.isEmpty()) {
            holder.tv_object_id.setVisibility(View.GONE);
        } else {
            holder.tv_object_id.setText(objectId);
            holder.tv_object_id.setVisibility(View.VISIBLE);
        }

        String description = job.getDescription();
        // The description follows the same rule: empty hides it, and anything else is shown.
        if(description.isEmpty()) {
            holder.tv_description.setVisibility(View.GONE);
        } else {
            holder.tv_description.setText(description);
            holder.tv_description.setVisibility(View.VISIBLE);
        }
    }
}
