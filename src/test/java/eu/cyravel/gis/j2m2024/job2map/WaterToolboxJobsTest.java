package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WSearchDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** The K5 toolbox (module k5) from the start, against the module-server replacement. */
@RunWith(RobolectricTestRunner.class)
public class WaterToolboxJobsTest {

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    /** Toolbox: a name search finds two water customers; one's record shows its consumption chart; the water data update is asked for. */
    @Test
    public void toolboxSearchListInfoAndChart() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        WaterHost.drawer(map, 130);
        WSearchDialog search = WaterHost.shown(activity, WSearchDialog.class);
        WaterHost.loaded(search);
        View root = search.getView();
        WaterHost.pick(root.findViewById(R.id.sp_topic), "Wasser");
        WaterHost.pick(root.findViewById(R.id.sp_search), "Name");
        ((JEditText) root.findViewById(R.id.et_search)).setText("Berger");
        root.findViewById(R.id.bt_search).performClick();

        WListDialog list = WaterHost.shown(activity, WListDialog.class);
        WaterHost.clickRow(WaterHost.rows(list.getView(), R.id.recyclerView, 2), "Berger Anna");
        WInfoDialog info = WaterHost.shown(activity, WInfoDialog.class);
        WaterHost.loaded(info);
        String objekt = WaterHost.allText(WaterHost.titled(info.getView(), JTextView.class, "Objekt: 301"));
        assertTrue(objekt, objekt.contains("Hauptstraße 1") && objekt.contains("Wohnhaus"));
        WaterHost.titled(info.getView(), JTextView.class, "Ablesungen").performClick();
        LineChart chart = WaterHost.alert().findViewById(R.id.chart);
        LineDataSet years = (LineDataSet) chart.getData().getDataSets().get(0);
        assertEquals(2, years.getEntryCount());
        assertEquals(2024f, years.getEntryForIndex(0).getX(), 0f);
        assertEquals(120f, years.getEntryForIndex(0).getY(), 0f);
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);

        info.dismiss();
        list.dismiss();
        root.findViewById(R.id.bt_update_wasser).performClick();
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> BackendServer.received("k5update").size() == 2, 10000);
        assertEquals("UpdateTausch", BackendServer.received("k5update").get(1).getString("service"));
    }
}
