/*
 * Drives the closing step of a meter exchange. A fragment-scoped ViewModel is created from the
 * UUID argument. Once it reports the element as loaded, fillData builds grouped views for the
 * removed meter, the installed meter, general notes, photos and protocols from the model's
 * attribute map. Small alert dialogs and camera launchers write their results straight back into
 * that map or the model's image slots. saveChange hands the three save flags to the model, and the
 * LiveData observers then refresh the map, dismiss this dialog or open the protocol dialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.TauschSaveEditModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.util.regex.Pattern;

/**
 * View fields are filled in fillData and kept so that later callbacks (edit dialogs, camera
 * results, back press) can update the same widgets in place.
 */
public class TauschSaveEditDialog extends JDialogFragment implements IK5Zaehlertausch {

   //region decl
   private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
         ViewGroup.LayoutParams.WRAP_CONTENT);
   /**
    * Supplies the dimensions and colours used in the spans (dimenSmall, dimenLarge, colorPrimary,
    * colorGray).
    */
   private ResourceHelper rs = ResourceHelper.getInstance();

   /**
    * Owns the attribute map that every edit in this dialog writes into; the views only mirror it,
    * and saving reads from the model, not from the widgets.
    */
   private TauschSaveEditModel model;

   private ScrollView scrollView;

   private LinearLayout linearLayout, ll_content;

   private JGroupView gpInfo;

   private JTextView anmerkungEditText;

   /**
    * etZ and etN show the summaries of the removed and installed meter; the bild* views carry
    * resource ids that double as image-slot keys for the model.
    */
   private JTextView etZ, etN, bildNeuTextView, bildAltTextView, bildUebTextView, bildDokTextView, datenschutzTextView;

   /**
    * Read again on back press and in the exit dialog to decide whether a signed protocol is
    * produced when closing.
    */
   private JCheckbox protokollCheckBox;

   /**
    * Its checked state is passed as sendMail on every save path.
    */
   private JCheckboxSpinner spEmail;

   /**
    * Used only when the user has a preferred camera app; the result is checked through RESULT_OK.
    */
   private ActivityResultLauncher<Intent> openCameraLauncher;
   /**
    * Default capture path through the TakePicture contract, which reports success as a Boolean.
    */
   private ActivityResultLauncher<Uri> imageResultLauncher;

   //endregion

   public static TauschSaveEditDialog getDialog(String uuid) {
      TauschSaveEditDialog dialog = new TauschSaveEditDialog();

      Bundle bundle = new Bundle();
      // Read back with getString in createModel, so a dialog must be built through this factory
      // for createModel to find its UUID.
      bundle.putSerializable("UUID", uuid);
      dialog.setArguments(bundle);

      return dialog;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The layout must provide the ids linearLayout, ll_content and content_view looked up in
      // initViews.
      return inflater.inflate(R.layout.dialog_elementinfo, container, false);
   }

   @Override
   protected void createModel() {
      // getArguments() is null if the fragment was instantiated without getDialog, and this line
      // would then throw.
      String uuid = getArguments().getString("UUID");
      TauschSaveEditModel.WZTEditSaveFactory factory = new TauschSaveEditModel.WZTEditSaveFactory(uuid);
      // Scoped to this fragment, so the model survives configuration changes; the factory and its
      // uuid are only used when no instance exists yet.
      model = new ViewModelProvider(this, factory).get(TauschSaveEditModel.class);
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
      scrollView = view.findViewById(R.id.content_view);

      Resources r = getResources();

      // Converts dp to pixels and truncates; at density 2.0, 24dp becomes 48px and 8dp becomes
      // 16px.
      int dp24 = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 24f, r.getDisplayMetrics());

      int dp8 = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, r.getDisplayMetrics());

      // The static layoutParams instance is shared by every addView call, so these 24dp side and
      // 8dp top margins apply to all views added through addView, including those inside the popup
      // dialogs.
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutParams;
      lp.setMargins(dp24, dp8, dp24, 0);

      initToolbar("Zählertausch", "Abschließen");
      initActionMenu(R.menu.dialog_edit_wtz_save, false);
      // The save action starts hidden; saving from the toolbar runs through the cancel question or
      // the back press instead.
      showHideMenuItem(R.id.action_save, false);

      // Both launchers are registered during view setup because AndroidX only accepts
      // registrations before the fragment is started.
      openCameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
               @Override
               public void onActivityResult(ActivityResult result) {
                  // On success the model reports which slot was just captured and the view shows
                  // its file name; otherwise the temporary file created in requestNewImage is
                  // removed.
                  if (result.getResultCode() == Activity.RESULT_OK) {
                     setImage();
                  } else {
                     model.deleteImageTempFile();
                  }

                  // Called for both outcomes, after the image handling.
                  hideShowAllDialogs(false);
               }
            });

      imageResultLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            new ActivityResultCallback<Boolean>() {
               @Override
               public void onActivityResult(Boolean result) {
                  hideShowAllDialogs(false);

                  // true means the camera wrote to the URI passed to launch; false leads to the
                  // same cleanup as a cancelled explicit capture.
                  if (result) {
                     setImage();
                  } else {
                     model.deleteImageTempFile();
                  }
               }
            });
   }

   @Override
   protected void onWorkspaceLoaded() {
      // fillData runs only when loading is reported as finished and the map exists; a null map
      // means no feature was found, so the user is told and the dialog closes.
      model.elementLoaded.observe(this, new Observer<Boolean>() {
         @Override
         public void onChanged(Boolean loaded) {
            if (loaded) {
               if (model.getMap() == null) {
                  JToast.showToast(R.string.t_no_features_found, false);
                  dismiss();
               } else {
                  fillData();
                  showLoading(false);
               }
            }
         }
      });

      // After a successful save the map is redrawn so the changed feature shows its new state,
      // then this dialog closes.
      model.saveFinished.observe(this, new Observer<Boolean>() {
         @Override
         public void onChanged(Boolean saved) {
            if (saved) {
               getMapFragment().refreshMap();
               dismiss();
            }
         }
      });

      // A non-null file name means the model wants a signature protocol; the protocol dialog is
      // shown on the same fragment manager before this one is dismissed.
      model.requestProtocol.observe(this, new Observer<String>() {
         @Override
         public void onChanged(String fileName) {
            if (fileName != null) {
               TauschProtocolDialog tauschProtokoll = TauschProtocolDialog.getDialog(fileName);
               tauschProtokoll.show(fragmentManager, TauschProtocolDialog.class.getName());

               dismiss();
            }
         }
      });
   }

   @Override
   public boolean onOptionsItemSelected(@NonNull MenuItem item) {
      switch (item.getItemId()) {
         case R.id.action_cancel:
            openCancelDialog();

            return true;
         case R.id.action_save:
            // Saves without closing and without a protocol; the e-mail flag still follows the
            // spinner's checkbox.
            saveChange(false, false, spEmail.isChecked());

            return true;
         case R.id.action_edit_geometry:
            // Hands the current map to the map fragment's creation mode and hides the dialogs so
            // the map can be edited.
            getMapFragment().startWZTCreationMode(model.getMap());
            hideShowAllDialogs(true);

            return true;
         case R.id.action_delete:

            return true;
         default:
            return false;
      }
   }

   public void fillData() {
      // Used as top padding between the groups below.
      int size = (int) ResourceHelper.getPixFromDp(getResources().getDimensionPixelOffset(R.dimen.dimen8));

      //region Header
      gpInfo = new JGroupView(getContext());

      // Example: funkzaehler "1" and durchfluss "2.5" give info " (2.5 m³/h  - Funkzähler)"; with
      // funkzaehler "0" the result is " (2.5 m³/h )". A missing durchfluss shows "-1".
      String funk = StringVariantMapHelper.getString(model.getMap(), "funkzaehler", "0").equals("1") ? " - Funkzähler)" : ")";
      String info = " (" + StringVariantMapHelper.getString(model.getMap(), "durchfluss", "-1") + " m³/h " + funk;

      JSpanBuilder spanInfo = new JSpanBuilder();
      spanInfo.appendWithSpace("Info: " + StringVariantMapHelper.getSeparatedString(model.getMap(), "zaehler_nr", ""));
      spanInfo.append(info, JSpanBuilder.getColorSpan(R.color.gray));

      gpInfo.setTitle(spanInfo.build());
      gpInfo.setScrollView(scrollView);

      addView(gpInfo);

      //region Info
      JSpanBuilder spanName = new JSpanBuilder();
      // Address in small red text, falling back to "Keine Adresse" when absent.
      spanName.appendWithLineBreak(StringVariantMapHelper.getString(model.getMap(), "adresse", "Keine Adresse"), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(Color.RED));

      // Read directly from the map without a helper default; the line is only added when the value
      // is non-empty.
      String bezeichnung = model.getMap().get("bezeichnung").getString();

      if (!bezeichnung.isEmpty()) {
         spanName.appendWithLineBreak(bezeichnung);
      }

      spanName.appendWithSpace(StringVariantMapHelper.getString(model.getMap(), "name", ""), new ForegroundColorSpan(rs.colorPrimary));
      spanName.appendWithLineBreak("(" + StringVariantMapHelper.getString(model.getMap(), "kontonummer", "") + ")", new ForegroundColorSpan(rs.colorGray));

      // "0" is the helper's default, so the last-reading line appears only when a date is actually
      // available.
      String date = StringVariantMapHelper.getDateFromInt(model.getMap(), "letzte_ablesung", "0");

      if (!date.equals("0")) {
         spanName.appendWithLineBreak("letzter Stand: " + date + " (" + StringVariantMapHelper.getString(model.getMap(), "letzter_stand", "0") + "m³)");
      }

      // A missing eichjahr shows as -1.
      spanName.append("letzte Eichung: " + StringVariantMapHelper.getString(model.getMap(), "eichjahr", "-1"));

      JTextView etInfo = new JTextView(getContext());
      etInfo.showTitle(false);
      etInfo.setText(spanName.build());
      // A long press flashes the feature on the map if a geometry string is stored, otherwise it
      // shows a toast.
      etInfo.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            StringVariantMap map = model.getMap();

            if (!StringVariantMapHelper.getString(map, "geom", "").isEmpty()) {
               flashFeature(GeometryHelper.getVectorElement(StringVariantMapHelper.getString(map, "geom", "")));
            } else {
               JToast.showToast("Keine Geometrie vorhanden", false);
            }

            return true;
         }
      });

      gpInfo.addView(etInfo);
      gpInfo.expan(true);
      //endregion
      //endregion

      //region Alter Zähler
      JGroupView gpOld = new JGroupView(getContext());
      gpOld.setTitle("Ausbau");
      gpOld.setScrollView(scrollView);
      gpOld.setPadding(0, size, 0, 0);
      // Each group is expanded from the start so all fields are visible without tapping.
      gpOld.expan(true);

      etZ = new JTextView(getContext());
      etZ.setTitel("Alter Zähler");
      // Must run after etZ is assigned because setOldInfo writes its text into etZ.
      setOldInfo();
      etZ.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
         @Override
         public void onClick(View view, MenuItem menuItem) {
            openAltDialog();
         }
      });

      gpOld.addView(etZ);
      addView(gpOld);

      //region Images
      bildAltTextView = new JTextView(getContext());
      bildAltTextView.setTitel("Bild Zähler alt");
      bildAltTextView.setId(R.id.wz_bild_old);

      // existingOnly is true: the old-meter photo can only be viewed, not taken or deleted here.
      addImageTextView(gpOld, bildAltTextView, true);
      // Must follow addImageTextView and the addView of the group: setImage finds the view through
      // getView().findViewById, which returns null until it is attached, and the existing file
      // name would then silently not be shown.
      setImage(R.id.wz_bild_old);
      //endregion
      //endregion

      //region Neuer Zähler
      JGroupView gpNew = new JGroupView(getContext());
      gpNew.setTitle("Einbau");
      gpNew.setScrollView(scrollView);
      gpNew.setPadding(0, size, 0, 0);
      gpNew.expan(true);

      etN = new JTextView(getContext());
      etN.setTitel("Neuer Zähler");

      // The installed meter's number decides whether its photo slot is offered at all.
      String nummer = StringVariantMapHelper.getString(model.getMap(), "t_zaehler_nr", "");
      // Runs after etN is assigned for the same reason as setOldInfo above.
      setNewInfo();
      etN.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
         @Override
         public void onClick(View view, MenuItem menuItem) {
            openNeuDialog();
         }
      });

      gpNew.addView(etN);
      addView(gpNew);

      //region Images
      bildNeuTextView = new JTextView(getContext());
      bildNeuTextView.setTitel("Bild Zähler neu");
      bildNeuTextView.setId(R.id.wz_bild_new);

      if (!nummer.isEmpty()) {
         addImageTextView(gpNew, bildNeuTextView, true);
         setImage(R.id.wz_bild_new);
      } else {
         // Without a new meter number the photo view is never attached, so setImage and the model
         // are not consulted for this slot.
         bildNeuTextView.setVisibility(View.GONE);
      }
      //endregion
      //endregion

      //region Allgemein
      JGroupView gpAll = new JGroupView(getContext());
      gpAll.setScrollView(scrollView);
      gpAll.setTitle("Allgemein");
      gpAll.setPadding(0 , size ,0 ,0);
      gpAll.expan(true);

      anmerkungEditText = new JTextView(getContext());
      anmerkungEditText.setTitel("Anmerkung");
      anmerkungEditText.setText(StringVariantMapHelper.getString(model.getMap(), "info", ""));
      anmerkungEditText.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
         @Override
         public void onClick(View view, MenuItem menuItem) {
            openInfoDialog();
         }
      });

      gpAll.addView(anmerkungEditText);
      addView(gpAll);

      //region Images
      bildUebTextView = new JTextView(getContext());
      bildUebTextView.setTitel("Bild Übersicht");
      bildUebTextView.setId(R.id.wz_bild_overview);

      // existingOnly is false here, so tapping the view launches the camera for this slot and the
      // delete menu item stays available.
      addImageTextView(gpAll, bildUebTextView, false);
      setImage(R.id.wz_bild_overview);

      bildDokTextView = new JTextView(getContext());
      bildDokTextView.setTitel("Bild Dokument");
      bildDokTextView.setId(R.id.wz_bild_document);

      addImageTextView(gpAll, bildDokTextView, false);
      setImage(R.id.wz_bild_document);

      //endregion
      //endregion

      //region Protokoll
      JGroupView gpProtokoll = new JGroupView(getContext());
      gpProtokoll.setScrollView(scrollView);
      gpProtokoll.setTitle("Protokolle");
      gpProtokoll.setPadding(0, size, 0, 0);
      gpProtokoll.expan(true);

      // Protocols need customer data; an empty account number hides all protocol widgets further
      // down.
      boolean noContractData = StringVariantMapHelper.getString(model.getMap(), "kontonummer", "").isEmpty();

      protokollCheckBox = new JCheckbox(getContext());
      protokollCheckBox.setTitle("Tauschprotokoll");
      protokollCheckBox.setSubtitle("Unterschriebenes Protokoll erstellen");
      gpProtokoll.addView(protokollCheckBox);

      datenschutzTextView = new JTextView(getContext());
      datenschutzTextView.setTitel("Datenschutzvereinbarung");

      String datenschutz = StringVariantMapHelper.getString(model.getMap(), "datenschutz", "");

      // A stored file name means the privacy agreement is already signed; the view then stays
      // read-only.
      if (!datenschutz.isEmpty()) {
         datenschutzTextView.setText(datenschutz);
      } else {
         datenschutzTextView.setText("Noch nicht unterzeichnet");
         datenschutzTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The listener is registered before the signing dialog is shown so its result
               // cannot be missed; it is tied to this fragment's lifecycle and only delivered
               // while the fragment is at least started.
               fragmentManager.setFragmentResultListener("DATENSCHUTZ", TauschSaveEditDialog.this, new FragmentResultListener() {
                  @Override
                  public void onFragmentResult(String requestKey, Bundle result) {
                     if (requestKey.equals("DATENSCHUTZ")) {
                        String fileName = result.getString("FILENAME");
                        // Stores the signed file name in the map, so the back-press check for
                        // radio meters sees it as present.
                        StringVariantMapHelper.setString(model.getMap(), "datenschutz", fileName);

                        // Removing the click listener prevents a second signing for the same
                        // agreement.
                        datenschutzTextView.setOnClickListener(null);
                        datenschutzTextView.setText(fileName);
                     }
                  }
               });

               // The signing dialog is keyed by the feature's uuid from the map, not by the UUID
               // argument.
               String uuid = StringVariantMapHelper.getString(model.getMap(), "uuid", "");
               DatenschutzProtocolDialog datenschutzDialog = DatenschutzProtocolDialog.getDialog(uuid);
               datenschutzDialog.show(fragmentManager, DatenschutzProtocolDialog.class.getName());
            }
         });
      }

      gpProtokoll.addView(datenschutzTextView);

      spEmail = new JCheckboxSpinner(getContext());
      spEmail.setCheckable("Protokolle per email versenden", false);
      spEmail.setTitle("Empänger");
      // The recipient list comes from the model; entries added through openEmailDialog are
      // appended to this adapter.
      spEmail.setAdapter(new JCheckedSpinnerAdapter<>(getContext(), R.string.sp_select_email, model.getEmailPicklist(), false, false));
      spEmail.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
         @Override
         public void onClick(View view, MenuItem menuItem) {
            openEmailDialog();
         }
      });
      gpProtokoll.addView(spEmail);

      // Keine Kundendaten für diesen Zähler
      if (noContractData) {
         spEmail.setVisibility(View.GONE);
         protokollCheckBox.setVisibility(View.GONE);
         datenschutzTextView.setVisibility(View.GONE);

         JTextView etNoData = new JTextView(getContext());
         etNoData.setTitel("Protokolle nicht möglich");
         etNoData.setSmallGrayText("Keine Kundeninformationen verfügbar");
         addView(etNoData);
      }
      addView(gpProtokoll);

      //endregion
      showHideActionMenu(true);
   }

   /**
    * Example: t_anfangsstand "15" ends the summary with "Anfangsstand: 15 m³"; the "Funkzähler"
    * line appears only when t_funk is "1".
    */
   private void setNewInfo() {
      StringVariantMap map = model.getMap();
      JSpanBuilder builder = new JSpanBuilder();
      builder.appendWithLineBreak(StringVariantMapHelper.getString(map, "t_zaehler_nr", ""), new AbsoluteSizeSpan(rs.dimenLarge));
      builder.appendWithLineBreak("Eichjahr: " + StringVariantMapHelper.getString(map, "t_eichjahr", ""), new ForegroundColorSpan(rs.colorPrimary));
      if (StringVariantMapHelper.getString(model.getMap(), "t_funk", "0").equals("1")) {
         builder.appendWithLineBreak("Funkzähler");
      }
      builder.append("Anfangsstand: " + StringVariantMapHelper.getString(map, "t_anfangsstand", "0") + " m³");

      etN.setText(builder.build());
   }

   /**
    * Summary of the removed meter; a missing final reading shows as "Endstand: 0 m³".
    */
   private void setOldInfo() {
      StringVariantMap map = model.getMap();
      JSpanBuilder builder = new JSpanBuilder();
      builder.appendWithLineBreak(StringVariantMapHelper.getString(map, "zaehler_nr", ""), new AbsoluteSizeSpan(rs.dimenLarge));
      builder.appendWithLineBreak("Eichjahr: " + StringVariantMapHelper.getString(map, "eichjahr", ""), new ForegroundColorSpan(rs.colorPrimary));
      builder.append("Endstand: " + StringVariantMapHelper.getString(map, "t_endstand", "0") + " m³");

      etZ.setText(builder.build());
   }

   /**
    * After a capture the model names the slot that was filled; the view shows the file name and
    * its menu only if the file really exists, so an empty capture keeps the placeholder.
    */
   private void setImage() {
      int resId = model.setImageFile();
      JTextView textView = getView().findViewById(resId);

      if (textView != null) {
         File f = model.getImageFile(resId);

         if (f != null && f.exists()) {
            textView.setSmallGrayText(f.getName());
            textView.showHideRightMenu(true);
         }
      }
   }

   /**
    * Same display logic as setImage(), for a known slot; used while building the views to show
    * photos already stored.
    */
   private void setImage(int resId) {
      JTextView textView = getView().findViewById(resId);

      if (textView != null) {
         File f = model.getImageFile(resId);

         if (f != null && f.exists()) {
            textView.setSmallGrayText(f.getName());
            textView.showHideRightMenu(true);
         }
      }
   }

   private void requestNewImage(int resId) {
      // The model creates the target file for this slot, and FileProvider turns it into a content
      // URI the camera app can write to.
      File imageFile = model.createImageFile(resId);
      Uri imageUri = FileProvider.getUriForFile(getActivity(), JFileProvider.AUTHORITY, imageFile);

      CurrentUser currentUser = CurrentUser.getInstance();

      // An explicit camera app is used only when one is configured and installed; the return keeps
      // the default TakePicture path from launching as well.
      if (currentUser.isCamaraPackageAvailable() && currentUser.useCamaraPackage()) {
         Intent captureIntent = new Intent();
         captureIntent.setPackage(currentUser.getCamaraPackage());
         captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

         captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
         captureIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

         openCameraLauncher.launch(captureIntent);

         return;
      }

      imageResultLauncher.launch(imageUri);
   }

   /**
    * existingOnly marks view-only slots: no capture on tap and the delete item hidden. The right
    * menu starts hidden and setImage reveals it once a file exists.
    */
   private void addImageTextView(JGroupView parent, JTextView textView, boolean existingOnly) {
      textView.setCutOff();
      textView.setSmallGrayText("Noch kein Bild aufgenommen");

      if (!existingOnly) {
         textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               requestNewImage(textView.getId());
            }
         });
      }

      textView.inflateRightMenu(this, R.menu.menu_textview_wz_images, new JViewMenuCallback() {
         @Override
         public void onClick(View view, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
               case R.id.action_view:
                  String path = model.getFileName(textView.getId());
                  // Opens the stored file for this slot through the share helper in OPEN mode.
                  shareImage("", model.getFileName(textView.getId()), JSharedFile.JShareMode.OPEN);
                  break;
               case R.id.action_delete:
                  // Deleting removes the model's file for this slot and restores the placeholder,
                  // so the slot can be captured again by tapping.
                  model.removeImageFile(textView.getId());
                  textView.setSmallGrayText("Noch kein Bild aufgenommen");
                  textView.showHideRightMenu(false);
                  break;
            }
         }
      });

      if (existingOnly) {
         textView.showHideRightMenuItem(R.id.action_delete, false);
      }

      textView.showHideRightMenu(false);

      parent.addView(textView);
   }

   //region Layout Methoden
   private void addView(View view) {
      view.setLayoutParams(layoutParams);
      ll_content.addView(view);
   }

   /**
    * Same shared layout params, for the content area of the popup dialogs.
    */
   private void addView(LinearLayout linearLayout, View view) {
      view.setLayoutParams(layoutParams);
      linearLayout.addView(view);
   }
   //endregion

   //region Dialoges

   //region Alt
   private void openAltDialog() {
      JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());

      View viewInflated = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);

      builder.setTitle("Alter Zähler");
      builder.setView(viewInflated);

      // null listeners still create the buttons; the real OK handler is attached in onShow so an
      // invalid entry can keep the dialog open.
      builder.setPositiveButton(R.string.b_ok, null);
      builder.setNegativeButton(R.string.b_cancel, null);

      LinearLayout linearLayout = viewInflated.findViewById(R.id.linearLayout);

      JEditText etEndstand = new JEditText(getContext());
      // TYPE_CLASS_NUMBER alone accepts digits only, without a sign or decimal point.
      etEndstand.setInputType(InputType.TYPE_CLASS_NUMBER);
      etEndstand.setTitel("Endstand");
      etEndstand.setText(StringVariantMapHelper.getString(model.getMap(), "t_endstand", "0"));
      addView(linearLayout, etEndstand);

      AlertDialog dialog = builder.create();

      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
         @Override
         public void onShow(DialogInterface dialogInterface) {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // An empty value keeps the dialog open with a toast; any digit string is stored
                  // as text under t_endstand and the summary is rebuilt.
                  if (etEndstand.getString().isEmpty()) {
                     JToast.showToast("Bitte einen Endstand eingeben", false);
                  } else {
                     StringVariantMapHelper.setString(model.getMap(), "t_endstand", etEndstand.getString());
                     setOldInfo();
                     dialog.dismiss();
                  }
               }
            });
         }
      });
      dialog.show();
   }
   //endregion

   //region Neu
   private void openNeuDialog() {
      JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());

      View viewInflated = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);

      builder.setTitle("Neuer Zähler");
      builder.setView(viewInflated);

      builder.setPositiveButton(R.string.b_ok, null);
      builder.setNegativeButton(R.string.b_cancel, null);

      LinearLayout linearLayout = viewInflated.findViewById(R.id.linearLayout);

      JEditText etAnfangsstand = new JEditText(getContext());
      etAnfangsstand.setInputType(InputType.TYPE_CLASS_NUMBER);
      etAnfangsstand.setTitel("Anfangsstand");
      etAnfangsstand.setText(StringVariantMapHelper.getString(model.getMap(), "t_anfangsstand", "0"));
      addView(linearLayout, etAnfangsstand);

      JCheckbox cbFunk = new JCheckbox(getContext());
      cbFunk.setTitle("Funkzähler");
      cbFunk.setSubtitle("Neuer Zähler ist ein Funkzählker");
      // The checkbox mirrors t_funk, which is stored as "1" or "0".
      cbFunk.setChecked(StringVariantMapHelper.getString(model.getMap(), "t_funk", "0").equals("1"));
      addView(linearLayout, cbFunk);

      AlertDialog dialog = builder.create();

      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
         @Override
         public void onShow(DialogInterface dialogInterface) {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  if (etAnfangsstand.getString().isEmpty()) {
                     JToast.showToast("Bitte einen Anfangsstand eingeben", false);
                  } else {
                     // Both values are written only after the reading passes the empty check, so
                     // cancelling or an empty reading leaves t_funk unchanged too.
                     StringVariantMapHelper.setString(model.getMap(), "t_anfangsstand", etAnfangsstand.getString());
                     StringVariantMapHelper.setString(model.getMap(), "t_funk", cbFunk.isChecked() ? "1" : "0");
                     setNewInfo();
                     dialog.dismiss();
                  }
               }
            });
         }
      });
      dialog.show();
   }
   //endregion

   //region Info
   private void openInfoDialog() {
      JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());

      View viewInflated = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);

      builder.setTitle("Anmerkung");
      builder.setView(viewInflated);

      builder.setPositiveButton(R.string.b_ok, null);
      builder.setNegativeButton(R.string.b_cancel, null);

      LinearLayout linearLayout = viewInflated.findViewById(R.id.linearLayout);

      JEditText etInfo = new JEditText(getContext());
      etInfo.setLines(4);
      etInfo.setTitel("Anmerkung");
      // Prefilled from the stored note, with "0" as the default when the key is absent.
      etInfo.setText(StringVariantMapHelper.getString(model.getMap(), "info", "0"));
      addView(linearLayout, etInfo);

      AlertDialog dialog = builder.create();

      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
         @Override
         public void onShow(DialogInterface dialogInterface) {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // Unlike the meter readings, an empty note is accepted and stored as an empty
                  // string.
                  StringVariantMapHelper.setString(model.getMap(), "info", etInfo.getString());
                  anmerkungEditText.setText(etInfo.getString());
                  dialog.dismiss();
               }
            });
         }
      });
      dialog.show();
   }
   //endregion

   //region Rueckfrage
   public void openCancelDialog() {
      JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
      builder.setTitle("Zählerüberprüfung");
      builder.setMessage("Sollen die Änderungen gepseichert werden");
      // NEIN discards nothing in the model but closes without saving after redrawing the map.
      builder.setNegativeButton("NEIN", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            getMapFragment().refreshMap();
            dismiss();
         }
      });

      builder.setPositiveButton("JA", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            // JA saves with close false; this dialog disappears only if the model then reports
            // true on saveFinished.
            saveChange(false, false, spEmail.isChecked());
         }
      });

      // The neutral button just closes the question and leaves the exchange dialog open.
      builder.setNeutralButton(R.string.b_cancel, null);
      AlertDialog dialog = builder.create();
      dialog.show();
   }

   private void openSaveDialog() {
      // Finishes the exchange with close true; the protocol flag comes from this dialog's own
      // checkbox rather than protokollCheckBox.
      JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
      builder.setTitle("Tausch abschließen");
      View viewInflated = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);
      builder.setView(viewInflated);

      LinearLayout linearLayout = viewInflated.findViewById(R.id.linearLayout);

      JCheckbox cbProtokoll = new JCheckbox(getContext());
      cbProtokoll.setTitle("Pdf Protokoll");
      cbProtokoll.setSubtitle("Unterschriebenes Protokoll erstellen");
      addView(linearLayout, cbProtokoll);

      builder.setPositiveButton(R.string.b_ok, null);
      builder.setNegativeButton(R.string.b_cancel, null);

      AlertDialog dialog = builder.create();

      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
         @Override
         public void onShow(DialogInterface dialogInterface) {
            Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            ok.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  showLoading(true);
                  saveChange(true, cbProtokoll.isChecked(), spEmail.isChecked());

                  dialog.dismiss();
               }
            });
         }
      });

      dialog.show();
   }

   /**
    * Shown from the back press when a confirmation is needed; the message differs for radio
    * meters, but confirming always closes with the main protokollCheckBox and spEmail states.
    */
   public void openExitDialog(boolean funkzaehler) {
      JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
      builder.setTitle("Zählertausch");
      builder.setTitleSubtitle("Abschließen");

      if (funkzaehler) {
         builder.setMessage("Der neue Zähler ist ein Funkzähler. Solle der Tausch ohne Datenschutzerklärung abgeschlossen werden?");
      } else {
         builder.setMessage("Soll der Tausch ohne Protokoll abgeschlossen werden?");
      }

      builder.setNegativeButton(R.string.b_cancel, null);

      builder.setPositiveButton("Abschließen", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            saveChange(true, protokollCheckBox.isChecked(), spEmail.isChecked());
         }
      });
      AlertDialog dialog = builder.create();
      dialog.show();
   }
   //endregion

   //region Email
   private void openEmailDialog() {
      JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());

      View viewInflated = getLayoutInflater().inflate(R.layout.alertdialog_edittext, null);
      JEditText tvMail = viewInflated.findViewById(R.id.myEditText);
      tvMail.setInputType(11);
      tvMail.setTitel("Email");

      builder.setTitle("Neuen Empfänger hinzufügen");

      builder.setView(viewInflated);
      builder.setPositiveButton(R.string.b_ok, null);
      builder.setNegativeButton(R.string.b_cancel, null);
      AlertDialog dialog = builder.create();

      // OnShow verhindert das automatische Schliessen des Dialogs
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {

         @Override
         public void onShow(DialogInterface dialogInterface) {

            Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            b.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View view) {
                  // An empty address just closes the dialog without adding anything.
                  if (tvMail.isEmpty()) {
                     dialog.dismiss();
                  } else {
                     final Pattern MAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
                     boolean valid = MAIL_PATTERN.matcher(tvMail.getString()).matches();

                     if (!valid) {
                        JToast.showToast(R.string.t_enter_valid_email, false);
                        return;
                     }

                     // New addresses are added to the spinner as already checked items.
                     spEmail.getAdapter().addItem(new JCheckedSpinnerItem<>(tvMail.getString(), "", true));
                     dialog.dismiss();
                  }
               }
            });
         }
      });
      dialog.show();
   }
   //endregion
   //endregion

   private void saveChange(boolean close, boolean showProtokoll, boolean sendMail) {
      showLoading(true);
      model.save(close, showProtokoll, sendMail);
   }

   /**
    * Example: t_funk "1" with no datenschutz asks the radio-meter question; otherwise an unchecked
    * protocol box asks whether to close without a protocol; only a checked box saves and closes
    * directly. When customer data is missing the box is hidden and stays unchecked, so the
    * question always appears.
    */
   @Override
   protected void onCustomBackPressed() {
      // Funkzähler ohne Datenschutzerklärung: Rückfrage vor dem Abschließen
      if (StringVariantMapHelper.isValue(model.getMap(), "t_funk", "1") &&
            StringVariantMapHelper.isEmpty(model.getMap(), "datenschutz")) {
         openExitDialog(true);
      } else if (!protokollCheckBox.isChecked()) {
         openExitDialog(false);
      } else {
         saveChange(true, protokollCheckBox.isChecked(), spEmail.isChecked());
      }
   }
}
