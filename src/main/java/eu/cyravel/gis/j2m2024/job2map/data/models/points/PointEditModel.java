/*
 * Backs the point edit screen. loadData runs on a worker thread started by startThread: it reads
 * the point's job, task and category picklist, prepares the layer's field input lists, and decides
 * for each of the three info slots whether it is edited as JSON. It then posts loadingFinished.
 * savePoint runs on the application's thread handler: it writes changed geometry and audit
 * attributes, replaces the row in "points", rebuilds the edited container and starts a data sync,
 * then posts savingFinished. editElement must be set before either call, and the fields these
 * calls fill should only be read after the matching LiveData turns true.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.points;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.StringVariantMap;
import com.carto.geometry.WKTGeometryWriter;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.SyncHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PointEditModel extends JViewModel {

    private JComponentContainer editedContainer;
    private JEditElement editElement;
    private JJob jJob;
    private JTask jTask;
    private List<JSpinnerItem<String>> categoryList;


    /**
     * Each flag says whether info slot 1, 2 or 3 is handled as JSON. Each stays false until
     * loadData decides.
     */
    private boolean useJsonInfo=false;
    private boolean useJsonInfo2=false;
    private boolean useJsonInfo3=false;
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> savingFinished = new MutableLiveData<>(false);

    /**
     * loadData sets this to true for new elements; otherwise only the setter changes it.
     */
    private boolean hasZoomed = false;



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



    /**
     * Everything runs off the main thread, and observers learn the fields are ready only through
     * loadingFinished.
     */
    public void loadData(){


        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                StringVariantMap map = editElement.getMap();
                String jobUuid=map.get("point_job_uuid").getString();
                // A point whose job uuid is "global_job" has no job, so jJob and jTask keep their
                // previous values. An empty task uuid likewise leaves jTask unchanged.
                if (!jobUuid.equals("global_job")){
                    jJob = J2MDbHelper.getInstance().getJob(jobUuid);
                    String taskUuid=map.get("point_task_uuid").getString();
                    if (!taskUuid.isEmpty()) {
                        jTask=J2MDbHelper.getInstance().getTask(taskUuid);
                    }
                }


                categoryList = J2MDbHelper.getInstance().getPointCategoryPicklist();

                // The input lists are prepared only for non-empty field lists, and these three
                // booleans feed the new-element JSON decision below.
                boolean useList1 = !editElement.getMapLayer().getFieldList().isEmpty();
                boolean useList2 = !editElement.getMapLayer().getFieldList2().isEmpty();
                boolean useList3 = !editElement.getMapLayer().getFieldList3().isEmpty();

                if (useList1) {
                    editElement.prepareInputLists(editElement.getMapLayer().getFieldList());
                }
                if (useList2){
                    editElement.prepareInputLists(editElement.getMapLayer().getFieldList2());
                }
                if (useList3){
                    editElement.prepareInputLists(editElement.getMapLayer().getFieldList3());
                }


                // For a new element, a slot is JSON only if the layer enables it and the matching
                // field list is non-empty. For an existing element, the layer setting is enough,
                // but stored text that fails to parse turns the flag off. For example, a
                // point_info1 value of "abc" throws and gives false, while "" skips parsing and
                // stays true.
                if (editElement.isNew()) {
                    hasZoomed=true;
                    if (editElement.getMapLayer().useJsonInfo() && useList1) {
                        useJsonInfo=true;
                    }
                    if (editElement.getMapLayer().useJsonInfo2() && useList2) {
                        useJsonInfo2=true;
                    }
                    if (editElement.getMapLayer().useJsonInfo3() && useList3) {
                        useJsonInfo3=true;
                    }
                }else {
                    if (editElement.getMapLayer().useJsonInfo()  ) {
                        String jsonText = StringVariantMapHelper.getString(map, "point_info1","");
                        useJsonInfo=true;
                        if (!jsonText.isEmpty()) {
                            try {
                                // The parsed object is discarded, since the parse only validates
                                // the stored text.
                                new JSONObject(jsonText);
                            } catch (Exception e) {
                                useJsonInfo=false;
                            }
                        }
                    }

                    if (editElement.getMapLayer().useJsonInfo2()  ) {
                        String jsonText = StringVariantMapHelper.getString(map, "point_info2","");
                        useJsonInfo2=true;
                        if (!jsonText.isEmpty()) {
                            try {
                                new JSONObject(jsonText);
                            } catch (Exception e) {
                                useJsonInfo2=false;
                            }
                        }
                    }
                    if (editElement.getMapLayer().useJsonInfo3()  ) {
                        String jsonText = StringVariantMapHelper.getString(map, "point_info3","");
                        useJsonInfo3=true;
                        if (!jsonText.isEmpty()) {
                            try {
                                new JSONObject(jsonText);
                            } catch (Exception e) {
                                useJsonInfo3=false;
                            }
                        }
                    }
                }


                // postValue is used because this runs on a worker thread.
                loadingFinished.postValue(true);

            }
        }));

    }



    /**
     * Attributes are stamped on editElement first, then the map is persisted, so the database row
     * reflects the stamped values.
     */
    public void savePoint(){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The notNull list is passed to replace, with "point_point" named as the column
                // that must not be null.
                List<String> notNull = new ArrayList<>();
                notNull.add("point_point");

                JUser user = JWorkspace.getInstance().getJUser();

                if (editElement.hasGeometryChanged()){
                    WKTGeometryWriter writer = new WKTGeometryWriter();
                    // Only the geometry of the first element is serialized to WKT.
                    String wkt = writer.writeGeometry(editElement.getElements().get(0).getGeometry());
                    editElement.setAttribute("point_point",wkt);
                }

                // New elements skip the update stamping here, so they reach the write below only
                // if isUpdateRequired is already true.
                if (!editElement.isNew() && editElement.hasChanges()){
                    editElement.setUpdateRequired(true);
                    editElement.setAttribute("point_updated_by",user.getEmail());
                    editElement.setAttribute("point_updated_date",JDataTypeHelper.getCurrentDate());
                    // A sync status of "1" is left as it is, and any other value is overwritten
                    // with "3".
                    if (editElement.getMap().get("point_sync_status").getString().equals("1")){

                    }else {
                        editElement.setAttribute("point_sync_status","3");
                    }
                    // Attributes are pruned by the "point_" prefix before the map is written.
                    editElement.removeUnwantedVariants("point_");
                }

                if (editElement.isUpdateRequired()) {

                    // Replaces the row in "points" keyed by point_uuid.
                    J2MDbHelper.getInstance().replace("points",
                            editElement.getMap(),
                            notNull,
                            "point_uuid");

                    StringVariantMap map = editElement.getMap();

                    // The point is read back from the database so that the container holds the
                    // stored row, not the edit map.
                    JPoint jPoint = J2MDbHelper.getInstance().getPoint(map.get("point_uuid").getString());

                    String jobUuid=map.get("point_job_uuid").getString();
                    // Both fields are cleared first, so a point moved to "global_job" or to an
                    // empty task does not keep its old job or task.
                    jJob = null;
                    jTask = null;

                    if (!jobUuid.equals("global_job")){
                        jJob = J2MDbHelper.getInstance().getJob(jobUuid);
                        String taskUuid=map.get("point_task_uuid").getString();
                        if (!taskUuid.isEmpty()) {
                            jTask=J2MDbHelper.getInstance().getTask(taskUuid);
                        }
                    }

                    editedContainer=new JComponentContainer("PT",jPoint,jJob,jTask,editElement.isNew());

                    // The sync runs for the current user's project after each write.
                    SyncHelper.startDataSync(user.getCurrentProjectName());
                }

                // For new points, the layer and the category are remembered for the next quick
                // add.
                if (editElement.isNew())
                {
                    JMapSettings.getInstance().setLastQuickButtonLayer(editElement.getMapLayer().getUuid());
                    editElement.getMapLayer().setLastUsedCategory(editElement.getMap().get("point_category").getString());
                }

                // This is posted even when nothing was written.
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

    public boolean isUseJsonInfo() {
        return useJsonInfo;
    }

    public boolean isUseJsonInfo2() {
        return useJsonInfo2;
    }

    public boolean isUseJsonInfo3() {
        return useJsonInfo3;
    }

}
