/*
 * Drives the water-meter exchange screens end to end under Robolectric, with PDF rendering
 * shadowed, and checks the results in three places: the local SQLite tables, the text of generated
 * PDFs, and what the test BackendServer recorded or now holds. Each test starts from a reset
 * process and a prepared app, signs in with a first sync, and opens screens from the map fragment,
 * usually through drawer entry 132. The tests share one server data set: open exchanges for old
 * meters 4711 and 4712, and a done exchange zt-4710 that appears only in the server overview. The
 * two private helpers run in order: the first opens the privacy form and the second signs it.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AllTauschEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AllTauschInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AllTauschListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.DatenschutzProtocolDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WCommentListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschProtocolDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschSaveEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** Zählertausch (k5 + wasser_admin) from the start, against the module-server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class WaterModuleJobsTest {

    /**
     * Clears process-wide state before preparing the app, so no test sees singletons or files left
     * by an earlier one.
     */
    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    /**
     * Stops the test backend after each test so the next setUp can prepare a fresh one.
     */
    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    /** The exchange list from the sync, sorted by the sort sheet and narrowed by the filter dialog (tours). */
    @Test
    public void tauschListIsSortedAndFiltered() throws Exception {
        // After the sign-in sync, the exchange list opened from drawer entry 132 has exactly two
        // open exchanges, and the default order puts the customer at Bahnhofweg-free addresses
        // first.
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        WaterHost.drawer(map, 132);
        TauschListDialog list = WaterHost.shown(activity, TauschListDialog.class);
        RecyclerView rv = WaterHost.rows(list.getView(), R.id.recyclerView, 2);
        assertTrue(WaterHost.rowTexts(rv).get(0).contains("Berger Anna"));

        // The sort sheet changes the live list behind it, so each step waits on the list's first
        // row rather than on the sheet.
        WaterHost.menu(list, R.id.action_sort);
        TauschSortBottomDialog sort = WaterHost.shown(activity, TauschSortBottomDialog.class);
        // The second button of the order toggle reverses the direction, so the other of the two
        // customers moves to the top.
        sort.getView().findViewById(R.id.ts_order).findViewById(R.id.btSecond).performClick();
        AppHost.waitFor(() -> WaterHost.rowTexts(rv).get(0).contains("Huber Max"), 10000);
        // Switching the sort field to address puts the original first row back on top, which shows
        // the field choice takes effect on its own.
        WaterHost.pick(sort.getView().findViewById(R.id.sp_field), "Adresse");
        AppHost.waitFor(() -> WaterHost.rowTexts(rv).get(0).contains("Berger Anna"), 10000);
        sort.dismiss();

        // Filtering uses the same RecyclerView as sorting, so rv still points at the live list.
        WaterHost.menu(list, R.id.action_filter);
        TauschFilterDialog filter = WaterHost.shown(activity, TauschFilterDialog.class);
        WaterHost.loaded(filter);
        // The filter's checkbox is clicked before the tour spinner is used.
        WaterHost.compound(filter.getView().findViewById(R.id.cb_wz_filter)).performClick();
        JCheckboxSpinner tours = filter.getView().findViewById(R.id.sp_tour);
        // The tour spinner's own checkbox must be clicked before a tour can be ticked in it.
        tours.findViewById(R.id.checkbox).performClick();
        WaterHost.tick(tours, "Bahnhof");
        // The filter has no explicit apply button here; closing the dialog with back is what
        // narrows the list from two rows to one.
        filter.getDialog().onBackPressed();
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1, 10000);
        assertTrue(WaterHost.rowTexts(rv).get(0).contains("Huber Max"));
    }

    /** New exchange: old meter from the list, new meter by barcode scan, photos, position; saved as not completed. */
    @Test
    public void newExchangeWithScanPhotosAndPosition() throws Exception {
        // newExchange walks the whole creation flow (old meter, scanned new meter, photos,
        // position) and leaves the saved-exchange form open.
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        WaterHost.newExchange(map);

        // The row is found by the old meter number, 4711; the new meter's data is stored beside it
        // in the t_ columns.
        List<Map<String, String>> rows = WaterHost.query("SELECT wz_saved, t_zaehler_nr, t_endstand, t_eichjahr, bild_wz_alt, bild_wz_neu, geom_neu FROM zaehlertausch WHERE zaehler_nr = ?", "4711");
        assertEquals(1, rows.size());
        Map<String, String> row = rows.get(0);
        // wz_saved is 1 once the exchange is saved, even though it is not completed yet.
        assertEquals("1", row.get("wz_saved"));
        assertEquals("21005001", row.get("t_zaehler_nr"));
        assertEquals("1400", row.get("t_endstand"));
        assertEquals("2024", row.get("t_eichjahr"));
        assertNotNull(row.get("bild_wz_alt"));
        // Only the new meter's photo name is resolved to a file under files/images and checked to
        // be non-empty; the old meter's photo is only checked to be named.
        assertTrue(new File(activity.getFilesDir(), "images/" + row.get("bild_wz_neu")).length() > 0);
        // geom_neu holds WKT text, so the saved position must start with POINT; the message shows
        // the actual value on failure.
        assertTrue(row.get("geom_neu"), row.get("geom_neu").startsWith("POINT"));
    }

    /** The saved exchange's form shows the photos taken of the old and the new meter. */
    @Test
    public void savedExchangeShowsItsPhotos() throws Exception {
        // The form's photo fields must show the same file names that the database row stores.
        TauschSaveEditDialog save = WaterHost.newExchange(WaterHost.annaWithSync());
        Map<String, String> row = WaterHost.query("SELECT bild_wz_alt, bild_wz_neu FROM zaehlertausch WHERE zaehler_nr = ?", "4711").get(0);
        assertEquals(row.get("bild_wz_alt"), WaterHost.titled(save.getView(), JTextView.class, "Bild Zähler alt").getText());
        assertEquals(row.get("bild_wz_neu"), WaterHost.titled(save.getView(), JTextView.class, "Bild Zähler neu").getText());
    }

    /** Edit: from an open exchange's info to its exchange form, the meter chosen and its data shown. */
    @Test
    public void exchangeIsEditedFromItsInfo() throws Exception {
        // The open exchange for old meter 4712 is opened from its list row, which leads first to
        // its info dialog.
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        TauschInfoDialog info = WaterHost.openRow(map, 132, TauschListDialog.class, "Huber Max", TauschInfoDialog.class);
        // The swap action on the info dialog opens the edit form, which loads its data in the
        // background, hence the wait on loaded.
        WaterHost.menu(info, R.id.action_swap);
        TauschEditDialog edit = WaterHost.shown(activity, TauschEditDialog.class);
        WaterHost.loaded(edit);
        JSpinner<?> alt = WaterHost.titled(edit.getView(), JSpinner.class, "Alter Zähler");
        // The old-meter spinner is already set to this exchange's meter, 4712.
        assertEquals("4712", alt.getSelectedItem().getText());
        String shown = WaterHost.allText(edit.getView());
        // The form shows the address, the last reading label and the last reading with its unit
        // (860m³), all found in the collected text of the form.
        assertTrue(shown, shown.contains("Bahnhofweg 3") && shown.contains("letzter Stand") && shown.contains("860m³"));
        // The end-reading field is visible once an old meter is chosen.
        assertTrue(WaterHost.titled(edit.getView(), JEditText.class, "Endstand").isShown());
    }

    /** Completed exchange: the saved exchange is corrected and finished; the sync uploads it with its protocol and photos. */
    @Test
    public void completedExchangeIsUploadedBySync() throws Exception {
        // Starts from a saved, not yet completed exchange for meter 4711 whose end reading is
        // 1400.
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        TauschSaveEditDialog save = WaterHost.newExchange(map);
        // The old meter's right-hand edit action opens an alert where the end reading is corrected
        // from 1400 to 1410.
        WaterHost.rightMenu(WaterHost.titled(save.getView(), JTextView.class, "Alter Zähler"), R.id.action_edit);
        WaterHost.titled(WaterHost.alert().getWindow().getDecorView(), JEditText.class, "Endstand").setText("1410");
        // The first positive press confirms the correction; back on the form then asks whether to
        // finish, and the second positive press confirms it.
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);
        save.getDialog().onBackPressed();
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);
        // The form closes only after saving finishes, so its view becoming null marks the end of
        // the save.
        AppHost.waitFor(() -> save.getView() == null, 10000);

        Map<String, String> row = WaterHost.query("SELECT obsolet, t_endstand, t_protokoll FROM zaehlertausch WHERE zaehler_nr = ?", "4711").get(0);
        // The test treats obsolet 1 as the completed state; the corrected reading and the protocol
        // file name are kept on the same row.
        assertEquals("1", row.get("obsolet"));
        assertEquals("1410", row.get("t_endstand"));
        // The protocol PDF in files names the new meter 21005001.
        assertTrue(WaterHost.pdfText(new File(activity.getFilesDir(), row.get("t_protokoll"))).contains("21005001"));

        // The upload is one k5upload request with service UploadZaehlerTausch, keyed by the old
        // meter number.
        WaterHost.sync();
        JSONObject upload = BackendServer.received("k5upload").get(0);
        assertEquals("UploadZaehlerTausch", upload.getString("service"));
        assertEquals("4711", upload.getString("ZNR"));
        assertEquals("1410", upload.getJSONObject("record").getString("t_endstand"));
        // Three files go with the record, which matches the row's two photos plus its protocol.
        assertEquals(3, upload.getJSONArray("files").length());
        // Once uploaded, the completed exchange is removed from the device.
        assertTrue(WaterHost.query("SELECT uuid FROM zaehlertausch WHERE zaehler_nr = ?", "4711").isEmpty());
        // the next sync does not bring the completed exchange back
        WaterHost.sync();
        // A second sync must not bring it back: of the two exchanges the device held, only the
        // other open one (4712) remains, so the count is 1.
        assertTrue(WaterHost.query("SELECT uuid FROM zaehlertausch WHERE zaehler_nr = ?", "4711").isEmpty());
        assertEquals(1, WaterHost.query("SELECT uuid FROM zaehlertausch").size());
        // The server's own copy of zt-4711 now holds the new meter number.
        JSONObject server = BackendServer.k5Rows("zaehlertausch").stream().filter(r -> r.optString("uuid").equals("zt-4711")).findFirst().get();
        assertEquals("21005001", server.getString("t_zaehler_nr"));
    }

    /** Protocol: the customer signs the exchange protocol, which becomes a PDF for the upload. */
    @Test
    public void protocolIsSignedIntoPdf() throws Exception {
        // Starts from the saved exchange for 4711 and asks for the exchange protocol by ticking
        // its checkbox.
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        TauschSaveEditDialog save = WaterHost.newExchange(map);
        WaterHost.titled(save.getView(), JCheckbox.class, "Tauschprotokoll").setChecked(true);
        // With the protocol box ticked, closing the form opens the protocol dialog instead of only
        // closing.
        save.getDialog().onBackPressed();
        TauschProtocolDialog protocol = WaterHost.shown(activity, TauschProtocolDialog.class);
        WaterHost.loaded(protocol);
        WaterHost.button(protocol.getView(), "Unterschreiben").performClick();
        // The signing screen opened by Unterschreiben must be on screen before sign can draw and
        // confirm a signature.
        WaterHost.idle();
        WaterHost.sign();
        // The protocol dialog closes once the signed PDF is written, so the test waits for its
        // view to go.
        AppHost.waitFor(() -> protocol.getView() == null, 10000);

        Map<String, String> row = WaterHost.query("SELECT obsolet, t_protokoll FROM zaehlertausch WHERE zaehler_nr = ?", "4711").get(0);
        assertEquals("1", row.get("obsolet"));
        // The protocol file is named after the old meter number: tauschprotokoll_ plus 4711 plus
        // .pdf.
        assertEquals("tauschprotokoll_4711.pdf", row.get("t_protokoll"));
        String text = WaterHost.pdfText(new File(activity.getFilesDir(), row.get("t_protokoll")));
        // The PDF holds the title, the new meter 21005001 and the end reading 1400.
        assertTrue(text, text.contains("Protokoll - Zählertausch") && text.contains("21005001") && text.contains("1400"));
    }

    /** Privacy form: for a new radio meter the customer signs the privacy agreement, a PDF the exchange keeps. */
    @Test
    public void privacyFormIsSignedForRadioMeter() throws Exception {
        // Starts with the exchange form for old meter 4711 already loaded.
        TauschEditDialog edit = WaterHost.annaWithExchangeFormFor4711();
        FragmentActivity activity = edit.requireActivity();
        JSpinner<?> alt = WaterHost.titled(edit.getView(), JSpinner.class, "Alter Zähler");
        // Opens the privacy form for the radio meter and signs it; the returned field names the
        // PDF.
        JTextView privacy = signPrivacyForm(privacyFormOfRadioMeter(edit), edit);

        // The agreement file is named after the new meter: datenschutzvereinbarung_ plus 21005002
        // plus .pdf.
        assertEquals("datenschutzvereinbarung_21005002.pdf", privacy.getText());
        // After the agreement is signed, the old-meter spinner is disabled, so the meter it refers
        // to can no longer change.
        assertTrue(!alt.isEnabled());
        String text = WaterHost.pdfText(new File(activity.getFilesDir(), privacy.getText()));
        assertTrue(text, text.contains("21005002") && text.contains("Berger Anna"));
        // Signing also writes the chosen new meter 21005002 into the exchange row zt-4711.
        assertEquals("21005002", WaterHost.query("SELECT t_zaehler_nr FROM zaehlertausch WHERE uuid = ?", "zt-4711").get(0).get("t_zaehler_nr"));
    }

    /** Privacy form: a corrected customer name is the one printed, also under the signature. */
    @Test
    public void privacyFormPrintsTheCorrectedName() throws Exception {
        // The name correction happens inside the privacy form, before signing.
        TauschEditDialog edit = WaterHost.annaWithExchangeFormFor4711();
        FragmentActivity activity = edit.requireActivity();
        DatenschutzProtocolDialog form = privacyFormOfRadioMeter(edit);
        // The customer field's right-hand edit action opens an alert with fields for a corrected
        // name and address.
        WaterHost.rightMenu(WaterHost.titled(form.getView(), JTextView.class, "Kunde"), R.id.action_edit);
        View correction = WaterHost.alert().getWindow().getDecorView();
        WaterHost.titled(correction, JEditText.class, "Korrigierter Name").setText("Berger Anton");
        WaterHost.titled(correction, JEditText.class, "Korrigierte Anschrift").setText("Bahnhofweg 3");
        // Confirming the correction must take effect before signing, since the PDF is written at
        // signing time.
        WaterHost.press(AlertDialog.BUTTON_POSITIVE);
        JTextView privacy = signPrivacyForm(form, edit);

        // The corrected name replaces the original everywhere in the PDF, including under the
        // signature, so the original name must not appear at all.
        String text = WaterHost.pdfText(new File(activity.getFilesDir(), privacy.getText()));
        assertTrue(text, text.contains("Berger Anton") && !text.contains("Berger Anna"));
    }

    /** Info: appointment, a note and a comment on an open exchange; the sync sends them to the module server. */
    @Test
    public void tauschInfoAppointmentNotesAndComments() throws Exception {
        // Uses the open exchange zt-4711, reached through its list row and info dialog.
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        TauschInfoDialog info = WaterHost.openRow(map, 132, TauschListDialog.class, "Berger Anna", TauschInfoDialog.class);
        View root = info.getView();

        JTextView termin = WaterHost.titled(root, JTextView.class, "Termin/Zeitraum");
        // The appointment is set through the right-hand menu of the Termin field, then a date and
        // time picker.
        WaterHost.rightMenu(termin, R.id.action_termin);
        // The appointment is put on the next day at 10:30, so the test does not depend on a fixed
        // date.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar.MONTH is zero-based, and the value is passed on unchanged, so the picker gets
        // the same numbering it uses.
        WaterHost.dateTime(map, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 10, 30);
        // The stored value is the date as yyyyMMdd followed by 1030, twelve digits with no
        // separators.
        String stamp = new SimpleDateFormat("yyyyMMdd").format(at.getTime()) + "1030";
        // The field text ends with the time as 10:30, while the database keeps the compact stamp.
        AppHost.waitFor(() -> termin.getText().endsWith("10:30"), 10000);
        assertEquals(stamp, WaterHost.query("SELECT t_termin FROM zaehlertausch WHERE uuid = ?", "zt-4711").get(0).get("t_termin"));

        JTextView notes = WaterHost.titled(root, JTextView.class, "Notizen");
        WaterHost.rightMenu(notes, R.id.action_add);
        AlertDialog noteDialog = WaterHost.alert();
        View noteForm = noteDialog.getWindow().getDecorView();
        // The note alert combines a preset spinner and a free-text field; the preset spinner's
        // checkbox must be clicked before a preset can be ticked.
        JCheckboxSpinner preset = noteForm.findViewById(R.id.sp_note);
        preset.findViewById(R.id.checkbox).performClick();
        WaterHost.tick(preset, "Termin vereinbart");
        ((JEditText) noteForm.findViewById(R.id.et_note)).setText("Hund im Garten");
        WaterHost.press(noteDialog, DialogInterface.BUTTON_POSITIVE);
        // Waits until the notes table holds three rows for this exchange; after the sync both the
        // preset text and the typed text are found as separate notes on the server.
        AppHost.waitFor(() -> WaterHost.query("SELECT uuid FROM notitzen WHERE t_uuid = ?", "zt-4711").size() == 3, 10000);

        JTextView comments = WaterHost.titled(root, JTextView.class, "Kommentare");
        // Comments go to a different table, vp_notitzen, and are matched by their text, not by the
        // exchange uuid.
        WaterHost.rightMenu(comments, R.id.action_add);
        ((JEditText) WaterHost.alert().findViewById(R.id.myEditText)).setText("Schacht frei");
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> WaterHost.query("SELECT uuid FROM vp_notitzen WHERE info = ?", "Schacht frei").size() == 1, 10000);
        // Tapping the Kommentare field opens the comment list, which must show the new comment
        // among its rows.
        comments.performClick();
        WCommentListDialog commentList = WaterHost.shown(activity, WCommentListDialog.class);
        RecyclerView rows = WaterHost.rows(commentList.getView(), R.id.recyclerView, 2);
        assertTrue(String.join("|", WaterHost.rowTexts(rows)).contains("Schacht frei"));

        // A single sync sends both notes, the comment and the appointment stamp to the server
        // tables checked below.
        WaterHost.sync();
        assertTrue(BackendServer.k5Rows("notitzen").stream().anyMatch(n -> n.optString("notitz").equals("Hund im Garten")));
        assertTrue(BackendServer.k5Rows("notitzen").stream().anyMatch(n -> n.optString("notitz").equals("Termin vereinbart")));
        assertTrue(BackendServer.k5Rows("vp_notitzen").stream().anyMatch(n -> n.optString("info").equals("Schacht frei")));
        assertTrue(BackendServer.k5Rows("zaehlertausch").stream().anyMatch(t -> t.optString("t_termin").equals(stamp)));
    }

    /** Server overview: exchanges not yet in K5, a done one's protocol, mail and export to K5. */
    @Test
    public void serverOverviewOfExchanges() throws Exception {
        // The server overview is opened from the exchange list's menu, so the list is loaded
        // first.
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        WaterHost.drawer(map, 132);
        TauschListDialog list = WaterHost.shown(activity, TauschListDialog.class);
        WaterHost.loaded(list);
        WaterHost.menu(list, R.id.action_all);
        AllTauschListDialog all = WaterHost.shown(activity, AllTauschListDialog.class);
        // The overview starts with three rows, and the Erledigt status filter narrows them to the
        // one done exchange.
        RecyclerView rv = WaterHost.rows(all.getView(), R.id.recyclerView, 3);
        WaterHost.pick(all.getView().findViewById(R.id.sp_status), "Erledigt");
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1, 10000);
        WaterHost.clickRow(rv, "Gruber Maria");

        // The info dialog loads in the background, and again after each action, hence the repeated
        // waits on loaded.
        AllTauschInfoDialog info = WaterHost.shown(activity, AllTauschInfoDialog.class);
        WaterHost.loaded(info);
        JTextView protocols = WaterHost.titled(info.getView(), JTextView.class, "Protokolle");
        // Tapping the Tauschprotokoll link downloads the protocol and offers it through a chooser.
        WaterHost.tapLink(protocols.tv_text, "Tauschprotokoll");
        WaterHost.loaded(info);
        // The chooser wraps a view intent; the last path segment of its data names the downloaded
        // file in the cache directory.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, viewer.getAction());
        File pdf = new File(activity.getCacheDir(), ((Intent) viewer.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getLastPathSegment());
        // The server's protocol has its own title, Zaehlertauschprotokoll, different from the
        // title of the protocol made on the device.
        assertTrue(WaterHost.pdfText(pdf).contains("Zaehlertauschprotokoll"));

        // The send action opens an alert whose recipient spinner is ticked and confirmed.
        WaterHost.rightMenu(protocols, R.id.action_send);
        AlertDialog mail = WaterHost.alert();
        WaterHost.tick(WaterHost.titled(mail.getWindow().getDecorView(), JCheckboxSpinner.class, "Empänger"), "maria.gruber@example.org");
        WaterHost.press(mail, DialogInterface.BUTTON_POSITIVE);
        // The mail request reaches the backend asynchronously, so the test waits for it before
        // reading the address it carried.
        AppHost.waitFor(() -> !BackendServer.received("mail").isEmpty(), 10000);
        assertEquals("maria.gruber@example.org", BackendServer.received("mail").get(0).getString("email"));
        WaterHost.loaded(info);

        // Export to K5 reloads the info dialog; the list behind it is then checked.
        WaterHost.menu(info, R.id.action_export);
        WaterHost.loaded(info);

        // released for export, the exchange is now one K5 holds for its year
        WaterHost.pick(all.getView().findViewById(R.id.sp_status), "Alle");
        // With status Alle and year 2024, the overview shows just this one exchange, with the new
        // meter number written in spaced groups.
        WaterHost.pick(all.getView().findViewById(R.id.sp_year), "2024");
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1 && WaterHost.rowTexts(rv).get(0).contains("210 049 99"), 10000);
    }

    /** Server overview: a done exchange is edited (end reading needed, then changed) and the sync sends it to the server. */
    @Test
    public void editExchangeFromServerOverview() throws Exception {
        // Opens the done exchange zt-4710 from the server overview and switches its info to the
        // edit form.
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        WaterHost.drawer(map, 132);
        TauschListDialog list = WaterHost.shown(activity, TauschListDialog.class);
        WaterHost.loaded(list);
        WaterHost.menu(list, R.id.action_all);
        AllTauschListDialog all = WaterHost.shown(activity, AllTauschListDialog.class);
        WaterHost.clickRow(WaterHost.rows(all.getView(), R.id.recyclerView, 3), "Gruber Maria");
        AllTauschInfoDialog info = WaterHost.shown(activity, AllTauschInfoDialog.class);
        WaterHost.loaded(info);
        WaterHost.menu(info, R.id.action_edit);
        AllTauschEditDialog edit = WaterHost.shown(activity, AllTauschEditDialog.class);
        WaterHost.loaded(edit);
        View root = edit.getView();
        // The edit form is prefilled from the server: new meter 21004999 and end reading 2210.
        assertEquals("21004999", WaterHost.titled(root, JSpinner.class, "Neuer Zähler").getSelectedItem().getText());
        JEditText endstand = WaterHost.titled(root, JEditText.class, "Endstand");
        assertEquals("2210", endstand.getString());

        // Closing with an empty end reading is refused with a toast, and the form stays open.
        endstand.setText("");
        edit.getDialog().onBackPressed();
        assertEquals("Bitte einen Endstand eingeben", WaterHost.toast());
        // With a valid reading, back asks for confirmation, and the form closes once saving
        // finishes.
        endstand.setText("2215");
        edit.getDialog().onBackPressed();
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> edit.getView() == null, 10000);

        // The next sync uploads the edited record under uuid zt-4710, and the server row then
        // holds the new reading 2215 and keeps the new meter 21004999.
        WaterHost.sync();
        assertEquals("zt-4710", BackendServer.received("k5upload").get(0).getJSONObject("record").getString("uuid"));
        JSONObject row = BackendServer.k5Rows("zaehlertausch").stream().filter(r -> r.optString("uuid").equals("zt-4710")).findFirst().get();
        assertEquals("2215", row.getString("t_endstand"));
        assertEquals("21004999", row.getString("t_zaehler_nr"));
    }

    /** Sync: an exchange reset in the server overview is open again and comes to the device with the next sync. */
    @Test
    public void resetExchangeComesBackBySync() throws Exception {
        // The done exchange zt-4710 is not on the device after the first sync; only open exchanges
        // are.
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        assertTrue(WaterHost.query("SELECT uuid FROM zaehlertausch WHERE uuid = ?", "zt-4710").isEmpty());
        WaterHost.drawer(map, 132);
        TauschListDialog list = WaterHost.shown(activity, TauschListDialog.class);
        WaterHost.rows(list.getView(), R.id.recyclerView, 2);
        WaterHost.menu(list, R.id.action_all);
        AllTauschListDialog all = WaterHost.shown(activity, AllTauschListDialog.class);
        WaterHost.clickRow(WaterHost.rows(all.getView(), R.id.recyclerView, 3), "Gruber Maria");
        AllTauschInfoDialog info = WaterHost.shown(activity, AllTauschInfoDialog.class);
        WaterHost.loaded(info);
        // Reset asks for confirmation, and the info dialog closes once the reset is done.
        WaterHost.menu(info, R.id.action_reset);
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> info.getView() == null, 10000);

        // After the next sync the reset exchange is on the device again as open: wz_saved 0 and no
        // new meter number.
        WaterHost.sync();
        Map<String, String> row = WaterHost.query("SELECT wz_saved, t_zaehler_nr FROM zaehlertausch WHERE uuid = ?", "zt-4710").get(0);
        assertEquals("0", row.get("wz_saved"));
        assertEquals(null, row.get("t_zaehler_nr"));
        // Both dialogs are closed and the list is opened again from the drawer, so it is read
        // fresh.
        all.dismiss();
        list.dismiss();
        WaterHost.drawer(map, 132);
        TauschListDialog again = WaterHost.shown(activity, TauschListDialog.class);
        // The fresh list now has three rows, two more than none and one more than before the
        // reset, and it includes the reset customer.
        assertTrue(String.join("|", WaterHost.rowTexts(WaterHost.rows(again.getView(), R.id.recyclerView, 3))).contains("Gruber Maria"));
    }

    /** In the exchange form: the new meter 21005002 as a radio meter, then its privacy agreement's form, loaded. */
    private static DatenschutzProtocolDialog privacyFormOfRadioMeter(TauschEditDialog edit) {
        // Choosing the new meter and marking it as a radio meter shows the privacy agreement
        // field, which opens the form when clicked.
        View root = edit.getView();
        WaterHost.pick(WaterHost.titled(root, JSpinner.class, "Neuer Zähler"), "21005002");
        WaterHost.showing(root, JCheckbox.class, "Neuer Zähler ist ein Funkzähler").setChecked(true);
        WaterHost.titled(root, JTextView.class, "Datenschutzvereinbarung").performClick();
        DatenschutzProtocolDialog form = WaterHost.shown(edit.requireActivity(), DatenschutzProtocolDialog.class);
        // The form loads in the background, and signing must wait for that.
        WaterHost.loaded(form);
        return form;
    }

    /** The customer signs the privacy agreement's form; returns the exchange form's agreement field, once it names the PDF. */
    private static JTextView signPrivacyForm(DatenschutzProtocolDialog form, TauschEditDialog edit) {
        // The field is taken from the exchange form before signing, so the wait below sees it
        // change from its old text to the PDF name.
        JTextView privacy = WaterHost.titled(edit.getView(), JTextView.class, "Datenschutzvereinbarung");
        WaterHost.button(form.getView(), "Unterschreiben").performClick();
        WaterHost.idle();
        WaterHost.sign();
        // Signing is finished once the field's text ends in .pdf.
        AppHost.waitFor(() -> privacy.getText().endsWith(".pdf"), 10000);
        return privacy;
    }
}
