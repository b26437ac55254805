/*
 * Keeps the list of meter exchanges for the year chosen in the settings and sorts it by the sort
 * field and order stored there. Initialisation runs on the app's background thread handler: it
 * creates the settings, builds the year and status pickers, posts onFirstLoaded and then loads the
 * list on the same thread. A load converts each server record into a StringVariantMap and puts the
 * same objects into both fullList and currentList. After each load or re-sort, onTauschLoaded
 * fires. Both lists are replaced on every load, so callers should fetch them again through the
 * getters rather than keep references.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AllTauschListModel extends JViewModel {

    /**
     * Turns true once the pickers are built, which happens before the list itself is requested.
     */
    public MutableLiveData<Boolean> onFirstLoaded = new MutableLiveData<>(false);

    /**
     * Carries the server result after a load, or a success with a null result after a re-sort.
     */
    public MutableLiveData<JResult> onTauschLoaded = new MutableLiveData<>();
    public MutableLiveData<JResult> onOrderChanged = new MutableLiveData<>();

    /**
     * Holds the same map objects as fullList; both are replaced by new lists on each load.
     */
    private List<StringVariantMap> currentList;
    private List<StringVariantMap> fullList = new ArrayList<>();
    /**
     * Null until init runs on the handler thread, so getJk5Settings can return null right after
     * construction.
     */
    private JK5Settings jk5Settings;
    private List<JSpinnerItem<Integer>> yearList = new ArrayList<>();
    private List<JSpinnerItem<Integer>> statusList = new ArrayList<>();

    public AllTauschListModel() {
        currentList = new ArrayList<>();

        init();
    }

    private void init(){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if(jk5Settings == null)
                    jk5Settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());


                // The first entry, -1, stands for records not in K5 and is followed by the current
                // year down to 2002, because the loop stops before 2001.
                yearList.add(new JSpinnerItem<>("Nicht in K5", -1));
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                for(int i = currentYear; i > 2001; i--){
                    yearList.add(new JSpinnerItem<>(String.valueOf(i), i));
                }

                // Status values are 0 for all, 1 for done and 2 for open.
                statusList.add(new JSpinnerItem<>("Alle", 0));
                statusList.add(new JSpinnerItem<>("Erledigt", 1));
                statusList.add(new JSpinnerItem<>("Offen", 2));

                onFirstLoaded.postValue(true);

                // Runs directly on this background thread, so load never runs on the main thread
                // here.
                load();
            }
        });


    }

    /**
     * Requests the exchanges for the year stored in the settings; on error both lists stay empty
     * and the result is still posted.
     */
    private void load(){

        JResult tauschRes = JNetworkHelper.getZaehlertausche(jk5Settings.getLastYearForList());

        currentList = new ArrayList<>();
        fullList = new ArrayList<>();

        if(!tauschRes.isError()){

            // Each record value is cast to String, so a non-String value would throw a
            // ClassCastException here.
            List<HashMap> nativeList = (List<HashMap>)tauschRes.getResultObject();

            for(HashMap map : nativeList){
                StringVariantMap varMap = new StringVariantMap();
                // The map is added before it is filled, but it is the same object, so the list
                // still ends up with the complete record.
                fullList.add(varMap);
                Set<String> keySet = map.keySet();
                for(String key : keySet){
                    String val = (String)map.get(key);
                    varMap.set(key, new Variant(val));
                }

            }

            // Copies references only, so editing a map through either list changes it in both.
            currentList.addAll(fullList);
            order();
        }
        onTauschLoaded.postValue(tauschRes);
    }

    /**
     * Re-sorts with the current settings on the background thread without a new server request.
     */
    public void orderTausche(){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                order();
                onTauschLoaded.postValue(JResult.getSuccessObject(null));
            }
        });

    }

    /**
     * Uses the sort field and order from the settings; "desc" in any case flips the sign, and
     * every other order sorts ascending. Comparison is case-sensitive String order, so "10" sorts
     * before "9", and a missing key counts as "" and comes first in ascending order. An unknown
     * field returns null, and List.sort(null) then uses the natural order of the elements.
     */
    private Comparator<StringVariantMap> getComperator(){

            String sortBez = jk5Settings.getTauschSortField();
            boolean asc = true;
            if(jk5Settings.getTauschSortOrder().equalsIgnoreCase("desc"))
                asc = false;

            final int reverse = asc ? 1 : -1;


        if(sortBez.equalsIgnoreCase("zaehler_nr")){
            // With a concrete year the old meter number in alter_zaehler is compared; with -1 the
            // zaehler_nr is used.
            if(jk5Settings.getLastYearForList() != -1){
                return new Comparator<StringVariantMap>() {
                    @Override
                    public int compare(StringVariantMap o1, StringVariantMap o2) {
                        String o1Val = StringVariantMapHelper.getString(o1, "alter_zaehler", "");
                        String o2Val = StringVariantMapHelper.getString(o2, "alter_zaehler", "");

                        return  reverse * (o1Val.compareTo(o2Val));
                    }
                };
            }else{
                return new Comparator<StringVariantMap>() {
                    @Override
                    public int compare(StringVariantMap o1, StringVariantMap o2) {
                        String o1Val = StringVariantMapHelper.getString(o1, "zaehler_nr", "");
                        String o2Val = StringVariantMapHelper.getString(o2, "zaehler_nr", "");

                        return  reverse * (o1Val.compareTo(o2Val));
                    }
                };
            }



        }else if(sortBez.equalsIgnoreCase("name")){
            return new Comparator<StringVariantMap>() {
                @Override
                public int compare(StringVariantMap o1, StringVariantMap o2) {
                    String o1Val = StringVariantMapHelper.getString(o1, "name", "");
                    String o2Val = StringVariantMapHelper.getString(o2, "name", "");

                    return  reverse * (o1Val.compareTo(o2Val));
                }
            };
        }else if(sortBez.equalsIgnoreCase("adresse")){

            // With a concrete year, strasse and ort are joined by a space and compared as one
            // string; with -1 the ready-made adresse field is used.
            if(jk5Settings.getLastYearForList() != -1){
                return new Comparator<StringVariantMap>() {
                    @Override
                    public int compare(StringVariantMap o1, StringVariantMap o2) {

                        String o1Val = StringVariantMapHelper.getString(o1, "strasse", "") + " "+
                                StringVariantMapHelper.getString(o1, "ort", "");
                        String o2Val = StringVariantMapHelper.getString(o2, "strasse", "") + " " +
                                StringVariantMapHelper.getString(o2, "ort", "");

                        return reverse * (o1Val.compareTo(o2Val));

                    }
                };
            }else{
                return new Comparator<StringVariantMap>() {
                    @Override
                    public int compare(StringVariantMap o1, StringVariantMap o2) {
                        String o1Val = StringVariantMapHelper.getString(o1, "adresse", "");
                        String o2Val = StringVariantMapHelper.getString(o2, "adresse", "");

                        return  reverse * (o1Val.compareTo(o2Val));
                    }
                };
            }



        }

        return null;

    }

    /**
     * Both lists are sorted with the same comparator so that they keep the same order.
     */
    private void order(){

        Comparator<StringVariantMap> comperator = getComperator();

        fullList.sort(comperator);
        currentList.sort(comperator);
    }




    /**
     * Reloads from the server in the background and replaces both lists.
     */
    public void loadTausche() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
               load();
            }
        });
    }

    public JK5Settings getJk5Settings() {
        return jk5Settings;
    }

    /**
     * Returns the list held now; the next load swaps in a new one.
     */
    public List<StringVariantMap> getCurrentList() {
        return currentList;
    }

    public List<StringVariantMap> getFullList() {
        return fullList;
    }

    public List<JSpinnerItem<Integer>> getStatusList() {
        return statusList;
    }

    public List<JSpinnerItem<Integer>> getYearList() {
        return yearList;
    }
}
