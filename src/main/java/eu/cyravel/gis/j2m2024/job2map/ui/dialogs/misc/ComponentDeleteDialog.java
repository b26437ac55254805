/*
 * Shows a confirmation dialog before deleting a component: a read-only preview card for the
 * component's concrete type sits above OK and Cancel buttons, and OK hands the component to a
 * callback. getDialog stores the component and callback in two fields. onCreateDialog then picks
 * exactly one inflate method by runtime type. That method fills a layout, sets the title and
 * attaches the view to the shared builder. After the buttons are added, the positive button's
 * click handler is replaced once the dialog is shown, so the callback runs and the dialog is then
 * dismissed by hand.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.daimajia.swipe.SwipeLayout;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.ImageIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.PointIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.VideoIconHelper;

/**
 * Each inflate method reuses a list-item "reveal" layout with swiping turned off, so the preview
 * looks like the component's row in a list.
 */
public class ComponentDeleteDialog extends DialogFragment {
	/**
	 * The component shown and passed back on confirmation; set only through init, before
	 * onCreateDialog runs.
	 */
	private JComponent component;
	/**
	 * Receives the confirmed component; it is called from the OK click handler, so it must be
	 * non-null when the user presses OK.
	 */
	private JDeleteCallback callback;

	/**
	 * DialogFragment needs a public no-argument constructor so the framework can create the
	 * fragment again; use getDialog to build a usable instance.
	 */
	public ComponentDeleteDialog() { }

	/**
	 * Builds the dialog and fills both fields in one step; the caller still has to show the
	 * returned fragment.
	 */
	public static ComponentDeleteDialog getDialog(JComponent component, JDeleteCallback callback) {
		ComponentDeleteDialog dialog = new ComponentDeleteDialog();
		dialog.init(component, callback);
		return dialog;
	}

