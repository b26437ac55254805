/*
 * Shows a meter-exchange protocol as a dialog fragment, backed by a TauschProtocolModel looked up
 * by the UUID passed to getDialog. Once the model reports its element loaded, fillData builds the
 * content rows: e-mail recipients, customer data, removed meter, installed meter and a sign
 * button. Edit dialogs write corrections into the model and then redraw the affected row. Signing
 * locks the screen orientation, captures a gesture and hands it to the model to build a signed
 * PDF. LiveData observers close the loop: a created preview file opens in an external viewer, and
 * a save or finished file refreshes the map and dismisses the dialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.TauschProtocolModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JPdfProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSharFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.util.regex.Pattern;

public class TauschProtocolDialog extends JDialogFragment implements IK5Zaehlertausch {
    /**
     * Fragment-scoped view model created in createModel; every observer, builder and edit handler
     * below reads or writes the element through it.
     */
    private TauschProtocolModel model;

    /**
     * A single static instance shared by every view either addView overload adds, in every
     * instance of this dialog and in the nested edit dialogs. initViews mutates its margins in
     * place, so all those views carry the same margins.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Looked up in initViews and nulled in clearViews; ll_content is the container that fillData
     * fills.
     */
    private LinearLayout linearLayout, ll_content;
    /**
     * Created in fillData; openEmailDialog adds new addresses to its adapter, and it is only
     * reachable from this spinner's own menu.
     */
    private JCheckboxSpinner spEmail;
    /**
     * Kept as fields because setKundenInfo and setAusbauInfo rewrite their text after each edit.
     */
    private JTextView kunde, oldMeter;
    /**
     * Set by the signature pad listener: false when a stroke begins with a move event, true for
     * any other first event.
     */
    private boolean gestureTouch = false;
    /**
     * Hidden once a signature has been handed to the model.
     */
    private Button btSign;
    /**
     * Last preview PDF opened externally; deleted through the provider in onDestroy.
     */
    private File previewFile;

    /**
     * The key goes into the arguments bundle, which the framework restores on recreation;
     * createModel reads the same "UUID" key back.
     */
    public static TauschProtocolDialog getDialog(String s_PKID) {
        Bundle arguments = new Bundle();
        arguments.putString("UUID", s_PKID);
        TauschProtocolDialog dialog = new TauschProtocolDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates only a generic frame; all content rows are added in code by fillData.
        return inflater.inflate(R.layout.dialog_elementinfo, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops the view references so the fragment does not keep the old view hierarchy after it
        // is torn down.
        ll_content = null;
        linearLayout = null;
    }

    @Override
    protected void initViews(View view) {
        linearLayout = view.findViewById(R.id.linearLayout);
        ll_content = view.findViewById(R.id.ll_content);
        Resources r = getResources();
        // Converts dp to pixels and truncates to int. For example, at a density of 2.0, 24 dp
        // becomes 48 px and 8 dp becomes 16 px.
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        // No bottom margin, so stacked rows are separated only by the 8 dp top margin of the next
        // row.
        int bottom = 0;
        ((LinearLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        initActionMenu(R.menu.menu_wzt_protocol, false);
        // The cancel item is hidden; leaving without a protocol is reached through the back press,
        // which opens the same finish dialog.
        showHideMenuItem(R.id.action_cancel, false);
    }

    /**
     * Uses a fresh provider for each deletion; the file must have been shared through that
     * provider.
     */
    private void removeFileFromProvider(File file) {
        JPdfProvider pdfProvider = new JPdfProvider();
        pdfProvider.deleteFile(getContext(), file);
    }

    @Override
    public void onDestroy() {
        // Deleting here rather than right after the viewer starts keeps the file readable through
        // the granted URI while the external application has it open.
        if (previewFile != null) {
            removeFileFromProvider(previewFile);
            previewFile = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_cancel) {
            openFinishDialog();
            return true;
        } else if (itemId == R.id.action_preview) {
            // The return value is ignored; the preview is opened only when model.fileCreated emits
            // a non-null file.
            model.getPdfFile();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onWorkspaceLoaded() {
        // All four observers are tied to the fragment's lifecycle, so they stop when it is
        // destroyed. A true value builds the content and hides the loading indicator.
        model.elementLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                if (loaded) {
                    fillData();
                    showLoading(false);
                }
            }
        });
        model.fileCreated.observe(this, new Observer<File>() {
            @Override
            public void onChanged(File file) {
                // The handler resets the value to null at its end, which calls this observer again
                // with null. The check turns that call into a no-op, and the reset keeps a
                // redelivered last value from reopening the preview.
                if (file != null) {
                    showLoading(false);
                    previewFile = file;
                    // Open the preview file in an external application
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    // The external viewer gets read access only through this flag and the content
                    // URI that JPdfProvider builds for the JSharFileProvider authority.
                    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    target.setData(JPdfProvider.getUriForFile(requireActivity(), JSharFileProvider.AUTHORITY, file));

                    // A chooser lets the user pick the viewer application on each preview.
                    Intent intent = Intent.createChooser(target, "Protokoll Vorschau");
                    startActivity(intent);
                    model.fileCreated.setValue(null);
                }
            }
        });
        // A successful save, as triggered from openFinishDialog, refreshes the map so the change
        // is visible, then closes this dialog.
        model.elementSaved.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean saved) {
                if (saved) {
                    getMapFragment().refreshMap();
                    dismiss();
                }
            }
        });
        // A non-null finished file ends the same way as a save: map refresh, then dismiss.
        model.fileFinished.observe(this, new Observer<File>() {
            @Override
            public void onChanged(File file) {
                if (file != null) {
                    getMapFragment().refreshMap();
                    dismiss();
                }
            }
        });
    }

    /**
     * Rows appear in ll_content in the order the addView calls run: recipients, customer, removed
     * meter, installed meter, sign button.
     */
    private void fillData() {
        StringVariantMap map = this.model.getMap();
        spEmail = new JCheckboxSpinner(getContext());
        spEmail.setTitle("Empänger");
        // Recipient choices come from model.getEmailPicklist; further addresses are appended later
        // by openEmailDialog.
        spEmail.setAdapter(new JCheckedSpinnerAdapter<>(getContext(), R.string.sp_select_email, model.getEmailPicklist(), false, false));
        spEmail.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                openEmailDialog();
            }
        });
        addView(spEmail);
        
        kunde = new JTextView(getContext());
        getView().findViewById(R.id.tv_customer);
        kunde.setTitel("Kunde");
        addView(kunde);
        // Must run after kunde is assigned, because it writes into that view; it shows the
        // overwrite fields rather than the original name and address.
        setKundenInfo();
        kunde.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                openEditKundeDialog();
            }
        });

        oldMeter = new JTextView(getContext());
        oldMeter.setTitel("Ausbau");
        addView(oldMeter);
        // Filled the same way as the customer row, and refreshed after every change to the meter
        // number.
        setAusbauInfo();
        oldMeter.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                openEditNrDialog();
            }
        });

        // Not kept as a field because its text is never rewritten. With no t_anfangsstand value,
        // the default "" leaves only the " m³" suffix after the label.
        JTextView newMeter = new JTextView(getContext());
        newMeter.setTitel("Einbau");
        JSpanBuilder newMeterSpan = new JSpanBuilder();
        newMeterSpan.appendWithSpace("Zählernummer:", new StyleSpan(Typeface.BOLD))
                .appendWithLineBreak(StringVariantMapHelper.getSeparatedString(map, "t_zaehler_nr", ""))
                .appendWithSpace("Anfangsstand:", new StyleSpan(Typeface.BOLD))
                .appendWithLineBreak(StringVariantMapHelper.getString(map, "t_anfangsstand", "") + " m³");
        newMeter.setText(newMeterSpan.build());
        addView(newMeter);

        // Inflated without a parent, so the layout parameters that addView sets are the ones that
        // take effect.
        btSign = (Button) getLayoutInflater().inflate(R.layout.j_view_button_element, null);
        btSign.setText("Unterschreiben");
        btSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignDialog();
            }
        });
        addView(btSign);
        
        // The action menu is shown only after all rows exist, so preview and cancel cannot be used
        // before the data is loaded.
        showHideActionMenu(true);

        initToolbar("TauschProtokoll", null);
    }

    /**
     * Rebuilds the customer text from the current map values; it is called again after the edit
     * dialog saves or clears an overwrite.
     */
    private void setKundenInfo(){
        JSpanBuilder kundeSpan = new JSpanBuilder();
        kundeSpan.appendWithSpace("Kontonummer:", new StyleSpan(Typeface.BOLD))
                .appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "kontonummer", ""))
                .appendWithSpace("Name:", new StyleSpan(Typeface.BOLD))
                .appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "overwrite_name", ""))
                .appendWithSpace("Adresse:", new StyleSpan(Typeface.BOLD))
                .appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "overwrite_adresse", ""));
        kunde.setText(kundeSpan.build());
    }


    /**
     * The end reading is drawn in red. A corrected number line in the primary color is added only
     * while model.isZNrOverwritten() reports an overwrite, so clearing the overwrite and calling
     * this again removes the line.
     */
    private void setAusbauInfo(){
        JSpanBuilder oldMeterSpan = new JSpanBuilder();
        oldMeterSpan.appendWithSpace("Zählernummer:", new StyleSpan(Typeface.BOLD))
                .appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "zaehler_nr", ""))
                .appendWithSpace("Endstand:", new StyleSpan(Typeface.BOLD))
                .appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "t_endstand", "") + " m³", new ForegroundColorSpan(Color.RED));

        if(model.isZNrOverwritten()){
            oldMeterSpan.appendWithSpace("Korrigierte Nr:", new StyleSpan(Typeface.BOLD))
                    .appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "overwrite_zaehler_nr", ""), new ForegroundColorSpan(ResourceHelper.getInstance().colorPrimary));
        }
        oldMeter.setText(oldMeterSpan.build());
    }

    /**
     * Pins the activity to the orientation it currently shows, so turning the device while signing
     * does not recreate the screen. For example, rotation ROTATION_90 maps to
     * SCREEN_ORIENTATION_LANDSCAPE; the value read first is overwritten by every branch.
     */
    private void lockOrientation(){
        int orientation = getActivity().getRequestedOrientation();
        int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;

            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;

            case Surface.ROTATION_180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;

            case Surface.ROTATION_270:
            // ROTATION_270 and any other value both map to reverse landscape.
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }
        getActivity().setRequestedOrientation(orientation);
    }

    /**
     * Applies the shared margins and appends to the main content column.
     */
    private void addView(View v) {
        v.setLayoutParams(layoutParams);
        ll_content.addView(v);
    }

    /**
     * Same as the overload above, but targets the given container, which the nested edit dialogs
     * use.
     */
    private void addView(LinearLayout layout, View v) {
        v.setLayoutParams(layoutParams);
        layout.addView(v);
    }

    private void openSignDialog(){
        // The lock is released by the dismiss listener below, so every way out of the signature
        // dialog restores free rotation.
        lockOrientation();
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        View view = getLayoutInflater().inflate(R.layout.j_view_signature, null);
        GestureOverlayView gestureView = view.findViewById(R.id.signaturePad);
        gestureView.setDrawingCacheEnabled(true);
        gestureView.setHapticFeedbackEnabled(false);
        gestureView.cancelLongPress();
        gestureView.cancelClearAnimation();
        gestureView.addOnGestureListener(new GestureOverlayView.OnGestureListener() {
            @Override
            public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    gestureTouch = false;
                }else{
                    gestureTouch = true;
                }
            }

            @Override
            public void onGesture(GestureOverlayView overlay, MotionEvent event) {

            }

            @Override
            public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {

            }

            @Override
            public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {

            }
        });

        builder.setTitle("Unterschrift Kunde");
        builder.setView(view);
        // The buttons get null listeners here; real handlers are attached in onShow, because
        // getButton returns them only after the dialog is shown. Replacing their click listeners
        // stops the automatic dismiss, so pressing Delete leaves the pad open.
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNeutralButton(R.string.b_delete, null);
        builder.setNegativeButton(R.string.b_cancel, null);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btnDelete = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stops any running fade first; clear(true) then clears the drawn gesture
                        // with the overlay's fade.
                        gestureView.cancelClearAnimation();
                        gestureView.clear(true);
                    }
                });

                Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty pad closes the dialog without passing anything to the model.
                        if(gestureView.getGesture() == null){
                            dialog.dismiss(); //TODO oder Button Disablen
                            return;
                        }
                        // The loading indicator stays until an observer in onWorkspaceLoaded hides
                        // it or dismisses the dialog. The sign button and the meter-number edit
                        // menu are hidden, so the number on the signed protocol cannot be changed
                        // afterwards.
                        showLoading(true);
                        model.createSignedPdfFile(gestureView.getGesture());
                        btSign.setVisibility(View.GONE);
                        oldMeter.showHideRightMenu(false);
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs for OK, Cancel, back and outside taps alike, returning orientation control
                // to the system.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
        dialog.show();
    }

    /**
     * Button roles here: negative is labeled Delete and clears the overwrite, positive saves, and
     * neutral is labeled Cancel and just closes with no change. The info block shows the original
     * name and address, while the fields start with the current overwrite values.
     */
    private void openEditKundeDialog(){
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getContext());
        alertDialogBuilder.setTitle("Kundedaten");
        alertDialogBuilder.setTitleSubtitle("Überschreiben");
        View rootView = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);
        alertDialogBuilder.setView(rootView);

        LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout);

        alertDialogBuilder.setNegativeButton(R.string.b_delete, null);
        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNeutralButton(R.string.b_cancel, null);

        JSpanBuilder tvInfoSpan = new JSpanBuilder();
        tvInfoSpan.appendWithSpace("Kontonummer:", new StyleSpan(Typeface.BOLD))
                .appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "kontonummer", ""))
                .appendWithSpace("Name:", new StyleSpan(Typeface.BOLD))
                .appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "name", ""))
                .appendWithSpace("Adresse:", new StyleSpan(Typeface.BOLD))
                .appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "adresse", ""));

        JTextView tvInfo = new JTextView(getContext());
        tvInfo.setTitel("Originale Kundendaten");
        tvInfo.setText(tvInfoSpan.build());
        addView(linearLayout, tvInfo);

        JEditText etName = new JEditText(getContext());
        etName.setInputType(InputType.TYPE_CLASS_TEXT);
        etName.setTitel("Korrigierter Name");
        etName.setText(StringVariantMapHelper.getString(model.getMap(), "overwrite_name", ""));
        addView(linearLayout, etName);

        JEditText etAdresse = new JEditText(getContext());
        etAdresse.setInputType(InputType.TYPE_CLASS_TEXT);
        etAdresse.setTitel("Korrigierte Anschrift");
        etAdresse.setText(StringVariantMapHelper.getString(model.getMap(), "overwrite_adresse", ""));
        addView(linearLayout, etAdresse);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both fields must be non-empty; on a failed check the dialog stays open
                        // because the automatic dismiss was replaced.
                        if (etName.getString().isEmpty()) {
                            JToast.showToast("Bitte einen Namen eingeben", false);
                            return;
                        } else if (etAdresse.isEmpty()) {
                            JToast.showToast("Bitte eine Adresse eingebe", false);
                            return;
                        }
                        // Stores both values in the model and then redraws the customer row;
                        // Delete passes null for both to drop the overwrite.
                        model.setKundeOverwrite(etName.getString(), etAdresse.getString());
                        setKundenInfo();
                        alertDialog.dismiss();
                    }
                });
                Button negativeBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        model.setKundeOverwrite(null, null);
                        setKundenInfo();
                        alertDialog.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Same button roles as the customer dialog; the number field starts empty rather than showing
     * an existing overwrite.
     */
    private void openEditNrDialog() {
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getContext());
        alertDialogBuilder.setTitle("Zählernummer");
        alertDialogBuilder.setTitleSubtitle("Überschreiben");
        View rootView = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);
        alertDialogBuilder.setView(rootView);
        LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout);
        alertDialogBuilder.setNegativeButton(R.string.b_delete, null);
        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNeutralButton(R.string.b_cancel, null);

        JTextView tvInfo = new JTextView(getContext());
        tvInfo.setTitel("Originale Zählernummer");
        tvInfo.setText(StringVariantMapHelper.getSeparatedString(model.getMap(), "zaehler_nr", ""));
        addView(linearLayout, tvInfo);

        JEditText etNr = new JEditText(getContext());
        etNr.setInputType(InputType.TYPE_CLASS_NUMBER);
        etNr.setTitel("Korrigierte Zählernummer");
        addView(linearLayout, etNr);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Requires at least six characters: "12345" is rejected as invalid, while
                        // "123456" is accepted.
                        if (etNr.getString().isEmpty()) {
                            JToast.showToast("Bitte eine Zählernummer eingeben", false);
                            return;
                        } else if (etNr.getString().length() < 6) {
                            JToast.showToast("Zählernummer ist ungültig", false);
                            return;
                        }
                        // After the model records the number, setAusbauInfo adds the
                        // corrected-number line; Delete passes null and the line disappears on
                        // redraw.
                        model.setZNrOverwrite(etNr.getString());
                        setAusbauInfo();
                        alertDialog.dismiss();
                    }
                });
                Button negativeBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        model.setZNrOverwrite(null);
                        setAusbauInfo();
                        alertDialog.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
    }


    /**
     * Asks for one extra recipient address and appends it to the spinner's adapter.
     */
    private void openEmailDialog() {
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getContext());
        View view = getLayoutInflater().inflate(R.layout.alertdialog_edittext, null);
        final JEditText tvMail = view.findViewById(R.id.myEditText);
        tvMail.setInputType(11);
        tvMail.setTitel("Email");
        alertDialogBuilder.setTitle("Neuen Empfänger hinzufügen");
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty field closes the dialog without adding anything.
                        if (tvMail.isEmpty()) {
                            dialog.dismiss();
                            return;
                        }
                        Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
                        if (!(pattern.matcher(tvMail.getString()).matches())) {
                            JToast.showToast(R.string.t_enter_valid_email, false);
                        } else {
                            // An invalid address only shows a toast and keeps the dialog open; a
                            // valid one is added with the address as its text.
                            spEmail.getAdapter().addItem(new JCheckedSpinnerItem<>(tvMail.getString(), "", true));
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Confirms finishing the exchange with no protocol; the elementSaved observer then refreshes
     * the map and closes the fragment.
     */
    private void openFinishDialog(){
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getContext());
        alertDialogBuilder.setTitle("Protokoll");
        alertDialogBuilder.setMessage("Soll der Zählertausch ohne Protokoll abgeschlossen werden?");
        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLoading(true);
                        // Files are removed before the save is started; the loading indicator
                        // remains until the save result arrives.
                        model.removeFiles();
                        model.save();
                    }
                });
            }
        });
        dialog.show();
    }

    @Override
    protected void createModel() {
        // Depends on the fragment having been created through getDialog, which is what puts this
        // key into the arguments.
        String UUID = getArguments().getString("UUID");

        // The factory passes the UUID into the model; on recreation ViewModelProvider returns the
        // existing model for this fragment instead of building a new one.
        model = new ViewModelProvider(this, new TauschProtocolModel.WZTProtocolFactory(UUID)).get(TauschProtocolModel.class);
    }

    /**
     * Back goes through the same confirmation as cancel instead of closing the dialog directly.
     */
    @Override
    protected void onCustomBackPressed() {openFinishDialog();
    }
}
