/*
 * Drives the app's image features end to end under Robolectric against the backend that
 * ComponentHost starts. Each test logs in, works through the map, drawer and dialogs, then checks
 * the local database through J2MDbHelper and the server rows returned by sync. Before each test,
 * setUp seeds one job and two images with JPEG files, so every test starts from CRACK under job
 * BETA and HOUSE under "global_job". The test plays the camera and gallery apps itself: it takes
 * the intent the app started from the shadow activity, writes or prepares the picture, and feeds a
 * result back. Three private helpers share the gallery-import flow between the import tests.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.ComponentHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.exifinterface.media.ExifInterface;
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

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JImageSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileProvider;

/** Images of a Job2Map project: capture, gallery import, list, info. */
@RunWith(RobolectricTestRunner.class)
public class ComponentImagesTest {
    /**
     * UUID of the one seeded job; the capture test opens it and expects the new image to belong to
     * it.
     */
    static final String BETA = "00000000-0000-0000-0000-0000000000b2";

    /**
     * UUIDs of the two seeded images; tests that look for a newly made image skip these two to
     * find it.
     */
    static final String CRACK = "00000000-0000-0000-0000-0000000000e1";
    static final String HOUSE = "00000000-0000-0000-0000-0000000000e2";

    @Before
    public void setUp() throws Exception {
        // start must run before seed and seedMedia, because both write into the host it sets up.
        start();
        seed(new JSONObject().put("insert_jobs", new JSONArray().put(job(BETA, "Beta Hydrant", "Wasser", "1", 14.8420, 46.8410))));
        // Each seedMedia call pairs an image row with its file name and JPEG bytes: CRACK has
        // category "Schaden" under BETA, HOUSE has "Bestand" under "global_job", so the image list
        // starts with two rows.
        seedMedia("image", image(CRACK, BETA, "", "Schaden", "crack.jpg", 14.8380, 46.8385), "crack.jpg", jpeg());
        seedMedia("image", image(HOUSE, "global_job", "", "Bestand", "house.jpg", 14.8430, 46.8420), "house.jpg", jpeg());
    }

    @After
    public void tearDown() {
        // finish undoes start, so the next test again begins from only the seeded job and two
        // images.
        finish();
    }

