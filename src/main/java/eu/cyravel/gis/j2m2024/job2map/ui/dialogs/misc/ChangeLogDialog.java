/*
 * Shows a change history as a vertical list of text entries, at most one per change record.
 * createModel hands the component from the fragment arguments to a ChangeLogModel.
 * onWorkspaceLoaded then observes the model's loadingFinished result before it calls loadData, so
 * a result posted during loading is still seen. On success the list of JSON records goes to
 * createViews, which builds one text view per record and has inflateTextView fill it. The model's
 * service string ("job", "task", "image", "video" or "point") and each record's "columnname"
 * choose a localized message, followed by the user's name, with the action date as the entry's
 * title.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.ChangeLogModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.List;

import org.json.JSONObject;

public class ChangeLogDialog extends JDialogFragment{
    /**
     * Container that receives the entries; it is set in initViews and nulled in clearViews, so
     * createViews relies on the view existing when a result arrives.
     */
    private LinearLayout linearLayout;
    /**
     * Assigned in createModel and read by onWorkspaceLoaded, createViews and inflateTextView, so
     * createModel must have run before the workspace callback.
     */
    private ChangeLogModel model;
    /**
     * One static LayoutParams object is given to every entry created by every instance of this
     * dialog, so the margins set in createViews apply to all views that hold it.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain R.id.ll_content, which initViews looks up as the entry
        // container.
        View v = inflater.inflate(R.layout.dialog_elementinfo, container, false);
        return v;
    }

    @Override
    protected void clearViews() {
        // After this the container is null until initViews runs again on a new view.
        linearLayout = null;
    }

    @Override
    protected void initViews(View view) {
        linearLayout = view.findViewById(R.id.ll_content);
        // Sets the toolbar title to the change log string.
        initToolbar(R.string.d_t_change_log);
    }


    @Override
    protected void onWorkspaceLoaded() {
        // The fragment is the lifecycle owner, so results are delivered only while it is active.
        model.loadingFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                // A null value means no pending result; the reset below sets null and fires this
                // observer again, and this check ignores that call.
                if(result != null) {
                    // The loading indicator is hidden for both error and success.
                    showLoading(false);
                    if(result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                    }else {
                        // On success the result object is cast without a check to a list of JSON
                        // records.
                        createViews((List<JSONObject>) result.getResultObject());
                    }
                    // Clearing the value stops LiveData from delivering the same result again, for
                    // example when the observer becomes active once more, which would otherwise
                    // add the entries twice.
                    model.loadingFinished.setValue(null);
                }
            }
        });
        // Loading starts only after the observer is in place.
        model.loadData();
    }

    private void createViews(List<JSONObject> jsonObject) {
        ResourceHelper rh = ResourceHelper.getInstance();
        Resources r = getResources();
        // Converts density-independent units to pixels and truncates the result: at density 2.0,
        // 24 dp becomes 48 px and the 8 dp below becomes 16 px.
        int marginInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int marginInDpSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        ((LinearLayout.LayoutParams)layoutParams).setMargins(marginInDp, marginInDpSmall, marginInDp, 0);
        // The service string is read once and picks the branch in inflateTextView for every
        // record.
        String setting = model.getService();
        // The workspace flag decides whether job and task reassignment rows are shown for image,
        // video and point records.
        boolean j2m = JWorkspace.getInstance().useJob2Map();

        // An empty list adds nothing, which leaves the container empty.
        for (JSONObject j : jsonObject){
            JTextView myTextView = new JTextView(getActivity());
            myTextView.setLayoutParams(layoutParams);
            // The view is added only when inflateTextView returns true; a rejected view is
            // discarded.
            if (inflateTextView(j, myTextView, rh, setting, j2m)) {
                linearLayout.addView(myTextView);
            }
        }
    }

    /**
     * Builds the message, the user line and the title for one record. It returns false only for
     * "job_changed" or "task_changed" rows of image, video and point records when the workspace
     * flag is off. Every other path returns true, including a service string that matches no
     * branch, in which case the view is added with no title or text set.
     */
    private boolean inflateTextView(JSONObject j, JTextView myTextView, ResourceHelper resourceHelper, String setting, boolean j2m){
        // Throughout, "val" holds the old value and "val1" the new one, and the text "null" marks
        // an empty side.
        String column = JSONHelper.getString(j,"columnname");
        JSpanBuilder text = new JSpanBuilder();

        // Job records. A column that matches no named case falls to the generic message, which
        // shows the raw column name.
        if(setting.equals("job")){

            if (column.equals("name")){
                text.append(getString(R.string.cl_name, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("topic")){
                text.append(getString(R.string.cl_topic, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("priority")){
                // For jobs only the new value counts: "0" means closed and any other value means
                // opened, whatever the old value was.
                if (JSONHelper.getString(j, "val1").equals("0")){
                    text.append(getString(R.string.cl_job_closed));
                }else{
                    text.append(getString(R.string.cl_job_opened));
                }
            }else if (column.equals("geom_pt")){
                text.append(getString(R.string.cl_job_point));
            }else if (column.equals("geom_po")){
                String oldGeom = JSONHelper.getString(j, "val");
                String newGeom = JSONHelper.getString(j, "val1");
                // The old side is checked first, so a row with both sides "null" is reported as an
                // added area.
                if(oldGeom.equals("null")) {
                    text.append(getString(R.string.cl_job_area_added));
                }else if(newGeom.equals("null")) {
                    text.append(getString(R.string.cl_job_area_removed));
                }else {
                    text.append(getString(R.string.cl_job_area));
                }
            }else if (column.equals("responsible")){
                text.append(getString(R.string.cl_responsibility, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("task_created")){
                text.append(getString(R.string.cl_job_task_created, JSONHelper.getString(j, "val")));
            }else if (column.equals("task_deleted")){
                text.append(getString(R.string.cl_job_task_deleted, JSONHelper.getString(j, "val")));
            }else if (column.equals("task_moved_to")){
                text.append(getString(R.string.cl_job_task_moved_to, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("task_moved_away")){
                text.append(getString(R.string.cl_job_task_added_from,  JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("created")) {
                text.appendWithSpace(getString(R.string.cl_job_created));
            }else {
                text.appendWithSpace(getString(R.string.cl_else_change, column));
            }

            // Appending an empty string with a line break puts the user details on their own line
            // below the change message.
            text.appendWithLineBreak("");
            // Without a full name only the user name is shown in the small size. Otherwise the
            // result reads, for example, "A B (ab)", with the parenthesised user name in gray and
            // both parts small.
            if (JSONHelper.getString(j,"full_name").equals("null")){
                text.append(JSONHelper.getString(j,"user_name"), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
            }else{
                text.appendWithSpace(JSONHelper.getString(j,"full_name"), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
                text.appendWithSpace("(" + JSONHelper.getString(j,"user_name") + ")", new ForegroundColorSpan(resourceHelper.colorGray), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
            }

            // The entry title is the action date, converted by JDataTypeHelper into a local date
            // string.
            myTextView.setTitel(JDataTypeHelper.getLocalDateStringFromJ2M(JSONHelper.getString(j,"action_date")));
            myTextView.setText(text.build());

        }else if(setting.equals("task")){
            // Task records use the same layout as jobs but have their own column names.
            if (column.equals("name")){
                text.append(getString(R.string.cl_name, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("type")){
                text.append(getString(R.string.cl_type, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("priority")){
                String newValue = JSONHelper.getString(j, "val1");
                String oldValue = JSONHelper.getString(j, "val");
                // The closed check comes first: "2" to "0" reports closed with "2", "0" to "3"
                // reports opened with "3", and "0" to "0" counts as closed. Other pairs are mapped
                // to labels, so "1" to "2" shows the low and normal priority strings.
                if (newValue.equals("0")){
                    text.append(getString(R.string.cl_task_closed, oldValue));
                }else if (oldValue.equals("0")){
                    text.append(getString(R.string.cl_task_opened, newValue));
                }else {
                    text.append(getString(R.string.cl_priority, getPriorityString(oldValue), getPriorityString(newValue)));
                }
            }else if (column.equals("geom")){
                String oldGeom = JSONHelper.getString(j, "val");
                String newGeom = JSONHelper.getString(j, "val1");
                if(oldGeom.equals("null")) {
                    text.append(getString(R.string.cl_task_point_added));
                }else if(newGeom.equals("null")) {
                    text.append(getString(R.string.cl_task_point_removed));
                }else {
                    text.append(getString(R.string.cl_task_point));
                }
            }else if (column.equals("responsible")){
                text.append(getString(R.string.cl_responsibility, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("job_changed")){
                text.append(getString(R.string.cl_task_moved_job, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("due_date")){
                // Here "val" is read into newValue and "val1" into oldValue. If "val" is "null",
                // the added message shows the date from "val1". If "val1" is "null", the removed
                // message shows the date from "val". Otherwise both dates appear, with "val"
                // first.
                String newValue = JSONHelper.getString(j, "val");
                String oldValue = JSONHelper.getString(j, "val1");
                if(newValue.equals("null")) {
                    text.append(getString(R.string.cl_due_date_added, JDataTypeHelper.getLocalDateStringFromJ2M(oldValue)));
                }else if(oldValue.equals("null")) {
                    text.append(getString(R.string.cl_due_date_removed, JDataTypeHelper.getLocalDateStringFromJ2M(newValue)));
                }else {
                    text.append(getString(R.string.cl_due_date, JDataTypeHelper.getLocalDateStringFromJ2M(newValue), JDataTypeHelper.getLocalDateStringFromJ2M(oldValue)));
                }
            }else if (column.equals("progres")){
                // A percent sign is appended to each side, so "20" and "50" become "20%" and
                // "50%".
                text.append(getString(R.string.cl_progress, JSONHelper.getString(j, "val") + "%", JSONHelper.getString(j, "val1") + "%") );
            }else if (column.equals("created")) {
                text.appendWithSpace(getString(R.string.cl_task_created));
            }else {
                text.appendWithSpace(getString(R.string.cl_else_change, column));
            }

            text.appendWithLineBreak("");
            if (JSONHelper.getString(j,"full_name").equals("null")){
                text.append(JSONHelper.getString(j,"user_name"), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
            }else{
                text.appendWithSpace(JSONHelper.getString(j,"full_name"), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
                text.appendWithSpace("(" + JSONHelper.getString(j,"user_name") + ")", new ForegroundColorSpan(resourceHelper.colorGray), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
            }

            myTextView.setTitel(JDataTypeHelper.getLocalDateStringFromJ2M(JSONHelper.getString(j,"action_date")));
            myTextView.setText(text.build());

        }else if(setting.equals("image")){
            if (column.equals("category")){
                text.append(getString(R.string.cl_category, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("image_point")){
                text.append(getString(R.string.cl_geometry));
            }else if (column.equals("rotation")){
                text.append(getString(R.string.cl_rotation, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("level")){
                text.append(getString(R.string.cl_level, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("job_changed")){
                // Outside this mode the row is rejected before any text is built, so createViews
                // drops it.
                if (!j2m)
                    return false;
                String newValue = JSONHelper.getString(j, "val1");
                String oldValue = JSONHelper.getString(j, "val");
                // For job reassignment, "global_job" marks the side without a job: as the old side
                // it means added to a job, as the new side it means removed, and otherwise the
                // image moved between the two named jobs.
                if (oldValue.equals("global_job")) {
                    text.append(getString(R.string.cl_image_added_job, newValue));
                } else if (newValue.equals("global_job")) {
                    text.append(getString(R.string.cl_image_removed_job, oldValue));
                }else{
                    text.append(getString(R.string.cl_image_moved_job, oldValue, newValue));
                }
            }else if (column.equals("task_changed")){
                if (!j2m)
                    return false;
                String newValue = JSONHelper.getString(j, "val1");
                String oldValue = JSONHelper.getString(j, "val");
                // Task reassignment uses the text "null" for the side without a task, unlike the
                // job case above.
                if (oldValue.equals("null")) {
                    text.append(getString(R.string.cl_image_added_task, newValue));
                } else if (newValue.equals("null")) {
                    text.append(getString(R.string.cl_image_removed_task, oldValue));
                }else {
                    text.append(getString(R.string.cl_image_moved_task, oldValue, newValue));
                }
            }else if (column.equals("created")) {
                text.appendWithSpace(getString(R.string.cl_image_created));
            }else {
                text.appendWithSpace(getString(R.string.cl_else_change, column));
            }

            text.appendWithLineBreak("");
            if (JSONHelper.getString(j,"full_name").equals("null")){
                text.append(JSONHelper.getString(j,"user_name"), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
            }else{
                text.appendWithSpace(JSONHelper.getString(j,"full_name"), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
                text.appendWithSpace("(" + JSONHelper.getString(j,"user_name") + ")", new ForegroundColorSpan(resourceHelper.colorGray), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
            }

            myTextView.setTitel(JDataTypeHelper.getLocalDateStringFromJ2M(JSONHelper.getString(j,"action_date")));
            myTextView.setText(text.build());
        }
        else if(setting.equals("video")){
            if (column.equals("category")){
                text.append(getString(R.string.cl_category, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("video_point")){
                text.append(getString(R.string.cl_geometry));
            }else if (column.equals("level")){
                text.append(getString(R.string.cl_level, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("job_changed")){
                // As for images, reassignment rows are rejected when the workspace flag is off.
                if (!j2m)
                    return false;
                String newValue = JSONHelper.getString(j, "val1");
                String oldValue = JSONHelper.getString(j, "val");
                // The same "global_job" convention decides between added, removed and moved for
                // videos.
                if (oldValue.equals("global_job")) {
                    text.append(getString(R.string.cl_video_added_job, newValue));
                } else if (newValue.equals("global_job")) {
                    text.append(getString(R.string.cl_video_removed_job, oldValue));
                }else{
                    text.append(getString(R.string.cl_video_moved_job, oldValue, newValue));
                }
            }else if (column.equals("task_changed")){
                if (!j2m)
                    return false;
                String newValue = JSONHelper.getString(j, "val1");
                String oldValue = JSONHelper.getString(j, "val");
                if (oldValue.equals("null")) {
                    text.append(getString(R.string.cl_video_added_task, newValue));
                } else if (newValue.equals("null")) {
                    text.append(getString(R.string.cl_video_removed_task, oldValue));
                }else {
                    text.append(getString(R.string.cl_video_moved_task, oldValue, newValue));
                }
            }else if (column.equals("created")) {
                text.appendWithSpace(getString(R.string.cl_video_created));
            }else {
                text.appendWithSpace(getString(R.string.cl_else_change, column));
            }

            text.appendWithLineBreak("");
            if (JSONHelper.getString(j,"full_name").equals("null")){
                text.append(JSONHelper.getString(j,"user_name"), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
            }else{
                text.appendWithSpace(JSONHelper.getString(j,"full_name"), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
                text.appendWithSpace("(" + JSONHelper.getString(j,"user_name") + ")", new ForegroundColorSpan(resourceHelper.colorGray), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
            }

            myTextView.setTitel(JDataTypeHelper.getLocalDateStringFromJ2M(JSONHelper.getString(j,"action_date")));
            myTextView.setText(text.build());
        }
        else if(setting.equals("point")){

            if (column.equals("category")){
                text.append(getString(R.string.cl_category, JSONHelper.getString(j, "val"), JSONHelper.getString(j, "val1")));
            }else if (column.equals("point_point")){
                text.append(getString(R.string.cl_geometry));
            }else if (column.equals("job_changed")){
                // Reassignment rows are rejected here as well when the workspace flag is off.
                if (!j2m)
                    return false;
                String newValue = JSONHelper.getString(j, "val1");
                String oldValue = JSONHelper.getString(j, "val");
                if (oldValue.equals("global_job")) {
                    text.append(getString(R.string.cl_point_added_job, newValue));
                } else if (newValue.equals("global_job")) {
                    text.append(getString(R.string.cl_point_removed_job, oldValue));
                }else{
                    text.append(getString(R.string.cl_point_moved_job, oldValue, newValue));
                }
            }else if (column.equals("task_changed")){
                if (!j2m)
                    return false;
                String newValue = JSONHelper.getString(j, "val1");
                String oldValue = JSONHelper.getString(j, "val");
                // An old side of "null" means added to a task and a new side of "null" means
                // removed; it is checked old first, so a row with both sides "null" counts as
                // added.
                if (oldValue.equals("null")) {
                    text.append(getString(R.string.cl_point_added_task, newValue));
                } else if (newValue.equals("null")) {
                    text.append(getString(R.string.cl_point_removed_task, oldValue));
                }else {
                    text.append(getString(R.string.cl_point_moved_task, oldValue, newValue));
                }
            }else if (column.equals("created")) {
                text.appendWithSpace(getString(R.string.cl_point_created));
            }else {
                text.appendWithSpace(getString(R.string.cl_else_change, column));
            }

            text.appendWithLineBreak("");
            if (JSONHelper.getString(j,"full_name").equals("null")){
                text.append(JSONHelper.getString(j,"user_name"), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
            }else{
                text.appendWithSpace(JSONHelper.getString(j,"full_name"), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
                text.appendWithSpace("(" + JSONHelper.getString(j,"user_name") + ")", new ForegroundColorSpan(resourceHelper.colorGray), new AbsoluteSizeSpan(resourceHelper.dimenSmall));
            }

            myTextView.setTitel(JDataTypeHelper.getLocalDateStringFromJ2M(JSONHelper.getString(j,"action_date")));
            myTextView.setText(text.build());
        }
        // Every path that gets this far keeps its view, whether or not a branch filled it.
        return true;
    }

    @Override
    protected void createModel() {
        // The model is built only when no state has been saved and arguments are still present.
        if(!isStateSaved() && getArguments() != null) {
            model = new ViewModelProvider(this).get(ChangeLogModel.class);
            // The fragment itself scopes the ViewModel, and the component is read from the
            // "JCOMPONENT" argument and cast to JComponent.
            model.init((JComponent) getArguments().getSerializable("JCOMPONENT"));
            // The arguments are cleared once they have been handed to the model, so a view
            // created again for the same dialog keeps the model it already has. A saved state
            // skips the whole block.
            setArguments(null);
        }
    }

    /**
     * Maps the priority codes "0" to "4" to their labels, from closed through low, normal and high
     * to danger; any other value gives an empty label.
     */
    private String getPriorityString(String priority){
        return switch (priority) {
            case "0" -> getString(R.string.sp_i_closed_priority);
            case "1" -> getString(R.string.sp_i_low_priority);
            case "2" -> getString(R.string.sp_i_normal_priority);
            case "3" -> getString(R.string.sp_i_high_priority);
            case "4" -> getString(R.string.sp_i_danger_priority);
            default -> "";
        };
    }

}
