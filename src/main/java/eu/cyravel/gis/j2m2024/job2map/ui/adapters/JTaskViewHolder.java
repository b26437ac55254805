/*
 * Holds the views of one task row and fills them from a JTask. fillHolder builds two pieces of
 * styled text with JSpanBuilder. The name text carries the name and a priority label, and for any
 * priority other than "0" it also carries a progress percentage and the due date. The type text
 * carries the type, the responsibility name and the job name. It also sets the priority icon and a
 * creation line that is starred for new tasks. The object id and description views are shown or
 * hidden by whether their value is empty.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters;

import android.graphics.Color;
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
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;

public class JTaskViewHolder extends RecyclerView.ViewHolder {

    public SwipeLayout     swipeLayout;
    public RelativeLayout  rl_remove;
    public CardView        cv_item;
    public TextView        tv_layer_name;
    public TextView        tv_name;
    public TextView        tv_object_id;
    public TextView        tv_type;
    public TextView        tv_description;
    public TextView        tv_created;
    public ImageView iv_priority;


    public JTaskViewHolder(View itemView) {
        super(itemView);
        swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
        rl_remove = (RelativeLayout) itemView.findViewById(R.id.rl_remove);
        cv_item = (CardView) itemView.findViewById(R.id.cv_item);
        tv_layer_name = (TextView) itemView.findViewById(R.id.tv_layer_name);
        iv_priority = (ImageView) itemView.findViewById(R.id.iv_priority);

        tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        tv_object_id = (TextView) itemView.findViewById(R.id.tv_object_id);
        tv_type = (TextView) itemView.findViewById(R.id.tv_type);
        tv_description = (TextView) itemView.findViewById(R.id.tv_description);
        tv_created = (TextView) itemView.findViewById(R.id.tv_created);
    }

    public static void fillHolder(JTaskViewHolder holder, JTask task){
        // Set on every bind because the same holder is reused for editable and read-only tasks.
        holder.swipeLayout.setSwipeEnabled(task.isEditable());
        ResourceHelper resourceHelper = ResourceHelper.getInstance();
        JSpanBuilder span = new JSpanBuilder();
        span.appendWithLineBreak(task.getName());
        // Priority
        String priority = task.getPriority();
        // Priority is a string code, "0" to "4", and must not be null or equals throws. Any other
        // value, say "7", appends no label, yet it still gets progress and the due date, since the
        // check below only excludes "0".
        if (priority.equals("0")) {
            span.append(JApplication.instance.getString(R.string.sp_i_closed_priority),
                    new ForegroundColorSpan(resourceHelper.colorPrimary),
                    new AbsoluteSizeSpan(resourceHelper.dimenSmall));
        } else if (priority.equals("1")) {
            span.append(JApplication.instance.getString(R.string.sp_i_low_priority),
                    new ForegroundColorSpan(resourceHelper.colorPrimary),
                    new AbsoluteSizeSpan(resourceHelper.dimenSmall));
        } else if (priority.equals("2")) {
            span.append(JApplication.instance.getString(R.string.sp_i_normal_priority),
                    new ForegroundColorSpan(resourceHelper.colorPrimary),
                    new AbsoluteSizeSpan(resourceHelper.dimenSmall));
        } else if (priority.equals("3")) {
            span.append(JApplication.instance.getString(R.string.sp_i_high_priority),
                    new ForegroundColorSpan(resourceHelper.colorPrimary),
                    new AbsoluteSizeSpan(resourceHelper.dimenSmall));
        } else if (priority.equals("4")) {
            span.append(JApplication.instance.getString(R.string.sp_i_danger_priority),
                    new ForegroundColorSpan(resourceHelper.colorPrimary),
                    new AbsoluteSizeSpan(resourceHelper.dimenSmall));
        }
        // "0" is the closed priority, so closed tasks show neither progress nor due date. For a
        // progress string of 40 this appends " (40 %)" right after the priority label.
        if (!priority.equals("0")) { // not closed
            // Progress
            span.append(" (" + task.getProgressString() + " %)",
                    new ForegroundColorSpan(resourceHelper.colorPrimary),
                    new AbsoluteSizeSpan(resourceHelper.dimenSmall));
            // due date
            String dueDate = task.getDueDate();
            // An empty due date adds neither the extra line nor any text.
            if (!dueDate.isEmpty()) {
                // An empty string with a line break only serves to start the due date on its own
                // line.
                span.appendWithLineBreak("");
                // A critical due date is drawn red. Other dates keep the default text colour and
                // only take the small size.
                if (task.isCriticalDueDate()) {
                    span.append(dueDate,
                            new ForegroundColorSpan(Color.RED),
                            new AbsoluteSizeSpan(resourceHelper.dimenSmall));
                } else {
                    span.append(dueDate, new AbsoluteSizeSpan(resourceHelper.dimenSmall));
                }
            }
        }
        holder.tv_name.setText(span.build());
        JSpanBuilder spanType = new JSpanBuilder();
        spanType.appendWithLineBreak(task.getType(),
                new ForegroundColorSpan(resourceHelper.colorPrimary),
                new StyleSpan(Typeface.BOLD));
        // The responsibility name follows the bold type line in gray. The job label starts with
        // its own "\n", so the job name lands on a further line.
        spanType.append(task.getResponsibilityName(), new ForegroundColorSpan(resourceHelper.colorGray));
        // Job
        spanType.appendWithSpace("\nJob: ", new ForegroundColorSpan(resourceHelper.colorAccent),
                new AbsoluteSizeSpan(resourceHelper.dimenSmall));
        spanType.append(task.getJobName(), new ForegroundColorSpan(resourceHelper.colorPrimary),
                new AbsoluteSizeSpan(resourceHelper.dimenSmall));
        holder.tv_type.setText(spanType.build());
        /// icon
        holder.iv_priority.setImageDrawable(TaskIconHelper.getInstance().getDarawable(task.getPriority()));
        /// created DateTime and by User
        String createdAt =  JApplication.instance.getString(R.string.txt_creation_info,
                task.getCreatedDate(),
                task.getCreatedByName());

        // The leading "*" is the only mark in the row that a task is new.
        if (task.isNew()) {
            createdAt = "*" + createdAt;
        }
        holder.tv_created.setText(createdAt);
        // Object_Id
        String  objectID = task.getObjectId();
        // Visibility is set in both branches because a recycled holder may still have the view
        // hidden from an earlier task.
        if(objectID.isEmpty()){
            holder.tv_object_id.setVisibility(View.GONE);
        } else {
            holder.tv_object_id.setText(objectID);
            holder.tv_object_id.setVisibility(View.VISIBLE);
        }
        // description
        String description = task.getDescription();
        // Same show-or-hide rule as the object id, for the same recycling reason.
        if(description.isEmpty()){
            holder.tv_description.setVisibility(View.GONE);
        } else {
            holder.tv_description.setText(description);
            holder.tv_description.setVisibility(View.VISIBLE);
        }
    }
}
