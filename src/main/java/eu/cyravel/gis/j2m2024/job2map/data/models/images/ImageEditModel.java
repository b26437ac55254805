/*
 * View model behind the image edit screen: it prepares picklists and flags for one JEditElement
 * that stands for an image record, then writes that record back. The caller must set the element
 * with setEditElement before loadData or saveImage, because both read it without a null check.
 * loadData runs on its own thread, fills the job, task, category and level lists and posts
 * loadingFinished. saveImage runs on the application thread handler, copies and tags the file of a
 * new image or stamps an edited one, replaces the database row, builds editedContainer and posts
 * savingFinished. Observers should read the getters only after the matching LiveData turns true.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.images;

import android.net.Uri;
import android.util.Pair;

import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;

import com.carto.core.MapPos;
import com.carto.core.StringVariantMap;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.WKTGeometryWriter;
import com.carto.projections.EPSG3857;
import com.carto.vectorelements.Marker;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JExifInterface;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.SyncHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ImageEditModel extends JViewModel {
    /**
     * The image record being edited; its map holds the image_* columns that both background
     * methods read and write.
     */
    private JEditElement editElement;
    /**
     * Built by saveImage after a database write from the freshly reloaded image plus its job and
     * task; stays null when nothing was written.
     */
    private JComponentContainer editedContainer;
    /**
     * Filled by loadData and again by saveImage; both stay null for the "global_job" job, and
     * jTask also stays null when the task uuid is empty.
     */
    private JJob jJob;
    private JTask jTask;
    private List<JSpinnerItem<String>> categoryList;
    private List<JSpinnerItem<Integer>> levelList;
    /**
     * Set true by loadData for new images, and settable by the view through hasZoomed(boolean).
     */
    private boolean hasZoomed = false;
    /**
     * Decides whether the image info is handled as JSON; loadData works it out from the layer, the
     * field list and the stored info string.
     */
    private boolean useJsonInfo = false;

    /**
     * Both flags start false and are posted true from a background thread, so observers receive
     * the change on the main thread.
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> savingFinished = new MutableLiveData<>(false);



    public JEditElement getEditElement() {
        return editElement;
    }

    public void setEditElement(JEditElement element) {
        this.editElement = element;
    }

    public void loadData() {
        // The work runs on a new thread handed to startThread, and loadingFinished is posted only
        // at the very end, so all lists and flags are complete when observers react.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                StringVariantMap map = editElement.getMap();

                String jobUuid = map.get("image_job_uuid").getString();
                // Records in the "global_job" bucket have no job or task to look up; otherwise the
                // task is fetched only when a task uuid is present.
                if (!jobUuid.equals("global_job")) {
                    jJob = J2MDbHelper.getInstance().getJob(jobUuid);
                    String taskUuid = map.get("image_task_uuid").getString();
                    if (!taskUuid.isEmpty()) jTask = J2MDbHelper.getInstance().getTask(taskUuid);
                }

                categoryList = J2MDbHelper.getInstance().getImageCategoryPicklist();
                levelList = new ArrayList<>();
                // Levels run from 13 down to -13, 27 entries, each labelled with its own number,
                // e.g. label "-2" with value -2.
                for (int i = 13;i>-14;i--)
                    levelList.add(new JSpinnerItem<>(String.valueOf(i), i));

                boolean fieldListEmpty = editElement.getMapLayer().getFieldList().isEmpty();

                // prepareInputLists is only called when the layer defines at least one field.
                if (!fieldListEmpty)
                    editElement.prepareInputLists();

                // For a new image the JSON mode needs both a JSON layer and at least one field; an
                // existing image only needs the JSON layer.
                if (editElement.isNew()) {
                    hasZoomed = true;
                    if (editElement.getMapLayer().useJsonInfo() && !fieldListEmpty)
                        useJsonInfo = true;
                }
                else if (editElement.getMapLayer().useJsonInfo()) {
                    String imageInfo = StringVariantMapHelper.getString(map, "image_info","");
                    useJsonInfo = true;
                    // An empty image_info keeps the JSON mode on; a non-empty one that does not
                    // parse as a JSON object switches it off. The parsed object serves only as a
                    // format check.
                    if (!imageInfo.isEmpty()) {
                        try {
                            JSONObject o = new JSONObject(imageInfo);
                        } catch (Exception ex) {
                            useJsonInfo = false;
                        }
                    }

                }
                loadingFinished.postValue(true);
            }
        });
        startThread(t);
    }

    public boolean hasZoomed() {
        return hasZoomed;
    }

    public void hasZoomed(boolean hasZoomed) {
        this.hasZoomed = hasZoomed;
    }

    /**
     * Runs on the application thread handler. savingFinished is posted even when nothing was
     * written, but not when the new image file could not be copied or tagged.
     */
    public void saveImage() {
        JApplication.instance.getThreadHandler().post(new Runnable()
        {
            @Override
            public void run() {
                List<String> primaryKey = new ArrayList<>();
                primaryKey.add("image_point");
                JUser user = JWorkspace.getInstance().getJUser();

                // Marker rotation in degrees; it stays 0 when the geometry did not change, and the
                // EXIF direction below then gets "0.0".
                float d = 0f;

                // The geometry is written as WKT from the first vector element, which is then cast
                // to Marker, so that element must be a Marker. The stored rotation is mirrored: a
                // marker rotation of 90 is saved as "270.0".
                if (editElement.hasGeometryChanged()) {
                    WKTGeometryWriter writer = new WKTGeometryWriter();
                    String point = writer.writeGeometry(editElement.getElements().get(0).getGeometry());
                    editElement.setAttribute("image_point", point);
                    Marker m = (Marker) editElement.getElements().get(0);
                    d = m.getRotation();
                    editElement.setAttribute("image_rotation", String.valueOf(360-d));
                }

                if (editElement.isNew()) {
                    // New images are copied into the app's private files directory under images/,
                    // keeping the source file name; the copy is what gets linked and tagged.
                    File path =  new File(JApplication.instance.getFilesDir().getAbsolutePath() + "/images/");
                    if (!path.exists()) //noinspection ResultOfMethodCallIgnored
                        path.mkdirs();

                    File exifLinkFile = new File(path,editElement.getFile().getName());
                    // If copying or tagging throws, the error is shown as a toast and nothing is
                    // saved, so the dialog stays open.
                    try {
                        JFileHelper.copy(editElement.getFile(), exifLinkFile, true);
                        // The stored link is a content URI from the app's FileProvider authority,
                        // not a file path.
                        Uri uri = FileProvider.getUriForFile(JApplication.instance, JFileProvider.AUTHORITY, exifLinkFile);

                        editElement.setAttribute("image_link",uri.toString());

                        PointGeometry geometry = (PointGeometry) editElement.getElements().get(0).getGeometry();
                        // The point is held in EPSG:3857 and converted to WGS84 longitude and
                        // latitude for the GPS tags. image_uuid must be present in the map, while
                        // UserComment is only written when an image_info key exists.
                        MapPos test = new EPSG3857().toWgs84(geometry.getPos());
                        JExifInterface jei = new JExifInterface(exifLinkFile.getAbsolutePath());
                        jei.setAttribute("GPSLongitude", String.valueOf(test.getX()));
                        jei.setAttribute("GPSLatitude",String.valueOf(test.getY()));
                        jei.setAttribute("GPSImgDirection",String.valueOf(d));
                        jei.setAttribute("ImageUniqueID", editElement.getMap().get("image_uuid").getString());
                        if (editElement.getMap().has_key("image_info"))
                            jei.setAttribute("UserComment", editElement.getMap().get("image_info").getString());
                        jei.setAttribute("ImageDescription", user.getCurrentProjectName());
                        jei.setAttribute("Artist", user.getEmail());

                        jei.saveAttributes();

                    } catch (Exception e) {
                        toastMessage.postValue(new Pair<>(e.getLocalizedMessage(), true));
                        return;
                    }

                    // Remembers the chosen category and level on the layer; image_level must hold
                    // an integer string, since parseInt runs outside the try block.
                    editElement.getMapLayer().setLastUsedCategory(editElement.getMap().get("image_category").getString());
                    editElement.getMapLayer().setLastUsedLevel(Integer.parseInt(editElement.getMap().get("image_level").getString()));
                }
                else if (editElement.hasChanges()) {
                    editElement.setUpdateRequired(true);
                    editElement.setAttribute("image_updated_by", user.getEmail());
                    editElement.setAttribute("image_updated_date", JDataTypeHelper.getCurrentDate());

                    // A sync status of "1" is kept as is; any other value becomes "3".
                    if (!editElement.getMap().get("image_sync_status").getString().equals("1"))
                        editElement.setAttribute("image_sync_status", "3");
                    editElement.removeUnwantedVariants("image_");
                }

                // The row is replaced and re-read only when the element reports that an update is
                // required; the reloaded JImage, job and task then form editedContainer, and a
                // data sync for the current project is started.
                if (editElement.isUpdateRequired()) {
                    J2MDbHelper.getInstance().replace("images",editElement.getMap(),primaryKey, "image_uuid");
                    StringVariantMap map = editElement.getMap();
                    JImage image = J2MDbHelper.getInstance().getImage(map.get("image_uuid").getString());
                    String jobUuid = map.get("image_job_uuid").getString();
                    if (!jobUuid.equals("global_job")) {
                        jJob = J2MDbHelper.getInstance().getJob(jobUuid);
                        String taskUuid = map.get("image_task_uuid").getString();
                        if (!taskUuid.isEmpty()) jTask = J2MDbHelper.getInstance().getTask(taskUuid);
                    }
                    editedContainer = new JComponentContainer("IMG", image, jJob, jTask, editElement.isNew());
                    SyncHelper.startDataSync(user.getCurrentProjectName());
                }
                // Posted whether or not a row was written, so this flag alone does not show that
                // something was saved.
                savingFinished.postValue(true);
            }
        });
    }

    public JComponentContainer getEditedContainer() {
        return editedContainer;
    }

    public JJob getjJob() {
        return jJob;
    }

    public JTask getjTask() {
        return jTask;
    }

    public List<JSpinnerItem<String>> getCategoryList() {
        return categoryList;
    }

    public List<JSpinnerItem<Integer>> getLevelList() {
        return levelList;
    }

    public boolean isUseJsonInfo() {
        return useJsonInfo;
    }
}