	private void init(JComponent component, JDeleteCallback callback) {
		this.component = component;
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// One builder collects the title and view from whichever inflate method runs, and then the
		// two buttons.
		JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
		// Only the first matching branch runs, in the order image, video, point, job, task. If the
		// component matches none of these, or is null, no title or view is set and the dialog
		// shows only its buttons.
		if (component instanceof JImage) {
			inflateImage(builder);
		} else if (component instanceof JVideo) {
			inflateVideo(builder);
		} else if (component instanceof JPoint) {
			inflatePoint(builder);
		} else if (component instanceof JJob) {
			inflateJob(builder);
		} else if (component instanceof JTask) {
			inflateTask(builder);
		}
		// Both buttons start with no listener; AlertDialog then dismisses on any click. For the
		// positive button this default is replaced in onShow below.
		builder.setPositiveButton(R.string.b_ok, null);
		builder.setNegativeButton(R.string.b_cancel, null);
		AlertDialog alertDialog = builder.create();
		// getButton only returns the button after the dialog has been shown, so the positive
		// handler is set inside onShow rather than right after create.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The callback runs before dismiss, while the fragment is still
							// attached. Because this handler replaces the default one, dismiss has
							// to be called explicitly here, or the dialog would stay open.
							callback.deleteConfirmed(component);
							dismiss();
						}
					});
			}
		});
		return alertDialog;

	}

	/**
	 * Fills the preview card for an image: thumbnail, category icon, a styled category, level, job
	 * and task line, the creation note, the object id and the info text. Finally it sets the
	 * delete-image title.
	 */
	private void inflateImage(JAlertDialogBuilder builder) {
		JImage image = (JImage) component;

		ResourceHelper rh = ResourceHelper.getInstance();
		// The view is inflated without a parent because the dialog builder becomes its container
		// through setView.
		View view = getLayoutInflater().inflate(R.layout.item_image_reveal, null);
		SwipeLayout swipeLayout = view.findViewById(R.id.swipe_layout);
		// Swiping is turned off so the reveal layout's hidden actions cannot be opened inside the
		// confirmation dialog.
		swipeLayout.setSwipeEnabled(false);
		ImageView iv_preview = view.findViewById(R.id.iv_preview);
		TextView tv_category = view.findViewById(R.id.tv_category);
		ImageView iv_category = view.findViewById(R.id.iv_category);
		TextView tv_object_id = view.findViewById(R.id.tv_object_id);
		TextView tv_info = view.findViewById(R.id.tv_info);
		TextView tv_created = view.findViewById(R.id.tv_created);

		// bild
		JGlide.loadImage(JApplication.instance, image, iv_preview, null);

		// gruppe
		String category = image.getCategory();
		// The icon is looked up by the category string, so images in the same category share one
		// icon.
		Drawable category_icon = ImageIconHelper.getInstance().getDarawable(category);
		iv_category.setImageDrawable(category_icon);

		// kategorie, level, job und task
		String job_name = image.getJobName();
		String level = image.getLevel();
		JSpanBuilder spanBuilder = new JSpanBuilder();
		// The category comes first, then the level in brackets in small gray text, e.g. category
		// "Damage" and level "2" give "Damage (2)".
		spanBuilder.appendWithSpace(category);
		spanBuilder.append("("+level+")",
				new ForegroundColorSpan(rh.colorGray),
				new AbsoluteSizeSpan(rh.dimenSmall));

		// Job and task lines are added only when the workspace reports useJob2Map and the image is
		// not tied to the global job. Otherwise only the category and level appear.
		if (JWorkspace.getInstance().useJob2Map() && !image.isGlobalJob()) {
			// job name
			spanBuilder.appendWithSpace("\nJob: ",
					new ForegroundColorSpan(rh.colorAccent),
					new AbsoluteSizeSpan(rh.dimenSmall));
			spanBuilder.append(job_name,
					new ForegroundColorSpan(rh.colorPrimary),
					new AbsoluteSizeSpan(rh.dimenSmall));

			// task name
			String task_name = image.getTaskName();
			// An empty task name skips the whole task line, while the job line stays. The getter
			// must not return null, because isEmpty is called on it directly.
			if (!task_name.isEmpty()) {
				spanBuilder.appendWithSpace("\n   Task: ",
						new ForegroundColorSpan(rh.colorAccent),
						new AbsoluteSizeSpan(rh.dimenSmall));
				spanBuilder.append(task_name,
						new ForegroundColorSpan(rh.colorPrimary),
						new AbsoluteSizeSpan(rh.dimenSmall));
				// Continuing the example with task "Pipe" of type "Repair", the text ends with
				// "Task: Pipe (Repair)", the type in small gray.
				spanBuilder.append(" ("+ image.getTaskType() +")",
						new ForegroundColorSpan(rh.colorGray),
						new AbsoluteSizeSpan(rh.dimenSmall));
			}
			// Both branches set the same built text; the branch only decides whether job and task
			// spans were appended beforehand.
			tv_category.setText(spanBuilder.build());
		} else {
			// kategorie und level
			tv_category.setText(spanBuilder.build());
		}

		// created
		String created = JApplication.instance.getString(R.string.txt_creation_info, image.getCreatedDate(), image.getCreatedByName());
		// A leading asterisk on the creation note marks a component whose isNew flag is set.
		if (image.isNew()) { created = "*" + created; }
		tv_created.setText(created);

		// objectid
		String object_id = image.getObjectId();
		// An empty object id hides the row with GONE, which also removes its space from the
		// layout; otherwise the row is shown explicitly.
		if (object_id.isEmpty()) {
			tv_object_id.setVisibility(View.GONE);
		} else {
			tv_object_id.setText(object_id);
			tv_object_id.setVisibility(View.VISIBLE);
		}

		// info
		String info = image.getInfo();
		// The info row follows the same rule as the object id: hidden when empty and shown with
		// its text otherwise.
		if (info.isEmpty()) {
			tv_info.setVisibility(View.GONE);
		} else {
			tv_info.setText(info);
			tv_info.setVisibility(View.VISIBLE);
		}

		builder.setTitle(R.string.d_t_delete_image);
		builder.setView(view);

	}
	/**
	 * Mirrors inflateImage step for step. It differs only in using a video thumbnail as the
	 * preview, the video icon helper for the category icon and the delete-video title.
	 */
	private void inflateVideo(JAlertDialogBuilder builder) {
		JVideo video = (JVideo) component;

		ResourceHelper rh = ResourceHelper.getInstance();
		View view = getLayoutInflater().inflate(R.layout.item_image_reveal, null);
		SwipeLayout swipeLayout = view.findViewById(R.id.swipe_layout);
		swipeLayout.setSwipeEnabled(false);
		ImageView iv_preview = view.findViewById(R.id.iv_preview);
		TextView tv_category = view.findViewById(R.id.tv_category);
		ImageView iv_category = view.findViewById(R.id.iv_category);
		TextView tv_object_id = view.findViewById(R.id.tv_object_id);
		TextView tv_info = view.findViewById(R.id.tv_info);
		TextView tv_created = view.findViewById(R.id.tv_created);

		// vorschau
		JGlide.loadVideoThumb(JApplication.instance, video, iv_preview, null);

		// kategorie
		String category = video.getCategory();
		Drawable category_icon = VideoIconHelper.getInstance().getDarawable(category);
		iv_category.setImageDrawable(category_icon);

		// kategorie, level, job und task
		String job_name = video.getJobName();
		String level = video.getLevel();
		JSpanBuilder spanBuilder = new JSpanBuilder();
		spanBuilder.appendWithSpace(category);
		spanBuilder.append("("+level+")",
				new ForegroundColorSpan(rh.colorGray),
				new AbsoluteSizeSpan(rh.dimenSmall));

		// Same rule as for images: job and task lines appear only with useJob2Map on and a
		// non-global job.
		if (JWorkspace.getInstance().useJob2Map() && !video.isGlobalJob()) {
			// job name
			spanBuilder.appendWithSpace("\nJob: ",
					new ForegroundColorSpan(rh.colorAccent),
					new AbsoluteSizeSpan(rh.dimenSmall));
			spanBuilder.append(job_name,
					new ForegroundColorSpan(rh.colorPrimary),
					new AbsoluteSizeSpan(rh.dimenSmall));

			// task name
			String task_name = video.getTaskName();
			if (!task_name.isEmpty()) {
				spanBuilder.appendWithSpace("\n   Task: ",
						new ForegroundColorSpan(rh.colorAccent),
						new AbsoluteSizeSpan(rh.dimenSmall));
				spanBuilder.append(task_name,
						new ForegroundColorSpan(rh.colorPrimary),
						new AbsoluteSizeSpan(rh.dimenSmall));
				spanBuilder.append(" ("+ video.getTaskType() +")",
						new ForegroundColorSpan(rh.colorGray),
						new AbsoluteSizeSpan(rh.dimenSmall));
			}
			tv_category.setText(spanBuilder.build());
		} else {
			// kategorie und level
			tv_category.setText(spanBuilder.build());
		}

		// created
		String created = JApplication.instance.getString(R.string.txt_creation_info, video.getCreatedDate(), video.getCreatedByName());
		if (video.isNew()) { created = "*" + created; }
		tv_created.setText(created);

		// objectid
		String object_id = video.getObjectId();
		if (object_id.isEmpty()) {
			tv_object_id.setVisibility(View.GONE);
		} else {
			tv_object_id.setText(object_id);
			tv_object_id.setVisibility(View.VISIBLE);
		}

		// info
		String info = video.getInfo();
		if (info.isEmpty()) {
			tv_info.setVisibility(View.GONE);
		} else {
			tv_info.setText(info);
			tv_info.setVisibility(View.VISIBLE);
		}

		builder.setTitle(R.string.d_t_delete_video);
		builder.setView(view);
	}

	/**
	 * Builds the point card, which has no preview image, level or info row. The category is
	 * followed by optional job and task lines, the creation note and the object id.
	 */
	private void inflatePoint(JAlertDialogBuilder builder) {
		JPoint point = (JPoint) component;

		ResourceHelper rh = ResourceHelper.getInstance();
		View view = getLayoutInflater().inflate(R.layout.item_point_reveal, null);
		SwipeLayout swipeLayout = view.findViewById(R.id.swipe_layout);
		swipeLayout.setSwipeEnabled(false);
		TextView tv_category = view.findViewById(R.id.tv_category);
		ImageView iv_category = view.findViewById(R.id.iv_category);
		TextView tv_object_id = view.findViewById(R.id.tv_object_id);
		TextView tv_created = view.findViewById(R.id.tv_created);

		// gruppe
		String category = point.getCategory();
		Drawable category_icon = PointIconHelper.getInstance().getDarawable(category);
		iv_category.setImageDrawable(category_icon);

		// kategorie, job und task
		String job_name = point.getJobName();
		JSpanBuilder spanBuilder = new JSpanBuilder();
		// Unlike images and videos, the category is appended without a level suffix.
		spanBuilder.append(category);

		if (JWorkspace.getInstance().useJob2Map() && !point.isGlobalJob()) {
			// job name
			spanBuilder.appendWithSpace("\nJob: ",
					new ForegroundColorSpan(rh.colorAccent),
					new AbsoluteSizeSpan(rh.dimenSmall));
			spanBuilder.append(job_name,
					new ForegroundColorSpan(rh.colorPrimary),
					new AbsoluteSizeSpan(rh.dimenSmall));

			// task name
			String task_name = point.getTaskName();
			if (!task_name.isEmpty()) {
				spanBuilder.appendWithSpace("\n   Task: ",
						new ForegroundColorSpan(rh.colorAccent),
						new AbsoluteSizeSpan(rh.dimenSmall));
				spanBuilder.append(task_name,
						new ForegroundColorSpan(rh.colorPrimary),
						new AbsoluteSizeSpan(rh.dimenSmall));
				spanBuilder.append(" ("+ point.getTaskType() +")",
						new ForegroundColorSpan(rh.colorGray),
						new AbsoluteSizeSpan(rh.dimenSmall));
			}
			tv_category.setText(spanBuilder.build());
		} else {
			// kategorie
			tv_category.setText(spanBuilder.build());
		}

		// created
		String created = JApplication.instance.getString(R.string.txt_creation_info, point.getCreatedDate(), point.getCreatedByName());
		if (point.isNew()) { created = "*" + created; }
		tv_created.setText(created);

		// objectid
		String object_id = point.getObjectId();
		if (object_id.isEmpty()) {
			tv_object_id.setVisibility(View.GONE);
		} else {
			tv_object_id.setText(object_id);
			tv_object_id.setVisibility(View.VISIBLE);
		}

		builder.setTitle(R.string.d_t_delete_point);
		builder.setView(view);
	}

	/**
	 * Builds the task card. It shows a red warning line, the name with a priority label, progress
	 * and due date, the type, responsible person and job, a priority icon, the creation note, the
	 * object id and the description.
	 */
	private void inflateTask(JAlertDialogBuilder builder) {
		JTask task = (JTask) component;

		ResourceHelper rh = ResourceHelper.getInstance();
		View view = getLayoutInflater().inflate(R.layout.item_task_reveal, null);
		SwipeLayout swipeLayout = view.findViewById(R.id.swipe_layout);
		swipeLayout.setSwipeEnabled(false);
		TextView tv_layer_name = view.findViewById(R.id.tv_layer_name);
		ImageView iv_priority = view.findViewById(R.id.iv_priority);
		TextView tv_name = view.findViewById(R.id.tv_name);
		TextView tv_object_id = view.findViewById(R.id.tv_object_id);
		TextView tv_type = view.findViewById(R.id.tv_type);
		TextView tv_description = view.findViewById(R.id.tv_description);
		TextView tv_created = view.findViewById(R.id.tv_created);

		// layer
		JSpanBuilder layerNameBuilder = new JSpanBuilder();
		// The delete-task warning from resources goes in red small text in the layer-name row, and
		// that row is forced visible.
		layerNameBuilder.appendWithLineBreak(
				this.getString(R.string.d_m_delete_task),
				new ForegroundColorSpan(Color.RED),
				new AbsoluteSizeSpan(rh.dimenSmall));
		tv_layer_name.setText(layerNameBuilder.build());
		tv_layer_name.setVisibility(View.VISIBLE);

		// name mit progress
		JSpanBuilder nameBuilder = new JSpanBuilder();
		nameBuilder.appendWithLineBreak(
				task.getName());
		String priority = task.getPriority();
		// Priority is a string code from "0" to "4": closed, low, normal, high, danger. Any other
		// value adds no label, but the progress and due date below are still added.
		if (priority.equals("0")) {
			//closed
			nameBuilder.append(
					JApplication.instance.getString(R.string.sp_i_closed_priority),
					new ForegroundColorSpan(rh.colorPrimary),
					new AbsoluteSizeSpan(rh.dimenSmall));
		} else if (priority.equals("1")) {
			//low
			nameBuilder.append(
					JApplication.instance.getString(R.string.sp_i_low_priority),
					new ForegroundColorSpan(rh.colorPrimary),
					new AbsoluteSizeSpan(rh.dimenSmall));

		} else if (priority.equals("2")) {
			//normal
			nameBuilder.append(
					JApplication.instance.getString(R.string.sp_i_normal_priority),
					new ForegroundColorSpan(rh.colorPrimary),
					new AbsoluteSizeSpan(rh.dimenSmall));
		} else if (priority.equals("3")) {
			//high
			nameBuilder.append(
					JApplication.instance.getString(R.string.sp_i_high_priority),
					new ForegroundColorSpan(rh.colorPrimary),
					new AbsoluteSizeSpan(rh.dimenSmall));
		} else if (priority.equals("4")) {
			//danger
			nameBuilder.append(
					JApplication.instance.getString(R.string.sp_i_danger_priority),
					new ForegroundColorSpan(rh.colorPrimary),
					new AbsoluteSizeSpan(rh.dimenSmall));
		}
		// A closed task ("0") shows no progress or due date. For example, priority "2" with
		// progress string "40" shows the name, a break, the normal-priority label and " (40 %)".
		if (!priority.equals("0")) {
			nameBuilder.append(
					" (" + task.getProgressString() + " %)",
					new ForegroundColorSpan(rh.colorPrimary),
					new AbsoluteSizeSpan(rh.dimenSmall));

			String due_date = task.getDueDate();
			if (!due_date.isEmpty()){
				// due date
				nameBuilder.appendWithLineBreak("");
				// The due date turns red when the task flags it as critical; otherwise it keeps
				// the default color and only its size is reduced.
				if (task.isCriticalDueDate()) {
					nameBuilder.append(due_date,
							new ForegroundColorSpan(Color.RED),
							new AbsoluteSizeSpan(rh.dimenSmall));
				} else {
					nameBuilder.append(due_date,
							new AbsoluteSizeSpan(rh.dimenSmall));
				}
			}
		}
		tv_name.setText(nameBuilder.build());

		// typ, verantwortlich und job
		JSpanBuilder tvTypeBuilder = new JSpanBuilder();
		// The type is bold in the primary color, followed by the responsible name in gray. Unlike
		// the other cards, the job line here is always added, with no workspace or global-job
		// check.
		tvTypeBuilder.appendWithLineBreak(task.getType(), new ForegroundColorSpan(rh.colorPrimary), new StyleSpan(Typeface.BOLD));
		tvTypeBuilder.append(task.getResponsibilityName(), new ForegroundColorSpan(rh.colorGray));
		tvTypeBuilder.appendWithSpace("\nJob: ", new ForegroundColorSpan(rh.colorAccent), new AbsoluteSizeSpan(rh.dimenSmall));
		tvTypeBuilder.append(task.getJobName(), new ForegroundColorSpan(rh.colorPrimary), new AbsoluteSizeSpan(rh.dimenSmall));
		tv_type.setText(tvTypeBuilder.build());

		// icon
		Drawable group_icon = TaskIconHelper.getInstance().getDarawable(task.getPriority());
		iv_priority.setImageDrawable(group_icon);

		// created note
		String created = JApplication.instance.getString(R.string.txt_creation_info, task.getCreatedDate(), task.getCreatedByName());
		if (task.isNew()) { created = "*" + created; }
		tv_created.setText(created);

		// objectid
		String object_id = task.getObjectId();
		if (object_id.isEmpty()) {
			tv_object_id.setVisibility(View.GONE);
		} else {
			tv_object_id.setText(object_id);
			tv_object_id.setVisibility(View.VISIBLE);
		}

		// description
		String description = task.getDescription();
		// An empty description hides its row in the same way as the object id.
		if (description.isEmpty()) {
			tv_description.setVisibility(View.GONE);
		} else {
			tv_description.setText(description);
			tv_description.setVisibility(View.VISIBLE);
		}



		builder.setTitle(R.string.d_t_delete_task);
		builder.setView(view);
	}

	/**
	 * Builds the job card: a red warning line, the name with a closed marker when needed, topic
	 * and responsible person, a priority icon, the creation note, the object id and the
	 * description.
	 */
	private void inflateJob(JAlertDialogBuilder builder) {
		JJob job = (JJob) component;

		ResourceHelper rh = ResourceHelper.getInstance();
		View view = getLayoutInflater().inflate(R.layout.item_job_reveal, null);
		SwipeLayout swipeLayout = view.findViewById(R.id.swipe_layout);
		swipeLayout.setSwipeEnabled(false);
		TextView tv_layer_name = view.findViewById(R.id.tv_layer_name);
		ImageView iv_priority = view.findViewById(R.id.iv_priority);
		TextView tv_name = view.findViewById(R.id.tv_name);
		TextView tv_object_id = view.findViewById(R.id.tv_object_id);
		TextView tv_topic = view.findViewById(R.id.tv_topic);
		TextView tv_description = view.findViewById(R.id.tv_description);
		TextView tv_created = view.findViewById(R.id.tv_created);

		// layer
		JSpanBuilder layerNameBuilder = new JSpanBuilder();
		// The resource string here is the delete-job warning; otherwise it matches the task card's
		// red warning row.
		layerNameBuilder.appendWithLineBreak(
				this.getString(R.string.d_m_delete_job),
				new ForegroundColorSpan(Color.RED),
				new AbsoluteSizeSpan(rh.dimenSmall));
		tv_layer_name.setText(layerNameBuilder.build());
		tv_layer_name.setVisibility(View.VISIBLE);

		// name
		if (!job.getPriority().equals("0")){
			tv_name.setText(job.getName());
		} else {
			JSpanBuilder nameBuilder = new JSpanBuilder();
			nameBuilder.appendWithLineBreak(job.getName());

			nameBuilder.append(JApplication.instance.getString(R.string.sp_i_closed_priority),
					new ForegroundColorSpan(rh.colorPrimary),
					new AbsoluteSizeSpan(rh.dimenSmall));

			tv_name.setText(nameBuilder.build());
		}

		// thema und verantwortlich
		String topic_string = job.getTopic() + " ";
		String responsibility_name = job.getResponsibilityName();
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(rh.colorPrimary);
		StyleSpan style_span = new StyleSpan(Typeface.BOLD);
		JSpanBuilder tvCategoryBuilder = new JSpanBuilder();
		tvCategoryBuilder.append(topic_string, foregroundColorSpan, style_span);
		tvCategoryBuilder.appendWithSpace(responsibility_name, foregroundColorSpan);
		tv_topic.setText(tvCategoryBuilder.build());

		// icon
		Drawable group_icon = JobIconHelper.getInstance().getDarawable(job.getPriority());
		iv_priority.setImageDrawable(group_icon);

		// created note
		String created = JApplication.instance.getString(R.string.txt_creation_info, job.getCreatedDate(), job.getCreatedByName());
		if (job.isNew()) { created = "*" + created; }
		tv_created.setText(created);

		// objectid
		String object_id = job.getObjectId();
		if (object_id.isEmpty()) {
			tv_object_id.setVisibility(View.GONE);
		} else {
			tv_object_id.setText(object_id);
			tv_object_id.setVisibility(View.VISIBLE);
		}

		// description
		String description = job.getDescription();
		if (description.isEmpty()) {
			tv_description.setVisibility(View.GONE);
		} else {
			tv_description.setText(description);
			tv_description.setVisibility(View.VISIBLE);
		}


		builder.setTitle(R.string.d_t_delete_job);
		builder.setView(view);
	}

	/**
	 * Implemented by the caller of getDialog. deleteConfirmed receives the same component instance
	 * the dialog was built with, and only after the user presses OK.
	 */
	public interface JDeleteCallback {
		void deleteConfirmed(JComponent component);
	}
}
