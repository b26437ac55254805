package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschSaveEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.MenuModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;

/** What the user does around the water-meter modules: drawer entries, dialog menus, list rows, pickers, camera, scanner. */
final class WaterHost {

    private WaterHost() {}

    /** Logs in as Anna (k5 + wasser_admin) and runs the water-meter sync once, as the job scheduler would. */
    static MapFragment annaWithSync() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.ANNA, AppHost.ANNA_PW);
        sync();
        return map;
    }

    /** Lets the sync interval (20 minutes) pass and runs the enqueued water-meter sync (WZTWorker) as the job scheduler would. */
    static void sync() throws Exception {
        AppHost.waitFor(() -> !AppHost.workInfos(WZTWorker.class.getName()).isEmpty(), 30000);
        // WorkManager runs a periodic work again only once its interval has passed since the last run
        androidx.work.impl.WorkManagerImpl wm = (androidx.work.impl.WorkManagerImpl) androidx.work.WorkManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        Thread rewind = new Thread(() -> {
            for (androidx.work.WorkInfo info : AppHost.workInfos(WZTWorker.class.getName())) {
                androidx.work.impl.model.WorkSpec spec = wm.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString());
                wm.getWorkDatabase().workSpecDao().setPeriodStartTime(spec.id, spec.periodStartTime - java.util.concurrent.TimeUnit.MINUTES.toMillis(20));
            }
        });
        rewind.start();
        rewind.join();
        AppHost.runWork(WZTWorker.class.getName());
    }

    /** Taps the drawer entry with the given id (top level or inside a group). */
    static void drawer(MapFragment map, int menuId) throws Exception {
        ListView lv = map.requireActivity().findViewById(R.id.lv_menu);
        assertNotNull("drawer list", lv);
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuModel item = (MenuModel) adapter.getItem(i);
            View row = adapter.getView(i, null, lv);
            if (item.menuId == menuId && !item.group) {
                row.findViewById(R.id.ll_child).performClick();
                idle();
                return;
            }
            if (item.group) {
                ViewGroup children = row.findViewById(R.id.ll_children);
                java.lang.reflect.Method child = adapter.getClass().getMethod("getChildItem", int.class, int.class);
                child.setAccessible(true);
                for (int j = 0; j < children.getChildCount(); j++) {
                    if (((MenuModel) child.invoke(adapter, i, j)).menuId == menuId) {
                        children.getChildAt(j).findViewById(R.id.ll_child).performClick();
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no drawer entry " + menuId);
    }

    static void idle() {
        AppHost.waitFor(() -> true, 0);
    }

    /** Waits until a dialog of the class is shown and has its view, and returns it. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        Object[] found = new Object[1];
        try {
            AppHost.waitFor(() -> (found[0] = find(activity.getSupportFragmentManager(), type)) != null, 30000);
        } catch (AssertionError e) {
            throw new AssertionError(type.getSimpleName() + " not shown; fragments: " + activity.getSupportFragmentManager().getFragments());
        }
        return type.cast(found[0]);
    }

    /** The last resumed fragment of the class with a view, in the manager or the managers below it. */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        T hit = null;
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null && f.isResumed()) hit = type.cast(f);
            if (f.isAdded()) {
                T below = find(f.getChildFragmentManager(), type);
                if (below != null) hit = below;
            }
        }
        return hit;
    }

    /** Waits until the dialog's loading view is gone (the app has shown its data). */
    static void loaded(Fragment dialog) {
        AppHost.waitFor(() -> {
            View loading = dialog.getView() == null ? null : dialog.getView().findViewById(R.id.loading_view);
            return loading == null || loading.getVisibility() != View.VISIBLE;
        }, 30000);
    }

    /** Taps an item of the dialog's action menu. */
    static void menu(Fragment dialog, int itemId) {
        ActionMenuView amv = dialog.getView().findViewById(R.id.actionMenu);
        assertNotNull("action menu", amv);
        assertTrue("menu item " + itemId, amv.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    /** Taps an item of the right-hand menu of an input view (JSpinner, JTextView, JEditText ...). */
    static void rightMenu(View input, int itemId) {
        ActionMenuView amv = input.findViewById(R.id.actionMenuRight);
        assertNotNull("right menu", amv);
        assertTrue("menu item " + itemId, amv.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    /** Waits until the recycler view shows at least n rows and returns it laid out. */
    static RecyclerView rows(View root, int recyclerId, int n) {
        RecyclerView rv = root.findViewById(recyclerId);
        try {
            AppHost.waitFor(() -> {
                layout(rv);
                return rv.getAdapter() != null && rv.getAdapter().getItemCount() >= n && rv.getChildCount() >= n;
            }, 20000);
        } catch (AssertionError e) {
            throw new AssertionError("rows: " + (rv.getAdapter() == null ? "no adapter" : rv.getAdapter().getItemCount()) + ", children " + rv.getChildCount());
        }
        return rv;
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
    }

    /** The text of every row of a laid-out recycler view, in order. */
    static List<String> rowTexts(RecyclerView rv) {
        layout(rv);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) texts.add(allText(rv.getChildAt(i)));
        return texts;
    }

    /** Clicks the row whose text contains the given text. */
    static void clickRow(RecyclerView rv, String text) {
        layout(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (allText(rv.getChildAt(i)).contains(text)) {
                View row = rv.getChildAt(i);
                View card = row.findViewById(R.id.cv_item);
                (card != null && !row.hasOnClickListeners() ? card : row).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row with " + text + " in " + rowTexts(rv));
    }

    /** All text shown in the view and below it. */
    static String allText(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The first view of the type below root whose title (a tv_title text or an input hint) is the given one. */
    static <T extends View> T titled(View root, Class<T> type, String title) {
        T hit = findTitled(root, type, title);
        assertNotNull(type.getSimpleName() + " '" + title + "'", hit);
        return hit;
    }

    private static <T extends View> T findTitled(View v, Class<T> type, String title) {
        if (type.isInstance(v) && hasTitle(v, title)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = findTitled(((ViewGroup) v).getChildAt(i), type, title);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static boolean hasTitle(View v, String title) {
        TextView tv = v.findViewById(R.id.tv_title);
        if (tv != null && title.contentEquals(tv.getText())) return true;
        TextInputLayout til = v.findViewById(R.id.et_layout);
        return til != null && til.getHint() != null && title.contentEquals(til.getHint());
    }

    /** The first view of the type below root that shows the given text somewhere in it. */
    static <T extends View> T showing(View root, Class<T> type, String text) {
        T hit = findShowing(root, type, text);
        assertNotNull(type.getSimpleName() + " showing '" + text + "'", hit);
        return hit;
    }

    private static <T extends View> T findShowing(View v, Class<T> type, String text) {
        if (type.isInstance(v) && allText(v).contains(text)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = findShowing(((ViewGroup) v).getChildAt(i), type, text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Opens the spinner's list and taps the row whose item text is the given one. */
    static void pick(JSpinner<?> spinner, String itemText) {
        spinner.findViewById(R.id.cl_spinner).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rv = dialog.findViewById(R.id.recyclerView);
        layout(rv);
        JSpinnerAdapter<?> adapter = (JSpinnerAdapter<?>) rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getText().equals(itemText)) {
                rv.scrollToPosition(i);
                layout(rv);
                rv.findViewHolderForAdapterPosition(i).itemView.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no spinner item " + itemText);
    }

    /** Opens the check-box spinner's list, ticks the rows showing the given texts and closes the list. */
    static void tick(eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner spinner, String... texts) {
        spinner.findViewById(R.id.cl_spinner).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rv = dialog.findViewById(R.id.recyclerView);
        for (String text : texts) {
            layout(rv);
            View row = null;
            for (int i = 0; i < rv.getChildCount() && row == null; i++) {
                if (allText(rv.getChildAt(i)).contains(text)) row = rv.getChildAt(i);
            }
            assertNotNull("no row " + text, row);
            compound(row).performClick();
            idle();
        }
        dialog.dismiss();
        idle();
    }

    static android.widget.CompoundButton compound(View v) {
        if (v instanceof android.widget.CompoundButton) return (android.widget.CompoundButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.CompoundButton b = compound(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    /** In the date and time picker the app opened ("dialog_time"), sets the date and time and presses OK. */
    static void dateTime(MapFragment map, int year, int month, int day, int hour, int minute) {
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment) map.getChildFragmentManager().findFragmentByTag("dialog_time");
        assertNotNull("date/time picker", f);
        android.app.AlertDialog dialog = (android.app.AlertDialog) f.getDialog();
        View content = dialog.getWindow().getDecorView();
        android.widget.DatePicker date = first(content, android.widget.DatePicker.class);
        android.widget.TimePicker time = first(content, android.widget.TimePicker.class);
        date.updateDate(year, month, day);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = first(((ViewGroup) v).getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Taps the link with the given text in a text view. */
    static void tapLink(TextView tv, String text) {
        android.text.Spanned spanned = (android.text.Spanned) tv.getText();
        for (android.text.style.ClickableSpan span : spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                span.onClick(tv);
                idle();
                return;
            }
        }
        throw new AssertionError("no link " + text + " in " + spanned);
    }

    /** The alert dialog the app showed last. */
    static AlertDialog alert() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button (AlertDialog.BUTTON_*) of the alert dialog shown last. */
    static void press(int which) {
        press(alert(), which);
    }

    /** Presses a button (AlertDialog.BUTTON_*) of the given alert dialog. */
    static void press(AlertDialog dialog, int which) {
        assertTrue("alert shown", dialog.isShowing());
        dialog.getButton(which).performClick();
        idle();
    }

    /** The barcode scanner the app started returns the given text. */
    static void scan(Activity activity, String contents) {
        ShadowActivity.IntentForResult request = started(activity);
        assertTrue(request.intent.toString(), request.intent.getAction().contains("SCAN"));
        Intent data = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** The camera the app started takes a picture into the file the app named, and returns OK. */
    static void takePhoto(Activity activity) throws Exception {
        ShadowActivity.IntentForResult request = started(activity);
        assertTrue(request.intent.toString(), "android.media.action.IMAGE_CAPTURE".equals(request.intent.getAction()));
        // the content uri names the file under files/images; the camera writes a JPEG into it
        String name = ((android.net.Uri) request.intent.getParcelableExtra("output")).getLastPathSegment();
        File file = new File(activity.getFilesDir(), "images/" + name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    private static ShadowActivity.IntentForResult started(Activity activity) {
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        AppHost.waitFor(() -> (r[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 10000);
        return r[0];
    }

    static com.carto.ui.MapView mapView(MapFragment map) {
        return map.getView().findViewById(R.id.myMapView);
    }

    /** In the map's position mode: centres the map on the position, adds the marker and confirms. */
    static void placeMarker(MapFragment map, double x, double y) {
        mapView(map).setFocusPos(new com.carto.core.MapPos(x, y), 0);
        ActionMenuView edit = map.getView().findViewById(R.id.actionMenu_edit);
        assertTrue(edit.getMenu().performIdentifierAction(R.id.action_add_geometry, 0));
        assertTrue(edit.getMenu().performIdentifierAction(R.id.action_done, 0));
        idle();
    }

    /** The customer signs on the pad of the signature dialog shown last, and presses OK. */
    static void sign() {
        AlertDialog dialog = alert();
        android.gesture.GestureOverlayView pad = dialog.findViewById(R.id.signaturePad);
        pad.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 800, 400);
        long t = android.os.SystemClock.uptimeMillis();
        float[][] stroke = {{100, 300}, {160, 200}, {220, 280}, {300, 120}, {380, 260}, {460, 150}, {560, 240}};
        for (int i = 0; i < stroke.length; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + i * 20, action, stroke[i][0], stroke[i][1], 0);
            pad.dispatchTouchEvent(e);
            e.recycle();
        }
        assertNotNull("signature drawn", pad.getGesture());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text of a PDF file, page by page. */
    static String pdfText(File pdf) throws Exception {
        com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.getAbsolutePath());
        StringBuilder sb = new StringBuilder();
        com.lowagie.text.pdf.parser.PdfTextExtractor ex = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader);
        for (int i = 1; i <= reader.getNumberOfPages(); i++) sb.append(ex.getTextFromPage(i)).append('\n');
        reader.close();
        return sb.toString();
    }

    /** The button of the view tree with the given text. */
    static android.widget.Button button(View root, String text) {
        if (root instanceof android.widget.Button && text.contentEquals(((android.widget.Button) root).getText())) return (android.widget.Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Taps the drawer entry, waits for two rows in its list and taps the customer's row: the dialog that opens, loaded. */
    static <T extends Fragment> T openRow(MapFragment map, int entry, Class<? extends Fragment> list, String customer, Class<T> type) throws Exception {
        drawer(map, entry);
        clickRow(rows(shown(map.requireActivity(), list).getView(), R.id.recyclerView, 2), customer);
        T dialog = shown(map.requireActivity(), type);
        loaded(dialog);
        return dialog;
    }

    /** From the exchange list's menu to the empty form of a new exchange, loaded. */
    static TauschEditDialog newExchangeForm(MapFragment map) throws Exception {
        drawer(map, 132);
        TauschListDialog list = shown(map.requireActivity(), TauschListDialog.class);
        loaded(list);
        menu(list, R.id.action_new_zt);
        TauschEditDialog edit = shown(map.requireActivity(), TauschEditDialog.class);
        loaded(edit);
        return edit;
    }

    /** Anna's login with the sync, then the form of a new exchange with the old meter 4711 picked. */
    static TauschEditDialog annaWithExchangeFormFor4711() throws Exception {
        TauschEditDialog edit = newExchangeForm(annaWithSync());
        pick(titled(edit.getView(), JSpinner.class, "Alter Zähler"), "4711");
        return edit;
    }

    /** From the list to a saved, not completed exchange (the steps of the new-exchange job). */
    static TauschSaveEditDialog newExchange(MapFragment map) throws Exception {
        FragmentActivity activity = map.requireActivity();
        TauschEditDialog edit = newExchangeForm(map);
        View root = edit.getView();

        pick(titled(root, JSpinner.class, "Alter Zähler"), "4711");
        titled(root, JEditText.class, "Endstand").setText("1400");
        JSpinner<?> neu = titled(root, JSpinner.class, "Neuer Zähler");
        rightMenu(neu, R.id.action_scan);
        scan(activity, "WZ 2100-5001");
        AppHost.waitFor(() -> neu.getSelectedItem() != null, 10000);
        assertEquals("21005001", neu.getSelectedItem().getText());

        titled(root, JTextView.class, "Bild Zähler alt").performClick();
        takePhoto(activity);
        titled(root, JTextView.class, "Bild Zähler neu").performClick();
        takePhoto(activity);

        menu(edit, R.id.action_edit_geometry);
        placeMarker(map, 1652990, 5912910);

        edit.getDialog().onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        TauschSaveEditDialog save = shown(activity, TauschSaveEditDialog.class);
        loaded(save);
        return save;
    }

    /**
     * What Android does when an alarm's broadcast is due: hands the explicit intent to the receiver the manifest
     * declares (Robolectric registers no manifest receivers here, so the host delivers it).
     */
    static void fire(android.app.PendingIntent broadcast) throws Exception {
        Intent intent = shadowOf(broadcast).getSavedIntent();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        assertNotNull("receiver in the manifest", app.getPackageManager().getReceiverInfo(intent.getComponent(), 0));
        android.content.BroadcastReceiver receiver = (android.content.BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
        receiver.onReceive(app, intent);
        idle();
    }

    /** The text of the toast the app showed last (its own toast layout). */
    static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    /** Rows of a query on the app's water-meter database (values as text). */
    static List<Map<String, String>> query(String sql, String... args) {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Cursor c = WZaehlerDbHelper.getInstance().getDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.isNull(i) ? null : c.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }
}
