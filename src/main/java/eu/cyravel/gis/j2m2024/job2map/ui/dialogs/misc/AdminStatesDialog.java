/*
 * Shows workspace totals for jobs, tasks, images, videos and points from AdminStatesModel,
 * optionally filtered to one user, plus a per-year breakdown for each total. After the workspace
 * loads, it observes model.loadingFinished and starts an unfiltered load. Each non-null result
 * either shows an error toast or calls fillData, then hides the loading indicator and resets the
 * LiveData to null. The first successful fillData builds the user spinner, whose selection starts
 * a new load for that user or for all users. Every fillData refreshes the five counters, and
 * tapping a counter opens a list dialog of year/value pairs taken from the model.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.misc.AdminStatesModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.List;

import org.json.JSONObject;

public class AdminStatesDialog extends JDialogFragment implements View.OnClickListener {

    /**
     * Obtained in createModel through a ViewModelProvider scoped to this fragment, so it outlives
     * configuration changes of the fragment.
     */
    private AdminStatesModel model;

    /**
     * Makes the spinner's adapter, first-item selection and listener be set up only once; later
     * loads triggered by the spinner only refresh the counters.
     */
    private boolean firstLoad=true;

    private JSpinner sp_users;
    private JTextView tv_jobs;
    private JTextView tv_tasks;
    private JTextView tv_images;
    private JTextView tv_videos;
    private JTextView tv_points;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_admin_states,container,false);
    }

    @Override
    protected void clearViews() {
        sp_users=null;
        tv_jobs=null;
        tv_tasks=null;
        tv_images=null;
        tv_videos=null;
        tv_points=null;
    }

    @Override
    protected void initViews(View view) {
        sp_users=view.findViewById(R.id.sp_users);

        tv_jobs=view.findViewById(R.id.tv_jobs);
        tv_tasks=view.findViewById(R.id.tv_tasks);
        tv_images=view.findViewById(R.id.tv_images);
        tv_videos=view.findViewById(R.id.tv_videos);
        tv_points=view.findViewById(R.id.tv_points);

        tv_jobs.setOnClickListener(this);
        tv_tasks.setOnClickListener(this);
        tv_images.setOnClickListener(this);
        tv_videos.setOnClickListener(this);
        tv_points.setOnClickListener(this);

        initToolbar(R.string.d_t_admin_states);
    }

    @Override
    protected void onWorkspaceLoaded() {
        setToolbarSubtitle(JWorkspace.getInstance().getProjectName());

        // Bound to this fragment's lifecycle, so results are delivered only while it is active.
        model.loadingFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if(result!=null){
                    if(result.isError()){
                        JToast.showToast(result.getFullErrorMessage(),false);
                    }
                    else{
                        fillData();
                    }
                    showLoading(false);
                    // Clearing the value makes the null check skip it, so a re-delivered result
                    // does not refill the views or repeat the toast.
                    model.loadingFinished.setValue(null);
                }
            }
        });

        // A null user means no user filter, as the spinner's "all" entry also passes null.
        model.loadData(null,true);

    }

    @Override
    protected void createModel() {
        model=new ViewModelProvider(this).get(AdminStatesModel.class);
    }

    private void fillData(){
        ResourceHelper rs=ResourceHelper.getInstance();

        if(firstLoad){
            firstLoad=false;

            JSpinnerAdapter.JSpinnerConfig<JSONObject>config;

            config=new JSpinnerAdapter.JSpinnerConfig<JSONObject>() {
                @Override
                public CharSequence getSelectedText(JSpinnerItem<JSONObject> item) {
                    JSONObject jsonObject=item.getContent();
                    String lastname=JSONHelper.getString(jsonObject,"lastname");
                    // A lastname equal to the text "null" is treated as absent, and the same rule
                    // is used for groupname throughout this config.
                    if(!lastname.equals("null")){
                        return JSONHelper.getString(jsonObject,"firstname")+" "+lastname;
                    }
                    return item.getText();
                }

                @Override
                public CharSequence getText(JSpinnerItem<JSONObject> item) {

                    JSONObject jsonObject=item.getContent();
                    String lastname=JSONHelper.getString(jsonObject,"lastname");
                    String groupname=JSONHelper.getString(jsonObject,"groupname");
                    String text=item.getText();//username!

                    JSpanBuilder builder =new JSpanBuilder();
                                               if(!lastname.equals("null")){
                        builder.appendWithLineBreak(JSONHelper.getString(jsonObject,"firstname")+" "+lastname);
                        if(!groupname.equals("null")){
                            // String.replace removes every "j2m_" occurrence, not only a leading
                            // one.
                            builder.appendWithSpace(groupname.replace("j2m_",""), new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenSmall));
                        }
                        builder.append("("+text+")", new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenSmall));
                    }
                    else{
                        builder.append(text);
                        if(!groupname.equals("null")){
                            builder.append(groupname.replace("j2m_",""), new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenSmall));
                        }

                    }

                    return builder.build();
                }

                @Override
                public boolean validate(JSpinnerItem<JSONObject> item, String query) {
                    query=query.toLowerCase();

                    if(item.getText().toLowerCase().contains(query)){//username
                        return true;
                    }

                    JSONObject jsonObject=item.getContent();
                    String lastname=JSONHelper.getString(jsonObject,"lastname");

                    if(!lastname.equals("null")){
                        String text=JSONHelper.getString(jsonObject,"firstname")+" "+lastname;
                        if(text.toLowerCase().contains(query)){
                            return true;
                        }
                    }

                    String groupname=JSONHelper.getString(jsonObject,"groupname");
                    if(!groupname.equals("null")){
                        return groupname.toLowerCase().contains(query);
                    }

                    return false;
                }

                @Override
                public Drawable getDrawable(JSpinnerItem<JSONObject> item) {
                    // User rows have no icon.
                    return null;
                }
            };

            // The spinner lists the model's users and selects the first one without starting
            // another load.
            sp_users.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_users,  model.getUserList(), config,false,true));
            sp_users.setSelectedObject(model.getUserList().get(0));

            sp_users.setOnItemSelectListener(new JOnItemSelectListener<JSONObject>() {
                @Override
                public void onItemSelected(View view, int position, JSpinnerItem<JSONObject> selectedItem) {

                    // The indicator stays until the observer receives the result of the load
                    // started below.
                    showLoading(true);

                    JSONObject userObject=selectedItem.getContent();
                    // An entry whose JSON has the key "all" stands for every user and reloads with
                    // no filter; any other entry filters by its item text, the username.
                    if(userObject.has("all")){
                        model.loadData(null,false);
                    }
                    else{
                        model.loadData(selectedItem.getText(),false);
                    }
                }
            });
        }

        // Runs on every successful load, so the counters always show the most recently loaded user
        // or all users.
        tv_jobs.setText(model.getTotalJobs());
        tv_tasks.setText(model.getTotalTasks());
        tv_images.setText(model.getTotalImages());
        tv_videos.setText(model.getTotalVideos());
        tv_points.setText(model.getTotalPoints());
    }

    @Override
    public void onClick(View v) {
        if(v==tv_jobs){
            if(model.canOpenJobYears()){
                openYearDialog("Jobs",model.getJobYearStates());
            }
            else{
                JToast.showToast("No details to display",false);
            }
        }
        else if(v==tv_tasks){
            if(model.canOpenTaskYears()){
                openYearDialog("Tasks",model.getTaskYearStates());
            }
            else{
                JToast.showToast("No details to display",false);
            }
        }
        else if(v==tv_images){
            if(model.canOpenImageYears()){
                openYearDialog("Images",model.getImageYearStates());
            }
            else{
                JToast.showToast("No details to display",false);
            }
        }
        else if(v==tv_videos){
            if(model.canOpenVideoYears()){
                openYearDialog("Videos",model.getVideoYearStates());
            }
            else{
                JToast.showToast("No details to display",false);
            }
        }
        else if(v==tv_points){
            if(model.canOpenPointYears()){
                openYearDialog("Points",model.getPointYearStates());
            }
            else{
                JToast.showToast("No details to display",false);
            }
        }
    }

    /**
     * Builds an alert dialog holding a vertical list of year pairs, titled e.g. "Jobs per year".
     * The loaded user is added as subtitle only when the model returns one.
     */
    private void openYearDialog(String title,List<Pair<String,String>>states){
        JAlertDialogBuilder builder=new JAlertDialogBuilder(getActivity());
        builder.setTitle(title+" per year");

        LayoutInflater inflater= LayoutInflater.from(getActivity());
        // Inflated without a parent because the dialog provides the container once setView is
        // applied.
        View view=inflater.inflate(R.layout.alertdialog_recyclerview,null,false);
        builder.setView(view);

        RecyclerView recyclerView=view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new YearAdapter(states));

        // Null for an unfiltered load, in which case the dialog has no subtitle.
        if(model.getLoadedUser()!=null){
            builder.setTitleSubtitle(model.getLoadedUser());
        }

        builder.setPositiveButton(R.string.b_close,null);
        builder.create().show();
    }

    private class YearAdapter extends RecyclerView.Adapter<YearViewHolder>{
        private final List<Pair<String,String>>list;
        /**
         * Colours come from the shared ResourceHelper instance.
         */
        ResourceHelper rs=ResourceHelper.getInstance();

        public YearAdapter(List<Pair<String,String>>list){
            this.list=list;
        }

        @NonNull
        @Override
        public YearViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new YearViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_simple_small,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull YearViewHolder holder, int position) {
            JSpanBuilder builder =new JSpanBuilder();
            Pair<String,String>pair=list.get(position);
            // Each row shows the first value and a colon in primary colour, followed by the second
            // value; e.g. pair ("2023", "12") renders as "2023: 12".
            builder.appendWithSpace(pair.first+":",new ForegroundColorSpan(rs.colorPrimary));
            builder.appendWithLineBreak(pair.second);
            holder.textView.setText(builder.build());
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    private class YearViewHolder extends RecyclerView.ViewHolder{

        TextView textView;

        public YearViewHolder(@NonNull View itemView) {
            super(itemView);
            textView=itemView.findViewById(R.id.textView);
        }
    }

}
