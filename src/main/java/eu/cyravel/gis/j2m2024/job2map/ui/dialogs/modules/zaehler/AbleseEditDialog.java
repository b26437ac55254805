/*
 * Records a water-meter reading. The user picks a meter in a searchable spinner, or adds one by
 * typing or scanning its number. The dialog then shows that meter's info, contacts, comments,
 * notes, appointment, yearly consumption and historic photos, and takes a new reading, a remark
 * and two photos. AbleseEditModel does all loading and saving: the dialog calls its methods and
 * reacts through LiveData observers registered in onWorkspaceLoaded, most of which reset their
 * value after handling it. fillData builds every view once, so setInfo, calculateVerbrauch and the
 * view-touching observers depend on it having run. A back press leads through openConfirmDialog to
 * save, and the model's saveFinished value closes the dialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.vectorelements.VectorElement;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.AbleseEditModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.CheckInfoModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WCommentListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JZTImageRecyclerView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.modules.MyVerbrauch;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds its whole form in code rather than from XML. Every section is appended to ll_content or
 * nested into a JGroupView. All per-meter state is read from the StringVariantMap held by the
 * selected spinner item, and save writes back into that same map.
 */
public class AbleseEditDialog extends JDialogFragment implements IK5Zaehlertausch, OnJComponentListener {

    /**
     * One LayoutParams instance is handed to every view passed through either addView helper.
     * Because it is static, the 24dp side and 8dp top margins set in initViews are held by every
     * instance of this dialog. Changing it later changes the margins of every view that carries
     * it.
     */
    private static final ViewGroup.LayoutParams layoutParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Root vertical container taken from dialog_elementinfo. The order of the addView calls in
     * fillData is the order of the sections on screen: appointment, info, meter, general, yearly
     * consumption and historic photos.
     */
    private LinearLayout ll_content;

    //COMPONENTS
    private ScrollView scrollView;

    //___ INFO VIEWS
    private JTextView tvContact;
    private JTextView tvComments;
    private JTextView tvNotitz;
    /**
     * Shows either the formatted appointment from setInfo, the raw termin string after
     * terminChanged, or "Kein Termin vereinbart" when the map's termin is missing or "0".
     */
    private JTextView tvTermin;

    /**
     * Stays hidden until a meter is selected. setInfo rebuilds its title for each meter from the
     * meter number, flow rate and radio-reading flag, and uses the plain title "Info" for NOINFO
     * meters.
     */
    private JGroupView gpInfo;
    private JTextView tvInfo;
    /**
     * Its children are cleared and rebuilt from the jahresverbrauch JSON each time a meter with
     * that key is shown. It is hidden for meters without the key.
     */
    private JGroupView gpJahresverbrauch;

    /**
     * Central selection state. Almost every handler reads getSelectedItem().getContent() as a
     * StringVariantMap, and several of them cast it without a null check, so they expect a meter
     * to be selected when they run.
     */
    private JSpinner spZaehler;
    /**
     * Numeric reading input. Each text change recomputes the consumption shown in tvVerbrauch. On
     * back press, an empty field means the dialog closes without saving.
     */
    private JEditText etEndstand;
    private JTextView tvVerbrauch;

    /**
     * Carries the view id R.id.wz_bild_old. That id is also the key of the meter-photo slot in the
     * model, which is the photo that must exist before a reading can be confirmed.
     */
    private JTextView tvBildAblesung;
    /**
     * Carries R.id.wz_bild_overview, which is also the key of the situation-photo slot. Unlike the
     * meter photo, this photo is only reported as missing in the confirm dialog and is never
     * required.
     */
    private JTextView tvBildSituation;

    //___ IMAGES
    private JGroupView gpImages;
    /**
     * Shows the model's historic photos for the selected meter. setInfo resets it with null and
     * hides its group, and imageListLoaded later refills it.
     */
    private JZTImageRecyclerView imageRecyclerView;
    /**
     * Used when the user has a preferred camera app configured in CurrentUser. It starts an
     * explicit ACTION_IMAGE_CAPTURE intent for that package.
     */
    private ActivityResultLauncher<Intent> openCameraLauncher;
    /**
     * Fallback camera path using the TakePicture contract. The camera writes straight to the
     * FileProvider Uri built in requestNewImage and reports only success or failure.
     */
    private ActivityResultLauncher<Uri> imageResultLauncher;
    /**
     * Barcode scanner launcher. Its result is reduced to digits and then handed to the model as a
     * meter number to read.
     */
    private ActivityResultLauncher<ScanOptions> scanLauncher;

    //___ ALLGEMEIN
    private JGroupView gpAllgemein;
    private JEditText etInfo;

    /**
     * Obtained through ViewModelProvider scoped to this fragment, so the same model instance
     * survives configuration changes and keeps the picklist, photo slots and last selection.
     */
    private AbleseEditModel model;

    private ResourceHelper rs = ResourceHelper.getInstance();
    /**
     * Today's date as an eight-digit yyyyMMdd integer. It is set at the start of fillData and
     * passed together with letzte_ablesung to MyAblesung in both consumption calculations, so it
     * stays 0 until fillData has run.
     */
    private int date;


    /**
     * Factory that stores the meter uuid under "UUID" in the arguments, where createModel reads it
     * back. A null uuid makes fillData start with nothing selected and every per-meter view
     * hidden.
     */
    public static AbleseEditDialog getDialog(String uuid) {
        AbleseEditDialog dialog = new AbleseEditDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("UUID", uuid);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a generic container layout is inflated here. All form content is added later in
        // fillData, once the model reports the element as loaded.
        View view = inflater.inflate(R.layout.dialog_elementinfo, container, false);
        return view;
    }

