package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    @Test
    public void loginOpensTheMap() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        assertNotNull(map.getMapModel());
    }
}
