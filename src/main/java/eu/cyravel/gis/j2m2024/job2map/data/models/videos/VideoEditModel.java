/*
 * Backs the video edit screen for the JEditElement given to setEditElement, which must be set
 * before loadData or saveVideo is called. loadData runs on its own thread started through
 * startThread. It gathers the job, task, category and level lists and the zoom and JSON flags,
 * then posts true to loadingFinished. saveVideo runs on the application's thread handler. It
 * writes geometry, file links and audit fields into the element's map, replaces the row in the
 * videos table, builds editedContainer and starts a data sync, then posts true to savingFinished.
 * The getters return null or stale values until the matching signal has arrived.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.videos;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Pair;

import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;

import com.carto.core.StringVariantMap;
import com.carto.geometry.WKTGeometryWriter;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JVideoFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.SyncHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VideoEditModel extends JViewModel {

    /**
     * jJob and jTask stay null when the job uuid is "global_job", and jTask also stays null when
     * the task uuid is empty. saveVideo reloads both after a write.
     */
    private JJob jJob ;
    private JTask jTask ;
    private JEditElement editElement ;
    private List<JSpinnerItem<String>>   categoryList ;
    private List<JSpinnerItem<Integer>>   levelList ;
    /**
     * Set only when saveVideo has written the element. It stays null if nothing was saved.
     */
    private JComponentContainer editedContainer ;
    /**
     * loadData sets this to true for new elements. For existing elements it changes only through
     * the setter below.
     */
    private boolean hasZoomed ;
    private boolean useJsonInfo = false ;

    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false) ;
    public MutableLiveData<Boolean> savingFinished = new MutableLiveData<>(false) ;

    public boolean hasZoomed() {
        return hasZoomed;
    }
    public void hasZoomed(boolean hasZoomed) {
        this.hasZoomed = hasZoomed;
    }
    public JEditElement getEditElement() {
        return editElement;
    }
    public void setEditElement(JEditElement editElement) {
        this.editElement = editElement;
    }

    public void loadData () {
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                // The map must contain video_job_uuid and video_task_uuid, since
                // get(...).getString() is called on both without a fallback.
                StringVariantMap map = editElement.getMap() ;
                String jobUuid = map.get( "video_job_uuid" ).getString() ;
                if (!jobUuid.equals("global_job")) {
                    jJob = J2MDbHelper.getInstance().getJob(jobUuid);
                    String taskUuid = map.get("video_task_uuid").getString();
                    if (!taskUuid.isEmpty()) jTask = J2MDbHelper.getInstance().getTask(taskUuid);
                }
                categoryList = J2MDbHelper.getInstance().getVideoCategoryPicklist() ;
                levelList = new ArrayList<>() ;
                // Builds 27 items, from 13 down to -13, each labelled with its own value as text.
                for (int i = 13 ; i > -14; i-- ) {
                    levelList.add( new JSpinnerItem<>( String.valueOf( i ), i ) ) ;
                }
                // hasFreeFields is true when the layer has no fields, so input lists are prepared
                // only for a layer that has fields.
                boolean hasFreeFields =  editElement.getMapLayer().getFieldList().isEmpty() ;
                if ( !hasFreeFields ) editElement.prepareInputLists() ;
                if (editElement.isNew() ) {
                    hasZoomed = true ;
                    // A new element uses JSON info only when the layer asks for it and the layer
                    // has fields.
                    if ( editElement.getMapLayer().useJsonInfo() && !hasFreeFields ) {
                        useJsonInfo = true ;
                    }
                } else {
                    // For an existing element on a JSON layer the flag starts true. It falls back
                    // to false only when the stored video_info is non-empty and fails to parse as
                    // a JSON object, so an empty info keeps it true.
                    if ( editElement.getMapLayer().useJsonInfo()) {
                        String info = StringVariantMapHelper.getString(map, "video_info", "");
                        useJsonInfo = true ;
                        if (!info.isEmpty()) {
                            try {
                                JSONObject obj = new JSONObject(info) ;
                            } catch (Exception e ) {
                                useJsonInfo = false ;
                            }
                        }
                    }
                }
                loadingFinished.postValue( true ) ;
            }
        }) ;
        startThread (thread) ;
    }

    /**
     * Saves the element, runs the first sync, and posts savingFinished, even when nothing was
     * written, but not when the new video file could not be copied.
     */
    public void saveVideo() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Passed to replace as the list of geometry columns in the videos row.
                List<String> geometryColumns = new ArrayList<>() ;
                geometryColumns.add( "video_point" ) ;
                JUser user = JWorkspace.getInstance().getJUser();
                // Only a changed geometry is rewritten. The first element's geometry is stored in
                // video_point as WKT text.
                if ( editElement.hasGeometryChanged() ) {
                    WKTGeometryWriter wktGeometryWriter = new WKTGeometryWriter();
                    String wkt = wktGeometryWriter.writeGeometry(editElement.getElements().get(0).getGeometry());
                    editElement.setAttribute("video_point", wkt);
                }
                if ( editElement.isNew() ) {
                    // The files directory's videos folder is created on the first save of a new
                    // video.
                    File dir = new File(JApplication.instance.getFilesDir().getAbsolutePath() + "/videos/")  ;
                    if (!dir.exists()) {
                        dir.mkdirs() ;
                    }
                    File targetFile = new File(dir, editElement.getFile().getName() ) ;
                    try {
                        JFileHelper.copy(editElement.getFile(), targetFile, true);
                        // The stored video_link is a content Uri from the app's FileProvider for
                        // the copied file, not a file path.
                        Uri uri = FileProvider.getUriForFile(JApplication.instance, JVideoFileProvider.AUTHORITY, targetFile );
                        editElement.setAttribute("video_link", uri.toString() );
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail( targetFile.getAbsolutePath(), 2);
                        // "clip.mp4" gives "thumb_clip.jpg". A name without ".mp4", such as
                        // "clip.mov", keeps its extension and becomes "thumb_clip.mov".
                        String name = "thumb_" + targetFile.getName().replace(".mp4", ".jpg")  ;
                        File thumbFile = new File(dir, name ) ;
                        OutputStream outputStream = new FileOutputStream(thumbFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , outputStream) ;
                        outputStream.flush();
                        outputStream.close();
                    } catch (Exception e) {
                        // A video that could not be copied has no link: the error is shown as a
                        // toast and nothing is saved. A missing thumbnail does not stop the save.
                        if (!editElement.getMap().has_key("video_link")) {
                            toastMessage.postValue(new Pair<>(e.getLocalizedMessage(), true));
                            return;
                        }
                    }
                    // The category and level are remembered on the layer as last used. video_level
                    // must hold an integer string, because parseInt is applied to it.
                    editElement.getMapLayer().setLastUsedCategory( editElement.getMap().get("video_category" ).getString() );
                    editElement.getMapLayer().setLastUsedLevel( Integer.parseInt( editElement.getMap().get("video_level" ).getString() ));
                } else {
                    // An unchanged existing element is left as it is, so the write below is
                    // skipped unless its update flag was already set.
                    if ( editElement.hasChanges() ) {
                        editElement.setUpdateRequired(true) ;
                        editElement.setAttribute( "video_updated_by" , user.getEmail()) ;
                        editElement.setAttribute( "video_updated_date", JDataTypeHelper.getCurrentDate())  ;
                        // A sync status of "1" is kept, and any other value becomes "3".
                        if ( !editElement.getMap().get("video_sync_status").getString().equals("1") ) {
                            editElement.setAttribute("video_sync_status", "3");
                        }
                        // Called with the column prefix after all attributes are set and before
                        // the row is written.
                        editElement.removeUnwantedVariants( "video_") ;
                    }
                }
                if ( editElement.isUpdateRequired() ) {
                    // The row is matched on video_uuid and replaced with the element's full
                    // attribute map.
                    J2MDbHelper.getInstance().replace("videos", editElement.getMap(), geometryColumns, "video_uuid");

                    StringVariantMap map = editElement.getMap();
                    // The video is read back from the database, so the container holds the stored
                    // row. The job and task are re-resolved just as loadData does.
                    JVideo video = J2MDbHelper.getInstance().getVideo(map.get("video_uuid").getString() );
                    String jobUuid = map.get( "video_job_uuid" ).getString() ;
                    if (!jobUuid.equals("global_job")) {
                        jJob = J2MDbHelper.getInstance().getJob(jobUuid);
                        String taskUuid = map.get("video_task_uuid").getString();
                        if (!taskUuid.isEmpty()) jTask = J2MDbHelper.getInstance().getTask(taskUuid);
                    }
                    editedContainer = new JComponentContainer("VID", video, jJob, jTask, editElement.isNew()  );

                    // Start sync
                    SyncHelper.startDataSync( user.getCurrentProjectName() ) ;
                }
                // Posted whether or not a write took place. Only the failed-copy return above
                // skips it.
                savingFinished.postValue( true ) ;
            }
        });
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

    public JComponentContainer getEditedContainer() {
        return editedContainer;
    }

    public boolean isUseJsonInfo() {
        return useJsonInfo;
    }
}
