/*
 * Provides a dialog fragment for recording a meter exchange: the user picks or scans the old meter
 * to remove and the new meter to install, enters readings and parameters, takes photos and can get
 * a data-protection agreement signed. fillData builds the form once the model reports the element
 * as loaded. Menu actions, scanner results and typed numbers call the TauschEditModel, and its
 * LiveData fields report back through the observers registered in onWorkspaceLoaded. Pressing back
 * runs validate, then openConfirmAltDialog, then openConfirmNeuDialog, then save. The model's
 * saveFinished signal then hands over to TauschSaveEditDialog. The selected spinner items'
 * StringVariantMap contents are the shared state; the dialog writes its form values into them
 * before saving.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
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
import android.widget.ScrollView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.TauschEditModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JZTImageRecyclerView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.time.Year;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the filter-change callback so that a changed filter for this module reloads the
 * old-meter list.
 */
public class TauschEditDialog extends JDialogFragment implements IK5Zaehlertausch, OnJComponentListener {

    /**
     * A single static params object is shared by every view this class adds. initViews mutates its
     * margins, so all such views get the same margins.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Supplies the small and large text sizes and the colors used in the spinner and info spans.
     */
    private ResourceHelper                rs    = ResourceHelper.getInstance();
    /**
     * Created in createModel and scoped to this fragment; every observer and every menu action
     * reads from it or calls into it.
     */
    private TauschEditModel               model;
    private JSpinner                      spZAlt, spZNeu, spDurchflussNeu, spEichjahrNeu;
    private JTextView                     tvBildAlt, tvBildNeu, tvDatenschutz, tvInfoAlt, tvBilDok,
          tvBildUeb;
    private JEditText                     etEndstand, etAnmerkung, etStellenAlt, etStellenNeu,
          etEichjahrAlt, etAnfangsstand;
    private JCheckbox                     cbFunkAlt, cbFunkNeu;
    private LinearLayout                  linearLayout, ll_content;
    private JGroupView                    gpImages, gpInfo;
    /**
     * Registered in initViews. The two scan launchers share the same digit filter but call
     * different model methods. The other two capture a photo, either through a chosen camera
     * package or through the standard TakePicture contract.
     */
    private ActivityResultLauncher        oldScanLauncher, newScanLauncher, imageResultLauncher,
          openCameraLauncher;
    private ScrollView                    scrollView;
    private JZTImageRecyclerView          imageRecyclerView;

    /**
     * Stores the uuid under the key "UUID". createModel reads it back, so the dialog has to be
     * built through this factory or createModel fails on missing arguments.
     */
    public static TauschEditDialog getDialog(String uuid) {
        TauschEditDialog dialog = new TauschEditDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("UUID", uuid);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout must contain the linearLayout, ll_content and content_view ids that
        // initViews looks up.
        return inflater.inflate(R.layout.dialog_elementinfo, container, false);
    }