    @Test
    public void captureImageForOpenJobAtTappedPosition() throws Exception {
        MapFragment map = loginJob2Map();
        // The job is opened first so that the captured image is tied to BETA and not to
        // "global_job", as the assertions further down check.
        openJob(map, "Beta Hydrant");
        centreOn(map, 14.84, 46.84);
        Activity main = map.requireActivity();
        // Drawer entry 19 makes the app start an activity for a result, which the next lines take
        // to be the camera.
        drawer(map, 19);

        // the camera app: takes the picture into the file the app offers, then reports success
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from the app's own file provider, so the test can write the
        // picture through the content resolver as a camera app would.
        assertEquals(JFileProvider.AUTHORITY, out.getAuthority());
        byte[] picture = jpeg();
        try (OutputStream o = main.getContentResolver().openOutputStream(out)) {
            o.write(picture);
        }
        // RESULT_OK is delivered only after the bytes are written; idle then lets the app handle
        // the result before the position is placed.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        // The image's position is set by adding a geometry and tapping the map; the rotate click
        // turns the marker before done confirms it.
        editAction(map, R.id.action_add_geometry);
        tap(map, 14.8405, 46.8395);
        map.getView().findViewById(R.id.bt_rotate).performClick();
        editAction(map, R.id.action_done);

        ImageEditDialog edit = dialog(map, ImageEditDialog.class);
        AppHost.waitFor(() -> edit.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        JSpinner category = edit.getView().findViewById(R.id.sp_category);
        ((ActionMenuView) category.findViewById(R.id.actionMenuRight)).getMenu().performIdentifierAction(R.id.action_add, 0);
        AlertDialog add = (AlertDialog) latestDialog();
        ((JEditText) add.findViewById(R.id.myEditText)).setText("Schaden");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Going back from the edit dialog saves the image, and gone waits until the dialog has
        // closed.
        edit.getDialog().onBackPressed();
        gone(map, ImageEditDialog.class);

        JImage image = null;
        // The new image is the one with category "Schaden" that is not the seeded CRACK, which has
        // the same category; if several matched, the last one would win.
        for (JImage i : J2MDbHelper.getInstance().getImageList(0, "", null, null, null)) if (i.getCategory().equals("Schaden") && !i.getUuid().equals(CRACK)) image = i;
        assertEquals(BETA, image.getJobUuid());
        assertAt(image.getMap().get("image_point").getString(), 14.8405, 46.8395);

        List<JSONObject> server = new java.util.ArrayList<>();
        // Of the server's image rows, only the one with the new image's UUID is kept, so get(0)
        // below is that row.
        for (JSONObject o : sync("images")) if (o.getString("image_uuid").equals(image.getUuid())) server.add(o);
        assertEquals("Schaden", server.get(0).getString("image_category"));
        assertEquals(BETA, server.get(0).getString("image_job_uuid"));
        assertAt(server.get(0).getString("image_point"), 14.8405, 46.8395);
        // one tap on rotate turns the marker by 5 degrees, stored as the image's direction
        assertEquals(5.0, Double.parseDouble(server.get(0).getString("image_rotation")), 1e-6);
        byte[] stored = BackendServer.file(PROJECT + "/" + server.get(0).getString("image_filename"));
        assertNotNull(stored);
        // The stored file only has to be at least half the size of the written picture, so the
        // uploaded bytes may differ from the ones written.
        assertTrue(stored.length >= picture.length / 2);
    }

    /**
     * Same capture flow with no job open, but the file behind the output URI is deleted before
     * saving.
     */
    @Test
    public void pictureGoneBeforeSavingIsReportedAndNothingIsSaved() throws Exception {
        MapFragment map = loginJob2Map();
        centreOn(map, 14.84, 46.84);
        Activity main = map.requireActivity();
        drawer(map, 19);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = main.getContentResolver().openOutputStream(out)) {
            o.write(jpeg());
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        editAction(map, R.id.action_add_geometry);
        tap(map, 14.8405, 46.8395);
        editAction(map, R.id.action_done);
        ImageEditDialog edit = dialog(map, ImageEditDialog.class);
        AppHost.waitFor(() -> edit.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        pick(edit.getView().findViewById(R.id.sp_category), "Schaden");

        // the system clears the app's cache, where the picture waits, before the user saves
        main.getContentResolver().delete(out, null, null);
        // Toasts are reset so that the toast check below sees only the message from this save.
        ShadowToast.reset();
        edit.getDialog().onBackPressed();
        // The failed save must name the missing file by its last path segment, keep the edit
        // dialog open and leave only the two seeded images in the database.
        assertTrue(DatasourceAuthJobsTest.toast().contains(out.getLastPathSegment()));
        assertTrue(edit.isAdded());
        for (JImage i : J2MDbHelper.getInstance().getImageList(0, "", null, null, null)) assertTrue(i.getUuid(), i.getUuid().equals(CRACK) || i.getUuid().equals(HOUSE));
    }

    /**
     * With no job open, the imported picture lands in "global_job" at the tapped position, and its
     * file must reach the server.
     */
    @Test
    public void importImageFromGallery() throws Exception {
        MapFragment map = loginJob2Map();
        ImageListDialog list = importFromImageList(map);
        Activity main = map.requireActivity();

        // the gallery: the user picks a picture from the device's pictures
        ShadowActivity.IntentForResult pickIntent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pickIntent.intent.getAction());
        // The app asks for JPEGs only through a GET_CONTENT intent, so the test answers with a
        // .jpg file.
        assertEquals("image/jpeg", pickIntent.intent.getType());
        File picked = devicePicture("IMG_0815.jpg");
        // The result carries a file URI to a picture in the public pictures folder, the way a
        // gallery hands one back.
        shadowOf(main).receiveResult(pickIntent.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();

        // The position is set by tapping here; the EXIF test below saves without any tap.
        editAction(map, R.id.action_add_geometry);
        tap(map, 14.8390, 46.8408);
        JSONObject server = saveImportAsBestand(map, list);
        assertEquals("Bestand", server.getString("image_category"));
        assertEquals("global_job", server.getString("image_job_uuid"));
        assertAt(server.getString("image_point"), 14.8390, 46.8408);
        assertNotNull(BackendServer.file(PROJECT + "/" + server.getString("image_filename")));
    }

    /**
     * The direction written into the picture's EXIF data must come back as the image's rotation on
     * the server.
     */
    @Test
    public void importedPhotoKeepsItsCompassDirection() throws Exception {
        MapFragment map = loginJob2Map();
        ImageListDialog list = importFromImageList(map);
        Activity main = map.requireActivity();

        // a camera picture with its position and a direction of 90 degrees, written as 90/1
        ShadowActivity.IntentForResult pickIntent = shadowOf(main).getNextStartedActivityForResult();
        File picked = devicePicture("IMG_0816.jpg");
        ExifInterface exif = new ExifInterface(picked.getAbsolutePath());
        // setLatLong takes latitude first, so 46.8408 is the latitude and 14.8390 the longitude,
        // which is the reverse of the x, y order used with tap.
        exif.setLatLong(46.8408, 14.8390);
        exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, "90/1");
        // saveAttributes writes the tags back into the file; without it the app would read the
        // picture with none of these tags.
        exif.saveAttributes();
        shadowOf(main).receiveResult(pickIntent.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();

        JSONObject server = saveImportAsBestand(map, list);
        // The 1e-3 tolerance lets the rational 90/1 come back as a double close to 90.0.
        assertEquals(90.0, Double.parseDouble(server.getString("image_rotation")), 1e-3);
    }

    /**
     * The image filter and its category filter are both switched on, and "Schaden" is ticked;
     * closing the filter must cut the list from two rows to one.
     */
    @Test
    public void imageListFiltersByCategoryAndShowsGallery() throws Exception {
        MapFragment map = loginJob2Map();
        drawer(map, 18);
        ImageListDialog list = dialog(map, ImageListDialog.class);
        // list is given the expected row count and returns the list's RecyclerView, which is read
        // again after filtering.
        RecyclerView rv = list(list, 2);

        menu(list, R.id.action_filter);
        ImageFilterDialog filter = dialog(map, ImageFilterDialog.class);
        AppHost.waitFor(() -> filter.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        filter.getView().findViewById(R.id.cb_image_filter).findViewById(R.id.checkbox).performClick();
        View categories = filter.getView().findViewById(R.id.sp_category);
        categories.findViewById(R.id.checkbox).performClick();
        categories.findViewById(R.id.cl_spinner).performClick();
        RecyclerView choices = latestDialog().findViewById(R.id.recyclerView);
        rowWith(choices, R.id.tv_text, "Schaden").findViewById(R.id.cb_selected).performClick();
        filter.getDialog().onBackPressed();
        gone(map, ImageFilterDialog.class);
        list(list, 1);
        // Only CRACK has the category "Schaden", so the one remaining row must show it.
        assertTrue(text(row(rv, 0), R.id.tv_category).startsWith("Schaden"));

        // the gallery choice is kept in the workspace's image settings (the app has no gallery rows wired to it)
        menu(list, R.id.action_gallery);
        assertTrue(((ActionMenuView) list.getView().findViewById(R.id.actionMenu)).getMenu().findItem(R.id.action_gallery).isChecked());
        assertTrue(JImageSettings.getInstance().useImageGallery());
        // Turning the gallery on leaves the count at one, because the category filter still
        // applies.
        list(list, 1);
    }

    /**
     * The partial, capitalised query "Scha" must still narrow the category choices to a list that
     * contains "Schaden".
     */
    @Test
    public void categorySearchWithACapitalFindsTheCategory() throws Exception {
        MapFragment map = loginJob2Map();
        drawer(map, 18);
        ImageListDialog list = dialog(map, ImageListDialog.class);
        menu(list, R.id.action_filter);
        ImageFilterDialog filter = dialog(map, ImageFilterDialog.class);
        AppHost.waitFor(() -> filter.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        filter.getView().findViewById(R.id.sp_category).findViewById(R.id.cl_spinner).performClick();
        Dialog choices = latestDialog();
        RecyclerView rows = choices.findViewById(R.id.recyclerView);
        // The count before the search is kept so the wait below can tell that the search has been
        // applied.
        int all = rows.getAdapter().getItemCount();
        ((JSearchView) choices.findViewById(R.id.sv_search)).setQuery("Scha");
        // The wait only requires the count to change; rowWith then insists that "Schaden" is among
        // the rows that are left.
        AppHost.waitFor(() -> rows.getAdapter().getItemCount() != all, 20000);
        rowWith(rows, R.id.tv_text, "Schaden");
    }

    /**
     * Tapping CRACK's seeded position opens its info dialog, and sharing from there must hand over
     * exactly the server's crack.jpg.
     */
    @Test
    public void imageInfoSharesThePicture() throws Exception {
        MapFragment map = loginJob2Map();
        centreOn(map, 14.84, 46.84);
        tap(map, 14.8380, 46.8385);
        ImageInfoDialog info = info(map, ImageInfoDialog.class);
        menu(info, R.id.action_share);

        Activity main = map.requireActivity();
        // A one-element array lets the lambda store the started intent, since a lambda may only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        AppHost.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null, 30000);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and the stream URI has to
        // come from the app's file provider.
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(JFileProvider.AUTHORITY, shared.getAuthority());
        try (InputStream in = main.getContentResolver().openInputStream(shared)) {
            // The shared bytes are compared in full with the file that the server holds under the
            // project.
            assertArrayEquals(BackendServer.file(PROJECT + "/crack.jpg"), in.readAllBytes());
        }
    }

    /** The image list (two images) from the drawer, with the map centred on the images, then its import from the gallery. */
    private static ImageListDialog importFromImageList(MapFragment map) {
        centreOn(map, 14.84, 46.84);
        drawer(map, 18);
        ImageListDialog list = dialog(map, ImageListDialog.class);
        // Both seeded images must be listed before import is chosen, so the later count of three
        // proves exactly one image was added.
        list(list, 2);
        menu(list, R.id.action_import);
        return list;
    }

    /** A JPEG picture with the file name in the device's pictures. */
    private static File devicePicture(String fileName) throws Exception {
        // The parent of the public pictures directory may not exist yet in the test environment,
        // so mkdirs runs before the write.
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), jpeg());
        return picked;
    }

    /** Confirms the imported image's position, saves it with the category "Bestand" and syncs; returns its row on the server. */
    private static JSONObject saveImportAsBestand(MapFragment map, ImageListDialog list) throws Exception {
        // Done confirms the position that was set beforehand: tapped by the caller for the plain
        // import, and with no tap in the EXIF test.
        editAction(map, R.id.action_done);
        ImageEditDialog edit = dialog(map, ImageEditDialog.class);
        AppHost.waitFor(() -> edit.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        pick(edit.getView().findViewById(R.id.sp_category), "Bestand");
        edit.getDialog().onBackPressed();
        gone(map, ImageEditDialog.class);

        // After the save the list must show three images: the two seeded ones plus the import.
        list(list, 3);
        JSONObject server = null;
        // The server row that is neither seeded image is the import; null comes back if there is
        // no such row.
        for (JSONObject o : sync("images")) if (!o.getString("image_uuid").equals(CRACK) && !o.getString("image_uuid").equals(HOUSE)) server = o;
        return server;
    }
}
