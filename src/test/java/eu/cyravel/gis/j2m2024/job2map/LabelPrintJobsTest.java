package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.FeatureHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementTableDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.LpcPrintDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;

/** Label printing (module lpc_print) to the Zebra stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class LabelPrintJobsTest {

    private MapFragment map;

    @Before
    public void setUp() throws Exception {
        FeatureHost.start();
        FeatureHost.prepare();
        addLabelPrintModule();
        // Emptied before login, so the ZPL read at the end holds only what this test's prints
        // wrote.
        BluetoothConnection.clearWritten();
        map = FeatureHost.login();
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
        QgisServer.stop();
    }

    @Test
    public void labelOfAFeatureIsPrintedOnTheFoundPrinter() throws Exception {
        look(map, SCHACHT_1, 16);
        tap(map, SCHACHT_1);
        ElementInfoDialog info = shown(map, ElementInfoDialog.class);
        menu(info, "Etikett drucken");
        LpcPrintDialog print = shown(map, LpcPrintDialog.class);
        schacht1LabelPrinted(print);
    }

    @Test
    public void labelPrintOutlivesTheSettingsScreen() throws Exception {
        look(map, SCHACHT_1, 16);
        tap(map, SCHACHT_1);
        menu(shown(map, ElementInfoDialog.class), "Etikett drucken");
        LpcPrintDialog print = shown(map, LpcPrintDialog.class);
        // The settings screen is opened only after the dialog has loaded its three fields, so the
        // test covers a dialog that already shows data.
        AppHost.waitFor(() -> !loading(print.getView()) && views(print.getView(), JEditText.class).size() == 3, 20000);
        View before = print.getView();
        settingsAfterAReminder(map);
        // A new view object shows that the dialog was built again after the settings screen and is
        // still added. Only then are its labels printed.
        AppHost.waitFor(() -> print.getView() != null && print.getView() != before, 20000);
        schacht1LabelPrinted(print);
    }

    @Test
    public void labelsOfATablePageArePrintedWithDefaultsForMissingValues() throws Exception {
        // The new shaft has a name but no depth, so its label needs the default value typed below.
        execute("INSERT INTO schacht (bezeichnung, geom) VALUES ('S3 Neubau', MakePoint(1614700, 5942500, 3857))");
        layerTool(map, "schacht", R.id.action_attribute_table);
        ElementTableDialog table = shown(map, ElementTableDialog.class);
        AppHost.waitFor(() -> column(table, 0).size() == 3, 20000);
        menu(table, "Etiketten drucken");
        LpcPrintDialog print = shown(map, LpcPrintDialog.class);
        // On a table page the dialog shows two fields, the defaults for bezeichnung and tiefe,
        // instead of the three values of one feature.
        AppHost.waitFor(() -> !loading(print.getView()) && views(print.getView(), JEditText.class).size() == 2, 20000);
        input(print, "Default bezeichnung").setText("ohne Namen");
        input(print, "Default tiefe").setText("?");
        back(print);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !print.isAdded(), 20000);
        String zpl = new String(BluetoothConnection.getWritten(BluetoothDiscoverer.STAND_IN_ADDRESS), StandardCharsets.UTF_8);
        // Each label ends in ^XZ, and split drops the trailing empty part. Three labels therefore
        // give exactly three pieces.
        assertEquals(zpl, 3, zpl.split("\\^XZ").length);
        // S2 keeps its stored depth of 5, while S3 has no depth and takes the default "?".
        assertTrue(zpl, zpl.contains("^FDS2 Brunnengasse^FS^FO50,100^FDTiefe 5 m^FS") && zpl.contains("^FDS3 Neubau^FS^FO50,100^FDTiefe ? m^FS"));
    }

    /** The print's three fields once loaded, back (prints): the label of shaft S1, with its name and depth, reached the printer. */
    private static void schacht1LabelPrinted(LpcPrintDialog print) {
        AppHost.waitFor(() -> !loading(print.getView()) && views(print.getView(), JEditText.class).size() == 3, 20000);
        input(print, "bezeichnung");
        back(print);
        AppHost.waitFor(() -> !print.isAdded(), 20000);
        // The bytes are read only once the dialog is gone, because back is what sends the label.
        String zpl = new String(BluetoothConnection.getWritten(BluetoothDiscoverer.STAND_IN_ADDRESS), StandardCharsets.UTF_8);
        assertTrue(zpl, zpl.contains("^FDS1 Kirchplatz^FS") && zpl.contains("^FDTiefe 3 m^FS"));
    }
}
