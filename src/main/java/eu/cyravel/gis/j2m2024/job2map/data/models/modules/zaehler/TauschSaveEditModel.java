/*
 * Backs an edit screen for a saved record. The constructor loads the record by uuid on the
 * application's thread handler. It maps the existing image files to view ids, builds an email
 * picklist from the contact text and then posts elementLoaded. To take a photo, call
 * createImageFile and then either setImageFile or deleteImageTempFile; these calls share the
 * pending temp file and view id. save writes image names and chosen emails back into the same map,
 * stores it and deletes image files that are no longer referenced. It then posts the uuid to
 * requestProtocol, or, when finishing, stores the PDF preview and starts a sync before posting
 * saveFinished.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TauschSaveEditModel extends ViewModel implements IK5Zaehlertausch
{
    /**
     * Hands the uuid to the model's constructor, since NewInstanceFactory can only call a
     * no-argument constructor.
     */
    public static class WZTEditSaveFactory extends ViewModelProvider.NewInstanceFactory
    {
        private final String uuid;

        public WZTEditSaveFactory(String uuid)
        {
            this.uuid = uuid;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass)
        {
            // Accepts only TauschSaveEditModel or one of its supertypes, so the unchecked cast
            // below matches the requested type.
            if(!modelClass.isAssignableFrom(TauschSaveEditModel.class))
            {
                throw new IllegalArgumentException("wrong model class");
            }

            return (T) new TauschSaveEditModel(uuid);
        }
    }

    /**
     * Set synchronously by save before the work is posted, so a caller can read the finish choice
     * as soon as save returns.
     */
    public AtomicBoolean finished                       = new AtomicBoolean(false);
    public MutableLiveData<Boolean> elementLoaded       = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> saveFinished        = new MutableLiveData<>(false);
    /**
     * Receives the record's uuid, or "-1" when the map has none, after save runs with
     * editProtocol.
     */
    public MutableLiveData<String> requestProtocol      = new MutableLiveData<>(null);

    private File imageTempFile                              = null;
    /**
     * Keys are image view ids such as R.id.wz_bild_old, and values are the files currently
     * assigned to each slot; prepareImages and setImageFile fill it, and save reads it.
     */
    private HashMap<Integer, File> imageFiles           = new HashMap<>();
    private List<JCheckedSpinnerItem<String>> emailPicklist = new ArrayList<>();
    private StringVariantMap map;
    private String uuid                                     = null;

    /**
     * View id of the slot that is waiting for a photo; -1 means no capture is pending.
     */
    private int imageViewId = -1;

    public TauschSaveEditModel(String uuid)
    {
        this.uuid = uuid;
        // Loading runs off the caller's thread, and elementLoaded is posted only after map and the
        // picklist are filled, so the UI should wait for it; with a null uuid, map is never
        // loaded.
        JApplication.instance.getThreadHandler().post(new Runnable()
        {
            @Override public void run()
            {
                if(uuid != null)
                {
                    map = WZaehlerDbHelper.getInstance().getTasuchSavedInfo(uuid);
                    prepareImages();
                }

                generateEmailList();
                elementLoaded.postValue(true);
            }
        });
    }

    public void prepareImages()
    {
        // Each of the four stored names is resolved under files/images, and a slot is filled only
        // when the name is non-empty and the file still exists.
        String imgpath = JApplication.instance.getFilesDir().getAbsolutePath() + "/images/";

        String name = StringVariantMapHelper.getString(map, "bild_wz_alt", "");
        if(!name.isEmpty())
        {
            File file = new File(imgpath, name);
            if(file.exists())
            {
                imageFiles.put(R.id.wz_bild_old, file);
            }
        }

        name = StringVariantMapHelper.getString(map, "bild_wz_neu", "");
        if(!name.isEmpty())
        {
            File file = new File(imgpath, name);
            if(file.exists())
            {
                imageFiles.put(R.id.wz_bild_new, file);
            }
        }

        name = StringVariantMapHelper.getString(map, "bild_dokument", "");
        if(!name.isEmpty())
        {
            File file = new File(imgpath, name);
            if(file.exists())
            {
                imageFiles.put(R.id.wz_bild_document, file);
            }
        }

        name = StringVariantMapHelper.getString(map, "bild_situation", "");
        if(!name.isEmpty())
        {
            File file = new File(imgpath, name);
            if(file.exists())
            {
                imageFiles.put(R.id.wz_bild_overview, file);
            }
        }
    }

    private void generateEmailList()
    {
        List<String> selectedEmails;
        if(StringVariantMapHelper.getString(map, "t_protokoll_email", "").isEmpty())
        {
            selectedEmails = new ArrayList<>();
        }
        else
        {
            selectedEmails = Arrays.asList(StringVariantMapHelper.getString(map, "t_protokoll_email", "").split(";"));
        }

        List<String> allEmails = new ArrayList<>();
        // Contact entries are split on ";;;;;" and each may hold several addresses; every regex
        // match becomes one picklist item, checked if it is in the stored selection, so an address
        // found in two contacts appears twice.
        String[] fields = StringVariantMapHelper.getString(map, "kontakte", "").split(";;;;;");
        for(String field : fields)
        {
            Pattern p = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+");
            Matcher m = p.matcher(field);

            while(m.find())
            {
                emailPicklist.add(new JCheckedSpinnerItem<>(m.group(), "", !selectedEmails.isEmpty() && selectedEmails.contains(m.group())));
                allEmails.add(m.group());
            }
        }

        // Stored addresses that match no contact are still appended as checked items, so a saved
        // selection stays visible.
        for(String email : selectedEmails)
        {
            if(!allEmails.contains(email))
            {
                emailPicklist.add(new JCheckedSpinnerItem<>(email, "", true));
            }
        }
    }

    /**
     * finish stores the PDF preview and starts a sync; editProtocol stores the record and requests
     * the protocol instead; generate decides whether the checked emails are kept or cleared.
     */
    public void save(boolean finish, boolean editProtocol, boolean generate)
    {
        finished.set(finish);
        JApplication.instance.getThreadHandler().post(new Runnable()
        {
            @Override public void run()
            {
                // For each slot, an existing file writes its name into the map; otherwise the key
                // is removed, so an image removed in the UI is also dropped from the stored
                // record.
                File imgOld = getImageFile(R.id.wz_bild_old);
                if(imgOld != null && imgOld.exists())
                {
                    StringVariantMapHelper.setString(map, "bild_wz_alt", imgOld.getName());
                }
                else
                {
                    StringVariantMapHelper.removeString(map, "bild_wz_alt");
                }

                File imgNew = getImageFile(R.id.wz_bild_new);
                if(imgNew != null && imgNew.exists())
                {
                    StringVariantMapHelper.setString(map, "bild_wz_neu", imgNew.getName());
                }
                else
                {
                    StringVariantMapHelper.removeString(map, "bild_wz_neu");
                }

                File imgDoc = getImageFile(R.id.wz_bild_document);
                if(imgDoc != null && imgDoc.exists())
                {
                    StringVariantMapHelper.setString(map, "bild_dokument", imgDoc.getName());
                }
                else
                {
                    StringVariantMapHelper.removeString(map, "bild_dokument");
                }

                File imgOve = getImageFile(R.id.wz_bild_overview);
                if(imgOve != null && imgOve.exists())
                {
                    StringVariantMapHelper.setString(map, "bild_situation", imgOve.getName());
                }
                else
                {
                    StringVariantMapHelper.removeString(map, "bild_situation");
                }

                // Emails are rewritten only when "datenschutz" is non-empty or the protocol is
                // being edited; otherwise t_protokoll_email keeps its loaded value.
                if(!StringVariantMapHelper.getString(map, "datenschutz", "").isEmpty() || editProtocol)
                {
                    List<String> chosenEmails = new ArrayList<>();
                    for(JCheckedSpinnerItem<String> item : emailPicklist)
                    {
                        if(item.isSelected())
                        {
                            chosenEmails.add(item.getText());
                        }
                    }

                    // Without generate, the address field is cleared even when items are checked;
                    // with generate, three checked items are stored as "a;b;c".
                    if(generate)
                    {
                        if(!chosenEmails.isEmpty())
                        {
                            StringVariantMapHelper.setString(map, "t_protokoll_email", String.join(";", chosenEmails));
                        }
                        else
                        {
                            StringVariantMapHelper.setString(map, "t_protokoll_email", "");
                        }
                    }
                    else
                    {
                        StringVariantMapHelper.setString(map, "t_protokoll_email", "");
                    }
                }

                // The record is stored before cleanup so that isImageUsed sees the new image names
                // and keeps the files just assigned.
                WZaehlerDbHelper.getInstance().updateSavedTausch(map, false);
                cleanupImageFiles();

                // Protocol editing stops here, so the finish handling and saveFinished are skipped
                // on this path.
                if(editProtocol)
                {
                    requestProtocol.postValue(StringVariantMapHelper.getString(map, "uuid", "-1"));
                    return;
                }

                if(finish)
                {
                    ContentValues cv = new ContentValues();
                    StringVariantMapHelper.copyValue(map, "name", "overwrite_name");
                    StringVariantMapHelper.copyValue(map, "adresse", "overwrite_adresse");
                    // The preview is built from the map after the name and address values are
                    // copied; if it returns null, t_protokoll is left out of the update.
                    File prev = TauschPdfHelper.getPdfPreview(map, null);

                    if(prev != null)
                    {
                        cv.put("t_protokoll", prev.getName());
                    }

                    // These flags and the preview name are written by finishPdf for the record's
                    // uuid, after which a data sync is started.
                    cv.put("wz_saved", "0");
                    cv.put("obsolet", "1");
                    WZaehlerDbHelper.getInstance().finishPdf(cv, StringVariantMapHelper.getString(map, "uuid", ""));
                    WZTWorker.startDataSync();
                }

                saveFinished.postValue(true);
            }
        });
    }

    public List<JCheckedSpinnerItem<String>> getEmailPicklist()
    {
        return emailPicklist;
    }

    /**
     * Remembers viewId for setImageFile and creates a uniquely named "img_wzt_<timestamp>…jpg" in
     * files/images; it returns null if creation fails. The prefix matters because
     * cleanupImageFiles only looks at files with it.
     */
    public File createImageFile(int viewId)
    {
        imageViewId = viewId;
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        String imgName = "img_wzt_" + time;
        String imgpath = JApplication.instance.getFilesDir().getAbsolutePath() + "/images/";
        File dir = new File(imgpath);
        if(!dir.exists())
        {
            dir.mkdirs();
        }

        imageTempFile = null;
        try
        {
            imageTempFile = File.createTempFile(imgName, ".jpg", dir);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        return imageTempFile;
    }

    public void deleteImageTempFile()
    {
        // Discards a pending capture and resets the pending view id so that a later setImageFile
        // assigns nothing.
        if(imageTempFile != null && imageTempFile.exists())
        {
            try
            {
                imageTempFile.delete();
            }
            catch(Exception ignored)
            {
            }
        }
        imageTempFile = null;
        imageViewId = -1;
    }

    public void removeImageFile(int viewId)
    {
        if(imageFiles.containsKey(viewId))
        {
            imageFiles.remove(viewId);
        }
    }

    /**
     * Moves the pending capture into its slot if the file exists, clears the pending state and
     * returns the slot id, or -1 when nothing was pending, so the caller knows which view to
     * refresh.
     */
    public int setImageFile()
    {
        if(imageTempFile != null && imageTempFile.exists())
        {
            imageFiles.put(imageViewId, imageTempFile);
        }

        imageTempFile = null;
        int current = imageViewId;
        imageViewId = -1;
        return current;
    }

    /**
     * Only valid for a view id that has an image; getImageFile is the null-returning variant.
     */
    public String getFileName(int viewId)
    {
        return imageFiles.get(viewId).getName();
    }

    public File getImageFile(int viewId)
    {
        if(imageFiles.containsKey(viewId))
        {
            return imageFiles.get(viewId);
        }

        return null;
    }

    /**
     * Deletes each "img_wzt_" file in files/images that the database no longer references; any
     * exception, including one from a missing directory, is swallowed.
     */
    private void cleanupImageFiles()
    {
        try
        {
            File dir = new File(JApplication.instance.getFilesDir().getAbsolutePath() + "/images/");
            List<File> allFiles = Stream.of(dir.listFiles())
                                        .filter(file -> file.getName().startsWith("img_wzt_"))
                                        .collect(Collectors.toList());

            for(File file : allFiles)
            {
                if(!WZaehlerDbHelper.getInstance().isImageUsed(file.getName()))
                {
                    try
                    {
                        file.delete();
                    }
                    catch(Exception ignored)
                    {
                    }
                }
            }
        }
        catch(Exception ignored)
        {
        }
    }

    public StringVariantMap getMap()
    {
        return map;
    }
}
