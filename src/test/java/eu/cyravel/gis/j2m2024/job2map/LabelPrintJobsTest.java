package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.FeatureHost.*;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.LpcPrintDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;

/** Label printing (module lpc_print, G22) to the Zebra stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class LabelPrintJobsTest {

    private MapFragment map;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare(true);
        FeatureHost.prepare();
        addLabelPrintModule();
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
        AppHost.waitFor(() -> !loading(print.getView()) && views(print.getView(), eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText.class).size() == 3, 20000);
        input(print, "bezeichnung");
        back(print);
        AppHost.waitFor(() -> !print.isAdded(), 20000);
        String zpl = new String(BluetoothConnection.getWritten(BluetoothDiscoverer.STAND_IN_ADDRESS), StandardCharsets.UTF_8);
        assertTrue(zpl, zpl.contains("^FDS1 Kirchplatz^FS") && zpl.contains("^FDTiefe 3 m^FS"));
    }
}
