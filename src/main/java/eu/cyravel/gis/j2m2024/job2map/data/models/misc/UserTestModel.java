/*
 * Loads the complete user list from the server, keeps it sorted by the sort field and direction
 * stored on the current user, and lets a chosen user be made the active test user. Each public
 * action posts a Runnable to the application's thread handler and reports back only through the
 * MutableLiveData fields with postValue, so observers receive results on the main thread. userList
 * and fullUserList are built together by loadData, and doSort sorts both with the same comparator,
 * so loadData must finish before sortList or the getters are used. setTestUser reads the user's
 * stored password from the info endpoint and hands it to CurrentUser.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.misc;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserTestModel extends JViewModel {

    /**
     * Signals the end of loadData or sortList: either a success result with a null object, the
     * network error, or an error with code -1 when the list came back empty.
     */
    public MutableLiveData<JResult> loadingFinished = new MutableLiveData<>();
    /**
     * Receives the outcome of setTestUser; on success the posted result carries only a null
     * success object, never the password itself.
     */
    public MutableLiveData<JResult> password = new MutableLiveData<>();
    public MutableLiveData<JResult> userInfo = new MutableLiveData<>();

    public List<User> userList;
    /**
     * Copy of userList made in loadData; both hold the same User objects and are re-sorted
     * together by doSort.
     */
    public List<User> fullUserList;

    public boolean authenticated = false;

    /**
     * Parses the JSON array returned by the server into User wrappers, one per element, then
     * copies and sorts them. The empty check comes after sorting, so an empty reply still replaces
     * both lists with empty ones before the error is posted.
     */
    public void loadData() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                JResult userList = JNetworkHelper.getFullUserList();
                if (userList.isError()) {
                    loadingFinished.postValue(userList);
                } else {
                    JSONArray jsonArray = JSONHelper.getJSONArrayFromString(userList.getResultString());
                    UserTestModel.this.userList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        UserTestModel.this.userList.add(new User(JSONHelper.getObjectFromArray(jsonArray, i)));
                    }
                    fullUserList = new ArrayList<>(UserTestModel.this.userList);
                    doSort();

                    if (fullUserList.size() == 0) {
                        loadingFinished.postValue(JResult.getError(-1, "Liste leer"));
                    } else {
                        loadingFinished.postValue(JResult.getSuccessObject(null));
                    }
                }
            }
        });
    }

    /**
     * Re-sorts both lists with whatever sort field and order CurrentUser holds at that moment, so
     * call it after changing those settings; it posts success in every case.
     */
    public void sortList() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                doSort();
                loadingFinished.postValue(JResult.getSuccessObject(null));
            }
        });
    }

    private void doSort() {
        Comparator<User> comparator = getComparator();
        userList.sort(comparator);
        fullUserList.sort(comparator);
    }

    public List<User> getUserList() {
        return userList;
    }

    public List<User> getFullUserList() {
        return fullUserList;
    }

    private Comparator<User> getComparator() {
        CurrentUser currentUser = CurrentUser.getInstance();
        String sortField  = currentUser.getFullUserSortField();
        // Any order other than exactly "ASC" becomes -1, which flips the sign of every comparison.
        // Example: comparing last names "Bauer" and "Meier" gives a negative value; multiplied by
        // -1 it turns positive, so "Meier" sorts first.
        int sortOrder = currentUser.getFullUserSortOrder().equals("ASC") ? 1 : -1;

        // Only "lastname", "firstname" and "org" get a comparator, each comparing the raw strings
        // with String.compareTo, so ordering is case-sensitive; any other field value returns
        // null.
        if (sortField.equals("lastname")) {
            return new Comparator<User>() {
                final int mSortOrder = sortOrder;
                @Override
                public int compare(User user, User t1) {
                    return user.getLastName().compareTo(t1.getLastName()) * mSortOrder;
                }
            };
        } else if (sortField.equals("firstname")) {
            return new Comparator<User>() {
                final int mSortOrder = sortOrder;
                @Override
                public int compare(User user, User t1) {
                    return user.getFirstName().compareTo(t1.getFirstName()) * mSortOrder;
                }
            };
        } else if (sortField.equals("org")) {
            return new Comparator<User>() {
                final int mSortOrder = sortOrder;
                @Override
                public int compare(User user, User t1) {
                    // getOrg reads the "groupname" key, not "organization", so this orders by
                    // group.
                    return user.getOrg().compareTo(t1.getOrg()) * mSortOrder;
                }
            };
        }

        return null;
    }

    /**
     * Posts the raw server result for the user's email, success or error, to userInfo without
     * parsing it.
     */
    public void getUserInfo(User user) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                JResult userInfo = JNetworkHelper.getUserInfo(user.getEmail());
                UserTestModel.this.userInfo.postValue(userInfo);
            }
        });
    }

    /**
     * Looks up the user by email, takes the "password" string from the nested "user" object and
     * removes every "plain:" substring before storing email and password in CurrentUser. Local
     * data for that email is cleared only when deleteDataFirst is set, and only after the
     * credentials are stored; on a failed lookup nothing is changed and the error result is posted
     * instead.
     */
    public void setTestUser(User user, boolean deleteDataFirst) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                JResult userInfo = JNetworkHelper.getUserInfo(user.getEmail());
                if (!userInfo.isError()){
                    JSONObject u = JSONHelper.getJSONObjectFromString(userInfo.getResultString());
                    u = JSONHelper.getJSONObject(u, "user");
                    String password = JSONHelper.getString(u, "password");
                    password = password.replace("plain:", "");
                    CurrentUser.getInstance().setUserTest(user.getEmail(), password);

                    if (deleteDataFirst) {
                        UserDbHelper.getInstance().clearUserData(user.getEmail());
                    }

                    UserTestModel.this.password.postValue(JResult.getSuccessObject( null));
                } else {
                    UserTestModel.this.password.postValue(userInfo);
                }
            }
        });
    }

    /**
     * Thin wrapper that reads each field from the backing JSONObject on every call instead of
     * caching it; the email comes from the "name" key.
     */
    public static class User {
        private JSONObject object;
        private String TAG_EMAIL = "name";
        private String TAG_FIRSTNAME = "firstname";
        private String TAG_LASTNAME = "lastname";
        private String TAG_ENABLED = "enabled";
        private String TAG_ORG = "groupname";
        private String TAG_ADMIN = "admin";
        private String TAG_ORG_NAME = "organization";

        public User(JSONObject object) {
            this.object = object;
        }

        public String getEmail() {
            return JSONHelper.getString(object, TAG_EMAIL);
        }

        public String getOrg() {
            return JSONHelper.getString(object, TAG_ORG);
        }

        public String getOrgName() {
            return JSONHelper.getString(object, TAG_ORG_NAME);
        }

        /**
         * True only when the field is exactly "Y"; any other value, including lowercase "y", gives
         * false.
         */
        public boolean isEnabled() {
            String enabled = JSONHelper.getString(object, TAG_ENABLED);
            return enabled.equals("Y");
        }

        /**
         * Joins the first and last name with a single space between them.
         */
        public String getFullName() {
            String fullName = JSONHelper.getString(object, TAG_FIRSTNAME) + " " + JSONHelper.getString(object, TAG_LASTNAME);
            return fullName;
        }

        public String getLastName() {
            return JSONHelper.getString(object, TAG_LASTNAME);
        }

        public String getFirstName() {
            return JSONHelper.getString(object, TAG_FIRSTNAME);
        }
    }
}
