/*
 * Loads the comments for one GIS id through WZaehlerDbHelper and writes edits and deletions back.
 * The constructor starts loading on the application's thread handler and posts elementLoaded;
 * getCommentList returns null until then. Each edit or delete runs on a new thread and reports no
 * result.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.util.List;

public class WCommentListModel extends ViewModel {

    List<StringVariantMap> commentList;
    int gisId;
    public MutableLiveData<Boolean> elementLoaded = new MutableLiveData<>(false);

    /**
     * If loading throws, the stack trace is printed, elementLoaded stays false and the list stays
     * null.
     */
    public WCommentListModel(int gisId) {
        this.gisId = gisId;
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                try{
                    commentList = WZaehlerDbHelper.getInstance().getCommentList(gisId);
                    elementLoaded.postValue(true);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        });
    }

    public List<StringVariantMap> getCommentList() {
        return this.commentList;
    }

    public void saveCommentEdit(StringVariantMap commentMap) {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                int syncStatus = StringVariantMapHelper.getInt(commentMap, "k_sync_status", 0);
                // Only a status of 0 is changed to 3, and a missing status counts as 0. Any other
                // status is left out of the update, so the stored value stays.
                if (syncStatus == 0) {
                    contentValues.put("k_sync_status", 3);
                }
                contentValues.put("info", StringVariantMapHelper.getString(commentMap, "info", ""));
                // The row is found by the comment's "uuid"; if the map has none, "" is used.
                WZaehlerDbHelper.getInstance().updateComment(StringVariantMapHelper.getString(commentMap, "uuid", ""), contentValues);

            }
        });
        mThread.start();

    }

    public void deleteComment(String uuid, boolean permanently) {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Permanent deletion removes the row from vp_notitzen by uuid. Otherwise the
                // helper's removeComment handles the uuid.
                if (permanently) {
                    WZaehlerDbHelper.getInstance().delete("vp_notitzen", "uuid", uuid);
                } else {
                    WZaehlerDbHelper.getInstance().removeComment(uuid);
                }
            }
        });
        mThread.start();

    }

    /**
     * Passes the GIS id to the model. Asking for any class that WCommentListModel is not
     * assignable to throws IllegalArgumentException.
     */
    public static class WCommentListFactory extends ViewModelProvider.NewInstanceFactory {

        private final int gisId;
        public WCommentListFactory(int gisId) {
            this.gisId = gisId;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            if (modelClass.isAssignableFrom(WCommentListModel.class)) {
                return (T) new WCommentListModel(gisId);
            } else {
                throw new IllegalArgumentException("wrong model class");
            }

        }
    }
}
