/*
 * Lists the workspace configurations of a project chosen in a spinner, with swipe-to-remove on
 * eligible rows. onWorkspaceLoaded sets the toolbar subtitle, registers two observers and calls
 * model.loadData(workspaceModel). When loadingFinished fires, loadAttributes fills the project
 * spinner and the config list of the selected project is requested. When loadListFinished fires, a
 * fresh WorkspaceAdaper is attached. The adapter reads model.getWorkspaceList() and formats each
 * row by mode, owner, name and description. It enables swiping per row according to project, owner
 * and current configuration.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.workspaces.WorkspaceImportModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ListHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.List;

public class WorkspaceManagerFragment extends JFragment {
	private RecyclerView recyclerView;
	private JSpinner sp_project;
	private WorkspaceImportModel model;
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_workspaceimport, container, false);
	}

	@Override
	protected void clearViews() {
		this.recyclerView = null;
		this.sp_project = null;
	}
	
	@Override
	protected void initViews(View v) {
		this.recyclerView = v.findViewById(R.id.recyclerView);
		LinearLayoutManager llm = new LinearLayoutManager(this.getActivity());
		this.recyclerView.setLayoutManager(llm);
		this.sp_project = v.findViewById(R.id.sp_project);
		initToolbar(R.string.d_t_workspaces);
	}

	@Override
	protected void onWorkspaceLoaded() {
		String projectName = JWorkspace.getInstance().getJUser().getCurrentProjectName();
		// The name must contain "_pro_" because vals[1] is read directly. For example,
		// "Alpha_pro_North" shows "Alpha" followed by a space and "North" in white.
		String[] vals = projectName.split("_pro_");
		JSpanBuilder spanBuilder = new JSpanBuilder();
		spanBuilder.appendWithSpace(vals[0]);
		spanBuilder.append(vals[1], new ForegroundColorSpan(Color.WHITE));
		this.setToolbarSubtitle(spanBuilder.build());
		// Reset to false after handling so a re-delivered true value does not rebuild the list
		// again.
		this.model.loadListFinished.observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean aBoolean) {
				if(aBoolean) {
					showLoading(false);
					inflateList();
					model.loadListFinished.setValue(false);
				}
			}
		});
		// loadAttributes must run before the next line, because loadConfigList reads the spinner
		// selection that loadAttributes sets.
		this.model.loadingFinished.observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean aBoolean) {
				if(aBoolean) {
					model.loadingFinished.setValue(false);
					loadAttributes();
					model.loadConfigList((JProject) sp_project.getSelectedItem().getContent());
				}
			}
		});
		this.model.loadData(workspaceModel);
	}
	
	private void inflateList() {
		// A new adapter is built for each finished list load, so the values it captures reflect
		// the state at that moment.
		WorkspaceManagerFragment.WorkspaceAdaper adapter = new WorkspaceManagerFragment.WorkspaceAdaper();
		this.recyclerView.setAdapter(adapter);
	}
	
	private void loadAttributes() {
		List<JSpinnerItem<JProject>> projectItems= this.workspaceModel.getProjectPickList();
		JSpinnerAdapter<JProject> adapter = JSpinnerAdapter.getProjectAdapter(getActivity(), projectItems);
		this.sp_project.setAdapter(adapter);
		// Preselects the current project's item, looked up by name through ListHelper.
		JSpinnerItem<JProject> proj = ListHelper.getProjectSpinnerItem(projectItems, JWorkspace.getInstance().getProjectName());
		this.sp_project.setSelectedObject(proj);
		// Each selection shows the loading overlay and reloads the config list. Completion returns
		// through the loadListFinished observer, which hides the overlay and rebuilds the adapter.
		this.sp_project.setOnItemSelectListener(new JOnItemSelectListener() {
			@Override
			public void onItemSelected(View v, int position, JSpinnerItem selectedItem) {
				showLoading(true);
				model.loadConfigList((JProject) sp_project.getSelectedItem().getContent());
			}
		});
	}
	
	private class WorkspaceAdaper extends RecyclerSwipeAdapter<WorkspaceViewHolder> {
		private final ResourceHelper rs = ResourceHelper.getInstance();
		/**
		 * These values are captured once per adapter and used by every bind to mark the current
		 * configuration and decide ownership and swipe rules.
		 */
		private final String currentConfigUuid = JWorkspace.getInstance().getJUser().getCurrentProject().getConfigUuid();
		private final String email = JWorkspace.getInstance().getJUser().getEmail();
		private final String currentProjectName = JWorkspace.getInstance().getProjectName();
		
		@NonNull
		@Override
		public WorkspaceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new WorkspaceViewHolder(getLayoutInflater().inflate(R.layout.item_workspace_reveal, parent, false));
		}
		
		@Override
		public void onBindViewHolder(WorkspaceViewHolder viewHolder, final int position) {
			// Both this and getItemCount read model.getWorkspaceList(), so positions index the
			// same list.
			final JWorkspaceContainer jWorkspace = model.getWorkspaceList().get(position);
			int color = rs.colorPrimary;
			// The current configuration's name is drawn in the accent color, and all others in the
			// primary color.
			if(this.currentConfigUuid.equals(jWorkspace.getUuid())) {
				color = rs.colorAccent;
			}
			JSpanBuilder spanBuilder = new JSpanBuilder();
			// OFFLINE shows "offline". ONLINE shows "online", followed by the owner's full name
			// when the email differs from the user's. Any other mode shows "offline/online".
			if(jWorkspace.getMode() == JWorkspaceContainer.Mode.OFFLINE) {
				spanBuilder.appendWithLineBreak(getString(R.string.offline), new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenSmall));
			} else {
				if (jWorkspace.getMode() == JWorkspaceContainer.Mode.ONLINE) {
					if (!jWorkspace.getEmail().equals(email)) {
						spanBuilder.appendWithSpace(getString(R.string.online), new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenSmall));
						spanBuilder.appendWithLineBreak(jWorkspace.getFullName(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
					} else {
						spanBuilder.appendWithLineBreak(getString(R.string.online), new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenSmall));
					}
				} else {
					spanBuilder.append(getString(R.string.offline), new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenSmall));
					spanBuilder.append("/", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));
					spanBuilder.appendWithLineBreak(getString(R.string.online), new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenSmall));
				}
			}
			spanBuilder.appendWithLineBreak(jWorkspace.getName(), new ForegroundColorSpan(color), new StyleSpan(Typeface.BOLD));
			spanBuilder.append(jWorkspace.getDescription(), new AbsoluteSizeSpan(rs.dimenSmall));
			viewHolder.textView.setText(spanBuilder.build());
			viewHolder.iv_menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openContextMenu(jWorkspace, viewHolder.iv_menu);
				}
			});
			// Swipe is disabled for another project's or another owner's configurations. For the
			// user's own OFFLINE configuration, it is enabled unless its uuid is the current one.
			// Other modes stay enabled. For example, the user's offline copy of the current config
			// cannot be swiped.
			boolean openUp = true;
			if(!jWorkspace.getProjectName().equals(currentProjectName)) {
				openUp = false;
				viewHolder.swipeLayout.setSwipeEnabled(openUp);
			} else if(!jWorkspace.getEmail().equals(email)) {
				openUp = false;
				viewHolder.swipeLayout.setSwipeEnabled(openUp);
			} else {
				if(jWorkspace.getMode() == JWorkspaceContainer.Mode.OFFLINE) {
					openUp = !jWorkspace.getUuid().equals(currentConfigUuid);
					viewHolder.swipeLayout.setSwipeEnabled(openUp);
				} else {
					viewHolder.swipeLayout.setSwipeEnabled(openUp);
				}
			}
			// Recycled holders keep old listeners, so the remove listener is cleared when swipe is
			// off. A row that cannot swipe then never triggers a delete meant for another row.
			if(viewHolder.swipeLayout.isSwipeEnabled()) {
				viewHolder.rl_remove.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						openDeleteDialog(jWorkspace);
					}
				});
			} else {
				viewHolder.rl_remove.setOnClickListener(null);
			}
			// Lets the swipe library's item manager track this position's open or closed state
			// across recycling.
			mItemManger.bindView(viewHolder.itemView, position);
		}
		
		@Override
		public int getItemCount() {
			return model.getWorkspaceList().size();
		}
		
		private void openContextMenu(final JWorkspaceContainer jWorkspace, View iv) {
		}
		
		@Override
		public int getSwipeLayoutResourceId(int position) {
			// Must match the id the view holder looks up, so the item manager finds each row's
			// SwipeLayout.
			return R.id.swipe_layout;
		}
		
		private void openImportDialog(final JWorkspaceContainer jWorkspace) {
		}
		
		private void openExportDialog(final JWorkspaceContainer container) {
		}
		
		private void openDeleteDialog(final JWorkspaceContainer container) {
		}
	}
	
	private class WorkspaceViewHolder extends RecyclerView.ViewHolder {
		SwipeLayout swipeLayout;
		RelativeLayout rl_remove;
		TextView textView;
		CardView cv_item;
		private final ImageView iv_menu;
		
		public WorkspaceViewHolder(View itemView) {
			super(itemView);
			swipeLayout = itemView.findViewById(R.id.swipe_layout);
			rl_remove = itemView.findViewById(R.id.rl_remove);
			textView = itemView.findViewById(R.id.textView);
			cv_item = itemView.findViewById(R.id.cv_item);
			iv_menu = itemView.findViewById(R.id.iv_menu);
		}
	}
	
	@Override
	protected void createModel() {
		this.model = new ViewModelProvider(this).get(WorkspaceImportModel.class);
	}
	
	@Override
	public void onCustomBackPressed() {
		// Back simply pops this screen; nothing is saved here.
		requireActivity().getSupportFragmentManager().popBackStack();
	}
}
