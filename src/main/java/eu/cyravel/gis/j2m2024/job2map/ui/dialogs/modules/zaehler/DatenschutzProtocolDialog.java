/*
 * Shows one meter element's customer and installation data for a data-protection agreement,
 * collects the customer's signature and reports the signed PDF back to the caller. The element
 * UUID travels in the arguments into the view model built by createModel. onWorkspaceLoaded
 * observes three LiveData values: elementLoaded builds the content, fileCreated opens a preview
 * PDF in an external viewer, and fileFinished posts the file name under the "DATENSCHUTZ" key and
 * closes the dialog. A sub-dialog edits override name and address values kept in the model, and
 * the last preview file is deleted in onDestroy.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.gesture.GestureOverlayView;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.DatenschutzProtocolModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JPdfProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSharFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;

public class DatenschutzProtocolDialog extends JDialogFragment implements IK5Zaehlertausch {

	private LinearLayout ll_content;
	private LinearLayout linearLayout;
	private DatenschutzProtocolModel model;
	/**
	 * Static, so one params object is shared by every instance and every added view; initViews
	 * sets its margins in pixels each time a view is initialised.
	 */
	private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	private JTextView kunde;
	private Button btSign;
	private JTextView oldMeter;


	// Signature
	private boolean gestureTouch = false;
	private File previewFile;

	/**
	 * The UUID goes into the arguments so it survives fragment recreation; createModel reads it
	 * back under the same "UUID" key.
	 */
	public static DatenschutzProtocolDialog getDialog(String uuid) {
		Bundle b = new Bundle();
		b.putString("UUID", uuid);

		DatenschutzProtocolDialog dialog = new DatenschutzProtocolDialog();
		dialog.setArguments(b);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_elementinfo, container, false);
	}

	@Override
	protected void clearViews() {
		ll_content = null;
		linearLayout = null;
	}

	@Override
	protected void initViews(View view) {
		linearLayout = view.findViewById(R.id.linearLayout);
		ll_content = view.findViewById(R.id.ll_content);
		Resources r = getResources();

		// Extra Abstände bei Erfassung
		int start = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
		int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
		int end = start;
		int bottom = 0;

		((LinearLayout.LayoutParams) layoutParams).setMargins(start, top, end, bottom);

		// The menu is made visible later by fillData, once element data exists, so preview cannot
		// be asked for before the model has loaded.
		initActionMenu(R.menu.menu_wzt_protocol, false);
	}

	private void removeFileFromProvider(File file) {
		JPdfProvider pdfProvider = new JPdfProvider();
		pdfProvider.deleteFile(getContext(), file);
	}

	@Override
	public void onDestroy() {
		// Only the most recent preview file is tracked, and it is deleted here when the fragment
		// is destroyed.
		if (previewFile != null) {
			removeFileFromProvider(previewFile);
			previewFile = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_cancel:
				dismiss();
				return true;
			case R.id.action_preview:
				// Nothing is returned here; the generated file arrives through the fileCreated
				// observer.
				model.getPdfFile();
				return true;
		}
		return false;
	}

	@Override
	protected void onWorkspaceLoaded() {

		model.elementLoaded.observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean loaded) {
				if (loaded == true) {
					fillData();
					showLoading(false);
				}
			}
		});

		model.fileCreated.observe(this, new Observer<File>() {
			@Override
			public void onChanged(File file) {
				// The null check is needed because the value is reset to null below, and that
				// reset calls this observer again.
				if (file != null) {
					showLoading(false);
					previewFile = file;

					Intent target = new Intent(Intent.ACTION_VIEW);
					// Grants read access so the external viewer can open the content URI from the
					// file provider.
					target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					target.setData(JPdfProvider.getUriForFile(requireActivity(), JSharFileProvider.AUTHORITY, file));

					Intent chooser = Intent.createChooser(target, "Datenschutzerklärung");
					startActivity(chooser);

					// Clears the value so that an observer attached later, for example after
					// recreation, is not handed the same file and does not reopen the preview.
					model.fileCreated.setValue(null);
				}
			}
		});

		model.fileFinished.observe(this, new Observer<File>() {
			@Override
			public void onChanged(File file) {
				// This value arrives after createSignedPdfFile runs; the caller receives only the
				// file name, not the path.
				if (file != null) {
					showLoading(false);
					Bundle bundle = new Bundle();
					bundle.putString("FILENAME", file.getName());
					fragmentManager.setFragmentResult("DATENSCHUTZ", bundle);
					dismiss();
				}
			}
		});
	}

	private void fillData() {
		// The map is read once for the meter fields; the customer block rereads the model in
		// setKundenInfo so that overrides show up.
		StringVariantMap map = model.getMap();

		// Kunde
		kunde = new JTextView(getContext());
		JTextView tvKunde = getView().findViewById(R.id.tv_customer);
		kunde.setTitel("Kunde");
		addView(kunde);
		// Must run after kunde is created, because setKundenInfo writes into that view.
		setKundenInfo();
		kunde.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
			@Override
			public void onClick(View v, MenuItem item) {
				openEditKundeDialog();
			}
		});

		// Zählernummer
		oldMeter = new JTextView(getContext());
		oldMeter.setTitel("Neuer Funkzähler");
		addView(oldMeter);
		oldMeter.setText(StringVariantMapHelper.getSeparatedString(map, "t_zaehler_nr", ""));

		// Einbaudaten
		JTextView tvEinbau = new JTextView(getContext());
		tvEinbau.setTitel("Einbau");
		JSpanBuilder sb = new JSpanBuilder();
		sb.appendWithSpace("Zählernummer:", new StyleSpan(Typeface.BOLD))
				.appendWithLineBreak(StringVariantMapHelper.getSeparatedString(map, "t_zaehler_nr", ""))
				.appendWithSpace("Anfangsstand:", new StyleSpan(Typeface.BOLD))
				.appendWithLineBreak(StringVariantMapHelper.getString(map, "t_anfangsstand", "") + " m³");
		tvEinbau.setText(sb.build());
		addView(tvEinbau);

		// Buttons
		btSign = (Button) getLayoutInflater().inflate(R.layout.j_view_button_element, null);
		btSign.setText("Unterschreiben");
		btSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSignDialog();
			}
		});
		addView(btSign);

		showHideActionMenu(true);
		initToolbar("Datenschutzvereinbarung", null);
	}

	/**
	 * Shows the override name and address, not the originals. It is called again after every save
	 * or delete in the edit dialog.
	 */
	private void setKundenInfo() {
		JSpanBuilder sb = new JSpanBuilder();
		sb.appendWithSpace("Kontonummer:", new StyleSpan(Typeface.BOLD))
				.appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "kontonummer", ""))
				.appendWithSpace("Name:", new StyleSpan(Typeface.BOLD))
				.appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "overwrite_name", ""))
				.appendWithSpace("Adresse:", new StyleSpan(Typeface.BOLD))
				.appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "overwrite_adresse", ""));
		kunde.setText(sb.build());
	}

	private void lockOrientation() {
		getActivity().getRequestedOrientation();

		// Maps the current display rotation to a fixed orientation so a device turn cannot
		// recreate the screen while signing. ROTATION_90 gives LANDSCAPE, and ROTATION_270 falls
		// through to the default, which gives REVERSE_LANDSCAPE.
		int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int orientation;

		// Keep the current screen orientation while signing
		switch (rotation) {
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
		}

		getActivity().setRequestedOrientation(orientation);
	}

	/**
	 * Both overloads give the view the shared static layout params before adding it.
	 */
	private void addView(View view) {
		view.setLayoutParams(layoutParams);
		ll_content.addView(view);
	}

	private void addView(LinearLayout ll, View view) {
		view.setLayoutParams(layoutParams);
		ll.addView(view);
	}

	private void openSignDialog() {
		// The lock is lifted in the dismiss listener below, which runs however the signature
		// dialog is closed.
		lockOrientation();
		JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
		View view = getLayoutInflater().inflate(R.layout.j_view_signature, null);
		final GestureOverlayView gestureView = view.findViewById(R.id.signaturePad);
		gestureView.setDrawingCacheEnabled(true);
		gestureView.setHapticFeedbackEnabled(false);
		gestureView.cancelLongPress();
		gestureView.cancelClearAnimation();
		gestureView.addOnGestureListener(new GestureOverlayView.OnGestureListener() {
			@Override
			public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
				// A gesture whose first event is ACTION_MOVE sets gestureTouch to false; any other
				// start sets it to true.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					gestureTouch = false;
				} else {
					gestureTouch = true;
				}
			}

			@Override
			public void onGesture(GestureOverlayView overlay, MotionEvent event) {}
			@Override
			public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {}
			@Override
			public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {}
		});
		builder.setTitle("Unterschrift Kunde");

		builder.setView(view);

		// The buttons get null listeners and are wired again in onShow. Those replacement click
		// handlers do not close the dialog by themselves, so Delete can clear the pad and leave
		// the dialog open.
		builder.setPositiveButton(R.string.b_ok, null);
		builder.setNeutralButton(R.string.b_delete, null);
		builder.setNegativeButton(R.string.b_cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				neutralButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						gestureView.cancelClearAnimation();
						gestureView.clear(true);
					}
				});

				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// An empty pad makes OK behave like cancel: no file is created and the
						// sign button stays visible.
						if (gestureView.getGesture() == null) {
							dialog.dismiss();
						}
						else {
							showLoading(true);
							// PDF creation finishes later through fileFinished. The sign button
							// and the customer edit menu are hidden so the data cannot be signed
							// twice or changed after signing.
							model.createSignedPdfFile(gestureView.getGesture());
							btSign.setVisibility(View.GONE);
							kunde.showHideRightMenu(false);
							dialog.dismiss();
						}
					}
				});
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		});
		dialog.show();
	}

	private void openEditKundeDialog() {
		JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
		builder.setTitle("Kundedaten");
		builder.setTitleSubtitle("Überschreiben");
		View view = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);
		builder.setView(view);
		final LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
		// Here the negative button is labelled Delete and the neutral button Cancel; only the
		// positive and negative buttons are rewired in onShow.
		builder.setNegativeButton(R.string.b_delete, null);
		builder.setPositiveButton(R.string.b_ok, null);
		builder.setNeutralButton(R.string.b_cancel, null);

		// Kundedaten orig
		JSpanBuilder sb = new JSpanBuilder();
		sb.appendWithSpace("Kontonummer:", new StyleSpan(Typeface.BOLD))
				.appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "kontonummer", ""))
				.appendWithSpace("Name:", new StyleSpan(Typeface.BOLD))
				.appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "name", ""))
				.appendWithSpace("Adresse:", new StyleSpan(Typeface.BOLD))
				.appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "adresse", ""));

		JTextView ktw = new JTextView(getContext());
		ktw.setTitel("Originale Kundendaten");
		ktw.setText(sb.build());
		addView(linearLayout, ktw);

		// Info-Felder
		final JEditText etName = new JEditText(getContext());
		etName.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		etName.setTitel("Korrigierter Name");
		etName.setText(StringVariantMapHelper.getString(model.getMap(), "overwrite_name", ""));
		addView(linearLayout, etName);

		final JEditText etAdresse = new JEditText(getContext());
		etAdresse.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		etAdresse.setTitel("Korrigierte Anschrift");
		etAdresse.setText(StringVariantMapHelper.getString(model.getMap(), "overwrite_adresse", ""));
		addView(linearLayout, etAdresse);

		final AlertDialog alertDialog = builder.create();

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button btSave = (alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
				btSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both name and address are required; on failure a toast is shown and the
						// dialog stays open.
						if (etName.getString().isEmpty()) {
							JToast.showToast("Bitte einen Namen eingeben", false);
							return;
						}

						if (etAdresse.isEmpty()) {
							JToast.showToast("Bitte eine Adresse eingebe", false);
							return;
						}

						// Stores the override in the model, then redraws the customer block from
						// the updated map.
						model.setKundeOverwrite(etName.getString(), etAdresse.getString());
						setKundenInfo();
						alertDialog.dismiss();
					}
				});

				Button btDelete = (alertDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
				btDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passing null for both values clears the override; setKundenInfo then
						// shows whatever the map holds for the override keys.
						model.setKundeOverwrite(null, null);
						setKundenInfo();
						alertDialog.dismiss();
					}
				});
			}
		});
		alertDialog.show();
	}


	@Override
	protected void createModel() {
		final String UUID = getArguments().getString("UUID");
		// Scoped to this fragment, so recreation returns the same model; the factory passes the
		// UUID into the model's constructor.
		model = new ViewModelProvider(this, new DatenschutzProtocolModel.DatenschutzProtocolFactory(UUID)).get(DatenschutzProtocolModel.class);
	}
}
