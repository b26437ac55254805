/*
 * Shows one water meter feature for checking, lets the user enter a reading, a remark, a measure
 * and two photos, then saves it all through a view model. getDialog stores the UUID in the
 * arguments, createModel reads it back to obtain a CheckSaveEditModel, and onWorkspaceLoaded waits
 * for that model's elementLoaded signal before fillData builds the view list. Each small edit
 * dialog writes its value into the model's map under a fixed key and refreshes its row. The
 * toolbar save item, the "JA" button of the cancel dialog and the back key all go through
 * saveChange, and the saveFinished observer refreshes the map and closes the dialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.CheckSaveEditModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;

public class CheckSaveEditDialog  extends JDialogFragment implements IK5Zaehlertausch{

    /**
     * One static params object is shared by every view added through either addView overload.
     * initViews sets its margins (24dp left and right, 8dp top), so every instance of this dialog
     * uses that same object.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private LinearLayout ll_content;
    private LinearLayout linearLayout;
    private CheckSaveEditModel model;

    private JTextView massnahmeEditText;
    private JTextView anmerkungEditText;
    private JTextView etZ;
    private JTextView bildAblesungTextView;
    private JTextView bildSituationTextView;

    /**
     * Supplies the colours and text sizes used for the spans and header padding in fillData and
     * setZahelerInfo.
     */
    private ResourceHelper rs = ResourceHelper.getInstance();

    public static CheckSaveEditDialog getDialog(String wzUUID){
        CheckSaveEditDialog dialog = new CheckSaveEditDialog();
        Bundle arguments = new Bundle();
        // The key "UUID" must match the getString call in createModel. A String is Serializable,
        // so it can be read back with getString.
        arguments.putSerializable("UUID", wzUUID);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the dialog_elementinfo layout; initViews expects the ids linearLayout and
        // ll_content in it.
        return inflater.inflate(R.layout.dialog_elementinfo,container,false);
    }

    @Override
    protected void createModel() {
        Bundle arguments = getArguments();
        String wzUUID = arguments.getString("UUID");
        // The provider is scoped to this fragment, so the same model instance is returned again
        // after a configuration change. The factory passes the UUID the model loads from.
        model = new ViewModelProvider(this,new CheckSaveEditModel.WZCEditSaveFactory(wzUUID)).get(CheckSaveEditModel.class);
    }

    @Override
    protected void clearViews() {
        // Drops the view references so the fragment does not keep destroyed views alive.
        ll_content = null;
        linearLayout = null;
    }

    @Override
    protected void initViews(View view) {
        linearLayout = view.findViewById(R.id.linearLayout);
        ll_content = view.findViewById(R.id.ll_content);
        Resources r = getResources();
        // Converts dp to pixels for the current screen density; at density 2.0, 24dp gives 48px
        // and 8dp gives 16px.
        int px24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int px8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        ((LinearLayout.LayoutParams) layoutParams).setMargins(px24,px8,px24,0);

        initToolbar("Zählerüberprüfung","Abschließen");
        initActionMenu(R.menu.dialog_edit_wtz_save,false);
        // The save item starts hidden; fillData shows the action menu once data has been filled
        // in.
        showHideMenuItem(R.id.action_save,false);

        // This launcher serves the explicit intent to a chosen camera package from
        // requestNewImage. RESULT_OK means the app wrote the photo into the temp file prepared
        // there; any other code leaves an unused temp file, which the model deletes.
        openCameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK){
                            setImage();
                        } else {
                            //Bild nicht erstellt - temp File löschen
                            model.deleteImageTempFile();
                        }
                        // Restores the other dialogs after the camera returns, whether or not a
                        // photo was taken.
                        hideShowAllDialogs(false);
                    }
                });

        // The TakePicture contract receives the output Uri and reports true when the image was
        // saved to it; this path runs when no preferred camera package is used.
        imageResultLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                hideShowAllDialogs(false);
                if (result){
                    setImage();
                } else {
                    //Bild nicht erstellt - temp File löschen
                    model.deleteImageTempFile();
                }

            }
        });
    }

    @Override
    protected void onWorkspaceLoaded() {

        // Observed with this fragment as lifecycle owner. A false value is ignored. True with a
        // null map means nothing was found for the UUID, so the dialog closes with a toast;
        // otherwise the rows are built and the loading indicator is hidden.
        model.elementLoaded.observe(this, aBoolean -> {
            if (aBoolean){
                if (model.getMap() == null){
                    JToast.showToast(R.string.t_no_features_found,false);
                    dismiss();
                } else {
                    fillData();
                    showLoading(false);

                }
            }
        });

        // Reached after model.save completes, whichever of the save paths started it. Notifies
        // listeners of the module's filter key and redraws the map before closing.
        model.saveFinished.observe(this, aBoolean -> {
            if (aBoolean){
                notifyComponentFilterChanged("MODULE_WOLFSBERG_ZAEHLERTAUSCH");
                getMapFragment().refreshMap();
                dismiss();
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                return true;
            case R.id.action_cancel:
                openCancelDialog();
                return true;
            case R.id.action_edit_geometry:
                // Hands the current feature map to the map fragment's creation mode and hides the
                // dialogs so the map can be used.
                getMapFragment().startWZTCreationMode(model.getMap());
                hideShowAllDialogs(true);
                return true;
            case R.id.action_save:
                saveChange(false);
                return true;
            default:
                return false;
        }
    }

    /**
     * Appends rows to ll_content in display order, so the order of the addView calls is the
     * on-screen order. It reads many keys from model.getMap(), so it must run only after
     * elementLoaded has delivered a non-null map.
     */
    public void fillData(){

        //Aufgabe
        JTextView tv_aufgabe = new JTextView(getContext());
        tv_aufgabe.setTitel("Aufgabe");
        JSpanBuilder spanBuilderAufgabe = new JSpanBuilder();
        spanBuilderAufgabe.append(model.getAufgebenText(),new ForegroundColorSpan(rs.colorPrimary),new AbsoluteSizeSpan(rs.dimenLarge),new StyleSpan(Typeface.BOLD));
        tv_aufgabe.setText(spanBuilderAufgabe.build());
        addView(tv_aufgabe);

        // INFO
        JTextView tv_info = new JTextView(getContext());
        tv_info.setTitel("Info");
        JSpanBuilder spanBuilder_info = new JSpanBuilder();
        String name = StringVariantMapHelper.getString(model.getMap(),"name","");
        // Without a name, neither the name nor the account number line is shown.
        if (!name.isEmpty()){
            spanBuilder_info.appendWithSpace(name,new ForegroundColorSpan(rs.colorGray));
            spanBuilder_info.appendWithLineBreak("(" + StringVariantMapHelper.getString(model.getMap(),"kontonummer","") + ")",new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
        }
        // A missing address shows "Keine Adresse" in small red text.
        spanBuilder_info.appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(),"adresse", "Keine Adresse"),new AbsoluteSizeSpan(rs.dimenSmall),new ForegroundColorSpan(Color.RED));

        String lAblesungDate = StringVariantMapHelper.getDateFromInt(model.getMap(),"letzte_ablesung","0");
        // The helper returns the default "0" when there is no date, and the comparison is by
        // string. For example, a feature without letzte_ablesung gets "0" and the last-reading
        // line is skipped.
        if (!lAblesungDate.equals("0")){
            spanBuilder_info.appendWithLineBreak("letzte Ablesung: " + lAblesungDate + " (" + StringVariantMapHelper.getString(model.getMap(),"letzter_stand","0") + "m³)");
        }

        spanBuilder_info.append("letzte Eichung: " + StringVariantMapHelper.getString(model.getMap(),"eichjahr","-1"));
        tv_info.setText(spanBuilder_info.build());
        tv_info.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press flashes the stored geometry on the map if the geom string is
                // present; otherwise a toast is shown.
                StringVariantMap map = model.getMap();
                if (!StringVariantMapHelper.getString(map,"geom","").isEmpty()){
                    flashFeature(GeometryHelper.getVectorElement(StringVariantMapHelper.getString(map,"geom","")));
                } else {
                    JToast.showToast("Keine Geometrie vorhanden",false);
                }

                return true;
            }
        });
        addView(tv_info);

        TextView tv_zaehler = new TextView(getContext());
        tv_zaehler.setText("Wasserzähler");
        tv_zaehler.setPadding(rs.dimen8dp,rs.dimen8dp,rs.dimen24dp,0);
        tv_zaehler.setTextAppearance(R.style.headerTextStyle_Blue);
        addView(tv_zaehler);
        //Neues ZählerFeld
        etZ = new JTextView(getContext());
        etZ.setTitel("Zähler");
        // Must follow the creation of etZ because it writes into that view; openEditZDialog calls
        // it again after a new reading is entered.
        setZahelerInfo();
        etZ.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                openEditZDialog();
            }
        });
        addView(etZ);


        bildAblesungTextView = new JTextView(getContext());
        bildAblesungTextView.setTitel("Bild Ablesung");
        // The view id doubles as the key for the model's image methods and for findViewById in
        // setImage. It is set before addImageTextView, whose listeners read getId() at click time.
        bildAblesungTextView.setId(R.id.wz_bild_old);
        addImageTextView(bildAblesungTextView,!StringVariantMapHelper.getString(model.getMap(),"bild_ablesung","").isEmpty());
        // Shows the file name and opens the right menu only if the model already holds an existing
        // file for this id.
        setImage(R.id.wz_bild_old);

        TextView tv_durchfuehrung = new TextView(getContext());
        tv_durchfuehrung.setText("Durchführung");
        tv_durchfuehrung.setPadding(rs.dimen8dp,rs.dimen8dp,rs.dimen24dp,0);
        tv_durchfuehrung.setTextAppearance(R.style.headerTextStyle_Blue);
        addView(tv_durchfuehrung);

        //Anmerkung
        anmerkungEditText = new JTextView(getContext());
        anmerkungEditText.setTitel("Anmerkung");
        addView(anmerkungEditText);
        // The remark row shows and edits the map key "info" through openInfoDialog.
        anmerkungEditText.setText(StringVariantMapHelper.getString(model.getMap(),"info",""));
        anmerkungEditText.inflateRightMenu(this,R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                openInfoDialog();
            }
        });

        //Maßnahme
        massnahmeEditText = new JTextView(getContext());
        massnahmeEditText.setTitel("Maßnahme");
        addView(massnahmeEditText);
        // The measure row shows and edits the map key "massnahme" through openMassnahmenDialog.
        massnahmeEditText.setText(StringVariantMapHelper.getString(model.getMap(),"massnahme",""));
        massnahmeEditText.inflateRightMenu(this,R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                openMassnahmenDialog();
            }
        });

        bildSituationTextView = new JTextView(getContext());
        bildSituationTextView.setTitel("Bild Ablesung");
        bildSituationTextView.setId(R.id.wz_bild_overview);
        addImageTextView(bildSituationTextView,!StringVariantMapHelper.getString(model.getMap(),"bild_situation","").isEmpty());
        setImage(R.id.wz_bild_overview);

        //Show Menu Items
        showHideActionMenu(true);
    }

    private void saveChange(boolean backPressed){
        // The loading indicator stays on until the saveFinished observer closes the dialog.
        // backPressed tells the model whether the save came from the back key.
        showLoading(true);
        model.save(backPressed);
    }

    /**
     * Rebuilds the meter row from the map. An a_endstand of "-1" marks "not read"; for example,
     * "1234" is shown as "Zählerstand: 1234 m³".
     */
    private void setZahelerInfo(){
        StringVariantMap map = model.getMap();
        JSpanBuilder spanBuilder = new JSpanBuilder();
        spanBuilder.appendWithLineBreak(StringVariantMapHelper.getSeparatedString(map,"zaehler_nr",""),new AbsoluteSizeSpan(rs.dimenLarge));
        spanBuilder.appendWithLineBreak("Eichjahr: " + StringVariantMapHelper.getString(map,"eichjahr",""),new ForegroundColorSpan(rs.colorPrimary));
        String stand = StringVariantMapHelper.getString(map,"a_endstand","-1");
        if (stand.equals("-1")){
            spanBuilder.append("Zählerstand nicht Abgelesen");
        } else {
            spanBuilder.append("Zählerstand: " + stand + " m³");
        }
        etZ.setText(spanBuilder.build());
    }

    /**
     * "NEIN" refreshes the map and closes without saving, "JA" saves, and the neutral button only
     * closes this alert and keeps the edit dialog open.
     */
    public void openCancelDialog(){
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());

        builder.setTitle("Zählerüberprüfung");
        builder.setMessage("Sollen die Änderungen gepeichert werden");

        builder.setNegativeButton("NEIN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //Reset
                getMapFragment().refreshMap();
                dismiss();
            }
        });
        builder.setPositiveButton("JA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveChange(false);
            }
        });

        builder.setNeutralButton(R.string.b_cancel,null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void openMassnahmenDialog(){
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        View view = getLayoutInflater().inflate(R.layout.alertdialog_empty,null);
        builder.setTitle("Maßnahme");
        builder.setView(view);

        // A null listener is set here, and the real click handler is attached in onShow so that a
        // failed check can keep the dialog open.
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);
        LinearLayout ll = view.findViewById(R.id.linearLayout);


        JEditText etInfo = new JEditText(getContext());
        etInfo.setLines(4);
        etInfo.setTitel("Maßnahme");
        etInfo.setText(StringVariantMapHelper.getString(model.getMap(),"massnahme",""));

        addView(ll,etInfo);

        AlertDialog dialog = builder.create();

        //Damit nicht sofort geschlossen wird
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String info = etInfo.getString();
                        // An empty measure is accepted only when aufgabe is 0. A missing aufgabe
                        // defaults to 99, so in that case empty input is refused; for example,
                        // aufgabe 1 with empty text shows the toast and leaves the dialog open.
                        if (info.isEmpty() && StringVariantMapHelper.getInt(model.getMap(),"aufgabe",99) != 0){
                            //TODO Eventuell einen Validator innerhalb des Views ?
                            JToast.showToast("Bitte eine Maßnahme eingeben",false);
                        } else {
                            StringVariantMapHelper.setString(model.getMap(),"massnahme",etInfo.getString());
                            massnahmeEditText.setText(etInfo.getString());
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Same pattern as the measure dialog but without validation: an empty remark is stored as an
     * empty string.
     */
    private void openInfoDialog(){
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        View view = getLayoutInflater().inflate(R.layout.alertdialog_empty,null);
        builder.setTitle("Anmerkung");
        builder.setView(view);

        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);
        LinearLayout ll = view.findViewById(R.id.linearLayout);


        JEditText etInfo = new JEditText(getContext());
        etInfo.setLines(4);
        etInfo.setTitel("Anmerkung");
        etInfo.setText(StringVariantMapHelper.getString(model.getMap(),"info",""));

        addView(ll,etInfo);

        AlertDialog dialog = builder.create();

        //Damit nicht sofort geschlossen wird
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        StringVariantMapHelper.setString(model.getMap(),"info",etInfo.getString());
                        anmerkungEditText.setText(etInfo.getString());
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    private void openEditZDialog(){
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        View view = getLayoutInflater().inflate(R.layout.alertdialog_empty,null);
        builder.setTitle("Zählerablesung");
        builder.setView(view);

        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);
        LinearLayout ll = view.findViewById(R.id.linearLayout);


        JEditText etStand = new JEditText(getContext());
        // Input type 2 is InputType.TYPE_CLASS_NUMBER, so the keyboard offers digits.
        etStand.setInputType(2);
        etStand.setTitel("Wasserzähler Stand");
        String ablesung = StringVariantMapHelper.getString(model.getMap(),"a_endstand","-1");
        // A "-1" sentinel leaves the field empty instead of showing -1.
        if (!ablesung.equals("-1")){
            etStand.setText(ablesung);
        }

        addView(ll,etStand);

        AlertDialog dialog = builder.create();

        //Damit nicht sofort geschlossen wird
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This is the reverse of the measure rule: an empty reading is refused
                        // only when aufgabe is 0. Otherwise empty input is stored as "-1", which
                        // setZahelerInfo shows as not read. For example, with aufgabe missing
                        // (default 99), an empty field stores "-1".
                        if (etStand.getString().isEmpty() && StringVariantMapHelper.getInt(model.getMap(),"aufgabe",99) == 0){
                            JToast.showToast("Bitte einen Zählerstand eingeben",false);
                        } else {
                            StringVariantMapHelper.setString(model.getMap(),"a_endstand",etStand.getString().isEmpty() ? "-1" : etStand.getString());
                            setZahelerInfo();
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    //region Views
    private void addView(View view){
        // Every content row gets the shared margin params before being appended to ll_content.
        view.setLayoutParams(layoutParams);
        ll_content.addView(view);
    }

    /**
     * Same as above, but adds to the layout inside one of the small edit dialogs.
     */
    private void addView(LinearLayout ll, View view){
        view.setLayoutParams(layoutParams);
        ll.addView(view);
    }
    //endregion

    //region Photo Stuff
    private ActivityResultLauncher imageResultLauncher;
    private ActivityResultLauncher openCameraLauncher;

    private void requestNewImage(int imageID){
        // The model creates a temp file tied to imageID, and a FileProvider Uri for it is passed
        // as the capture target. Both launchers' callbacks later call setImage(), which asks the
        // model which id that file belongs to.
        Uri uri = FileProvider.getUriForFile(getActivity(),JFileProvider.AUTHORITY, model.createImageFile(imageID));
        CurrentUser currentUser = CurrentUser.getInstance();
        // The configured camera app is used only if it is both available and chosen in the user
        // settings; otherwise the generic TakePicture contract is used.
        if (currentUser.isCamaraPackageAvailable() && currentUser.useCamaraPackage()){
            Intent intent = new Intent();
            intent.setPackage(currentUser.getCamaraPackage());
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            openCameraLauncher.launch(intent);
        } else {
            imageResultLauncher.launch(uri);
        }
    }

    /**
     * Tapping the row starts a capture only when no image existed when the row was built. The
     * right menu is hidden at first and is shown by setImage once a file exists.
     */
    private void addImageTextView(JTextView textView, boolean hasImage){
        textView.setCutOff(); //Else Icon is hidden
        textView.setSmallGrayText("Noch kein Bild aufgenommen");
        if (!hasImage){
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestNewImage(textView.getId());
                }
            });
        }
        textView.inflateRightMenu(this, R.menu.menu_textview_wz_images, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                switch (item.getItemId()){
                    case R.id.action_delete:
                        //DELETE IMAGE
                        model.removeImageFile(textView.getId());
                        textView.setSmallGrayText("Noch kein Bild aufgenommen");
                        textView.showHideRightMenu(false);
                        break;
                    case R.id.action_view:
                        model.getFileName(textView.getId());
                        // Opens the image file name the model holds for this row in OPEN share
                        // mode.
                        shareImage("",model.getFileName(textView.getId()), JSharedFile.JShareMode.OPEN);
                        break;
                }
            }
        });

        if (hasImage){
            textView.showHideRightMenuItem(R.id.action_delete,false);
        }
        textView.showHideRightMenu(false);

        addView(textView);
    }

    private void setImage(int viewID){
        // Looks the row up by id in the fragment's root view. If no file exists yet, the
        // placeholder text and hidden menu stay as they are.
        JTextView textView = (JTextView) getView().findViewById(viewID);
        if (textView != null){
            File file = model.getImageFile(viewID);
            if (file != null && file.exists()){
                //NAME for TEST
                textView.setSmallGrayText(file.getName());
                textView.showHideRightMenu(true);
            }
        }
    }

    private void setImage(){
        //holds the id that is set with the tempfile
        int id = model.setImageFile();
        JTextView textView = (JTextView) getView().findViewById(id);
        if (textView != null){
            File file = model.getImageFile(id);
            if (file != null && file.exists()){
                //NAME for TEST
                textView.setSmallGrayText(file.getName());
                textView.showHideRightMenu(true);
            }
        }
    }

    //endregion

    @Override
    protected void onCustomBackPressed() {
        // The back key saves, with backPressed set to true, instead of closing the dialog
        // directly.
        saveChange(true);
    }
}