    /**
     * Releases references to the views that fillData created, so they do not outlive the
     * fragment's view hierarchy.
     */
    @Override
    protected void clearViews() {
        ll_content        = null;
        linearLayout      = null;
        spZAlt            = null;
        tvInfoAlt         = null;
        etEndstand        = null;
        etEichjahrAlt     = null;
        etStellenAlt      = null;
        tvBildAlt         = null;
        cbFunkAlt         = null;
        spZNeu            = null;
        spEichjahrNeu     = null;
        spDurchflussNeu   = null;
        etStellenNeu      = null;
        cbFunkNeu         = null;
        imageRecyclerView = null;
        tvDatenschutz     = null;
        scrollView        = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                // When no old meter is selected, nothing has been entered against a record yet, so
                // cancel closes at once.
                if (spZAlt.getSelectedItem() == null) {
                    dismiss();
                    return true;
                }
                // The "datenschutz" key is set only by the DATENSCHUTZ result listener once an
                // agreement has been signed. In that case the user must confirm, because closing
                // loses that agreement.
                if (!StringVariantMapHelper.isEmpty((StringVariantMap) spZAlt.getSelectedItem().getContent(), "datenschutz")) {
                    openDatenschutzDismissDialog();
                } else {
                    dismiss();
                }
                return true;
            case R.id.action_edit_geometry:
                if (spZAlt.getSelectedItem() != null) {
                    // Passes the old meter's map to the map fragment's creation mode and hides the
                    // dialogs with true. The camera callbacks show them again with false.
                    getMapFragment().startWZTCreationMode((StringVariantMap) spZAlt.getSelectedItem().getContent());
                    hideShowAllDialogs(true);
                }
                return true;
        }
        // Returning false lets the framework route other menu ids to other handlers.
        return false;
    }

    @Override
    protected void initViews(@NonNull View view) {
        linearLayout      = view.findViewById(R.id.linearLayout);
        ll_content        = view.findViewById(R.id.ll_content);
        scrollView        = view.findViewById(R.id.content_view);
        Resources r       = getResources();
        // Converts 24 dp and 8 dp to pixels for the current density; at density 2.0 that gives 48
        // px and 16 px.
        int       px      = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int       topBot  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutParams;
        // Because layoutParams is static, this sets 24 dp left and right margins and an 8 dp top
        // margin on every view later added through either addView helper, including views in the
        // confirmation dialogs.
        lp.setMargins(px, topBot, px, 0);

        initToolbar("Zählertausch", null);
        // The action menu starts hidden; fillData shows it once the form exists.
        initActionMenu(R.menu.dialog_edit, false);

        // Used when a configured camera package should take the photo. The contract reports only a
        // result code, so RESULT_OK decides between keeping the image and deleting the temporary
        // file.
        openCameraLauncher = registerForActivityResult(
              new ActivityResultContracts.StartActivityForResult(),
              new ActivityResultCallback<ActivityResult>() {
                  @Override
                  public void onActivityResult(ActivityResult result) {
                      if (result.getResultCode() == Activity.RESULT_OK) {
                          // setImage asks the model which image slot the capture was for and
                          // updates that slot's text view.
                          setImage();
                      } else {
                          // A cancelled or failed capture leaves an empty temporary file, which
                          // the model removes.
                          model.deleteImageTempFile();
                      }
                      hideShowAllDialogs(false);
                  }
              });

        // The TakePicture contract writes into the Uri passed to launch and returns only a success
        // flag.
        imageResultLauncher = registerForActivityResult(
              new ActivityResultContracts.TakePicture(),
              new ActivityResultCallback<Boolean>() {
                  @Override
                  public void onActivityResult(Boolean result) {
                      hideShowAllDialogs(false);
                      if (result) {
                          setImage();
                      } else {
                          model.deleteImageTempFile();
                      }
                  }
              });

        newScanLauncher = registerForActivityResult(
              new ScanContract(),
              new ActivityResultCallback<ScanIntentResult>() {
                  @Override
                  public void onActivityResult(ScanIntentResult result) {
                      if (result.getContents() != null) {
                          // Keeps only the digits of the scanned text. For example, "AB-1234 567"
                          // becomes "1234567".
                          Matcher matcher   = Pattern.compile("\\d").matcher(result.getContents());
                          String  extension = "";
                          while (matcher.find()) extension += matcher.group();
                          // At most six digits is rejected, so a code needs seven or more digits:
                          // "12-3456" gives "123456" and is refused.
                          if (extension.length() <= 6) {
                              JToast.showToast("Keine gültige Zählernummer", false);
                          } else {
                              showLoading(true);
                              // The loaded item comes back asynchronously through newMeterLoaded,
                              // whose observer hides the loading indicator.
                              model.addNewMeter(extension, true);
                          }
                      }
                  }
              });

        // Same digit filter as the new-meter scanner, but the number is looked up as a meter to
        // exchange, and the answer arrives through oldMeterReady.
        oldScanLauncher = registerForActivityResult(
              new ScanContract(),
              new ActivityResultCallback<ScanIntentResult>() {
                  @Override
                  public void onActivityResult(ScanIntentResult result) {
                      if (result.getContents() != null) {
                          Matcher matcher   = Pattern.compile("\\d").matcher(result.getContents());
                          String  extension = "";
                          while (matcher.find()) extension += matcher.group();
                          if (extension.length() <= 6) {
                              JToast.showToast("Keine gültige Zählernummer", false);
                          } else {
                              showLoading(true);
                              // The flag true is the same value the manual dialog passes by
                              // default for old meters through its pre-checked info checkbox.
                              model.addMeterToChange(extension, true);
                          }
                      }
                  }
              });

    }

    @Override
    protected void onWorkspaceLoaded() {
        // Fires once the model has loaded the element. The whole form is built here, so none of
        // the view fields exist before this point.
        model.elementLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                if (aBoolean) {
                    fillData();
                    showLoading(false);
                }
            }
        });

        // Delivers the result of addMeterToChange, whether it came from a scan, from manual entry
        // or from "load online".
        model.oldMeterReady.observe(this, new Observer<JSpinnerItem<StringVariantMap>>() {
            @Override
            public void onChanged(@Nullable JSpinnerItem<StringVariantMap> item) {
                if (item != null) {
                    // Falls Z-Nummer nicht in der Liste war
                    if (item.getContent().has_key("NEW")) {
                        spZAlt.getAdapter().addItemAtEnd(item);
                        item.getContent().del("NEW");
                    }

                    spZAlt.setSelectedObject(item);

                    // Prüfen ob der Zähler schon gespeichert wurde
                    if (StringVariantMapHelper.getString(item.getContent(), "wz_saved", "").equals("1")) {
                        spZAlt.setSelectedObject(model.getLastSelectedItem());
                    } else {
                        model.setLastSelectedItem(item);
                        setInfoAlt(item.getContent());
                    }
                    showLoading(false);
                    // Resetting to null consumes the event, so re-observing after a configuration
                    // change does not replay it; the null check above ignores the reset value.
                    model.oldMeterReady.setValue(null);
                }
            }
        });

        // Delivers the result of addNewMeter, with the same "NEW" handling as the old-meter
        // observer.
        model.newMeterLoaded.observe(this, new Observer<JSpinnerItem<StringVariantMap>>() {
            @Override
            public void onChanged(@Nullable JSpinnerItem<StringVariantMap> item) {
                if (item != null) {

                    // Falls Z-Nummer nicht in der Liste war
                    if (item.getContent().has_key("NEW")) {
                        spZNeu.getAdapter().addItemAtEnd(item);
                        item.getContent().del("NEW");
                    }
                    spZNeu.setSelectedObject(item);
                    setInfoNeu(item);
                    showLoading(false);
                    model.newMeterLoaded.setValue(null);
                }
            }
        });

        model.saveFinished.observe(this, new Observer<StringVariantMap>() {
            @Override
            public void onChanged(@Nullable StringVariantMap sm) {
                if (sm != null) {
                    // Broadcasts a filter change for this module so that other listeners refresh,
                    // then continues in TauschSaveEditDialog with the saved record's uuid, or "-1"
                    // if it has none.
                    notifyComponentFilterChanged("MODULE_WOLFSBERG_ZAEHLERTAUSCH");
                    TauschSaveEditDialog.getDialog(StringVariantMapHelper.getString(sm, "uuid", "-1")).show(fragmentManager, TauschSaveEditDialog.class.getName());
                    dismiss();
                }
            }
        });

        // Triggered by reloadZaehler in onFilterChanged. The flag is set back to false after
        // handling, so it fires once per reload.
        model.elementReloaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                if (aBoolean) {
                    refillData();
                    showLoading(false);
                    model.elementReloaded.setValue(false);
                }
            }
        });

        model.requestProtocol.observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                if (s != null) {
                    // A non-null string replaces this dialog with the protocol dialog for that
                    // value.
                    TauschProtocolDialog.getDialog(s).show(fragmentManager, TauschProtocolDialog.class.getName());
                    dismiss();
                }
            }
        });

        // Answers model.loadImageList, which setInfoAlt calls. The flag is reset, and the history
        // group is hidden when the list is null or empty.
        model.imageListLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                if (aBoolean) {
                    imageRecyclerView.init(model.getImageList());
                    model.imageListLoaded.setValue(false);
                    if (model.getImageList() == null || model.getImageList().size() == 0) {
                        gpImages.setVisibility(View.GONE);
                    } else {
                        gpImages.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected void createModel() {
        // The uuid from getDialog is given to the factory. ViewModelProvider keyed on this
        // fragment returns the same model instance across configuration changes.
        String uuid  = getArguments().getString("UUID");
        model = new ViewModelProvider(this, new TauschEditModel.WZTEditFactory(uuid)).get(TauschEditModel.class);
    }

    /**
     * Reloads the old-meter list after a filter change and recolors the filter icon to match the
     * new setting.
     */
    private void refillData() {
        spZAlt.getAdapter().reloadList();
        toggleFilterIndicator();
    }

    private void toggleFilterIndicator() {
        // Tints the filter action with the accent color while the exchange filter is active, and
        // with the primary color otherwise.
        if (model.getSettings().useFilterTausch()) {
            spZAlt.setRightMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
        } else {
            spZAlt.setRightMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
        }
    }

    private void fillData() {
        // Spacing used as the top padding of each group, derived from the dimen8 resource through
        // getPixFromDp.
        int px = (int) ResourceHelper.getPixFromDp(getResources().getDimensionPixelOffset(R.dimen.dimen8));
        // **********************************************************************************************
        // region Info
        // **********************************************************************************************
        gpInfo = new JGroupView(getContext());
        addView(gpInfo);
        // The info group stays hidden until setInfoAlt has a selected old meter to describe.
        gpInfo.setVisibility(View.GONE);
        gpInfo.setScrollView(scrollView);

        tvInfoAlt = new JTextView(getContext());
        tvInfoAlt.showTitle(false);
        // A long press flashes the selected old meter's "geom" on the map, or shows a toast when
        // the record has no geometry.
        tvInfoAlt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (spZAlt.getSelectedItem() != null) {
                    StringVariantMap map = (StringVariantMap) spZAlt.getSelectedItem().getContent();
                    if (map.has_key("geom")) {
                        flashFeature(GeometryHelper.getVectorElement(StringVariantMapHelper.getString(map, "geom", "")));
                    } else {
                        JToast.showToast("Keine Geometrie vorhanden", false);
                    }
                }
                return true;
            }
        });

        // expandGroup supplies the stored expanded state for each group key.
        gpInfo.expan(model.expandGroup("info"));
        gpInfo.addView(tvInfoAlt);
        // endregion

        // **********************************************************************************************
        // region Ausbau
        // **********************************************************************************************
        JGroupView gpAlt = new JGroupView(getContext());
        gpAlt.setTitle("Ausbau");
        gpAlt.setScrollView(scrollView);
        gpAlt.setPadding(0, px, 0, 0);
        gpAlt.expan(model.expandGroup("ausbau"));
        addView(gpAlt);

        spZAlt = new JSpinner(getContext());
        spZAlt.setTitle(JSpanBuilder.getLargeTitleSpan("Alter Zähler"));
        // The adapter lists the exchange picklist, and its config decides each item's row text,
        // selected text and filter match.
        JSpinnerAdapter<StringVariantMap> adapter = new JSpinnerAdapter<StringVariantMap>(getContext(), R.string.sp_i_select_meter, model.getPicklistZaehlerTausch(), new JSpinnerAdapter.JSpinnerConfig<StringVariantMap>() {

            @Override
            public CharSequence getText(JSpinnerItem<StringVariantMap> item) {
                JSpanBuilder sb            = new JSpanBuilder();
                // The fallback "BLA" only ensures that a missing key never equals "1".
                String       wz_saved      = StringVariantMapHelper.getString(item.getContent(), "wz_saved", "BLA");
                // A t_termin of "0", which is also the fallback, means no appointment, so no date
                // line is shown.
                String       t_datum       = StringVariantMapHelper.getString(item.getContent(), "t_termin", "0");

                if (!t_datum.equals("0")) {
                    sb.appendWithLineBreak(t_datum, new AbsoluteSizeSpan(rs.dimenSmall));
                }

                sb.append(getSeparatedString(StringVariantMapHelper.getString(item.getContent(), "zaehler_nr", "-1")), new StyleSpan(Typeface.BOLD));

                // wz_saved "1" marks an exchange that has been stored but not completed; selecting
                // such a row opens TauschSaveEditDialog instead of editing it here.
                if (wz_saved.equals("1")) {
                    sb.append(" (Nicht abgeschlossen)", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                }

                sb.appendWithLineBreak("");

                // NOINFO items carry no address or customer data, so a warning replaces those
                // lines.
                if (item.getContent().has_key("NOINFO")) {
                    sb.append("ACHTUNG: Keine Informationen vorhanden");
                } else {
                    sb.appendWithLineBreak(StringVariantMapHelper.getString(item.getContent(), "adresse", "keine Adresse Vorhanden"), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(Color.RED));
                    sb.append(StringVariantMapHelper.getString(item.getContent(), "name", "") + " (" + StringVariantMapHelper.getString(item.getContent(), "kontonummer", "") + ")",
                              new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                }


                return sb.build();
            }

            @Override
            public CharSequence getSelectedText(JSpinnerItem<StringVariantMap> item) {
                JSpanBuilder sb = new JSpanBuilder();

                sb.append(getSeparatedString(StringVariantMapHelper.getString(item.getContent(), "zaehler_nr", "-1")), new AbsoluteSizeSpan(rs.dimenLarge));

                // Only the item matching the dialog's uuid gets the ORIGINAL key in fillData.
                // Every other selection is flagged with a red asterisk.
                if (!item.getContent().has_key("ORIGINAL")) {
                    sb.append(" *", new ForegroundColorSpan(Color.RED));
                }
                return sb.build();
            }

            @Override
            public boolean validate(JSpinnerItem<StringVariantMap> item, String constraint) {
                constraint = constraint.toLowerCase();
                if (item.getText().toLowerCase().startsWith(constraint)) return true;
                final String reverse = new StringBuffer(constraint).reverse().toString();
                if (item.getText().toLowerCase().endsWith(constraint)) return true;
                if (item.getText().toLowerCase().endsWith(reverse)) return true;
                if (StringVariantMapHelper.getString(item.getContent(), "adresse", "").toLowerCase().contains(constraint)) return true;
                if (StringVariantMapHelper.getString(item.getContent(), "name", "").toLowerCase().contains(constraint)) return true;

                return (StringVariantMapHelper.getString(item.getContent(), "kontonummer", "").contains(constraint));
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<StringVariantMap> item) {
                return null;
            }
        }, false, true);

        gpAlt.addView(spZAlt);

        spZAlt.setAdapter(adapter);
        spZAlt.inflateRightMenu(this, R.menu.menu_spinner_meter_old, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_scan:
                        oldScanLauncher.launch(new ScanOptions());
                        break;
                    case R.id.action_new:
                        openZInputDialog(true);
                        break;
                    case R.id.action_load_online:
                        showLoading(true);
                        // This action is made visible only by setInfoAlt with a non-null map, so a
                        // selected item exists when it runs.
                        StringVariantMap map = (StringVariantMap) spZAlt.getSelectedItem().getContent();
                        model.addMeterToChange(StringVariantMapHelper.getString(map, "zaehler_nr", "-1"), true);
                        break;
                    case R.id.action_filter:
                        new TauschFilterDialog().show(fragmentManager, TauschFilterDialog.class.getName());
                        break;
                    // Returns the selection to the item marked ORIGINAL. It does nothing when no
                    // meter is selected or when the original is already selected.
                    case R.id.action_reset:
                        if (spZAlt.getSelectedItem() == null) return;
                        if (((StringVariantMap) spZAlt.getSelectedItem().getContent()).has_key("ORIGINAL")) return;
                        for (JSpinnerItem<StringVariantMap> smap : model.getPicklistZaehlerTausch()) {
                            if (smap.getContent().has_key("ORIGINAL")) {
                                spZAlt.setSelectedObject(smap);
                                model.setLastSelectedItem(smap);
                                setInfoAlt(smap.getContent());
                                break;
                            }
                        }
                        break;
                }
            }
        });

        spZAlt.showHideRightMenuItem(R.id.action_scan, true);
        // "Load online" stays hidden until setInfoAlt shows it for a selected meter.
        spZAlt.showHideRightMenuItem(R.id.action_load_online, false);
        spZAlt.showHideRightMenuItem(R.id.action_filter, true);

        toggleFilterIndicator();

        // These old-meter inputs start hidden. setInfoAlt shows Endstand for known meters and all
        // of them for NOINFO meters.
        etEndstand = new JEditText(getContext());
        etEndstand.setTitel("Endstand");
        etEndstand.setInputType(InputType.TYPE_CLASS_NUMBER);
        etEndstand.setVisibility(View.GONE);
        gpAlt.addView(etEndstand);

        etEichjahrAlt = new JEditText(getContext());
        etEichjahrAlt.setTitel("Eichjahr");
        etEichjahrAlt.setInputType(InputType.TYPE_CLASS_NUMBER);
        etEichjahrAlt.setVisibility(View.GONE);
        // Up to four digits for a year. validate also checks that the year lies within the last
        // hundred years.
        etEichjahrAlt.setMaxLength(4);
        gpAlt.addView(etEichjahrAlt);

        etStellenAlt = new JEditText(getContext());
        etStellenAlt.setTitel("Anzahl der Stellen");
        etStellenAlt.setInputType(InputType.TYPE_CLASS_NUMBER);
        etStellenAlt.setVisibility(View.GONE);
        etStellenAlt.setMaxLength(2);
        gpAlt.addView(etStellenAlt);

        cbFunkAlt = new JCheckbox(getContext());
        cbFunkAlt.setTitle("Funkzähler");
        cbFunkAlt.setSubtitle("Alter Zähler ist ein Funkzähler");
        cbFunkAlt.setVisibility(View.GONE);
        gpAlt.addView(cbFunkAlt);

        tvBildAlt = new JTextView(getContext());
        tvBildAlt.setLargeTitle("Bild Zähler alt");
        tvBildAlt.setId(R.id.wz_bild_old);
        tvBildAlt.setVisibility(View.GONE);
        addImageTextView(gpAlt, tvBildAlt);

        // Forces the Ausbau group open, overriding the stored state applied above.
        gpAlt.expan(true);

        spZAlt.setOnItemSelectListener(new JOnItemSelectListener<StringVariantMap>() {
            @Override
            public void onItemSelected(View view, int index, JSpinnerItem<StringVariantMap> item) {
                // Prüfen ob der Zähler schon gespeichert wurde
                if (StringVariantMapHelper.getString(item.getContent(), "wz_saved", "").equals("1")) {
                    spZAlt.setSelectedObject(model.getLastSelectedItem());
                    TauschSaveEditDialog.getDialog(StringVariantMapHelper.getString(item.getContent(), "uuid", "-1")).show(fragmentManager, TauschSaveEditDialog.class.getName());
                    dismiss();
                } else {
                    // The model remembers this item so that later rejected selections can fall
                    // back to it.
                    model.setLastSelectedItem(item);
                    setInfoAlt(item.getContent());
                }
            }
        });
        // endregion

        // **********************************************************************************************
        // region Einbau
        // **********************************************************************************************
        JGroupView gpNeu = new JGroupView(getContext());
        gpNeu.setScrollView(scrollView);
        gpNeu.setTitle("Einbau");
        gpNeu.setPadding(0, px, 0, 0);
        gpNeu.expan(model.expandGroup("einbau"));
        addView(gpNeu);

        spZNeu = new JSpinner(getContext());
        spZNeu.setTitle(JSpanBuilder.getLargeTitleSpan("Neuer Zähler"));
        // Lists the model's free meters that can be installed.
        JSpinnerAdapter<StringVariantMap> adapter2 = new JSpinnerAdapter<StringVariantMap>(getContext(), R.string.sp_i_select_meter, model.getPicklistFreieZaehler(), new JSpinnerAdapter.JSpinnerConfig<StringVariantMap>() {

            @Override
            public CharSequence getText(JSpinnerItem<StringVariantMap> item) {
                JSpanBuilder sb = new JSpanBuilder();
                StringVariantMap map = item.getContent();

                sb.append(getSeparatedString(StringVariantMapHelper.getString(map, "zaehler_nr", "-1")), new StyleSpan(Typeface.BOLD));
                if (!map.has_key("NOINFO")) {
                    sb.appendWithLineBreak("");
                    // Any fabrikat other than "0", including a missing one, adds the Funkzähler
                    // label.
                    if (!StringVariantMapHelper.getString(map, "fabrikat", "0").equals("0")) {
                        sb.append("Funkzähler - ", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                    }
                    // Falls back to "-1" for durchfluss and "5" for stellen; save uses the same
                    // stellen fallback.
                    sb.append(StringVariantMapHelper.getString(map, "durchfluss", "-1") + " m³/h - " + StringVariantMapHelper.getString(map, "stellen", "5") + " Stellen", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                }
                return sb.build();
            }

            @Override
            public CharSequence getSelectedText(JSpinnerItem<StringVariantMap> item) {
                JSpanBuilder sb = new JSpanBuilder();
                StringVariantMap map = item.getContent();
                sb.append(getSeparatedString(StringVariantMapHelper.getString(map, "zaehler_nr", "-1")), new AbsoluteSizeSpan(rs.dimenLarge));

                if (!map.has_key("NOINFO")) {
                    sb.appendWithLineBreak("");
                    if (!StringVariantMapHelper.getString(map, "fabrikat", "0").equals("0")) {
                        sb.append("Funkzähler - ", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                    }
                    sb.append(StringVariantMapHelper.getString(map, "durchfluss", "-1") + " m³/h - " + StringVariantMapHelper.getString(map, "stellen", "5") + " Stellen", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                }

                return sb.build();
            }

            @Override
            public boolean validate(JSpinnerItem<StringVariantMap> item, String constraint) {
                // A shorter match than the old-meter filter: the text's prefix, its suffix, or its
                // suffix against the reversed input.
                if (item.getText().toLowerCase().startsWith(constraint)) return true;
                final String reverse = new StringBuffer(constraint).reverse().toString();
                if (item.getText().toLowerCase().endsWith(constraint)) return true;

                return (item.getText().toLowerCase().endsWith(reverse));
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<StringVariantMap> item) {
                return null;
            }
        }, false, true);

        gpNeu.addView(spZNeu);

        spZNeu.setAdapter(adapter2);
        // Reuses the old-meter menu. The reset action is hidden below, and scan and manual entry
        // lead to the new-meter lookup.
        spZNeu.inflateRightMenu(this, R.menu.menu_spinner_meter_old, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_scan:
                        newScanLauncher.launch(new ScanOptions());
                        break;
                    case R.id.action_new:
                        openZInputDialog(false);
                        break;
                    case R.id.action_load_online:
                        showLoading(true);
                        StringVariantMap map = (StringVariantMap) spZNeu.getSelectedItem().getContent();
                        model.addMeterToChange(StringVariantMapHelper.getString(map, "zaehler_nr", "-1"), true);
                        break;
                }
            }
        });
        spZNeu.showHideRightMenuItem(R.id.action_reset, false);
        spZNeu.showHideRightMenuItem(R.id.action_scan, true);
        spZNeu.showHideRightMenuItem(R.id.action_load_online, false);

        etAnfangsstand = new JEditText(getContext());
        etAnfangsstand.setTitel("Anfangsstand");
        // Anfangsstand defaults to 1 and is shown once a new meter is selected.
        etAnfangsstand.setText("1");
        etAnfangsstand.setInputType(InputType.TYPE_CLASS_NUMBER);
        etAnfangsstand.setVisibility(View.GONE);
        gpNeu.addView(etAnfangsstand);

        spEichjahrNeu = new JSpinner(getContext());
        spEichjahrNeu.setTitle("Eichjahr");
        // The calibration-year choices come from the model and are needed only for NOINFO meters.
        spEichjahrNeu.setAdapter(new JSpinnerAdapter<>(getContext(), R.string.sp_select_eichjahr, model.getEichjahrListe(), false, false));
        spEichjahrNeu.setVisibility(View.GONE);
        gpNeu.addView(spEichjahrNeu);

        etStellenNeu = new JEditText(getContext());
        etStellenNeu.setTitel("Anzahl der Stellen");
        etStellenNeu.setInputType(InputType.TYPE_CLASS_NUMBER);
        etStellenNeu.setVisibility(View.GONE);
        etStellenNeu.setMaxLength(2);
        gpNeu.addView(etStellenNeu);

        spDurchflussNeu = new JSpinner(getContext());
        spDurchflussNeu.setTitle("Durchfluss Größe");
        // Its item content is read as a Double in save.
        spDurchflussNeu.setAdapter(new JSpinnerAdapter<>(getContext(), R.string.sp_select_ducrchflussgroesse, model.getDurchflussListe(), false, false));
        spDurchflussNeu.setVisibility(View.GONE);
        gpNeu.addView(spDurchflussNeu);

        cbFunkNeu = new JCheckbox(getContext());
        cbFunkNeu.setTitle("Funkzähler");
        cbFunkNeu.setSubtitle("Neuer Zähler ist ein Funkzähler");
        cbFunkNeu.setVisibility(View.GONE);
        gpNeu.addView(cbFunkNeu);


        tvBildNeu = new JTextView(getContext());
        tvBildNeu.setLargeTitle("Bild Zähler neu");
        tvBildNeu.setId(R.id.wz_bild_new);
        tvBildNeu.setVisibility(View.GONE);
        addImageTextView(gpNeu, tvBildNeu);

        spZNeu.setOnItemSelectListener(new JOnItemSelectListener<StringVariantMap>() {
            @Override
            public void onItemSelected(View view, int index, JSpinnerItem<StringVariantMap> item) {
                setInfoNeu(item);
            }
        });
        // endregion

        // **********************************************************************************************
        // region Allgemein
        // **********************************************************************************************
        JGroupView gpAllgemein = new JGroupView(getContext());
        gpAllgemein.setScrollView(scrollView);
        gpAllgemein.setTitle("Allgemein");
        gpAllgemein.setPadding(0, px, 0, 0);
        gpAllgemein.expan(model.expandGroup("allgemein"));
        addView(gpAllgemein);

        etAnmerkung = new JEditText(getContext());
        etAnmerkung.setLines(4);
        etAnmerkung.setTitel("Anmerkung");
        gpAllgemein.addView(etAnmerkung);

        tvDatenschutz = new JTextView(getContext());
        tvDatenschutz.setLargeTitle("Datenschutzvereinbarung");
        tvDatenschutz.setText("Noch nicht unterzeichnet");
        gpAllgemein.addView(tvDatenschutz);

        // The mail action checks the same three conditions as a click on the text before offering
        // recipient selection.
        tvDatenschutz.inflateRightMenu(this, R.menu.menu_single_mail_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                if (spZAlt.getSelectedItem() == null) {
                    JToast.showToast("Keine Zähler zum Tauschen ausgewählt", false);
                    return;
                }
                if (spZNeu.getSelectedItem() == null) {
                    JToast.showToast("Kein Zähler ausgewählt", false);
                    return;
                }
                // The agreement flow requires the new meter to be marked as a Funkzähler.
                if (!cbFunkNeu.isChecked()) {
                    JToast.showToast("Neuer Zähler ist kein Funkzähler", false);
                    return;
                }

                openEmailDialog();
            }
        });

        tvDatenschutz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spZAlt.getSelectedItem() == null) {
                    JToast.showToast("Keine Zähler zum Tauschen ausgewählt", false);
                    return;
                }
                if (spZNeu.getSelectedItem() == null) {
                    JToast.showToast("Kein Zähler ausgewählt", false);
                    return;
                }
                if (!cbFunkNeu.isChecked()) {
                    JToast.showToast("Neuer Zähler ist kein Funkzähler", false);
                    return;
                }

                StringVariantMap smAlt = (StringVariantMap) spZAlt.getSelectedItem().getContent();
                StringVariantMap smNeu = (StringVariantMap) spZNeu.getSelectedItem().getContent();

                // Writes the new meter's number into the exchange row of the old meter's uuid
                // before the agreement is signed, using -1 when the number is not an integer.
                ContentValues cv = new ContentValues();
                cv.put("t_zaehler_nr", StringVariantMapHelper.getInt(smNeu, "zaehler_nr", -1));

                WZaehlerDbHelper.getInstance().getDatabase().update("zaehlertausch", cv, "uuid = ?", new String[]{StringVariantMapHelper.getString(smAlt, "uuid", "")});

                // Registered before showing the agreement dialog and bound to this fragment's
                // lifecycle, so the signed result is delivered here under the "DATENSCHUTZ" key.
                fragmentManager.setFragmentResultListener("DATENSCHUTZ", TauschEditDialog.this, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        if (requestKey.equals("DATENSCHUTZ")) {
                            String fileName = result.getString("FILENAME");
                            // Storing the file name in "datenschutz" is what makes cancel ask for
                            // confirmation.
                            StringVariantMapHelper.setString(smAlt, "datenschutz", fileName);
                            tvDatenschutz.setOnClickListener(null);
                            tvDatenschutz.setText(fileName);

                            // Locks both meter choices and the Funk flag so they cannot change
                            // after the agreement was signed for this pair.
                            spZAlt.setEnabled(false);
                            spZAlt.hideRightMenu();
                            spZNeu.setEnabled(false);
                            spZNeu.hideRightMenu();
                            cbFunkNeu.setEnabled(false);
                        }
                    }
                });
                DatenschutzProtocolDialog.getDialog(StringVariantMapHelper.getString(smAlt, "uuid", "")).show(fragmentManager, DatenschutzProtocolDialog.class.getName());

            }
        });

        // Overview and document photos are optional slots that validate does not require.
        tvBildUeb = new JTextView(getContext());
        tvBildUeb.setLargeTitle("Bild Übersicht");
        tvBildUeb.setId(R.id.wz_bild_overview);
        addImageTextView(gpAllgemein, tvBildUeb);

        tvBilDok = new JTextView(getContext());
        tvBilDok.setLargeTitle("Bild Dokument");
        tvBilDok.setId(R.id.wz_bild_document);
        addImageTextView(gpAllgemein, tvBilDok);
        // endregion

        // **********************************************************************************************
        // region ImageRecyclerView
        // **********************************************************************************************
        gpImages = new JGroupView(getContext());
        gpImages.setScrollView(scrollView);
        gpImages.setTitle("Historische Bilder");
        gpImages.setPadding(0, px, 0, 0);
        gpImages.expan(model.expandGroup("historisch"));
        addView(gpImages);

        imageRecyclerView = new JZTImageRecyclerView(this);
        gpImages.addView(imageRecyclerView);
        // endregion


        String uuid = model.getUuid();

        if (uuid != null) {
            for (JSpinnerItem<StringVariantMap> smap : model.getPicklistZaehlerTausch()) {
                if (uuid.equals(StringVariantMapHelper.getString(smap.getContent(), "uuid", ""))) {
                    smap.getContent().set("ORIGINAL", new Variant("t"));
                    spZAlt.setSelectedObject(smap);
                    model.setLastSelectedItem(smap);
                    setInfoAlt(smap.getContent());
                }
            }
        }

        // The action menu was created hidden in initViews and is shown only now that the form
        // exists.
        showHideActionMenu(true);
    }


    /**
     * Fills the old-meter section for a selection. It clears the image history first so that a
     * stale list is never shown, then either hides the inputs when there is no map, shows manual
     * inputs for NOINFO, or shows a summary and requests images.
     */
    private void setInfoAlt(StringVariantMap map) {
        imageRecyclerView.init(null);
        gpImages.setVisibility(View.GONE);

        // "Load online" is offered whenever some meter is selected.
        spZAlt.showHideRightMenuItem(R.id.action_load_online, map != null);

        if (map == null) {
            etEndstand.setVisibility(View.GONE);
            etEichjahrAlt.setVisibility(View.GONE);
            etStellenAlt.setVisibility(View.GONE);
            cbFunkAlt.setVisibility(View.GONE);
            tvBildAlt.setVisibility(View.GONE);
        } else {
            ResourceHelper r = ResourceHelper.getInstance();
            // Without stored data, every field the user must fill in by hand is shown, together
            // with a warning.
            if (map.has_key("NOINFO")) {
                // Keine Informationen verfügbar
                etEndstand.setVisibility(View.VISIBLE);
                etEichjahrAlt.setVisibility(View.VISIBLE);
                etStellenAlt.setVisibility(View.VISIBLE);
                cbFunkAlt.setVisibility(View.VISIBLE);
                tvBildAlt.setVisibility(View.VISIBLE);

                JSpanBuilder sb = new JSpanBuilder();
                sb.appendWithLineBreak("ACHTUNG: Keine Informationen verfügbar", new ForegroundColorSpan(Color.RED));
                sb.append("Bitte die Zählernummer überprüfen bzw. online abfragen");

                gpInfo.setVisibility(View.VISIBLE);
                gpInfo.setTitle("Info");
                tvInfoAlt.setText(sb.build());
            } else {
                StringVariantMapHelper.getString(map, "zaehler_nr", "-1");
                StringVariantMapHelper.getString(map, "eichjahr", "-1");

                // Requests the image history; the imageListLoaded observer fills and shows it
                // later.
                model.loadImageList(map);

                // Known meters supply calibration year, digit count and radio flag, so only
                // Endstand is asked for.
                etEichjahrAlt.setVisibility(View.GONE);
                etStellenAlt.setVisibility(View.GONE);
                cbFunkAlt.setVisibility(View.GONE);

                // Alle Informationen verfügbar
                String funkzaehler = StringVariantMapHelper.getString(map, "funkzaehler", "0");
                // For funkzaehler "1" and durchfluss "2.5", the title suffix becomes " (2.5 m³/h
                // - Funkzähler)"; otherwise it becomes " (2.5 m³/h )".
                String addInfo     = funkzaehler.equals("1") ? " - Funkzähler)" : ")";
                String durchfluss  = " (" + StringVariantMapHelper.getString(map, "durchfluss", "-1") + " m³/h " + addInfo;
                JSpanBuilder sb = new JSpanBuilder();
                sb.appendWithSpace("Info: " + StringVariantMapHelper.getSeparatedString(map, "zaehler_nr", ""));
                sb.append(durchfluss, JSpanBuilder.getColorSpan(R.color.gray));
                gpInfo.setTitle(sb.build());
                gpInfo.setVisibility(View.VISIBLE);

                sb = new JSpanBuilder();
                String t_termin = StringVariantMapHelper.getString(map, "t_termin", "0");
                if (!t_termin.equals("0")) {
                    sb.appendWithLineBreak("Termin: " + t_termin, new AbsoluteSizeSpan(r.dimenSmall));
                }
                sb.appendWithLineBreak(StringVariantMapHelper.getString(map, "adresse", "Keine Adresse"), new AbsoluteSizeSpan(r.dimenSmall), new ForegroundColorSpan(Color.RED));
                String bez = map.get("bezeichnung").getString();
                if (!bez.isEmpty()) {
                    sb.appendWithLineBreak(bez);
                }
                sb.appendWithSpace(StringVariantMapHelper.getString(map, "name", ""), new ForegroundColorSpan(r.colorPrimary));
                sb.appendWithLineBreak("(" + StringVariantMapHelper.getString(map, "kontonummer", "") + ")", new ForegroundColorSpan(r.colorGray));
                // A value of "0", the fallback, means no previous reading, and the line is
                // omitted.
                String datum = StringVariantMapHelper.getDateFromInt(map, "letzte_ablesung", "0");
                if (!datum.equals("0")) {
                    sb.appendWithLineBreak("letzter Stand: " + datum + " (" + StringVariantMapHelper.getString(map, "letzter_stand", "0") + "m³)");
                }
                sb.append("letzte Eichung: " + StringVariantMapHelper.getString(map, "eichjahr", "-1"));

                tvInfoAlt.setText(sb.build());
                gpInfo.setVisibility(View.VISIBLE);

                tvBildAlt.setVisibility(View.VISIBLE);
                etEndstand.setVisibility(View.VISIBLE);

                // Loads the stored remark into the shared Anmerkung field; save writes it back to
                // "info".
                etAnmerkung.setText(StringVariantMapHelper.getString(map, "info", ""));
            }
        }
    }

    /**
     * Builds a recipient picker prefilled from the model for the selected old meter, with a field
     * for adding more addresses.
     */
    private void openEmailDialog() {
        JAlertDialogBuilder adb = new JAlertDialogBuilder(getActivity());
        adb.setTitle("Email Adressen auswählen");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);
        adb.setView(view);
        LinearLayout ll         = view.findViewById(R.id.linearLayout);
        JCheckboxSpinner spEmail   = new JCheckboxSpinner(getContext());
        spEmail.setTitle("Empänger");
        spEmail.setLayoutParams(layoutParams);
        ll.addView(spEmail);

        JEditText etEmail = new JEditText(getContext());
        etEmail.setTitel("Add Email");
        etEmail.setInputType(11);
        etEmail.setLayoutParams(layoutParams);
        ll.addView(etEmail);

        etEmail.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                if (etEmail.isEmpty()) {
                    JToast.showToast(R.string.t_enter_valid_email, false);
                    return;
                }
                final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
                Matcher emailMatcher = EMAIL_ADDRESS_PATTERN.matcher(etEmail.getString());
                if (!emailMatcher.matches()) {
                    JToast.showToast(R.string.t_enter_valid_email, false);
                    return;
                }
                // A valid address is added to the spinner and the input is cleared for the next
                // one.
                spEmail.getAdapter().addItem(new JCheckedSpinnerItem<>(etEmail.getString(), "", true));
                etEmail.setText("");
            }
        });

        adb.setPositiveButton(R.string.b_ok, null);
        adb.setNegativeButton(R.string.b_cancel, null);
        spEmail.setAdapter(new JCheckedSpinnerAdapter<>(getContext(), R.string.sp_select_email, model.getEmailPicklist((StringVariantMap) spZAlt.getSelectedItem().getContent()), false, false));

        adb.create().show();
    }

    /**
     * Shows the new-meter inputs for a selection. Anfangsstand, Funk and photo are always shown,
     * while the manual parameter fields appear only for NOINFO meters.
     */
    private void setInfoNeu(JSpinnerItem<StringVariantMap> item) {
        etAnfangsstand.setVisibility(View.VISIBLE);

        StringVariantMap map = item.getContent();
        if (map.has_key("NOINFO")) {
            spEichjahrNeu.setVisibility(View.VISIBLE);
            etStellenNeu.setVisibility(View.VISIBLE);
            spDurchflussNeu.setVisibility(View.VISIBLE);
        } else {
            spEichjahrNeu.setVisibility(View.GONE);
            etStellenNeu.setVisibility(View.GONE);
            spDurchflussNeu.setVisibility(View.GONE);

            // For known meters the Funk checkbox is set from the data: checked only when fabrikat
            // equals "F01". For NOINFO meters it keeps its current state.
            boolean fabrikat = StringVariantMapHelper.getString(map, "fabrikat", "0").equals("F01");

            cbFunkNeu.setChecked(fabrikat);
        }

        cbFunkNeu.setVisibility(View.VISIBLE);
        tvBildNeu.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for a meter number by hand. old chooses between the exchange lookup and the new-meter
     * lookup, and the info checkbox is pre-checked for old meters and hidden for new ones.
     */
    private void openZInputDialog(boolean old) {
        JAlertDialogBuilder adb = new JAlertDialogBuilder(getContext());
        adb.setTitle("Zählernummer eingeben");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_enter_meter_number, null);
        adb.setView(view);

        JEditText  etZnr = view.findViewById(R.id.etZNr);
        etZnr.setInputType(InputType.TYPE_CLASS_NUMBER);
        JCheckbox cbInfo = view.findViewById(R.id.cbInfo);
        if (old) {
            cbInfo.setChecked(true);
        } else {
            cbInfo.setVisibility(View.GONE);
        }

        adb.setNegativeButton(R.string.b_cancel, null);
        adb.setPositiveButton(R.string.b_ok, null);

        AlertDialog alert = adb.create();

        // The click handler is attached after show so that invalid input can return without the
        // dialog closing automatically.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String input = etZnr.getString();
                        if (input.isEmpty()) {
                            JToast.showToast("Bitte Zählernummer eingeben", false);
                            return;
                        }
                        // Manual entry needs at least 5 characters, while scans need at least 7
                        // digits.
                        if (input.length() < 5) {
                            JToast.showToast("Zählernummer zu kurz", false);
                            return;
                        }

                        if (old) {
                            showLoading(true);
                            model.addMeterToChange(input, cbInfo.isChecked());
                        } else {
                            showLoading(true);
                            model.addNewMeter(input, cbInfo.isChecked());
                        }

                        alert.dismiss();
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * First confirmation step, summarising the old meter, its final reading, any manual parameters
     * and a missing photo. WEITER leads on to the new-meter summary.
     */
    private void openConfirmAltDialog() {
        JAlertDialogBuilder adb = new JAlertDialogBuilder(getContext());
        adb.setTitle("Eingaben überprüfen");
        adb.setTitleSubtitle("Alter Zähler Ausbau");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);
        adb.setView(view);
        adb.setPositiveButton("WEITER", null);
        adb.setNegativeButton(R.string.b_cancel, null);

        LinearLayout ll = view.findViewById(R.id.linearLayout);

        StringVariantMap smOLD = (StringVariantMap) spZAlt.getSelectedItem().getContent();
        JSpanBuilder     sb    = new JSpanBuilder();
        JTextView        tvZAlt  = new JTextView(getContext());
        tvZAlt.setTitel("Alter Zähler");
        sb.append(getSeparatedString(StringVariantMapHelper.getString(smOLD, "zaehler_nr", "-1")), new AbsoluteSizeSpan(rs.dimenLarge), new StyleSpan(Typeface.BOLD));
        if (smOLD.has_key("NOINFO")) {
            sb.appendWithLineBreak("");
            sb.append("ACHTUNG: Zähler nicht validiert", new ForegroundColorSpan(Color.RED), new AbsoluteSizeSpan(rs.dimenSmall));
        }
        tvZAlt.setText(sb.build());
        addView(ll, tvZAlt);

        JTextView tvEndstand = new JTextView(getContext());
        tvEndstand.setTitel("Endstand");
        String endstand = etEndstand.getString();
        sb = new JSpanBuilder();
        sb.append(endstand + " m³");
        if (!smOLD.has_key("NOINFO")) {
            // Warns when the final reading is below the last stored reading: letzter_stand "1200"
            // with Endstand "1150" shows the warning with 1200 m³. Values that are not numbers
            // skip the check silently.
            try {
                String letzterStand = StringVariantMapHelper.getString(smOLD, "letzter_stand", "0");
                int    letzterINT   = Integer.parseInt(letzterStand);
                int    endStandINT  = Integer.parseInt(endstand);
                if (endStandINT < letzterINT) {
                    sb.appendWithLineBreak("");
                    sb.append("ACHTUNG: Verbrauch ist negativ (" + letzterINT + " m³)", new ForegroundColorSpan(Color.RED), new AbsoluteSizeSpan(rs.dimenSmall));
                }
            } catch (Exception e) {

            }
        }
        tvEndstand.setText(sb.build());
        addView(ll, tvEndstand);

        // Manually entered parameters are repeated only for NOINFO meters, since known meters
        // supply their own.
        if (smOLD.has_key("NOINFO")) {
            JTextView textView = new JTextView(getContext());
            textView.setTitel("Parameter");
            sb = new JSpanBuilder();

            boolean funk = cbFunkAlt.isChecked();

            sb.appendWithLineBreak(funk ? "Funkzähler" : "Keine Funkzähler");
            sb.appendWithSpace("Eichjahr:").appendWithLineBreak(etEichjahrAlt.getString());
            sb.appendWithSpace("Stellenanzahl:").append(etStellenAlt.getString());

            textView.setText(sb.build());
            addView(ll, textView);
        }

        // A slot counts as missing when the model returns no file for it.
        File file = model.getImageFile(R.id.wz_bild_old);
        if (file == null) {
            JTextView tvBild = new JTextView(getContext());
            tvBild.setTitel("Bild");
            sb = new JSpanBuilder();
            sb.append("Kein Bild aufgenommen", new ForegroundColorSpan(Color.RED));
            tvBild.setText(sb.build());
            addView(ll, tvBild);
        }

        AlertDialog alert = adb.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openConfirmNeuDialog();
                        alert.dismiss();
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Second confirmation step for the new meter; SPEICHERN calls save.
     */
    private void openConfirmNeuDialog() {
        JAlertDialogBuilder adb = new JAlertDialogBuilder(getContext());
        adb.setTitle("Eingaben überprüfen");
        adb.setTitleSubtitle("Neuer Zähler Einbau");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);
        adb.setView(view);
        adb.setPositiveButton("SPEICHERN", null);
        adb.setNegativeButton(R.string.b_cancel, null);

        LinearLayout ll = view.findViewById(R.id.linearLayout);

        StringVariantMap smNeu = (StringVariantMap) spZNeu.getSelectedItem().getContent();
        JSpanBuilder     sb    = new JSpanBuilder();
        JTextView        tvZNeu = new JTextView(getContext());
        tvZNeu.setTitel("Neuer Zähler");
        sb.append(getSeparatedString(StringVariantMapHelper.getString(smNeu, "zaehler_nr", "-1")), new AbsoluteSizeSpan(rs.dimenLarge), new StyleSpan(Typeface.BOLD));
        tvZNeu.setText(sb.build());
        addView(ll, tvZNeu);

        String    anfStand        = etAnfangsstand.getString();
        JTextView tvAnfangsstand = new JTextView(getContext());
        tvAnfangsstand.setTitel("Anfangsstand");
        sb = new JSpanBuilder();
        sb.append(anfStand + " m³");
        tvAnfangsstand.setText(sb.build());
        addView(ll, tvAnfangsstand);

        JTextView tvParameter = new JTextView(getContext());
        tvParameter.setTitel("Parameter");
        sb = new JSpanBuilder();

        if (cbFunkNeu.isChecked()) {
            sb.append("Funkzähler");
        } else {
            sb.append("Kein Funkzähler");
            // Points out that a meter whose data says "F01" is being recorded without radio.
            if (!smNeu.has_key("NOINFO") && StringVariantMapHelper.getString(smNeu, "fabrikat", "").equals("F01")) {
                sb.append(" (Funkmodul wurde entfernt)", new ForegroundColorSpan(Color.RED), new AbsoluteSizeSpan(rs.dimenSmall));
            }
        }

        // Values from the manual spinners; validate has already made sure they are selected for
        // NOINFO meters.
        if (smNeu.has_key("NOINFO")) {
            sb.appendWithLineBreak("");

            sb.appendWithSpace("Eichjahr:").appendWithLineBreak(spEichjahrNeu.getSelectedItem().getText());
            sb.appendWithSpace("Durchfluss:").appendWithLineBreak(spDurchflussNeu.getSelectedItem().getText() + " m³/h");
            sb.appendWithSpace("Stellenanzahl:").append(etStellenNeu.getString());
        }

        tvParameter.setText(sb.build());
        addView(ll, tvParameter);

        AlertDialog alert = adb.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        save(false, false);
                        alert.dismiss();
                    }
                });
                btn = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        save(false, false);
                        alert.dismiss();
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Asks for confirmation before closing, because a signed agreement would be lost.
     */
    private void openDatenschutzDismissDialog() {
        JAlertDialogBuilder adb = new JAlertDialogBuilder(getContext());
        adb.setTitle("Tausch verwerfen");
        adb.setMessage("Die unterschriebene Datenschutz vereinbarung geht dabei verloren.");
        adb.setNegativeButton(R.string.b_cancel, null);
        adb.setPositiveButton(R.string.b_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });
        adb.create().show();
    }

    /**
     * Offers a final "complete" step with an option for a signed PDF protocol, then calls save
     * with finish set to true.
     */
    private void openSaveDialog() {
        JAlertDialogBuilder adb = new JAlertDialogBuilder(getContext());
        adb.setTitle("Tausch abschließen");
        View cblView = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);
        adb.setView(cblView);
        LinearLayout ll         = cblView.findViewById(R.id.linearLayout);
        JCheckbox    cbProtokoll = new JCheckbox(getContext());
        cbProtokoll.setTitle("Pdf Protokoll");
        cbProtokoll.setSubtitle("Unterschriebenes Protokoll erstellen");
        addView(ll, cbProtokoll);
        adb.setPositiveButton(R.string.b_ok, null);
        adb.setNegativeButton(R.string.b_cancel, null);
        AlertDialog alert = adb.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLoading(true);
                        save(true, cbProtokoll.isChecked());
                        alert.dismiss();
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Copies the form into the old meter's map and sends it to the model. Both spinners must have
     * a selection, which validate ensures. The outcome arrives through saveFinished.
     */
    private void save(boolean finish, boolean protokoll) {
        StringVariantMap zalt = (StringVariantMap) spZAlt.getSelectedItem().getContent();
        StringVariantMapHelper.setString(zalt, "t_endstand", etEndstand.getString());
        StringVariantMapHelper.setString(zalt, "info", etAnmerkung.getString());

        // For NOINFO meters, the old-meter parameters come from the manual inputs.
        if (zalt.has_key("NOINFO")) {
            StringVariantMapHelper.setString(zalt, "eichjahr", etEichjahrAlt.getString());
            StringVariantMapHelper.setString(zalt, "funkzaehler", cbFunkAlt.isChecked() ? "1" : "0");
            StringVariantMapHelper.setString(zalt, "stellen", etStellenAlt.getString());
        }

        // A record without a uuid gets a random one so that it can be stored and reopened later.
        if (StringVariantMapHelper.getString(zalt, "uuid", "").isEmpty()) {
            StringVariantMapHelper.setString(zalt, "uuid", UUID.randomUUID().toString());
        }

        StringVariantMap zneu = (StringVariantMap) spZNeu.getSelectedItem().getContent();

        StringVariantMapHelper.setString(zalt, "t_datum", JDataTypeHelper.getCurrentDate());
        StringVariantMapHelper.setString(zalt, "t_anfangsstand", etAnfangsstand.getString());
        // The new meter's data is stored as t_ fields on the old meter's record, so a single map
        // describes the whole exchange.
        StringVariantMapHelper.setString(zalt, "t_zaehler_nr", StringVariantMapHelper.getString(zneu, "zaehler_nr", ""));
        StringVariantMapHelper.setString(zalt, "t_funk", cbFunkNeu.isChecked() ? "1" : "0");

        if (zneu.has_key("NOINFO")) {
            StringVariantMapHelper.setString(zalt, "t_stellen", etStellenNeu.getString());
            // The durchfluss spinner holds Double contents; a content of 2.5 is stored as "2.5".
            StringVariantMapHelper.setString(zalt, "t_durchfluss", String.valueOf(((Double) spDurchflussNeu.getSelectedItem().getContent()).doubleValue()));
            String eichjahr = spEichjahrNeu.getSelectedItem().getText();
            StringVariantMapHelper.setString(zalt, "t_baujahr", eichjahr);
            StringVariantMapHelper.setString(zalt, "t_eichjahr", eichjahr);
        } else {
            // Known meters supply their own values; a missing stellen falls back to "5", the same
            // default the spinner text uses.
            StringVariantMapHelper.setString(zalt, "t_stellen", StringVariantMapHelper.getString(zneu, "stellen", "5"));
            // Bei bestehenden Zählern ist das Eichjahr und Baujahr gleich
            String eichjahr = StringVariantMapHelper.getString(zneu, "eichjahr", "-1");
            StringVariantMapHelper.setString(zalt, "t_durchfluss", StringVariantMapHelper.getString(zneu, "durchfluss", "-1"));
            StringVariantMapHelper.setString(zalt, "t_eichjahr", eichjahr);
            StringVariantMapHelper.setString(zalt, "t_baujahr", eichjahr);
        }

        showLoading(true);
        model.save(zalt, false, false);
    }

    /**
     * Adds a top-level section to the scroll content with the shared margins.
     */
    private void addView(View v) {
        v.setLayoutParams(layoutParams);
        ll_content.addView(v);
    }

    /**
     * Refreshes a given photo slot's text view with the file name when the model has an existing
     * file for it.
     */
    private void setImage(int imageid) {
        JTextView tv = getView().findViewById(imageid);
        if (tv != null) {
            File file = model.getImageFile(imageid);
            if (file != null && file.exists()) {
                tv.setSmallGrayText(file.getName());
                tv.showHideRightMenu(true);
            }
        }
    }

    private void setImage() {
        // The model reports which slot the finished capture belongs to; slot ids equal the text
        // view ids set in fillData, so findViewById locates the view.
        int  imageid = model.setImageFile();
        JTextView tv = getView().findViewById(imageid);
        if (tv != null) {
            File file = model.getImageFile(imageid);
            if (file != null && file.exists()) {
                tv.setSmallGrayText(file.getName());
                // Reveals the view and delete menu, which stay hidden until a file exists.
                tv.showHideRightMenu(true);
            }
        }
    }

    private void requestNewImage(int imageId) {
        // Creates the target file for this slot and shares it through the app's FileProvider
        // authority, so the camera app can write to it.
        File file = model.createImageFile(imageId);
        Uri  uri  = FileProvider.getUriForFile(getActivity(), JFileProvider.AUTHORITY, file);

        CurrentUser currentUser = CurrentUser.getInstance();

        // Uses the user's chosen camera package only when it is both available and enabled;
        // otherwise it uses the TakePicture contract.
        if (currentUser.isCamaraPackageAvailable() && currentUser.useCamaraPackage()) {
            Intent intent = new Intent();
            intent.setPackage(currentUser.getCamaraPackage());
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(FLAG_UPDATE_CURRENT);
            openCameraLauncher.launch(intent);
        } else {
            imageResultLauncher.launch(uri);
        }
    }

    /**
     * Turns a text view into a photo slot at the top level of the form: tapping it starts a
     * capture, and its menu opens or deletes the stored image.
     */
    private void addImageTextView(JTextView view) {
        view.setCutOff();
        view.setRedText("Noch kein Bild aufgenommen");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestNewImage(view.getId());
            }
        });
        view.inflateRightMenu(this, R.menu.menu_textview_wz_images, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_view:
                        model.getFileName(view.getId());
                        shareImage("", model.getFileName(view.getId()), JSharedFile.JShareMode.OPEN);
                        break;
                    case R.id.action_delete:
                        // After deleting, the slot goes back to the placeholder text and its menu
                        // is hidden.
                        model.deleteImageFile(view.getId());
                        view.setRedText("Noch kein Bild aufgenommen");
                        view.showHideRightMenu(false);
                        break;
                }
            }
        });
        view.showHideRightMenu(false);
        addView(view);
    }

    /**
     * Same photo slot behaviour as the other overload, but the view is added to the given group.
     */
    private void addImageTextView(JGroupView group, JTextView view) {
        view.setCutOff();
        view.setRedText("Noch kein Bild aufgenommen");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestNewImage(view.getId());
            }
        });
        view.inflateRightMenu(this, R.menu.menu_textview_wz_images, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_view:
                        model.getFileName(view.getId());
                        shareImage("", model.getFileName(view.getId()), JSharedFile.JShareMode.OPEN);
                        break;
                    case R.id.action_delete:
                        model.deleteImageFile(view.getId());
                        view.setRedText("Noch kein Bild aufgenommen");
                        view.showHideRightMenu(false);
                        break;
                }
            }
        });

        view.showHideRightMenu(false);
        group.addView(view);
    }

    /**
     * Inserts a space after every third character: "1234567" becomes "123 456 7", "123456" becomes
     * "123 456 " with a trailing space, and "" stays "".
     */
    public static String getSeparatedString(String save) {
        String ret = "";
        for (int i = 0, n = 0; i < save.length(); i++) {
            ret += save.charAt(i);
            // nach jeweils drei Zeichen ein Leerzeichen einfügen
            if (++n == 3) {
                ret += " ";
                n = 0;
            }
        }
        return ret;
    }

    /**
     * Adds a view to a confirmation dialog's layout with the shared margins.
     */
    private void addView(LinearLayout ll, View view) {
        view.setLayoutParams(layoutParams);
        ll.addView(view);
    }

    /*Overrides*/
    @Override
    public void onFilterChanged(String module) {
        // Reacts only to this module's key, reloading the old-meter list; the elementReloaded
        // observer then refreshes the spinner.
        if (module.equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
            showLoading(true);
            model.reloadZaehler();
        }
    }

    @Override
    public void onSyncFinished() {
    }

    /**
     * Checks the inputs in a fixed order and stops at the first failure with a toast. Only when
     * every check passes does it open the confirmation chain that ends in save.
     */
    private void validate() {
        if (etEndstand.isEmpty()) {
            JToast.showToast("Bitte einen Endstand eingeben", false);
            return;
        }

        StringVariantMap smap = (StringVariantMap) spZAlt.getSelectedItem().getContent();
        // For NOINFO old meters, calibration year and digit count must be entered by hand.
        if (smap.has_key("NOINFO")) {
            if (etEichjahrAlt.isEmpty()) {
                JToast.showToast("Bitte Eichjahr des alten Zählers eingeben", false);
                return;
            } else {
                try {
                    // The year must lie between 100 years before the current year and the current
                    // year, both included. A value that is not a number is refused the same way.
                    int currentYear = Year.now().getValue();
                    int eichjahr    = Integer.parseInt(etEichjahrAlt.getString());
                    if (eichjahr > currentYear) {
                        JToast.showToast("Bitte gültiges Eichjahr eingeben", false);
                        return;
                    }

                    if (eichjahr < currentYear - 100) {
                        JToast.showToast("Bitte gültiges Eichjahr eingeben", false);
                        return;
                    }
                } catch (Exception e) {
                    JToast.showToast("Bitte gültiges Eichjahr eingeben", false);
                    return;
                }
            }

            if (etStellenAlt.isEmpty()) {
                JToast.showToast("Bitte Stellenanzahl des alten Zählers eingeben", false);
                return;
            }
        }

        if (spZNeu.getSelectedItem() == null) {
            JToast.showToast("Bitte neuen Zähler auswählen", false);
            return;
        }

        if (etAnfangsstand.isEmpty()) {
            JToast.showToast("Bitte einen Anfangsstand eingeben", false);
            return;
        }

        // From here on, smap refers to the new meter, whose manual fields are required only when
        // it is NOINFO.
        smap = (StringVariantMap) spZNeu.getSelectedItem().getContent();
        if (smap.has_key("NOINFO")) {

            if (spEichjahrNeu.getSelectedItem() == null) {
                JToast.showToast("Bitte Eichjahr des neuen Zählers auswählen", false);
                return;
            }

            if (etStellenNeu.isEmpty()) {
                JToast.showToast("Bitte Stellenanzahl des neuen Zählers eingeben", false);
                return;
            }

            if (spDurchflussNeu.getSelectedItem() == null) {
                JToast.showToast("Bitte Größe des neuen Zählers auswählen", false);
                return;
            }
        }

        // Photos of both the old and the new meter are mandatory before confirmation.
        File file = model.getImageFile(R.id.wz_bild_old);
        if (file == null) {
            JToast.showToast("Bitte ein Bild des Alten Zählers hinzufügen", false);
            return;
        }

        file = model.getImageFile(R.id.wz_bild_new);
        if (file == null) {
            JToast.showToast("Bitte ein Bild des Neuen Zählers hinzufügen", false);
            return;
        }

        openConfirmAltDialog();
    }

    /**
     * Back closes the dialog when no old meter is chosen; otherwise it runs validate, which starts
     * the save flow.
     */
    @Override
    protected void onCustomBackPressed() {
        if (spZAlt == null || spZAlt.getSelectedItem() == null) {
            dismiss();
        } else {
            validate();
        }
    }
}
