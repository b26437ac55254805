/*
 * Builds an app settings screen in code and keeps it in step with AppSettingsModel. initViews
 * creates the rows inside ll_content, and onWorkspaceLoaded registers LiveData observers and then
 * calls loadData. When loading finishes, loadAttributes fills adapters, selections, cache titles
 * and device info, and may open an update dialog that enqueues UpdateWorker. On back press the
 * choices are written to CurrentUser and the model saves; once saving finishes, the locale is
 * applied, the fragment is popped and the activity is recreated if the language changed. The
 * observers and menu callbacks use model, so createModel must have run before they fire.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.yariksoffice.lingver.Lingver;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.UpdateWorker;
import eu.cyravel.gis.j2m2024.job2map.data.models.settings.AppSettingsModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JNotificationHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSettingsFragment extends JFragment {

	/**
	 * One LayoutParams instance, static and so shared by every instance of this fragment, is
	 * applied to every top-level row by addView. initViews overwrites its margins on each call.
	 */
	private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	// available memory (bytes) below which a low memory warning is shown
	private static final long LOW_MEM_THRESHOLD = 492830720L;

	/**
	 * Container that receives each top-level row through addView.
	 */
	private LinearLayout ll_content;
	private LinearLayout linearLayout;
	private JSpinner sp_video_cache,sp_image_cache,sp_days,sp_language;
	private JTextView tv_android, tv_job2map, tv_user, tv_memory, tv_diskspace;
	private JCheckboxSpinner sp_projects;
	private JCheckbox cb_open_camera;

	private AppSettingsModel model;

	/**
	 * initViews expects this layout to contain views with the ids linearLayout and ll_content.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		return inflater.inflate(R.layout.dialog_elementinfo, group, false);
	}

	/**
	 * Drops every view reference created in initViews; model is the only field kept.
	 */
	@Override
	protected void clearViews() {
		ll_content = null;
		linearLayout = null;
		sp_video_cache  = null;
		sp_projects = null;
		sp_image_cache = null;
		sp_days = null;
		tv_android = null;
		tv_job2map  = null;
		tv_user = null;
		tv_memory = null;
		tv_diskspace = null;
		sp_language = null;
		cb_open_camera = null;
	}

	@Override
	protected void initViews(View view) {
		linearLayout = view.findViewById(R.id.linearLayout);
		ll_content = view.findViewById(R.id.ll_content);

		Resources r = getResources();
		// Converts dp to pixels for the current density, truncating. For example, at density 2.0,
		// 24dp becomes 48px and 8dp becomes 16px.
		int leftrightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, r.getDisplayMetrics()));
		int topBottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, r.getDisplayMetrics()));

		((LinearLayout.LayoutParams)layoutParams).setMargins(leftrightMargin,topBottomMargin, leftrightMargin,0);

		// Rows appear in ll_content in the order addView is called: projects, language, the
		// optional camera checkbox, the cache group, then the info group.
		sp_projects = new JCheckboxSpinner(getContext());
		sp_projects.setTitle(R.string.v_st_enable_projects);
		addView(sp_projects);

		sp_language = new JSpinner(getContext());
		sp_language.setTitle(getString(R.string.v_t_language));
		// The checkbox on this spinner decides whether a fixed language is used; unchecked means
		// setLanguage stores an empty locale and follows the system.
		sp_language.setCheckable(getString(R.string.v_st_overwrite_system_language), false);
		addView(sp_language);

		// Item contents are locale codes, compared with CurrentUser.getLocal and passed to
		// Lingver.
		List<JSpinnerItem<String>> items = new ArrayList<>();
		items.add(new JSpinnerItem<>(getString(R.string.sp_i_english),"en"));//English
		items.add(new JSpinnerItem<>(getString(R.string.sp_i_german),"de"));//German

		sp_language.setAdapter(new JSpinnerAdapter<>(getActivity(),R.string.sp_select_language, items,false,false));

		// An empty stored locale leaves the checkbox unchecked. Otherwise the first item is the
		// default, and the loop from index 1 replaces it with a matching code: "de" selects
		// German, while an unlisted code such as "fr" leaves English selected.
		String sLanguage = CurrentUser.getInstance().getLocal();
		if(sLanguage.isEmpty()){
			sp_language.setChecked(false);
		}
		else{
			sp_language.setSelectedObject(items.get(0));

			for(int i = 1; i < items.size(); i++){
				String language = items.get(i).getContent();
				if(language.equals(sLanguage)){
					sp_language.setSelectedObject(items.get(i));
					break;
				}
			}
			sp_language.setChecked(true);
		}

		cb_open_camera = new JCheckbox(getContext());
		CurrentUser cUser = CurrentUser.getInstance();
		// The checkbox is only attached when the camera package is available, but it is created in
		// every case because onCustomBackPressed reads it.
		if(cUser.isCamaraPackageAvailable()) {
			cb_open_camera.setTitle(R.string.v_t_open_camera);
			cb_open_camera.setSubtitle(R.string.v_st_open_camera);
			cb_open_camera.setChecked(cUser.useCamaraPackage());
			addView(cb_open_camera);
		}

		// The cache group starts with expan(false). Its spinners are added to the group rather
		// than through addView, so they do not receive the shared layoutParams.
		JGroupView jGroupView = new JGroupView(getContext());
		jGroupView.setTitle(R.string.v_t_cache);
		jGroupView.expan(false);
		jGroupView.setTopPadding(R.dimen.dimen6);
		addView(jGroupView);

		sp_days = new JSpinner(getContext());
		sp_days.setTitle(getString(R.string.v_t_keep_files_offline));
		jGroupView.addView(sp_days);

		sp_image_cache = new JSpinner(getContext());
		sp_image_cache.setTitle(getString(R.string.v_t_images));
		jGroupView.addView(sp_image_cache);
		// The clear menu shows the loading view and asks the model to clear the image cache
		// (false). The result arrives through the cacheCleared observer registered in
		// onWorkspaceLoaded.
		sp_image_cache.inflateRightMenu(this, R.menu.menu_clear_cache, new JViewMenuCallback() {
			@Override
			public void onClick(View view, MenuItem menuItem) {
				showLoading(true);
				model.clearCache(false);
			}
		});

		sp_video_cache = new JSpinner(getContext());
		sp_video_cache.setTitle(getString(R.string.v_t_videos));
		jGroupView.addView(sp_video_cache);
		sp_video_cache.inflateRightMenu(this, R.menu.menu_clear_cache, new JViewMenuCallback() {
			@Override
			public void onClick(View view, MenuItem menuItem) {
				showLoading(true);
				model.clearCache(true);
			}
		});

		// These read-only rows are filled in loadAttributes once the model has loaded.
		JGroupView jGroupAppInfo = new JGroupView(getContext());
		jGroupAppInfo.setTitle(R.string.v_t_app_device_info);
		jGroupAppInfo.expan(false);
		jGroupAppInfo.setTopPadding(R.dimen.dimen6);
		addView(jGroupAppInfo);

		tv_job2map = new JTextView(getContext());
		tv_job2map.setTitel(getString(R.string.v_t_job2map_version));
		jGroupAppInfo.addView(tv_job2map);

		tv_android = new JTextView(getContext());
		tv_android.setTitel(getString(R.string.v_t_android_version));
		jGroupAppInfo.addView(tv_android);

		tv_memory = new JTextView(getContext());
		tv_memory.setTitel(getString(R.string.v_t_memory_and_heap_size));
		jGroupAppInfo.addView(tv_memory);

		tv_diskspace = new JTextView(getContext());
		tv_diskspace.setTitel(getString(R.string.v_t_storage));
		jGroupAppInfo.addView(tv_diskspace);

		tv_user = new JTextView(getContext());
		tv_user.setTitel(getString(R.string.v_t_current_user));
		jGroupAppInfo.addView(tv_user);

		initToolbar(R.string.d_t_app_settings);
		initActionMenu(R.menu.menu_single_cancel_white, false);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {

		// While loading or saving, menu selections are consumed and ignored, so the screen cannot
		// be left halfway through.
		if(loading) return true;

		int menuItem = item.getItemId();
		// Cancel pops the back stack without saving; only onCustomBackPressed writes settings.
		if(menuItem == R.id.action_cancel){
			FragmentManager fm = requireActivity().getSupportFragmentManager();
			fm.popBackStack();
			return true;
		}

		return false;
	}

	@Override
	protected void onWorkspaceLoaded() {

		// The value "image" refreshes the image title, and any other non-null value refreshes the
		// video title. Resetting to null afterwards, together with the null guard, keeps a
		// re-delivered value from being handled twice.
		model.cacheCleared.observe(this, s -> {
			if(s == null) return;

			showLoading(false);

			if(s.equals("image")){
				setImageTitle();
			}
			else{
				setVideoTitle();
			}
			model.cacheCleared.setValue(null);
		});

		// Resetting to false after handling means loadAttributes runs once per completed load, not
		// on every re-delivery.
		model.loadingFinished.observe(this, aBoolean -> {
			if(aBoolean){
				showLoading(false);
				loadAttributes();

				model.loadingFinished.setValue(false);
			}
		});
		// loadData is called only after both observers are registered, so its completion cannot be
		// missed.
		model.loadData();
	}

	/**
	 * The title is the label followed by a gray "(current / limit)". The first value is
	 * getImageCacheSize as returned, and the second is the last limit formatted by
	 * JFileHelper.getFileSizeString.
	 */
	private void setImageTitle(){
		JSpanBuilder jsb = new JSpanBuilder();
		jsb.appendWithSpace(getString(R.string.v_t_image_cache));
		jsb.append("("+model.getImageCacheSize()+" / "+ JFileHelper.getFileSizeString(model.getLastImageCacheSize())+")",
				new ForegroundColorSpan(ResourceHelper.getInstance().colorGray));
		sp_image_cache.setTitle(jsb.build());
	}

	private void setVideoTitle(){
		JSpanBuilder jsb = new JSpanBuilder();
		jsb.appendWithSpace(getString(R.string.v_t_video_cache));
		jsb.append("("+model.getVideoCacheSize()+" / "+ JFileHelper.getFileSizeString(model.getLastVideoCacheSize())+")",
				new ForegroundColorSpan(ResourceHelper.getInstance().colorGray));
		sp_video_cache.setTitle(jsb.build());
	}

	private void loadAttributes(){

		// Reads system-wide memory. When availMem is below LOW_MEM_THRESHOLD, a red warning line
		// precedes the "total / available" text.
		ActivityManager actManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		boolean lowMemory = memInfo.availMem < LOW_MEM_THRESHOLD;
		JSpanBuilder jsb = new JSpanBuilder();
		if(lowMemory){
			jsb.appendWithLineBreak(getString(R.string.txt_low_memory), new ForegroundColorSpan(Color.RED));
		}
		jsb.appendWithSpace(JFileHelper.getFileSizeString(memInfo.totalMem));
		jsb.appendWithSpace("/");
		jsb.append(JFileHelper.getFileSizeString(memInfo.availMem));
		tv_memory.setText(jsb.build());

		tv_diskspace.setText(JFileHelper.getStorage(getActivity()));

		ResourceHelper rs = ResourceHelper.getInstance();
		// validate keeps an item when its lowercased text contains the typed constraint.
		sp_projects.setAdapter(new JCheckedSpinnerAdapter<>(getActivity(),R.string.sp_select_projects, model.getProjectList(),
				new JCheckedSpinnerAdapter.JCheckedSpinnerConfig<String>() {
					@Override
					public boolean validate(JCheckedSpinnerItem<String> item, String constraint) {
						return item.getText().toLowerCase().contains(constraint);
					}

					@Override
					public CharSequence getText(JCheckedSpinnerItem<String> item) {
						// Item text is split at "_pro_". The part before is shown bold in the
						// accent color and the part after in the primary color, so "A_pro_B"
						// renders as "A B".
						String[] strArr = item.getText().split("_pro_");
						JSpanBuilder jsb = new JSpanBuilder();
						jsb.appendWithSpace(strArr[0], new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenPrimary), new StyleSpan(Typeface.BOLD));
						jsb.append(strArr[1], new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenPrimary));
						return jsb.build();
					}

					@Override
					public CharSequence getSelectedText(JCheckedSpinnerItem<String> item) {
						String[] strArr = item.getText().split("_pro_");
						JSpanBuilder jsb = new JSpanBuilder();
						jsb.appendWithSpace(strArr[0], new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenPrimary), new StyleSpan(Typeface.BOLD));
						jsb.append(strArr[1], new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenPrimary));
						return jsb.build();
					}

					@Override
					public Drawable getDrawable(JCheckedSpinnerItem<String> item) {
						return null;
					}
				}, false, true));

		// The stored day count is matched by value. If nothing matches, no item is selected, and
		// onCustomBackPressed then leaves the stored days unchanged.
		sp_days.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_days, model.getDayList(),false,false));
		int iDays = CurrentUser.getInstance().getDaysToKeepFiles();
		for(JSpinnerItem<Integer> item : model.getDayList()){
			if(iDays == item.getContent()){
				sp_days.setSelectedObject(item);
				break;
			}
		}

		setImageTitle();
		sp_image_cache.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_cache_size, model.getImageCacheList(), false, false));

		// The spinner is preselected by comparing the last saved limit with each item's Long
		// content, which is unboxed for the comparison.
		long iCacheSize = model.getLastImageCacheSize();
		for(JSpinnerItem<Long> item : model.getImageCacheList()){
			if(iCacheSize == item.getContent()){
				sp_image_cache.setSelectedObject(item);
				break;
			}
		}
		// When the model reports a size of zero, the clear menu is hidden because there is nothing
		// to clear.
		if(model.getImageSize() == 0){
			sp_image_cache.hideRightMenu();
		}

		setVideoTitle();
		sp_video_cache.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_cache_size, model.getImageCacheList(), false, false));
		iCacheSize = model.getLastVideoCacheSize();
		for(JSpinnerItem<Long> item : model.getImageCacheList()){
			if(iCacheSize == item.getContent()){
				sp_video_cache.setSelectedObject(item);
				break;
			}
		}
		if(model.getVideoSize() == 0){
			sp_video_cache.hideRightMenu();
		}

		// Looks up this app's own package entry to show its versionName.
		PackageInfo packageInfo = null;
		try{
			packageInfo = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String strVersionName = packageInfo.versionName;

		tv_job2map.setText(strVersionName);

		// Shows the release name and API level, for example "14 / 34".
		tv_android.setText(Build.VERSION.RELEASE + " / " +Build.VERSION.SDK_INT);

		String userName = model.getjUser().getEmail();

		// When the full name equals the email, only the email is shown. Otherwise the name goes on
		// the first line, with the email below in small gray parentheses.
		if(userName.equals(model.getFullName())){
			tv_user.setText(userName);
		}else{
			JSpanBuilder jsb1 = new JSpanBuilder()
					.appendWithLineBreak(model.getFullName())
					.append("("+ userName +")", new ForegroundColorSpan(ResourceHelper.getInstance().colorGray),
							new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
			tv_user.setText(jsb1.build());
		}

		// The action menu is shown only after all fields are filled.
		showHideActionMenu(true);

		// The dialog is offered only when the model reports an update and UpdateWorker.started is
		// false, so it does not reappear while a download is running.
		if(model.hasUpdate() && !UpdateWorker.started.get()){
			openUpdateDialog();
		}
	}

	/**
	 * Shows the new version, the file size and a changelog built from the model's update JSON, and
	 * lets the user download now or defer.
	 */
	private void openUpdateDialog(){
		ResourceHelper rs = ResourceHelper.getInstance();
		JAlertDialogBuilder adb = new JAlertDialogBuilder(getActivity());
		adb.setTitle(R.string.d_t_update_job2map);//Update JOB2MAP
		adb.setTitleSubtitle(R.string.d_t_download_install);//Download and install the newest version

		View customLayout = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_update, null, false);

		JTextView tv_version = customLayout.findViewById(R.id.tv_version);
		tv_version.setText("Version: "+model.getNewVersion()+" ("+model.getFileSize()+")");

		JTextView tv_changes = customLayout.findViewById(R.id.tv_changes);
		JSONArray jsonArray = model.getjUpdate().getChangeLogs();
		String lastImplementation = "";
		JSpanBuilder jsb = new JSpanBuilder();
		// Entries are grouped under a bold header whenever "implementation" differs from the
		// previous entry, with a blank line before every header except the first. For the sequence
		// A, A, B this gives header A with two entries, then header B with one. A "request_type"
		// of "bug" is labelled Bugfix, and any other value is labelled New feature.
		for(int i = 0; i < jsonArray.length(); i++){
			JSONObject jsonObject = JSONHelper.getObjectFromArray(jsonArray,i);

			String impl = JSONHelper.getString(jsonObject,"implementation");
			if(!impl.equals(lastImplementation)){
				jsb.appendWithLineBreak((i==0?"":"\n")+impl, new ForegroundColorSpan(rs.colorPrimary)
						, new StyleSpan(Typeface.BOLD));
				lastImplementation = impl;
			}

			String req_type = JSONHelper.getString(jsonObject,"request_type");
			jsb.appendWithSpace(req_type.equals("bug") ? "Bugfix:":"New feature:",new StyleSpan(Typeface.BOLD));

			jsb.appendWithLineBreak(JSONHelper.getString(jsonObject,"request"));
		}
		tv_changes.setText(jsb.build());

		adb.setView(customLayout);
		// The null listeners are replaced in onShow, because getButton returns the buttons only
		// after the dialog is shown. The replacements run the custom actions before dismissing.
		adb.setPositiveButton(R.string.b_ok, null);//OK
		adb.setNegativeButton(R.string.b_cancel, null);//Cancel

		final AlertDialog alertDialog = adb.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startUpdateDownload();
						alertDialog.dismiss();
					}
				});
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Declining adds an update menu to the version row, so the download can
						// still be started later from this screen.
						tv_job2map.inflateRightMenu(AppSettingsFragment.this, R.menu.menu_single_update_accent, new JViewMenuCallback() {
							@Override
							public void onClick(View view, MenuItem menuItem) {
								startUpdateDownload();
							}
						});
						alertDialog.dismiss();
					}
				});
			}
		});
		alertDialog.show();
	}

	/**
	 * Static, so it can be called without a fragment instance. It clears notification 70, then
	 * enqueues UpdateWorker as unique work "UPDATEDOWNLOAD" that needs a connected network. With
	 * KEEP, repeated taps while that work is pending or running do not enqueue a second download.
	 */
	public static void startUpdateDownload(){

		JNotificationHelper.getInstance().removeNotification(70);
		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED).build();

		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateWorker.class)
				.setConstraints(constraints).build();

		WorkManager.getInstance(JApplication.instance).beginUniqueWork("UPDATEDOWNLOAD",
				ExistingWorkPolicy.KEEP, request).enqueue();
	}

	@Override
	public void onCustomBackPressed() {

		// Back presses are ignored while loading or saving, which prevents a second save.
		if(loading) return;

		// Days and the camera choice are written to CurrentUser immediately, while the cache
		// limits are passed to model.save below.
		if(sp_days.getSelectedItem() != null) CurrentUser.getInstance().setDaysToKeepFiles((Integer) sp_days.getSelectedItem().getContent());
		CurrentUser.getInstance().useCamaraPackage(cb_open_camera.isChecked());

		loading_view.setText(R.string.message_saving);
		showHideActionMenu(false);
		showLoading(true);

		// The language is applied only after saving succeeds, then the fragment is popped.
		// recreate runs after the pop, so the previous screen is rebuilt in the new locale.
		model.savingFinished.observe(this, aBoolean -> {
			if(aBoolean){

				boolean languageChanged = setLanguage();
				FragmentManager fm = requireActivity().getSupportFragmentManager();
				fm.popBackStack();

				if(languageChanged){
					requireActivity().recreate();
				}
			}
		});

		// save is called after the savingFinished observer is registered, so its completion is
		// seen.
		model.save(workspaceModel, (Long) sp_image_cache.getSelectedItem().getContent(), (Long) sp_video_cache.getSelectedItem().getContent());
	}

	/**
	 * Returns true only when the resolved code differs from the stored one. For example, with "en"
	 * stored and the checkbox unchecked, the resolved code is "", so the app follows the system
	 * locale, stores "" and returns true.
	 */
	private boolean setLanguage(){

		String sLanguage = CurrentUser.getInstance().getLocal();
		String language = sp_language.isChecked() && sp_language.getSelectedItem() != null ? (String) sp_language.getSelectedItem().getContent() : "";

		if(!(sLanguage.equals(language))){
			if(!(language.isEmpty())){
				Lingver.getInstance().setLocale(getActivity(), language);
			}
			else{
				Lingver.getInstance().setFollowSystemLocale(getActivity());
			}
			CurrentUser.getInstance().setLocal(language);
			return true;
		}
		return false;
	}

	@Override
	protected void createModel() {
		// The provider is scoped to this fragment, so the same model is returned across
		// configuration changes.
		model = new ViewModelProvider(this).get(AppSettingsModel.class);
	}

	/**
	 * Only top-level rows go through here; views added to the groups keep their own layout
	 * parameters.
	 */
	private void addView(View view){
		view.setLayoutParams(layoutParams);
		ll_content.addView(view);
	}

}
