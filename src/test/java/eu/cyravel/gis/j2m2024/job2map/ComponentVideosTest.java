/*
 * Robolectric tests that drive the app's video features through the map and its dialogs, against a
 * backend seeded before each test with one job and two videos. The first two tests stand in for
 * the camera app: they write CLIP into the content URI the app offers and report success. They
 * then place the clip on the map and fill or close its form. The results are checked on the
 * server, on the backend's stored file and in the local database. The other two tests check the
 * video list's filtering by open job and read a shared clip back. start() and finish() bracket
 * every test.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.ComponentHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.utils.JVideoFileProvider;

/** Videos of a Job2Map project: record, list, info. */
@RunWith(RobolectricTestRunner.class)
public class ComponentVideosTest {
    /**
     * Fixed UUIDs let a test tell the seeded videos from any it creates.
     */
    static final String BETA = "00000000-0000-0000-0000-0000000000b2";
    static final String LEAK = "00000000-0000-0000-0000-0000000000f1";
    static final String ROAD = "00000000-0000-0000-0000-0000000000f2";
    /** The start of an MP4 file (a file type box), as much as the app and the backend look at. */
    static final byte[] CLIP = "\0\0\0\u0018ftypmp42\0\0\0\0mp42isom".getBytes(StandardCharsets.ISO_8859_1);

    @Before
    public void setUp() throws Exception {
        start();
        // LEAK belongs to job BETA and ROAD to "global_job", so the list shows two videos with no
        // job open and one once "Beta Hydrant" is opened.
        seed(new JSONObject().put("insert_jobs", new JSONArray().put(job(BETA, "Beta Hydrant", "Wasser", "1", 14.8420, 46.8410))));
        seedMedia("video", video(LEAK, BETA, "", "Leck", "leak.mp4", 14.8380, 46.8385), "leak.mp4", CLIP);
        seedMedia("video", video(ROAD, "global_job", "", "Strasse", "road.mp4", 14.8430, 46.8420), "road.mp4", CLIP);
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void recordVideoByLongPressOnCamera() throws Exception {
        MapFragment map = loginJob2Map();
        centreOn(map, 14.84, 46.84);
        Activity main = map.requireActivity();
        map.getView().findViewById(R.id.bt_camera).performLongClick();

        // the camera app: records into the file the app offers, then reports success
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // 50 * 1024 * 1024 = 52,428,800 bytes, compared as a long. The default 0 makes a missing
        // extra fail the check.
        assertEquals(50 * 1024 * 1024L, camera.intent.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output must be the app's own file provider URI, which lets the test write the clip
        // through the content resolver below.
        assertEquals(JVideoFileProvider.AUTHORITY, out.getAuthority());
        VideoEditDialog edit = clipPlacedOnTheMap(map, main, camera, out);
        JSpinner category = edit.getView().findViewById(R.id.sp_category);
        ((ActionMenuView) category.findViewById(R.id.actionMenuRight)).getMenu().performIdentifierAction(R.id.action_add, 0);
        AlertDialog add = (AlertDialog) latestDialog();
        ((JEditText) add.findViewById(R.id.myEditText)).setText("Rohrbruch");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back closes the form. gone waits until it has left before the sync reads the server.
        edit.getDialog().onBackPressed();
        gone(map, VideoEditDialog.class);

        JSONObject server = null;
        // The server record is picked by the category created in this test, not by UUID.
        for (JSONObject o : sync("videos")) if (o.getString("video_category").equals("Rohrbruch")) server = o;
        // No job was opened before recording, so the video lands on "global_job".
        assertEquals("global_job", server.getString("video_job_uuid"));
        assertAt(server.getString("video_point"), 14.8402, 46.8393);
        assertArrayEquals(CLIP, BackendServer.file(PROJECT + "/" + server.getString("video_filename")));
    }

    @Test
    public void clipGoneBeforeSavingIsReportedAndNothingIsSaved() throws Exception {
        MapFragment map = loginJob2Map();
        centreOn(map, 14.84, 46.84);
        Activity main = map.requireActivity();
        map.getView().findViewById(R.id.bt_camera).performLongClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        VideoEditDialog edit = clipPlacedOnTheMap(map, main, camera, out);
        pick(edit.getView().findViewById(R.id.sp_category), "Leck");

        // the system clears the app's cache, where the clip waits, before the user saves
        main.getContentResolver().delete(out, null, null);
        ShadowToast.reset();
        edit.getDialog().onBackPressed();
        // The toast names the missing file by the URI's last path segment. The form stays added.
        assertTrue(DatasourceAuthJobsTest.toast().contains(out.getLastPathSegment()));
        assertTrue(edit.isAdded());
        // No new row may appear: every local video must be one of the two seeded ones.
        for (JVideo v : J2MDbHelper.getInstance().getVideoList(0, "", null, null, null)) assertTrue(v.getUuid(), v.getUuid().equals(LEAK) || v.getUuid().equals(ROAD));
    }

    @Test
    public void videoListShowsTheOpenJobsVideosOnly() throws Exception {
        MapFragment map = loginJob2Map();
        drawer(map, 20);
        VideoListDialog all = dialog(map, VideoListDialog.class);
        list(all, 2);
        all.dismiss();

        openJob(map, "Beta Hydrant");
        drawer(map, 20);
        VideoListDialog ofJob = dialog(map, VideoListDialog.class);
        RecyclerView rv = list(ofJob, 1);
        assertTrue(text(row(rv, 0), R.id.tv_category).startsWith("Leck"));
    }

    @Test
    public void videoInfoSharesTheClip() throws Exception {
        MapFragment map = loginJob2Map();
        drawer(map, 20);
        RecyclerView rv = list(dialog(map, VideoListDialog.class), 2);
        rowWith(rv, R.id.tv_category, "Strasse").findViewById(R.id.cv_item).performClick();
        VideoInfoDialog info = info(map, VideoInfoDialog.class);
        menu(info, R.id.action_share);

        Activity main = map.requireActivity();
        Intent[] started = new Intent[1];
        // Sharing starts its activity later, so this polls for up to 30 s. The one-element array
        // carries the intent out of the lambda.
        AppHost.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null, 30000);
        // The started intent wraps the actual SEND intent in EXTRA_INTENT, as a chooser does.
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        try (InputStream in = main.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(CLIP, in.readAllBytes());
        }
    }

    /** The camera app records the clip into the offered file and reports success; the clip is placed at 14.8402/46.8393 and its form shows. */
    private static VideoEditDialog clipPlacedOnTheMap(MapFragment map, Activity main, ShadowActivity.IntentForResult camera, Uri out) throws Exception {
        // try-with-resources closes the stream before the result is delivered, so the clip is
        // complete when the app reads it.
        try (OutputStream o = main.getContentResolver().openOutputStream(out)) {
            o.write(CLIP);
        }
        // RESULT_OK is delivered with no data intent, since the clip is already in the offered
        // file. idle() then runs the queued work.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        editAction(map, R.id.action_add_geometry);
        // These coordinates are the ones the recording test later finds in video_point.
        tap(map, 14.8402, 46.8393);
        editAction(map, R.id.action_done);
        VideoEditDialog edit = dialog(map, VideoEditDialog.class);
        // Waits up to 20 s until the form's action menu shows, so callers can use the form at
        // once.
        AppHost.waitFor(() -> edit.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        return edit;
    }
}