    @Override
    protected void initViews(@NonNull View view) {
        ll_content = view.findViewById(R.id.ll_content);
        scrollView = view.findViewById(R.id.content_view);

        // Converts 24dp and 8dp to whole pixels using the display density, truncating the result.
        // At density 2.0 this gives 48px and 16px, at density 2.625 it gives 63px and 21px.
        int d24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        int d8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        ((LinearLayout.LayoutParams)layoutParams).setMargins(d24, d8, d24, 0);

        initToolbar("Zählerablesung", null);
        initActionMenu(R.menu.dialog_edit, false);

        // Hides the geometry-editing action that the shared dialog_edit menu contains.
        showHideMenuItem(R.id.action_edit_geometry, false);

        //activity launcher
        openCameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // On RESULT_OK setImage binds the new file to its view. Any other result
                        // makes the model delete the temp file that requestNewImage created, so a
                        // cancelled capture leaves no file in the slot.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            setImage();
                        } else {
                            model.deleteImageTempFile();
                        }
                        //TODO: Überprüfen ob das so gut ist
                        hideShowAllDialogs(false);
                    }
                });

        imageResultLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean success) {
                        //TODO: Überprüfen ob das so gut ist
                        hideShowAllDialogs(false);
                        // Same handling as the explicit-camera path, except that the other dialogs
                        // are shown again before the result is processed rather than after.
                        if (success) {
                            setImage();
                        } else {
                            model.deleteImageTempFile();
                        }
                    }
                });

        scanLauncher = registerForActivityResult(new ScanContract(),
                new ActivityResultCallback<ScanIntentResult>() {
                    @Override
                    public void onActivityResult(ScanIntentResult result) {
                        // A null content means the scan was cancelled or produced nothing, and the
                        // result is then ignored without a message.
                        if (result.getContents() != null) {
                            String input = result.getContents();
                            // Keeps only the digit characters, in order. For example "WZ-12 345
                            // 678" becomes "12345678", and "AB" becomes an empty string.
                            final Pattern pattern = Pattern.compile("\\d");
                            final Matcher matcher = pattern.matcher(input);

                            String digits = "";
                            while (matcher.find()) {
                                digits += matcher.group();
                            }

                            // At least seven digits are needed: six or fewer digits show a toast
                            // and stop. For example "123456" is rejected while "1234567" is passed
                            // on to the model.
                            if (digits.length() <= 6) { //TODO: Was ist die minumum Anzahl an ziffern für die Zählernummer
                                JToast.showToast("Keine gültige Zählernummer", false);
                                return;
                            } else {
                                showLoading(true);
                                model.addMeterToRead(digits);
                            }

                        }
                    }
                });
    }

    /**
     * Only the cancel action is handled here. It closes the dialog directly, without the reading
     * and photo checks that onCustomBackPressed applies.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_cancel) {
            dismiss();
            return true;
        }
        // Returning false leaves any other menu item to the rest of the menu handling.
        return false;
    }

    /**
     * Appends a top-level section to ll_content with the shared margins.
     */
    private void addView(View view) {
        view.setLayoutParams(layoutParams);
        ll_content.addView(view);
    }

    /**
     * Appends a view into a nested layout, used for the photo list and the confirm dialog rows,
     * with the same shared margins.
     */
    private void addView(LinearLayout layout, View view) {
        view.setLayoutParams(layoutParams);
        layout.addView(view);
    }

    @Override
    protected void createModel() {
        // Expects the arguments set by getDialog. The uuid is passed to WZAEditFactory so that the
        // model is created already knowing which meter the dialog was opened for.
        String uuid = getArguments().getString("UUID");
        model = new ViewModelProvider(this, new AbleseEditModel.WZAEditFactory(uuid)).get(AbleseEditModel.class);
    }

    /**
     * All observers use this fragment as lifecycle owner. Most of them set their value back to
     * false or null after handling it, because LiveData re-delivers the last value to an observer
     * that becomes active again, which would otherwise repeat the handling.
     */
    @Override
    protected void onWorkspaceLoaded() {
        // The first true value builds the entire form through fillData. The other view-touching
        // observers rely on the views created there.
        model.elementLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                if (loaded) {
                    fillData();
                    showLoading(false);
                }
            }
        });

        // Receives the selected meter once its reading data is ready and refreshes all per-meter
        // views from that item's map.
        model.elementSelected.observe(this, new Observer<JSpinnerItem<StringVariantMap>>() {
            @Override
            public void onChanged(JSpinnerItem<StringVariantMap> item) {
                if (item != null) {
                    showLoading(false);
                    setInfo(item.getContent());
                }
            }
        });

        // Fires after setInfo has asked the model for the meter's photo list. The historic-photo
        // group is shown only for a non-null, non-empty list.
        model.imageListLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean ready) {
                if (ready) {
                    imageRecyclerView.init(model.getImageList());
                    model.imageListLoaded.setValue(false);

                    if (model.getImageList() != null && !model.getImageList().isEmpty()) {
                        gpImages.setVisibility(View.VISIBLE);
                    } else {
                        gpImages.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Reached after saveTermin. It re-reads termin from the currently selected map and shows
        // it unformatted, while setInfo formats the same value through
        // CheckInfoModel.getTerminSting. The map is then refreshed so that appointment changes
        // appear on it.
        model.terminChanged.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean changed) {
                if (changed) {
                    showLoading(false);
                    StringVariantMap map = (StringVariantMap) spZaehler.getSelectedItem().getContent();
                    String termin = StringVariantMapHelper.getString(map, "termin", "0");
                    tvTermin.setText(termin.equals("0") ? "Kein Termin vereinbart" : termin);
                    getMapFragment().refreshMap();
                    model.terminChanged.setValue(false);
                }
            }
        });

        // After a note is saved, the label switches to the list view. The click handler looks the
        // list up from the model by uuid at click time rather than holding a list captured
        // earlier.
        model.notitzAdded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean added) {
                if (added) {
                    showLoading(false);
                    tvNotitz.setText("Notitzen anzeigen");
                    tvNotitz.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StringVariantMap selectedMap = (StringVariantMap) spZaehler.getSelectedItem().getContent();
                            openNotitzDialog(model.getNoteList(StringVariantMapHelper.getString(selectedMap, "uuid", "")));
                        }
                    });

                    model.notitzAdded.setValue(false);
                }
            }
        });

        // After a comment is created, the label becomes clickable even if the meter previously had
        // none.
        model.commentInserted.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean inserted) {
                if (inserted) {
                    showLoading(false);

                    tvComments.setText("Kommentare ansehen");
                    tvComments.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //set result listener
                            fragmentManager.setFragmentResultListener("COMMENTS", AbleseEditDialog.this, new FragmentResultListener() {
                                @Override
                                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                                    if (requestKey.equals("COMMENTS")) {
                                        tvComments.setText("Noch keine Kommentare vorhanden");
                                    }
                                }
                            });
                            StringVariantMap selectedMap = (StringVariantMap) spZaehler.getSelectedItem().getContent();
                            WCommentListDialog.getDialog(StringVariantMapHelper.getInt(selectedMap, "v_id", -1))
                                    .show(fragmentManager, WCommentListDialog.class.getName());
                        }
                    });

                    model.commentInserted.setValue(false);
                }
            }
        });

        // Follows a list reload. The spinner reloads its items and the filter button colour is
        // refreshed, because the filter setting may have changed.
        model.elementReloaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean elementsLoaded) {
                if (elementsLoaded) {
                    refillData();
                    showLoading(false);
                    model.elementReloaded.setValue(false);
                }
            }
        });

        // Handles a meter added by number or scan. An item flagged "NEW" is appended to the
        // spinner once, and the flag is removed so that a later delivery of the same item does not
        // append it again. The item is then selected, remembered and its reading loaded.
        model.meterReady.observe(this, new Observer<JSpinnerItem<StringVariantMap>>() {
            @Override
            public void onChanged(JSpinnerItem<StringVariantMap> tJSpinnerItem) {
                if (tJSpinnerItem != null) {
                    //neuer Zählerstand wurde hinzugefügt
                    if (tJSpinnerItem.getContent().has_key("NEW")) {
                        spZaehler.getAdapter().addItemAtEnd(tJSpinnerItem);
                        tJSpinnerItem.getContent().del("NEW");
                    }
                    spZaehler.setSelectedObject(tJSpinnerItem);
                    model.setLastSelectedItem(tJSpinnerItem);
                    model.meterReady.setValue(null);
                    model.loadAblesung(tJSpinnerItem);
                }
            }
        });

        // After a successful save, listeners for the module key are told to refresh, and this
        // dialog closes. onFilterChanged reacts to that same key.
        model.saveFinished.observe(this, new Observer<StringVariantMap>() {
            @Override
            public void onChanged(StringVariantMap stringVariantMap) {
                if (stringVariantMap != null) {
                    notifyComponentFilterChanged("MODULE_WOLFSBERG_ZAEHLERABLESUNG");
                    dismiss();
                }
            }
        });
    }

    /**
     * Reloads the spinner from its adapter's source list and re-colours the filter button.
     */
    private void refillData() {
        spZaehler.getAdapter().reloadList();
        toggleFilterIndicator();
    }

    /**
     * Builds every section in on-screen order and finally pre-selects the meter the dialog was
     * opened for. Most per-meter views start hidden and are revealed only by setInfo.
     */
    private void fillData() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        // Formatted as yyyyMMdd and parsed to an int, so today always becomes an eight-digit
        // number.
        date = Integer.parseInt(simpleDateFormat.format(new Date()));

        // Top padding applied to each group header.
        int marginTop = (int) ResourceHelper.getPixFromDp(getResources().getDimensionPixelOffset(R.dimen.dimen8));

        //region TERMIN
        tvTermin = new JTextView(getContext());
        tvTermin.setTitel("Termin/Zeitraum");
        tvTermin.setText("Kein Termin vereinbart");
        // Appointment menu: set or remove an appointment. Both actions are blocked while the
        // meter-exchange synchronisation is running.
        tvTermin.inflateRightMenu(this, R.menu.menu_textview_wz_termin, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                if (JApplication.isK5ZaehlerTauschSyncRunning()) {
                    JToast.showToast("Termin kann nicht geändert werden, während die Synchronisation läuft", false);
                    return;
                }
                final int itemId = item.getItemId();
                if (itemId == R.id.action_termin) {
                    openTerminDialog();
                } else if (itemId == R.id.action_remove) {
                    openRemoveTerminConfirmDialog();
                }
            }
        });
        addView(tvTermin);
        //endregion TERMIN

        //region INFO
        gpInfo = new JGroupView(getContext());
        // The expanded or collapsed state of each group is looked up from the model by a fixed key
        // such as "info", "zaehler", "allgemein", "jahresverbrauch" or "historisch".
        gpInfo.expan(model.expandGroup("info"));
        gpInfo.setPadding(0, marginTop, 0, 0);
        addView(gpInfo);
        //region GP_INFO_SCROLL
        gpInfo.setVisibility(View.GONE);
        gpInfo.setScrollView(scrollView);
        //region GP_INFO_COMPONENTS
        tvInfo = new JTextView(getContext());
        tvInfo.setVisibility(View.GONE);
        tvInfo.showTitle(false);
        // A long press flashes the selected meter's geometry on the map when its map has a "geom"
        // entry, and otherwise shows a toast. Returning true consumes the press, even when nothing
        // is selected.
        tvInfo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (spZaehler.getSelectedItem() != null) {
                    StringVariantMap selectedMap = (StringVariantMap) spZaehler.getSelectedItem().getContent();
                    if (selectedMap.has_key("geom")) {
                        VectorElement element = GeometryHelper.getVectorElement(StringVariantMapHelper.getString(selectedMap, "geom", ""));
                        flashFeature(element);
                    } else {
                        JToast.showToast("Keine Geometrie vorhanden", false);
                    }
                }
                return true;
            }
        });
        gpInfo.addView(tvInfo);
        //contact
        tvContact = new JTextView(getContext());
        tvContact.setTitel("Kontakte");
        tvContact.setVisibility(View.GONE);
        gpInfo.addView(tvContact);
        //endregion GP_INFO_COMPONENTS
        //endregion GROUP INFO

        //region ZAEHLER
        JGroupView gpZaehler = new JGroupView(getContext());
        gpZaehler.setTitle("Wasserzähler");
        gpZaehler.setScrollView(scrollView);
        gpZaehler.setPadding(0, marginTop, 0, 0);
        gpZaehler.expan(model.expandGroup("zaehler"));
        //region GP_ZAEHLER_SPINNER
        addView(gpZaehler);
        spZaehler = new JSpinner(getContext());
        spZaehler.setTitle("Zähler");
        // Items come from the model's picklist. The config below decides how each item is drawn
        // when collapsed, how it is drawn in the list, and how it matches a search term.
        JSpinnerAdapter adapter = new JSpinnerAdapter<StringVariantMap>(getContext(), R.string.sp_i_select_meter, model.getPicklistZaehlerAblesung(), new JSpinnerAdapter.JSpinnerConfig<StringVariantMap>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<StringVariantMap> item) {
                JSpanBuilder spanBuilder = new JSpanBuilder();
                spanBuilder.append(getSeparatedString(StringVariantMapHelper.getString(item.getContent(), "zaehler_nr", "-1")), new AbsoluteSizeSpan(rs.dimenLarge));
                if (!item.getContent().has_key("ORIGINAL")) {
                    spanBuilder.append(" *", new ForegroundColorSpan(Color.RED));
                }
                return spanBuilder.build();
            }


            @Override
            public CharSequence getText(JSpinnerItem<StringVariantMap> item) {
                JSpanBuilder spanBuilder = new JSpanBuilder();
                String termin = StringVariantMapHelper.getString(item.getContent(), "termin", "0");
                if (!termin.equals("0")) spanBuilder.appendWithLineBreak(termin,
                        new AbsoluteSizeSpan(rs.dimenSmall));
                spanBuilder.append(getSeparatedString(StringVariantMapHelper.getString(item.getContent(), "zaehler_nr", "-1")), new StyleSpan(Typeface.BOLD));
                spanBuilder.appendWithLineBreak("");

                if (item.getContent().has_key("NOINFO")) {
                    spanBuilder.append("ACHTUNG: Keine Informationen vorhanden");
                } else {
                    spanBuilder.appendWithLineBreak(StringVariantMapHelper.getString(item.getContent(), "adresse", "keine Adresse Vorhanden"),
                            new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(Color.RED));
                    spanBuilder.append(StringVariantMapHelper.getString(item.getContent(), "name", "") +
                                    " (" + StringVariantMapHelper.getString(item.getContent(), "kontonummer", "") + ")",
                            new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                }

                return spanBuilder.build();
            }

            @Override
            public boolean validate(JSpinnerItem<StringVariantMap> item, String term) {
                term = term.toLowerCase();
                if (item.getText().toLowerCase().startsWith(term)) return true;
                if (item.getText().toLowerCase().endsWith(term)) return true;
                if (item.getText().toLowerCase().endsWith(new StringBuffer(term).reverse().toString())) return true;
                if (StringVariantMapHelper.getString(item.getContent(), "adresse", "").toLowerCase().contains(term)) return true;
                if (StringVariantMapHelper.getString(item.getContent(), "name", "").toLowerCase().contains(term)) return true;
                if (StringVariantMapHelper.getString(item.getContent(), "kontonummer", "").contains(term)) return true;
                return false;
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<StringVariantMap> item) {
                return null;
            }
        }, false, true);
        gpZaehler.addView(spZaehler);

        spZaehler.setAdapter(adapter);
        // Each user selection is stored as the last selected item and triggers a reload of that
        // meter's reading, with the loading indicator shown until a model observer hides it.
        spZaehler.setOnItemSelectListener(new JOnItemSelectListener<StringVariantMap>() {
            @Override
            public void onItemSelected(View view, int index, JSpinnerItem<StringVariantMap> item) {
                model.setLastSelectedItem(item);
                showLoading(true);
                model.loadAblesung(item);
            }
        });
        // Meter menu: open the filter, type a meter number, scan one, or reset the selection to
        // the original meter.
        spZaehler.inflateRightMenu(this, R.menu.menu_spinner_meter_old, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                final int itemId = item.getItemId();
                if (itemId == R.id.action_filter) {
                    new AblesungFilterDialog().show(fragmentManager, AblesungFilterDialog.class.getName());
                } else if (itemId == R.id.action_new) {
                    openZInputDialog();
                } else if (itemId == R.id.action_scan) {
                    scanLauncher.launch(new ScanOptions());
                } else if (itemId == R.id.action_reset) {
                    // Reset does nothing when nothing is selected or the original meter is already
                    // selected. Otherwise it selects the first picklist item flagged "ORIGINAL"
                    // and calls setInfo directly, without reloading the reading through the model.
                    if (spZaehler.getSelectedItem() == null) {
                        return;
                    }

                    StringVariantMap selectedItem = (StringVariantMap) spZaehler.getSelectedItem().getContent();
                    if (selectedItem.has_key("ORIGINAL")) {
                        return;
                    } else {
                        for (JSpinnerItem<StringVariantMap> sItem : model.getPicklistZaehlerAblesung()) {
                            if (sItem.getContent().has_key("ORIGINAL")) {
                                spZaehler.setSelectedObject(sItem);
                                model.setLastSelectedItem(sItem);
                                setInfo(sItem.getContent());
                                break;
                            }
                        }
                    }
                }
            }
        });
        // Scan and filter are offered while the online-load entry of this shared menu is hidden.
        spZaehler.showHideRightMenuItem(R.id.action_scan, true);
        spZaehler.showHideRightMenuItem(R.id.action_load_online, false);
        spZaehler.showHideRightMenuItem(R.id.action_filter, true);
        toggleFilterIndicator();

        etEndstand = new JEditText(getContext());
        etEndstand.setTitel("Zählerstand");
        // Limits input to digits, which is what lets calculateVerbrauch and openConfirmDialog
        // parse the text with Integer.parseInt.
        etEndstand.setInputType(InputType.TYPE_CLASS_NUMBER);
        etEndstand.setVisibility(View.GONE);
        etEndstand.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes the consumption on every change, including text written into the
                // field by setInfo.
                calculateVerbrauch(s);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        gpZaehler.addView(etEndstand);

        tvVerbrauch = new JTextView(getContext());
        tvVerbrauch.setTitel("Verbrauch");
        tvVerbrauch.setVisibility(View.GONE);
        gpZaehler.addView(tvVerbrauch);

        tvBildAblesung = new JTextView(getContext());
        tvBildAblesung.setTitel("Bild Ablseung");
        // The view id doubles as the photo slot key: requestNewImage passes it to the model and
        // setImage finds the view again through it.
        tvBildAblesung.setId(R.id.wz_bild_old);
        tvBildAblesung.setVisibility(View.GONE);
        addImageTextView(gpZaehler, tvBildAblesung);
        //endregion Zaehler spinner
        //endregion ZAEHLER

        //region ALLGEMEIN
        gpAllgemein = new JGroupView(getContext());
        gpAllgemein.setTitle("Allgemein");
        gpAllgemein.setScrollView(scrollView);
        gpAllgemein.setPadding(0, marginTop, 0, 0);
        gpAllgemein.expan(model.expandGroup("allgemein"));
        gpAllgemein.setVisibility(View.GONE);
        addView(gpAllgemein);

        etInfo = new JEditText(getContext());
        etInfo.setTitel("Anmerkung");
        etInfo.setInputType(InputType.TYPE_CLASS_TEXT);
        etInfo.setVisibility(View.GONE);
        gpAllgemein.addView(etInfo);

        tvBildSituation = new JTextView(getContext());
        tvBildSituation.setTitel("Bild Situation");
        // Second photo slot, stored by the model under R.id.wz_bild_overview.
        tvBildSituation.setId(R.id.wz_bild_overview);
        tvBildSituation.setVisibility(View.GONE);
        addImageTextView(gpAllgemein, tvBildSituation);

        tvNotitz = new JTextView(getContext());
        tvNotitz.setTitel("Notitzen");
        // The add-note action works only with a selected meter and passes that meter's uuid, or an
        // empty string when the map has none.
        tvNotitz.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                JSpinnerItem<StringVariantMap> selectedItem = spZaehler.getSelectedItem();
                if (selectedItem != null) {
                    StringVariantMap map = selectedItem.getContent();
                    addNotitzDialog(StringVariantMapHelper.getString(map, "uuid", ""));
                }
            }
        });
        gpAllgemein.addView(tvNotitz);

        tvComments = new JTextView(getContext());
        // Adding a comment relies on openCreateCommentDialog reading the current selection when
        // the comment is saved.
        tvComments.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                openCreateCommentDialog();
            }
        });
        tvComments.setTitel("Kommentare");
        gpAllgemein.addView(tvComments);
        //endregion ALLGEMEIN

        //region JAHRESVERBRAUCH
        gpJahresverbrauch = new JGroupView(getContext());
        gpJahresverbrauch.setTitle("Jahresverbräuche");
        gpJahresverbrauch.setScrollView(scrollView);
        gpJahresverbrauch.setPadding(0, marginTop, 0, 0);
        gpJahresverbrauch.expan(model.expandGroup("jahresverbrauch"));
        gpJahresverbrauch.setVisibility(View.GONE);
        addView(gpJahresverbrauch);
        //endregion

        //region FOTOS
        gpImages = new JGroupView(getContext());
        gpImages.setScrollView(scrollView);
        gpImages.setTitle("Historische Bilder");


        gpImages.setPadding(0, marginTop, 0, 0);
        gpImages.expan(model.expandGroup("historisch"));
        addView(gpImages);

        // The list is handed this fragment and is later filled through init with the model's image
        // list.
        imageRecyclerView = new JZTImageRecyclerView(this);

        addView(gpImages, imageRecyclerView);
        //endregion FOTOS

        //loads provided dataset if selected, otherwise GONE
        String uuid = model.getUuid();
        if (uuid != null) {
            for (JSpinnerItem<StringVariantMap> item : model.getPicklistZaehlerAblesung()) {
                if (uuid.equals(StringVariantMapHelper.getString(item.getContent(), "uuid", ""))) {
                    item.getContent().set("ORIGINAL", new Variant("t"));
                    spZaehler.setSelectedObject(item);
                    model.setLastSelectedItem(item);
                    showLoading(true);
                    model.loadAblesung(item);
                }
            }
        } else {
            // A null uuid hides every per-meter view through setInfo(null).
            setInfo(null);
        }

        showHideActionMenu(true);
    }

    /**
     * The filter button turns accent-coloured while the reading filter from the model's settings
     * is active and primary-coloured otherwise.
     */
    private void toggleFilterIndicator() {
        if (model.getSettings().useFilterAblesung()) {
            spZaehler.setRightMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
        } else {
            spZaehler.setRightMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
        }
    }

    /**
     * Turns the typed reading into a consumption text for the selected meter, for example last
     * level 1200 and input 1250 give 50 m³. It requires a selected item. NOINFO meters hide the
     * result entirely.
     */
    private void calculateVerbrauch(CharSequence s) {
        StringVariantMap selectedMap = (StringVariantMap) spZaehler.getSelectedItem().getContent();

        if (selectedMap.has_key("NOINFO")) {
            tvVerbrauch.setVisibility(View.GONE);
        } else {
            tvVerbrauch.setVisibility(View.VISIBLE);
            if (etEndstand.isEmpty()) {
                tvVerbrauch.setText("Kein Verbrauch");
            } else {
                // A missing letzter_stand and a stored value of -1 both read as -1, and both
                // produce "Kein Verbrauch".
                int letzterStand = StringVariantMapHelper.getInt(selectedMap, "letzter_stand", -1);
                if (letzterStand == -1) {
                    tvVerbrauch.setText("Kein Verbrauch");
                    return;
                }

                JSpanBuilder builder = new JSpanBuilder();
                int verbrauch = Integer.parseInt(etEndstand.getString()) - letzterStand;

                // A reading below the last level, for example 1198 against 1200, gives -2 and is
                // shown in red with no further checks.
                if (verbrauch < 0) {
                    builder.append("Negativer Verbrauch: " + verbrauch + " m³", new ForegroundColorSpan(Color.RED));
                    tvVerbrauch.setText(builder.build());
                    return;
                }

                int letzteAblesung = StringVariantMapHelper.getInt(selectedMap, "letzte_ablesung", 0);

                // Consumption of 0, 1 or 2 m³ is shown without any deviation check or message.
                if (verbrauch < 3) {
                    builder.appendWithLineBreak("Verbrauch: " + verbrauch + " m³");
                    tvVerbrauch.setText(builder.build());
                    return;
                }

                // Deviation needs the mean and tolerance keys and a non-zero last reading date.
                // Without them only the amount is shown, with a note that the deviation cannot be
                // computed.
                if (!selectedMap.has_key("verbrauch_mittel") || !selectedMap.has_key("verbrauch_abweichung") || letzteAblesung == 0) {
                    builder.appendWithLineBreak("Verbrauch: " + verbrauch + " m³");
                    builder.append("Abweichung kann nicht berechnet werden");
                    tvVerbrauch.setText(builder.build());
                    return;
                }

                try {
                    MyVerbrauch.MyAblesung myAblesung = new MyVerbrauch.MyAblesung(letzteAblesung, date, verbrauch);
                    float mittelverbrauch = StringVariantMapHelper.getFloat(selectedMap, "verbrauch_mittel", 0);
                    float abweichung = StringVariantMapHelper.getFloat(selectedMap, "verbrauch_abweichung", 0);
                    // A result of 0 is reported as "Verbrauch ok". Any other value is shown as a
                    // red percentage together with the yearly projection from MyAblesung. Any
                    // exception from the calculation falls back to the "cannot be computed" text.
                    long jahreAbweichung = myAblesung.calculateAbweichung(mittelverbrauch, abweichung);
                    if (jahreAbweichung == 0) {
                        builder.appendWithLineBreak("Verbrauch: " + verbrauch + " m³");
                        builder.append("Verbrauch ok");
                        tvVerbrauch.setText(builder.build());
                    } else {
                        builder.appendWithLineBreak("Verbrauch: " + verbrauch + " m³");
                        builder.appendWithSpace("Abweichung:");
                        builder.appendWithLineBreak(jahreAbweichung + "%", new ForegroundColorSpan(Color.RED));
                        builder.append("Jahreshochrechnung: " + myAblesung.getJahresHochrechnung());
                        tvVerbrauch.setText(builder.build());
                    }
                } catch (Exception ex) {
                    builder.appendWithLineBreak("Verbrauch: " + verbrauch + " m³");
                    builder.append("Abweichung kann nicht berechnet werden");
                    tvVerbrauch.setText(builder.build());
                    return;
                }
            }
        }
    }

    /**
     * Refreshes every per-meter view for the given map. It has three outcomes: null hides
     * everything, a NOINFO map shows only a warning and the input fields, and any other map shows
     * full details and requests its photo list. Photos are cleared first in all three cases.
     */
    private void setInfo(StringVariantMap selectedMap) {
        imageRecyclerView.init(null);
        gpImages.setVisibility(View.GONE);

        if (selectedMap == null) {
            tvContact.setVisibility(View.GONE);
            tvComments.setVisibility(View.GONE);
            tvNotitz.setVisibility(View.GONE);
            tvTermin.setVisibility(View.GONE);
            gpJahresverbrauch.setVisibility(View.GONE);
            tvInfo.setVisibility(View.GONE);

            //zählerstand letzte ablesugn
            etEndstand.setVisibility(View.GONE);
            //allgemein
            gpAllgemein.setVisibility(View.GONE);
            //bilder info
            tvBildSituation.setVisibility(View.GONE);
            tvBildAblesung.setVisibility(View.GONE);

        } else {
            // For "NOINFO" meters only the warning, the reading field with its photo and the general
            // group are shown. The method returns before the image list is requested.
            if (selectedMap.has_key("NOINFO")) {
                //quick info
                tvContact.setVisibility(View.GONE);
                tvComments.setVisibility(View.GONE);
                tvNotitz.setVisibility(View.GONE);
                tvTermin.setVisibility(View.GONE);

                //info box
                JSpanBuilder builder = new JSpanBuilder();
                builder.appendWithLineBreak("ACHTUNG: Keine Informationen verfügbar", new ForegroundColorSpan(Color.RED));
                builder.append("Bitte die Zählernummer überprüfen bzw. online abfragen");
                tvInfo.setText(builder.build());
                tvInfo.setVisibility(View.VISIBLE);
                gpInfo.setVisibility(View.VISIBLE);
                gpInfo.setTitle("Info");

                //verbrauch
                gpJahresverbrauch.setVisibility(View.GONE);

                //zählerstand letzte ablesugn
                etEndstand.setText(StringVariantMapHelper.getString(selectedMap, "a_endstand", ""));
                etEndstand.setVisibility(View.VISIBLE);
                //bilder info
                tvBildAblesung.setVisibility(View.VISIBLE);
                //allgemein
                etInfo.setText(StringVariantMapHelper.getString(selectedMap, "info", ""));
                gpAllgemein.setVisibility(View.VISIBLE);

                //not valid further information
                return;
            }

            // Starts loading historic photos, and imageListLoaded later shows them. It is placed
            // after the NOINFO return, so unknown meters never request photos.
            model.loadImageList(selectedMap);

            //region CONTACTS
            String contacts = StringVariantMapHelper.getString(selectedMap, "kontakte", null);
            // The text "null" is treated like a missing or empty value.
            if (contacts == null || contacts.equals("null") || contacts.equals("")) {
                tvContact.setVisibility(View.GONE);
            } else {
                // Entries are split on ";;;;;". A string made only of separators, such as ";;;;;",
                // yields zero entries and hides the contacts row.
                String[] kontakte = contacts.split(";;;;;");
                if (kontakte.length == 0) {
                    tvContact.setVisibility(View.GONE);
                } else {
                    JSpanBuilder contactBuilder = new JSpanBuilder();
                    String number;
                    boolean hasUrl = false;
                    // Each entry that checkTelefon turns into a number becomes a tappable tel:
                    // link, and entries are separated by line breaks. Once any link exists,
                    // LinkMovementMethod and extra 8dp line spacing are applied. The text is set
                    // again after each entry, so the last call shows all entries.
                    for (int i = 0; i < kontakte.length; i++) {

                        number = TauschInfoDialog.checkTelefon(kontakte[i]);
                        if (number == null) {
                            contactBuilder.append(kontakte[i]);
                        } else {
                            contactBuilder.append(kontakte[i], new URLSpan("tel:" + number));
                            hasUrl = true;
                        }

                        if (i < kontakte.length - 1) {
                            contactBuilder.appendWithLineBreak("");
                        }

                        if (hasUrl) {
                            tvContact.tv_text.setMovementMethod(LinkMovementMethod.getInstance());
                            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                            tvContact.tv_text.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 1);
                        }

                        tvContact.setText(contactBuilder.build());
                    }
                    tvContact.setVisibility(View.VISIBLE);
                }
            }
            //endregion CONTACTS

            //region COMMENTS
            if (selectedMap.has_key("v_id")) {
                if (selectedMap.has_key("COMMENTS")) {
                    if (StringVariantMapHelper.getInt(selectedMap, "COMMENTS", -1) == 0) {
                        tvComments.setText("Noch keine Kommentare vorhanden");
                        tvComments.setOnClickListener(null);
                    } else {
                        tvComments.setText("Kommentare ansehen");
                        tvComments.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //set result listener
                                fragmentManager.setFragmentResultListener("COMMENTS", AbleseEditDialog.this, new FragmentResultListener() {
                                    @Override
                                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                                        if (requestKey.equals("COMMENTS")) {
                                            tvComments.setText("Noch keine Kommentare vorhanden");
                                        }
                                    }
                                });
                                WCommentListDialog.getDialog(StringVariantMapHelper.getInt(selectedMap, "v_id", -1))
                                        .show(fragmentManager, WCommentListDialog.class.getName());
                            }
                        });
                    }
                    tvComments.setVisibility(View.VISIBLE);
                } else {
                    tvComments.setVisibility(View.GONE);
                }
            } else {
                tvComments.setVisibility(View.GONE);
            }
            //endregion COMMENTS

            //region NOTITZ
            String uuid = StringVariantMapHelper.getString(selectedMap, "uuid", "");
            // A null note list hides the notes row. An empty list shows a plain label, and
            // otherwise the list captured here opens on click.
            List<StringVariantMap> noteList = model.getNoteList(uuid);
            if (noteList == null) {
                tvNotitz.setVisibility(View.GONE);
            } else {
                if (noteList.size() == 0) {
                    tvNotitz.setText("Keine Notitzen vorhanden");
                    tvNotitz.setOnClickListener(null);
                } else {
                    tvNotitz.setText("Notitzen anzeigen");
                    tvNotitz.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openNotitzDialog(noteList);
                        }
                    });
                }

                tvNotitz.setVisibility(View.VISIBLE);
            }
            //endregion NOTITZ

            //region TERMIN
            String termin = StringVariantMapHelper.getString(selectedMap, "termin", "0");
            // "0" or a missing termin means no appointment. Any other value is formatted by
            // CheckInfoModel from the whole map.
            tvTermin.setText(termin.equals("0") ? "Kein Termin vereinbart" : CheckInfoModel.getTerminSting(selectedMap));
            tvTermin.setVisibility(View.VISIBLE);
            //endregion TERMIN

            //region GP_INFO //region GP_INFO_COMPONENTS
            String funkZaehlerInfo = StringVariantMapHelper.getString(selectedMap, "funkablesung", "0").equals("1") ? " - Funkzähler)" : ")";
            String durchfluss = " (" + StringVariantMapHelper.getString(selectedMap, "durchfluss", "-1") + " m³/h " + funkZaehlerInfo;
            JSpanBuilder gpInfoTitle = new JSpanBuilder();
            gpInfoTitle.appendWithSpace("Info: " + StringVariantMapHelper.getSeparatedString(selectedMap, "zaehler_nr", ""));
            gpInfoTitle.append(durchfluss, JSpanBuilder.getColorSpan(R.color.gray));
            gpInfo.setTitle(gpInfoTitle.build());
            gpInfo.setVisibility(View.VISIBLE);

            JSpanBuilder builder = new JSpanBuilder();
            builder.appendWithLineBreak(StringVariantMapHelper.getString(selectedMap, "adresse", "Keine Adresse"),
                    new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(Color.RED));
            builder.appendWithSpace(StringVariantMapHelper.getString(selectedMap, "name", ""), new ForegroundColorSpan(rs.colorPrimary));
            builder.appendWithLineBreak("(" + StringVariantMapHelper.getString(selectedMap, "kontonummer", "") + ")",
                    new ForegroundColorSpan(rs.colorGray));

            // The last-reading line appears only when a last reading date exists. getDateFromInt
            // returns the default "0" otherwise.
            String letzteAblesung = StringVariantMapHelper.getDateFromInt(selectedMap, "letzte_ablesung", "0");
            if (!letzteAblesung.equals("0")) {
                builder.appendWithLineBreak("letzter Stand: " + letzteAblesung + " (" + StringVariantMapHelper.getString(selectedMap, "letzter_stand", "0") + "m³)");
            }
            builder.append("letzte Eichung: " + StringVariantMapHelper.getString(selectedMap,"eichjahr", "-1"));
            tvInfo.setText(builder.build());
            tvInfo.setVisibility(View.VISIBLE);
            gpInfo.setVisibility(View.VISIBLE);
            //endregion INFO

            //zählerstand letzte ablesugn
            etEndstand.setText(StringVariantMapHelper.getString(selectedMap, "a_endstand", ""));
            etEndstand.setVisibility(View.VISIBLE);
            //bilder info
            tvBildAblesung.setVisibility(View.VISIBLE);
            //allgemein
            if (selectedMap.has_key("info")) {
                // info is cleared explicitly when absent, so a remark from a previously shown
                // meter does not stay in the field.
                etInfo.setText(StringVariantMapHelper.getString(selectedMap, "info", ""));
            } else {
                etInfo.setText("");
            }
            etInfo.setVisibility(View.VISIBLE);
            //bilder situation
            tvBildSituation.setVisibility(View.VISIBLE);
            gpAllgemein.setVisibility(View.VISIBLE);

            //region VERBRAUCH
            if (selectedMap.has_key("jahresverbrauch")) {
                // Clearing first keeps rows from accumulating when the selection changes.
                gpJahresverbrauch.clearChildren();
                JSONArray jahresverbraeuche = JSONHelper.getJSONArrayFromString(StringVariantMapHelper.getString(selectedMap, "jahresverbrauch", "[]"));
                List<JSONObject> jahreListe = new ArrayList<>();
                for (int i = 0; i < jahresverbraeuche.length(); i++) {
                    try {
                        jahreListe.add(jahresverbraeuche.getJSONObject(i));
                    } catch (JSONException e) {
                        // Any element that is not a JSON object aborts with a RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
                // An empty array still shows the group, just with no rows.
                if (jahreListe.size() == 0) {
                    gpJahresverbrauch.setVisibility(View.VISIBLE);
                } else {
                    //sort jahre
                    if (jahreListe.size() > 1) {
                        // Negating jahr makes comparingInt sort the newest year first. Entries
                        // without jahr count as 0 and end up last.
                        jahreListe.sort(Comparator.comparingInt(value -> JSONHelper.getInteger(value, "jahr", 0) * -1));
                    }
                    for (JSONObject jahr : jahreListe) {
                        JTextView jTextView = new JTextView(getContext());
                        jTextView.setTitel(String.valueOf(JSONHelper.getInteger(jahr, "jahr", 0)));
                        jTextView.setText(String.valueOf(JSONHelper.getInteger(jahr, "jahresverbrauch", 0)) + " m³");
                        gpJahresverbrauch.addView(jTextView);
                    }
                    gpJahresverbrauch.setVisibility(View.VISIBLE);
                }
            } else {
                gpJahresverbrauch.setVisibility(View.GONE);
            }
            //endregion
        }
    }

    /**
     * Wires a photo slot view: a tap captures a new photo into the slot keyed by the view's id.
     * The view/delete menu stays hidden until setImage confirms that a file exists.
     */
    private void addImageTextView(JGroupView gpZaehler, JTextView tvBildSituation) {
        tvBildSituation.setCutOff();
        tvBildSituation.setSmallGrayText("Noch kein Bild aufgenommen");

        tvBildSituation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestNewImage(tvBildSituation.getId());
            }
        });

        tvBildSituation.inflateRightMenu(this, R.menu.menu_textview_wz_images, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                final int itemId = item.getItemId();
                if (itemId == R.id.action_view) {
                    // View opens the slot's current file through shareImage in OPEN mode, with the
                    // file name looked up from the model by the view id.
                    String fileName = model.getFileName(tvBildSituation.getId());
                    shareImage("", model.getFileName(tvBildSituation.getId()), JSharedFile.JShareMode.OPEN);
                } else if (itemId == R.id.action_delete) {
                    // Delete removes the slot's file in the model and returns the view to its
                    // empty label with the menu hidden.
                    model.deleteImageFile(tvBildSituation.getId());
                    tvBildSituation.setSmallGrayText("Noch kein Bild aufgenommen");
                    tvBildSituation.showHideRightMenu(false);
                }
            }
        });
        tvBildSituation.showHideRightMenu(false);
        gpZaehler.addView(tvBildSituation);
    }

    /**
     * The model creates the target file for the slot given by viewId. FileProvider turns it into a
     * content Uri that the camera app can write to.
     */
    private void requestNewImage(int viewId) {
        File tempFile = model.createImageFile(viewId);
        Uri photoUri = FileProvider.getUriForFile(getActivity(), JFileProvider.AUTHORITY, tempFile);

        CurrentUser currentUser = CurrentUser.getInstance();

        // With an available and enabled preferred camera package, an explicit capture intent goes
        // to that app. Otherwise the generic TakePicture contract is used. Both write to the same
        // Uri.
        if (currentUser.isCamaraPackageAvailable() && currentUser.useCamaraPackage()) {
            Intent takePicture = new Intent();
            takePicture.setPackage(currentUser.getCamaraPackage());
            takePicture.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            takePicture.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            openCameraLauncher.launch(takePicture);
        } else {
            imageResultLauncher.launch(photoUri);
        }
    }

    /**
     * The model reports which slot the new photo belongs to. The matching view shows the file name
     * and its menu only when the file actually exists on disk.
     */
    private void setImage() {
        int viewId = model.setImageFile();
        JTextView jTextView = (JTextView) getView().findViewById(viewId);
        if (jTextView != null) {
            File file = model.getImageFile(viewId);
            if (file != null) {
                if (file.exists()) {
                    jTextView.setSmallGrayText(file.getName());
                    jTextView.showHideRightMenu(true);
                }
            }
        }
    }

    /**
     * Only the Zählerablesung module key triggers a reload of the meter list, which is the same
     * key that saveFinished broadcasts.
     */
    @Override
    public void onFilterChanged(String changedClassName) {
        if (changedClassName.equals("MODULE_WOLFSBERG_ZAEHLERABLESUNG")) {
            showLoading(true);
            model.reloadZaehler();
        }
    }

    /**
     * Inserts a space after every third character, including at the end. For example "12345678"
     * becomes "123 456 78", "123456" becomes "123 456 " and an empty string stays empty.
     */
    public static String getSeparatedString(String meterNumber) {

        String meterNrFormat = "";
        int pos = 0;

        for (int i = 0; i < meterNumber.length(); i++) {
            meterNrFormat += meterNumber.charAt(i);
            pos++;
            if (pos == 3) {
                pos = 0;
                meterNrFormat += " ";
            }
        }
        return meterNrFormat;
    }

    /**
     * Requires a selected meter, whose map is captured for the save. The picker starts in calendar
     * view with a 24-hour clock and a fixed minimum and maximum date.
     */
    private void openTerminDialog() {
        StringVariantMap selectedMap = (StringVariantMap) spZaehler.getSelectedItem().getContent();

        final SwitchDateTimeDialogFragment fragment = SwitchDateTimeDialogFragment.newInstance(
                "Termin eingeben",
                JApplication.instance.getString(R.string.b_ok),
                JApplication.instance.getString(R.string.b_cancel)
        );
        fragment.setAlertStyle(R.style.JAlertDialogStyle);
        fragment.startAtCalendarView();
        fragment.set24HoursMode(true);
        fragment.setMinimumDateTime(new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime());
        fragment.setMaximumDateTime(new GregorianCalendar(2080, Calendar.DECEMBER, 31).getTime());

        //set default date
        String termin = StringVariantMapHelper.getString(selectedMap, "termin", "0");
        // With no appointment, or one that fails to parse, the picker starts at the current time.
        // Otherwise it starts at the stored appointment.
        if (termin.equals("0")) {
            fragment.setDefaultDateTime(new Date());
        } else {
            try {
                fragment.setDefaultDateTime(new SimpleDateFormat("yyyyMMddKKmm").parse(termin));
            } catch (Exception e) {
                fragment.setDefaultDateTime(new Date());
            }
        }

        fragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                // The chosen time is saved as a twelve-character yyyyMMdd-plus-hour-and-minute
                // string. Cancelling does nothing.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmm");
                showLoading(true);
                model.saveTermin(dateFormat.format(date), selectedMap);
            }

            @Override
            public void onNegativeButtonClick(Date date) {

            }
        });
        fragment.show(fragmentManager, "dialog_time");
    }

    private void openRemoveTerminConfirmDialog() {
        JAlertDialogBuilder dialogBuilder = new JAlertDialogBuilder(getContext());
        dialogBuilder.setTitle("Termin löschen?");
        dialogBuilder.setMessage("Der aktuelle Termin wird gelöscht");
        // Buttons get null listeners here and the real handler is attached in onShow, because the
        // AlertDialog's buttons exist only once it is shown.
        dialogBuilder.setPositiveButton(R.string.b_delete, null);
        dialogBuilder.setNegativeButton(R.string.b_cancel, null);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoading(true);
                        dialog.dismiss();
                        // A null appointment tells the model to remove the current appointment of
                        // the selected meter.
                        model.saveTermin(null, (StringVariantMap) spZaehler.getSelectedItem().getContent());
                    }
                });
            }
        });

        dialog.show();
    }

    private void openZInputDialog() {
        JAlertDialogBuilder dialogBuilder = new JAlertDialogBuilder(getContext());
        dialogBuilder.setTitle("Zählernummer eingeben");

        View view = getLayoutInflater().inflate(R.layout.alertdialog_enter_meter_number, null);
        // The checkbox in this shared layout is not used here.
        View cbInfo = view.findViewById(R.id.cbInfo);
        cbInfo.setVisibility(View.GONE);
        dialogBuilder.setView(view);

        JEditText etZnr = view.findViewById(R.id.etZNr);
        etZnr.setInputType(InputType.TYPE_CLASS_NUMBER);

        dialogBuilder.setNegativeButton(R.string.b_cancel, null);
        dialogBuilder.setPositiveButton(R.string.b_ok, null);

        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Overriding the positive button keeps the dialog open after a failed check: empty
                // input, or fewer than five characters such as "1234", only shows a toast. Valid
                // input goes to the model and closes the dialog.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String input = etZnr.getString();
                        if (input.isEmpty()) {
                            JToast.showToast("Bitte Zählernummer eingeben", false);
                        } else if (input.length() < 5) { //TODO: Evtl. auch nur ziffern testen, zähler number kann keine buchstaben enthalten
                            JToast.showToast("Zählernummer zu kurz", false);
                        } else {
                            showLoading(true);
                            model.addMeterToRead(input);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Creates a comment for the selected meter's v_id, or -1 when it has none. Empty text keeps
     * the dialog open with a toast.
     */
    private void openCreateCommentDialog() {
        JAlertDialogBuilder dialogBuilder = new JAlertDialogBuilder(getContext());
        View dialogView = getLayoutInflater().inflate(R.layout.alertdialog_edittext, null);
        dialogBuilder.setView(dialogView);

        JEditText etText = dialogView.findViewById(R.id.myEditText);
        etText.setTitel("Kommentar");

        dialogBuilder.setTitle("Kommentar erstellen");
        dialogBuilder.setNegativeButton(R.string.b_cancel, null);
        dialogBuilder.setPositiveButton(R.string.b_save, null);

        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (etText.isEmpty()) {
                            JToast.showToast("Bitte Kommentar eingeben", false);
                        } else {
                            showLoading(true);
                            StringVariantMap selectedMap = (StringVariantMap) spZaehler.getSelectedItem().getContent();
                            model.createComment(etText.getString(), StringVariantMapHelper.getInt(selectedMap, "v_id", -1));
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Read-only list of notes shown through NoteAdapter, with only a close button.
     */
    private void openNotitzDialog(List<StringVariantMap> noteList) {
        JAlertDialogBuilder dialogBuilder = new JAlertDialogBuilder(getContext());
        dialogBuilder.setTitle("Notitzen");
        View alertDialogView = getLayoutInflater().inflate(R.layout.alertdialog_recyclerview, null);
        dialogBuilder.setView(alertDialogView);

        RecyclerView recyclerView = alertDialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new NoteAdapter(noteList));

        dialogBuilder.setPositiveButton(R.string.b_close, null);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The uuid is fixed when the dialog opens. Saving sends the checkbox-spinner state and the
     * free text to the model without further checks.
     */
    private void addNotitzDialog(String uuid) {
        JAlertDialogBuilder dialogBuilder = new JAlertDialogBuilder(getContext());
        dialogBuilder.setTitle("Neue Notitz");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_wzt_notitz, null);
        dialogBuilder.setView(view);

        JCheckboxSpinner jNoteSpinner = view.findViewById(R.id.sp_note);
        jNoteSpinner.setAdapter(new JCheckedSpinnerAdapter<>(getContext(),
                R.string.sp_select_notitz,
                model.getNotePickList(), false, false));

        JEditText jEditNote = view.findViewById(R.id.et_note);

        dialogBuilder.setPositiveButton(R.string.b_save, null);
        dialogBuilder.setNegativeButton(R.string.b_cancel, null);

        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoading(true);
                        dialog.dismiss();
                        model.saveNotitz(jNoteSpinner.isChecked(), jEditNote.getString(), uuid);
                    }
                });
            }
        });

        dialog.show();
    }


    /**
     * Summarises the input before saving: meter number, reading with consumption, and red warnings
     * for any missing photo. It is reached only from onCustomBackPressed when the reading is
     * non-empty, which the Integer.parseInt below relies on.
     */
    private void openConfirmDialog() {
        JAlertDialogBuilder dialogBuilder = new JAlertDialogBuilder(getContext());
        dialogBuilder.setTitle("Eingaben überprüfen");
        dialogBuilder.setTitleSubtitle("Zählerablesung");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);
        dialogBuilder.setView(view);

        dialogBuilder.setPositiveButton("Abschliessen", null);
        dialogBuilder.setNegativeButton(R.string.b_cancel, null);
        LinearLayout ll = view.findViewById(R.id.linearLayout);

        StringVariantMap selectedMap = (StringVariantMap) spZaehler.getSelectedItem().getContent();
        JSpanBuilder spanBuilder = new JSpanBuilder();
        JTextView zNummer = new JTextView(getContext());
        zNummer.setTitel("Wasserzähler");
        spanBuilder.append(getSeparatedString(StringVariantMapHelper.getString(selectedMap, "zaehler_nr", "-1")), new AbsoluteSizeSpan(rs.dimenLarge), new StyleSpan(Typeface.BOLD));
        // An unknown meter is flagged here and its consumption lines are skipped below.
        if (selectedMap.has_key("NOINFO")) {
            spanBuilder.appendWithLineBreak("");
            spanBuilder.append("ACHTUNG: Zähler ist unbekannt", new ForegroundColorSpan(Color.RED), new AbsoluteSizeSpan(rs.dimenSmall));
        }
        zNummer.setText(spanBuilder.build());
        addView(ll, zNummer);


        JTextView endstand = new JTextView(getContext());
        endstand.setTitel("Zählerstand");

        String endstandValue = etEndstand.getString();
        JSpanBuilder tvSpanBuilder = new JSpanBuilder();
        tvSpanBuilder.append("Endstand: " + endstandValue + " m³");

        if (!selectedMap.has_key("NOINFO")) { //verbräuch anzeigen
            int endstandInt = Integer.parseInt(etEndstand.getString());
            int letzterStand = StringVariantMapHelper.getInt(selectedMap, "letzter_stand", -1);
            if (letzterStand != -1) {
                tvSpanBuilder.appendWithLineBreak("");
                int verbrauch = endstandInt - letzterStand;
                // Follows the same rules as calculateVerbrauch, except that 0 to 2 m³ here also
                // adds "Abweichung kann nicht berechnet werden", and a missing last level adds
                // nothing at all.
                if (verbrauch < 0) {
                    tvSpanBuilder.append("Negativer Verbrauch: " + verbrauch + " m³", new ForegroundColorSpan(Color.RED));
                } else if (verbrauch < 3) {
                    tvSpanBuilder.appendWithLineBreak("Verbrauch: " + verbrauch + " m³");
                    tvSpanBuilder.append("Abweichung kann nicht berechnet werden");
                } else {
                    int letzteAblesung = StringVariantMapHelper.getInt(selectedMap, "letzte_ablesung", 0);
                    if (!selectedMap.has_key("verbrauch_mittel") || !selectedMap.has_key("verbrauch_abweichung") || letzteAblesung == 0) {
                        tvSpanBuilder.appendWithLineBreak("Verbrauch: " + verbrauch + " m³");
                        tvSpanBuilder.append("Abweichung kann nicht berechnet werden");
                    } else {
                        try {
                            MyVerbrauch.MyAblesung myAblesung = new MyVerbrauch.MyAblesung(letzteAblesung, date, verbrauch);
                            float mittelverbrauch = StringVariantMapHelper.getFloat(selectedMap, "verbrauch_mittel", 0);
                            float abweichung = StringVariantMapHelper.getFloat(selectedMap, "verbrauch_abweichung", 0);
                            long jahreAbweichung = myAblesung.calculateAbweichung(mittelverbrauch, abweichung);
                            if (jahreAbweichung == 0) {
                                tvSpanBuilder.appendWithLineBreak("Verbrauch: " + verbrauch + " m³");
                                tvSpanBuilder.append("Verbrauch ok");
                            } else {
                                tvSpanBuilder.appendWithLineBreak("Verbrauch: " + verbrauch + " m³");
                                tvSpanBuilder.appendWithSpace("Abweichung:");
                                tvSpanBuilder.appendWithLineBreak(jahreAbweichung + "%", new ForegroundColorSpan(Color.RED));
                                tvSpanBuilder.append("Jahreshochrechnung: " + myAblesung.getJahresHochrechnung());
                            }
                        } catch (Exception ex) {
                            tvSpanBuilder.appendWithLineBreak("Verbrauch: " + verbrauch + " m³");
                            tvSpanBuilder.append("Abweichung kann nicht berechnet werden");
                        }
                    }
                }
            }
        }
        endstand.setText(tvSpanBuilder.build());
        endstand.setText(tvSpanBuilder.build());
        addView(ll, endstand);

        // Each photo slot without a file gets its own red "Kein Bild aufgenommen" row, but the
        // dialog still allows finishing.
        if (model.getImageFile(R.id.wz_bild_old) == null) {
            JTextView tvImage = new JTextView(getContext());
            tvImage.setTitel("Bild Ablseung");
            JSpanBuilder tvImageSpanBuilder = new JSpanBuilder();
            tvImageSpanBuilder.append("Kein Bild aufgenommen", new ForegroundColorSpan(Color.RED));
            tvImage.setText(tvImageSpanBuilder.build());
            addView(ll, tvImage);
        }

        if (model.getImageFile(R.id.wz_bild_overview) == null) {
            JTextView tvImage = new JTextView(getContext());
            tvImage.setTitel("Bild Situation");
            JSpanBuilder tvImageSpanBuilder = new JSpanBuilder();
            tvImageSpanBuilder.append("Kein Bild aufgenommen", new ForegroundColorSpan(Color.RED));
            tvImage.setText(tvImageSpanBuilder.build());
            addView(ll, tvImage);
        }

        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "Abschliessen" saves and closes this summary. The edit dialog itself
                        // closes later through the saveFinished observer.
                        save();
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }


    /**
     * Writes the reading, the current date and the remark into the selected item's map in place,
     * then hands that same map to the model.
     */
    private void save() {
        StringVariantMap selectedMap = (StringVariantMap) spZaehler.getSelectedItem().getContent();
        StringVariantMapHelper.setString(selectedMap, "a_endstand", etEndstand.getString());
        StringVariantMapHelper.setString(selectedMap, "a_datum", JDataTypeHelper.getCurrentDate());
        StringVariantMapHelper.setString(selectedMap, "info", etInfo.getString());

        showLoading(true);
        model.save(selectedMap);
    }

    /**
     * Back press rules: with no spinner or no selection, or with an empty reading, the dialog
     * closes without saving. A reading without a meter photo keeps the dialog open with a toast.
     * Otherwise the confirm dialog opens.
     */
    @Override
    protected void onCustomBackPressed() {
        if (spZaehler == null || spZaehler.getSelectedItem() == null) {
            dismiss();
        } else {
            if (etEndstand.isEmpty()) {
                dismiss();
            } else {
                if (model.getImageFile(R.id.wz_bild_old) == null) {
                    JToast.showToast("Bitte ein Zählerbild hinzufügen", false);
                } else {
                    openConfirmDialog();
                }
            }
        }
    }

    @Override
    protected void clearViews() {
    }

    @Override
    public void onSyncFinished() {

    }

    /**
     * Holds the single TextView of item_simple_small.
     */
    private class NoteViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public NoteViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
        }
    }

    /**
     * Shows each note map as a small gray META line above its notitz text. It keeps the list it
     * was given, so its item count follows that list.
     */
    public class NoteAdapter extends RecyclerView.Adapter<NoteViewHolder> {

        ResourceHelper rs = ResourceHelper.getInstance();
        private final List<StringVariantMap> list;

        public NoteAdapter(List<StringVariantMap> noteList) {
            list = noteList;
        }

        @NonNull
        @Override
        public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are inflated with the hosting activity's inflater, so the fragment must still
            // be attached when rows are created.
            return new NoteViewHolder(getActivity().getLayoutInflater()
                    .inflate(R.layout.item_simple_small, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull NoteViewHolder holder, int position) {
            JSpanBuilder spanBuilder = new JSpanBuilder();
            StringVariantMap map = list.get(position);
            spanBuilder.appendWithLineBreak(StringVariantMapHelper.getString(map, "META", ""),
                    new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));
            spanBuilder.append(StringVariantMapHelper.getString(map, "notitz", ""));
            holder.textView.setText(spanBuilder.build());
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
