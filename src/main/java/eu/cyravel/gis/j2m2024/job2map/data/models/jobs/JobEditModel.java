/*
 * A view model for creating or editing a single job. loadData runs on a worker thread started with
 * startThread: it fills the category, status and user pick lists, reads the job point layer and
 * decides whether the info field is shown as JSON, then posts loadingFinished. saveJob runs on the
 * application's thread handler: it writes the changed geometry as WKT attributes, stamps update
 * data, replaces the row in the "jobs" table, starts a sync and then posts savingFinished.
 * setEditElement must be called before either method, because both read editElement on their
 * worker threads.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.jobs;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.StringVariantMap;
import com.carto.geometry.WKTGeometryWriter;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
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

public class JobEditModel extends JViewModel {

    /**
     * The element being edited; loadData reads its attribute map and saveJob writes attributes and
     * flags back into it.
     */
    private JEditElement editElement;

    private List<JSpinnerItem<String>> categoryList;
    private List<JSpinnerItem<String>> statusList;
    private List<JSpinnerItem<String>> userList;

    private JMapLayer jobPointLayer;
    /**
     * Stays false unless loadData turns it on, so callers should read it only after
     * loadingFinished becomes true.
     */
    private boolean useJsonInfo = false;

    /**
     * Both flags are set with postValue from worker threads, so observers receive the change on
     * the main thread.
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> savingFinished = new MutableLiveData<>(false);
    /**
     * Stays null until a saveJob run finds isUpdateRequired true; getContainerToReturn returns
     * null before that.
     */
    private JComponentContainer editedContainer;
    /**
     * loadData sets this to true for a new element.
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
     * The three pick lists and jobPointLayer are null until this run completes and loadingFinished
     * is posted.
     */
    public void loadData() {

        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                StringVariantMap map = editElement.getMap();

                categoryList = J2MDbHelper.getInstance().getJobTopicPicklist();

                statusList = new ArrayList<>();
                statusList.add(new JSpinnerItem<>(getString(R.string.sp_i_closed_priority), "0"));
                statusList.add(new JSpinnerItem<>(getString(R.string.sp_i_open_priority), "1"));

                String mailAddress;

                // The user list is built around the job's stored responsible address; a job
                // without one falls back to the signed-in user's email.
                if(map.has_key("job_responsibility")) {
                    mailAddress = map.get("job_responsibility").getString();
                }
                else {
                    mailAddress = JWorkspace.getInstance().getJUser().getEmail();
                }

                userList = J2MDbHelper.getInstance().getUserList(mailAddress);

                jobPointLayer = JWorkspace.getInstance().getJobPointLayer();

                List<JField> fieldList = jobPointLayer.getFieldList();

                boolean isFieldListEmpty = fieldList.isEmpty();

                // Input lists are prepared only when the layer defines fields.
                if(!isFieldListEmpty) {
                    editElement.prepareInputLists(fieldList);
                }

                // A new element is marked as already zoomed, and it uses JSON info only when the
                // layer asks for it and has at least one field.
                if(editElement.isNew()) {
                    hasZoomed = true;

                    if(jobPointLayer.useJsonInfo() && !isFieldListEmpty)
                        useJsonInfo = true;
                }
                else {
                    // For an existing job, JSON info is on whenever the layer asks for it; empty
                    // job_info keeps it on, and non-empty job_info that JSONObject cannot parse
                    // turns it off.
                    if(jobPointLayer.useJsonInfo()) {
                        String jsonString = StringVariantMapHelper.getString(map,"job_info","");
                        useJsonInfo = true;

                        // Existing info that is not valid JSON disables the JSON view
                        if(!jsonString.isEmpty()) {
                            try {
                                new JSONObject(jsonString);
                            } catch (Exception e) {
                                useJsonInfo = false;
                            }
                        }
                    }
                }

                // Posted last, so an observer finds every list and flag already set.
                loadingFinished.postValue(true);

            }
        }));

    }

    public JComponentContainer getContainerToReturn() {
        return editedContainer;
    }

    /**
     * Geometry attributes are written first, so the later hasChanges check and the replace call
     * both see the new WKT values.
     */
    public void saveJob() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {

                // This list, with "job_uuid" as the key column, is handed to J2MDbHelper.replace.
                List<String> unwantedAttributes = new ArrayList<>();
                unwantedAttributes.add("job_point");
                unwantedAttributes.add("job_polygon");

                WKTGeometryWriter writer;
                String wktPoint;
                String wktPolygon;

                JUser jUser = JWorkspace.getInstance().getJUser();

                // Element 0 always gives job_point; job_polygon is element 1 only when there are
                // exactly two geometries, and an empty string otherwise.
                if(editElement.hasGeometryChanged()) {
                    writer = new WKTGeometryWriter();
                    wktPoint = writer.writeGeometry(editElement.getElements().get(0).getGeometry());
                    editElement.setAttribute("job_point",wktPoint);

                    if(editElement.getGeometryCount() == 2) {
                        writer = new WKTGeometryWriter();
                        wktPolygon = writer.writeGeometry(editElement.getElements().get(1).getGeometry());
                    }
                    else {
                        wktPolygon = "";
                    }

                    editElement.setAttribute("job_polygon",wktPolygon);
                }

                // Only an existing job with changes is stamped with the user's email and the
                // current date and marked as needing an update.
                if(!editElement.isNew()) {
                    if(editElement.hasChanges()) {
                        editElement.setUpdateRequired(true);
                        editElement.setAttribute("job_updated_by",jUser.getEmail());
                        editElement.setAttribute("job_updated_date", JDataTypeHelper.getCurrentDate());

                        // A sync status of "1" is kept; any other value becomes "3".
                        if(!editElement.getMap().get("job_sync_status").getString().equals("1")) {
                            editElement.setAttribute("job_sync_status", "3");
                        }

                        // Remove attributes //
                        editElement.removeUnwantedVariants("job_");
                    }
                }

                // For a new element this depends on whatever update flag the element already
                // carries, because the block above skips new elements.
                if(editElement.isUpdateRequired()) {
                    J2MDbHelper.getInstance().replace("jobs",editElement.getMap(),unwantedAttributes,"job_uuid");

                    // The job is read back from the database after the replace, so the returned
                    // container holds the stored row and not the in-memory map.
                    JJob j = J2MDbHelper.getInstance().getJob(editElement.getMap().get("job_uuid").getString());
                    editedContainer = new JComponentContainer("JPT",j,editElement.isNew());
                    SyncHelper.startDataSync(jUser.getCurrentProjectName());
                }

                // The layer of a newly created job is remembered in the map settings as the last
                // quick button layer.
                if(editElement.isNew()) {
                    JMapSettings.getInstance().setLastQuickButtonLayer(editElement.getMapLayer().getUuid());
                }

                // Posted after a save and also after a run that saves nothing.
                savingFinished.postValue(true);

            }
        });
    }

    public List<JSpinnerItem<String>> getCategoryList() {
        return categoryList;
    }

    public List<JSpinnerItem<String>> getStatusList() {
        return statusList;
    }

    public List<JSpinnerItem<String>> getUserList() {
        return userList;
    }

    public boolean isUseJsonInfo() {
        return useJsonInfo;
    }

    public JMapLayer getJobPointLayer() {
        return jobPointLayer;
    }
}
