/*
 * Keeps the app's shared client-side data in one object held by the application: the user,
 * favorites, recently viewed documents and tools, tracking events, categories, and the results of
 * the last server query. Long-lived lists and the category-date map go through Utils.save and
 * Utils.load. Flags, counters, credentials, profile fields and database dates go through the
 * default SharedPreferences. Callers obtain the object with getInstance, feed it server JSON
 * through the populate and parse methods, and read the results back through getters. It also
 * decides when to offer the offline database download and starts DownloadService once the user
 * agrees.
 */
package com.vallezo.tcsmedics.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.vallezo.tcsmedics.DownloadService;
import com.vallezo.tcsmedics.TCSMedicalApplication;
import com.vallezo.tcsmedics.model.Category;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.model.Index;
import com.vallezo.tcsmedics.model.MetaCategory;
import com.vallezo.tcsmedics.model.Organization;
import com.vallezo.tcsmedics.model.TrackEvent;
import com.vallezo.tcsmedics.model.User;
import com.vallezo.tcsmedics.utils.DataBaseHelper;
import com.vallezo.tcsmedics.utils.MemoryUtils;
import com.elletor.utils.FormUtils;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;
import com.elletor.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    /**
     * Keys for two stores: the list and map keys (last views, favorites, track events, categories,
     * organizations, data dates) go to Utils.save/Utils.load, and the others go to the default
     * SharedPreferences. Changing any key string orphans the data already stored under the old
     * string.
     */
    private static final String PREFS_KEY_COUNT_PARRAIN = "prefs_key_count_parrain";
    private static final String PREFS_KEY_COUNT_JUSTIFICATORY = "prefs_key_count_justificatory";
    private static final String PREFS_KEY_EMAIL = "prefs_key_email";
    private static final String PREFS_KEY_PASS = "prefs_key_pass";
    public static final String PREFS_KEY_DATABASE_UPDATE_DATE = "prefs_key_database_fetch";
    public static final String PREFS_KEY_DATABASE_MICRO_UPDATE_DATE = "prefs_key_database_micro_update_fetch";
    public static final String PREFS_KEY_IS_FIRST_LAUNCH = "prefs_key_is_frist_launch";
    private static final String PREFS_KEY_USER_ID = "prefs_key_user_id";
    public static final String PREFS_KEY_IS_VALIDATE_STATUS = "prefs_key_validate_status";
    public static final String PREFS_KEY_IS_DOWNLOADED = "prefs_key_is_downloaded";
    private static final String PREFS_KEY_USER_STATUS = "prefs_key_user_status";
    private static final String PREFS_KEY_USER_SPECIALITY = "prefs_key_user_speciality";
    private static final String PREFS_KEY_USER_TITLE = "prefs_key_user_title";
    private static final String PREFS_KEY_LAST_VIEWS = "prefs_key_last_views";
    private static final String PREFS_KEY_LAST_VIEWS_TOOLS = "prefs_key_last_views_tools";
    private static final String PREFS_KEY_FAVORITES = "prefs_key_favorites";
    private static final String PREFS_KEY_TRACK_EVENTS = "prefs_key_track_events";
    private static final String PREFS_KEY_CATEGORIES_MEDS = "prefs_key_categories_meds";
    private static final String PREFS_KEY_META_CATEGORIES = "prefs_key_meta_categories";
    private static final String PREFS_KEY_USER_ORGANIZATIONS = "prefs_key_user_organizations";
    private static final String PREFS_KEY_DATA_DATES = "prefs_key_data_dates";

    /**
     * Replaced on every getInstance call, so it always holds the context of the most recent
     * caller; preferences, storage, alerts, toasts and startService all use it.
     */
    private Context mContext;

    /**
     * An empty User from the constructor until populateUser or setAppUser replaces it.
     */
    private User mAppUser;
    /**
     * These start null and are loaded lazily from storage by their getters or add methods; both
     * recent-view lists are kept newest first and trimmed to three entries.
     */
    private ArrayList<Document> mLastView;
    private ArrayList<Document> mLastViewTools;
    private ArrayList<Category> mMedsCategories;
    /**
     * A tree of favorite documents: an entry can hold child documents, and the recursive helpers
     * below walk every level.
     */
    private ArrayList<Document> mFavorites;
    private ArrayList<TrackEvent> mTrackEvents;

    /**
     * Results of the latest server query; each populate method replaces its list wholesale, and
     * the getters create empty lists on demand.
     */
    private ArrayList<Document> mCurrentDocuments;
    private ArrayList<Document> mCurrentTools;
    private ArrayList<Organization> mCurrentOrganizations;
    private ArrayList<Document> mCurrentLinkedDocs;
    private ArrayList<MetaCategory> mMetaCategories;
    private ArrayList<Organization> mUserOrganizations;
    /**
     * Maps a category URI to the last updatedAt string received for it; its key set alone decides
     * which categories compareUpdatedAt can report as changed.
     */
    private HashMap<String, String> mCatsUpdated;
    /**
     * Set from outside; checkDataBaseAndUpdate compares it with the stored update date and
     * launchDataBaseDownload passes it to DownloadService.
     */
    private String mCurrentDataBaseDate;
    private ArrayList<Index> mCurrentIndexs;
    private Bundle mWebviewBundle;

    /**
     * Private so instances come only from getInstance. Favorites, last views and track events are
     * not loaded here but on first use. Meta categories can stay null when nothing was saved.
     */
    private DataManager(Context context) {
        mContext = context;
        mAppUser = new User();
        loadSavedCategories();
        loadSavedMetaCategories();
        loadUserDatasDate();
        loadUserOrganizations();
    }

    /**
     * If loading fails or returns nothing, the map is seeded with five known category URIs mapped
     * to empty strings. Any non-empty date later received for them then counts as a change.
     */
    private void loadUserDatasDate() {
        try {
            mCatsUpdated = (HashMap<String, String>) Utils.load(PREFS_KEY_DATA_DATES, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (mCatsUpdated == null) {
            mCatsUpdated = new HashMap<String, String>();
            mCatsUpdated.put("cancer", "");
            mCatsUpdated.put("infocancer", "");
            mCatsUpdated.put("radiotherapie", "");
            mCatsUpdated.put("symptomes", "");
            mCatsUpdated.put("medicaments", "");
        }
    }

    /**
     * A failed or empty load gives an empty list, so getUserOrganizations never returns null after
     * construction.
     */
    private void loadUserOrganizations() {
        try {
            mUserOrganizations = (ArrayList<Organization>) Utils.load(PREFS_KEY_USER_ORGANIZATIONS, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (mUserOrganizations == null) {
            mUserOrganizations = new ArrayList<Organization>();
        }
    }

    /**
     * Prefers the saved category list and otherwise parses the bundled medicaments.json asset.
     * Both steps sit inside one try, so an exception from either leaves mMedsCategories null.
     */
    private void loadSavedCategories() {
        try {
            ArrayList<Category> categories = (ArrayList<Category>) Utils.load(PREFS_KEY_CATEGORIES_MEDS, mContext);
            if (categories != null) {
                mMedsCategories = categories;
            } else {
                String stringFromAssets = Utils.getStringFromAssets(mContext, "medicaments.json");
                mMedsCategories = populateCategories(stringFromAssets);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no fallback: with nothing saved, mMetaCategories stays null until parseMetaCategories or
     * setMetaCategories creates it.
     */
    private void loadSavedMetaCategories() {
        try {
            ArrayList<MetaCategory> categories = (ArrayList<MetaCategory>) Utils.load(PREFS_KEY_META_CATEGORIES, mContext);
            if (categories != null) {
                mMetaCategories = categories;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Malformed JSON is caught and yields an empty list rather than null.
     */
    private ArrayList<Category> populateCategories(String stringFromAssets) {
        ArrayList<Category> categories;
        try {
            categories = populateCategories(new JSONArray(stringFromAssets));
        } catch (JSONException e) {
            e.printStackTrace();
            categories = new ArrayList<Category>();
        }
        return categories;
    }

    /**
     * Expects an array whose first object holds an "items" array; only that first object is read,
     * and each of its items becomes one Category.
     */
    private ArrayList<Category> populateCategories(JSONArray jsonResults) {
        jsonResults = jsonResults.optJSONObject(0).optJSONArray("items");
        ArrayList<Category> result = new ArrayList<Category>();
        for (int i = 0; i < jsonResults.length(); i++) {
            result.add(new Category(jsonResults.optJSONObject(i)));
        }
        return result;
    }

    /**
     * The single instance lives on TCSMedicalApplication, so it survives across activities. It is
     * created on first call and then only has its context swapped.
     */
    public static DataManager getInstance(Context context) {
        // The context must be an Activity; any other Context type fails this cast with a
        // ClassCastException.
        TCSMedicalApplication app = ((TCSMedicalApplication) ((Activity) context).getApplication());
        if (app.getDataManager() == null) {
            app.setDataManager(new DataManager(context));
        }
        app.getDataManager().setContext(context);
        return app.getDataManager();
    }

    /**
     * Loads from storage the first time; after that it returns the same in-memory list, which
     * addLastView updates.
     */
    public ArrayList<Document> getLastView() {
        if (mLastView == null) {
            loadLastViews();
        }
        return mLastView;
    }

    public ArrayList<Document> getLastViewTools() {
        if (mLastViewTools == null) {
            loadLastViewsTools();
        }
        return mLastViewTools;
    }

    /**
     * Called with no arguments, Java passes an empty array rather than null, so the filtering
     * branch runs and returns an empty list. Only an explicit null sorts the stored favorites in
     * place and returns that live list.
     */
    public ArrayList<Document> getFavorites(String... uri) {
        if (mFavorites == null) {
            loadFavorites();
        }
        ArrayList<Document> result;
        if (uri == null) {
            Collections.sort(mFavorites);
            result = mFavorites;
        } else {
            result = getFavoritesFromUriRecursively(mFavorites, uri);
        }
        return result;
    }

    /**
     * Flattens the favorites tree: entries with children are never matched themselves, and only
     * childless entries whose nav-menu URI equals one of the given URIs are returned. A URI given
     * twice adds the same document twice.
     */
    private ArrayList<Document> getFavoritesFromUriRecursively(ArrayList<Document> favorites, String... uri) {
        ArrayList<Document> result = new ArrayList<Document>();
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).getChildren() != null && favorites.get(i).getChildren().size() > 0) {
                result.addAll(getFavoritesFromUriRecursively(favorites.get(i).getChildren(), uri));
            } else {
                for (int j = 0; j < uri.length; j++) {
                    if (favorites.get(i).getNavMenuUri().equals(uri[j])) {
                        // This changes the sticky id on the stored favorite object itself, not on
                        // a copy.
                        favorites.get(i).setStickyListId(Document.STICKY_ID_FAVORITES);
                        result.add(favorites.get(i));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lazily loaded like the other persisted lists; the returned list is the live one that
     * addTrackEvent appends to.
     */
    public ArrayList<TrackEvent> getTrackEvents() {
        if (mTrackEvents == null) {
            loadTrackEvents();
        }
        return mTrackEvents;
    }

    /**
     * The stored status is a string that defaults to "0" when unset. This returns true only for
     * "2", and isValidatedStatus only for "1".
     */
    public boolean isUploadWaiting() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(PREFS_KEY_IS_VALIDATE_STATUS, "0").equals("2");
    }

    public boolean isValidatedStatus() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(PREFS_KEY_IS_VALIDATE_STATUS, "0").equals("1");
    }

    /**
     * Written with commit, so the value is persisted before the method returns.
     */
    public void setValidStatus(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putString(PREFS_KEY_IS_VALIDATE_STATUS, value).commit();
    }

    /**
     * These setters only replace the in-memory lists; nothing is saved until the matching save
     * method runs.
     */
    public void setLastView(ArrayList<Document> lastView) {
        this.mLastView = lastView;
    }

    public void setLastViewTools(ArrayList<Document> lastViewTools) {
        this.mLastViewTools = lastViewTools;
    }

    public User getAppUser() {
        return mAppUser;
    }

    public void setAppUser(User appUser) {
        this.mAppUser = appUser;
    }

    /**
     * Returns the live list; edits made by callers persist only after saveUserOrganizations.
     */
    public ArrayList<Organization> getUserOrganizations() {
        return mUserOrganizations;
    }

    public void setUserOrganizations(ArrayList<Organization> userOrganizations) {
        this.mUserOrganizations = userOrganizations;
    }

    public ArrayList<Category> getCategories() {
        return mMedsCategories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.mMedsCategories = categories;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public ArrayList<Index> getCurrentIndexs() {
        return mCurrentIndexs;
    }

    /**
     * Never returns null: it creates an empty list when nothing has been populated yet.
     */
    public ArrayList<Document> getCurrentDocuments() {
        if (mCurrentDocuments == null) {
            mCurrentDocuments = new ArrayList<Document>();
        }
        return mCurrentDocuments;
    }

    public void setCurrentDocuments(ArrayList<Document> currentDocuments) {
        this.mCurrentDocuments = currentDocuments;
    }

    public ArrayList<Document> getCurrentTools() {
        if (mCurrentTools == null) {
            mCurrentTools = new ArrayList<Document>();
        }
        return mCurrentTools;
    }

    public void setCurrentTools(ArrayList<Document> currentTools) {
        this.mCurrentTools = currentTools;
    }

    /**
     * Returns exactly two lists: index 0 holds pages and index 1 holds groups. Each flag chooses
     * between the full list for that type and a random sample of at most four.
     */
    public ArrayList<ArrayList<Organization>> getCurrentOrganizations(boolean isPages, boolean isGroups) {
        ArrayList<ArrayList<Organization>> result = new ArrayList<ArrayList<Organization>>();
        result.add(getOrganizationsFiltered("page", isPages));
        result.add(getOrganizationsFiltered("group", isGroups));
        return result;
    }

    /**
     * Both types unfiltered, pages first and then groups, each in the order populateOrganizations
     * sorted them.
     */
    public ArrayList<Organization> getCurrentAllOrganizations() {
        ArrayList<Organization> result = new ArrayList<Organization>();
        result.addAll(getOrganizationsFiltered("page", true));
        result.addAll(getOrganizationsFiltered("group", true));
        return result;
    }

    /**
     * Selects organizations whose group type equals the given string. When isAfficheAll is false
     * it keeps a random subset instead of the full list.
     */
    private ArrayList<Organization> getOrganizationsFiltered(String groupeType, boolean isAfficheAll) {
        if (mCurrentOrganizations == null) {
            mCurrentOrganizations = new ArrayList<Organization>();
        }
        ArrayList<Organization> result = new ArrayList<Organization>();
        for (int i = 0; i < mCurrentOrganizations.size(); i++) {
            if (mCurrentOrganizations.get(i).getGroupType().equals(groupeType)) {
                result.add(mCurrentOrganizations.get(i));
            }
        }
        if (!isAfficheAll) {
            // Pick up to 4 distinct organizations at random
            ArrayList<Organization> resultFiltered = new ArrayList<Organization>();
            // The loop runs for min(4, n) successful picks. For example, 6 pages give 4 random
            // distinct pages, and 2 pages give both in random order.
            for (int i = 0; i < 4 && i < result.size(); i++) {
                int randomIndex = new Random().nextInt(result.size());
                Organization orga = result.get(randomIndex);
                if (!resultFiltered.contains(orga)) {
                    resultFiltered.add(orga);
                } else {
                    // On a duplicate pick the counter steps back, so the slot is retried and
                    // duplicates never lower the count.
                    i--;
                }
            }
            result = resultFiltered;
        }
        return result;
    }

    public void setCurrentOrganizations(ArrayList<Organization> currentOrganizations) {
        this.mCurrentOrganizations = currentOrganizations;
    }

    /**
     * Builds a fresh User from the JSON, discarding the previous user object entirely.
     */
    public void populateUser(JSONObject resources) {
        mAppUser = new User(resources);
    }

    public ArrayList<Document> getCurrentLinkedDocs() {
        if (mCurrentLinkedDocs == null) {
            mCurrentLinkedDocs = new ArrayList<Document>();
        }
        return mCurrentLinkedDocs;
    }

    public void setCurrentLinkedDocs(ArrayList<Document> currentLinkedDocs) {
        this.mCurrentLinkedDocs = currentLinkedDocs;
    }

    /**
     * Each save writes the current in-memory object under its key; failures are only printed, and
     * the in-memory data stays as it is.
     */
    public void saveFavorites() {
        try {
            Utils.save(mFavorites, PREFS_KEY_FAVORITES, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Persists the category-date map that compareUpdatedAt compares against;
     * parseCategoriesFromLogin calls it after updating the map.
     */
    public void saveUserDatasDate() {
        try {
            Utils.save(mCatsUpdated, PREFS_KEY_DATA_DATES, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveUserOrganizations() {
        try {
            Utils.save(mUserOrganizations, PREFS_KEY_USER_ORGANIZATIONS, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveTrackEvents() {
        try {
            Utils.save(mTrackEvents, PREFS_KEY_TRACK_EVENTS, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the in-memory favorites with the stored copy, so any unsaved changes are lost. A
     * failed or empty load gives an empty list.
     */
    public ArrayList<Document> loadFavorites() {
        try {
            mFavorites = (ArrayList<Document>) Utils.load(PREFS_KEY_FAVORITES, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (mFavorites == null) {
            mFavorites = new ArrayList<Document>();
        }
        return mFavorites;
    }

    /**
     * Same pattern as loadFavorites: a failed or empty load gives an empty list, so mTrackEvents
     * is non-null afterwards.
     */
    public ArrayList<TrackEvent> loadTrackEvents() {
        try {
            mTrackEvents = (ArrayList<TrackEvent>) Utils.load(PREFS_KEY_TRACK_EVENTS, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (mTrackEvents == null) {
            mTrackEvents = new ArrayList<TrackEvent>();
        }
        return mTrackEvents;
    }

    /**
     * The email is always written, but a null password leaves the previously stored password in
     * place.
     */
    public void saveLogsInfos(String mail, String pass) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putString(PREFS_KEY_EMAIL, mail).commit();
        if (pass != null) {
            preferences.edit().putString(PREFS_KEY_PASS, pass).commit();
        }
    }

    /**
     * Sorts the list in place before saving, so the stored order and the in-memory order match. It
     * requires mMetaCategories to be non-null.
     */
    public void saveMetaCategories() {
        Collections.sort(mMetaCategories);
        try {
            Utils.save(mMetaCategories, PREFS_KEY_META_CATEGORIES, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * These two values are read back by canAddLinkedDoc to decide access to linked documents.
     */
    public void saveUserInfos(String status, String speciality) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putString(PREFS_KEY_USER_STATUS, status).commit();
        preferences.edit().putString(PREFS_KEY_USER_SPECIALITY, speciality).commit();
    }

    /**
     * Stores a clone marked with the favorites sticky id, so the caller's document keeps its own
     * sticky id. The tree is saved after every add.
     */
    public void addFavorite(Document item, String parent) {
        try {
            Document temp = (Document) item.clone();
            temp.setStickyListId(Document.STICKY_ID_FAVORITES);
            if (mFavorites == null) {
                loadFavorites();
            }
            addFavoriteRecursively(mFavorites, temp, parent);
            saveFavorites();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no parent, the item is added at the top level only if no equal entry exists there, and
     * that level is re-sorted. With a parent id, the item goes under every matching parent at any
     * depth; if none matches, nothing is added.
     */
    private void addFavoriteRecursively(ArrayList<Document> favorites, Document item, String parent) {
        if (parent == null && !favorites.contains(item)) {
            favorites.add(item);
            Collections.sort(favorites);
        } else if (parent != null) {
            for (int i = 0; i < favorites.size(); i++) {
                // A matching parent's own children are not searched further, so an equal id nested
                // below it does not receive a second copy.
                if (favorites.get(i).getId().equals(parent)) {
                    if (favorites.get(i).getChildren() == null) {
                        favorites.get(i).setChildren(new ArrayList<Document>());
                    }
                    favorites.get(i).getChildren().add(item);
                    Collections.sort(favorites.get(i).getChildren());
                } else if (favorites.get(i).getChildren() != null) {
                    addFavoriteRecursively(favorites.get(i).getChildren(), item, parent);
                }
            }
        }
    }

    /**
     * Removes the item at every level of the tree and then saves, even if nothing matched.
     */
    public void removeFavorite(Document item) {
        if (mFavorites == null) {
            loadFavorites();
        }
        findAndRemoveFavorite(mFavorites, item);
        saveFavorites();
    }

    /**
     * At each level the first entry equal to the item is removed, and then every remaining child
     * list is searched the same way.
     */
    private void findAndRemoveFavorite(ArrayList<Document> favorites, Document item) {
        if (favorites.contains(item)) {
            favorites.remove(item);
        }
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).getChildren() != null) {
                findAndRemoveFavorite(favorites.get(i).getChildren(), item);
            }
        }
    }

    /**
     * Each event is persisted immediately, so events added before a crash are kept.
     */
    public void addTrackEvent(TrackEvent event) {
        if (mTrackEvents == null) {
            loadTrackEvents();
        }
        mTrackEvents.add(event);
        saveTrackEvents();
    }

    /**
     * Assigns a new empty list instead of clearing the old one, so lists handed out earlier still
     * hold the old events.
     */
    public void clearTrackEvents() {
        if (mTrackEvents == null) {
            loadTrackEvents();
        }
        mTrackEvents = new ArrayList<TrackEvent>();
        saveTrackEvents();
    }

    public boolean containsFavorite(Document doc) {
        if (mFavorites == null) {
            loadFavorites();
        }
        return checkFavorites(mFavorites, doc);
    }

    /**
     * Checks the current level first and then descends depth-first, returning true at the first
     * child list that contains an equal document.
     */
    private boolean checkFavorites(ArrayList<Document> favorites, Document doc) {
        boolean result;
        if (favorites.contains(doc)) {
            result = true;
        } else {
            for (int i = 0; i < favorites.size(); i++) {
                if (favorites.get(i).getChildren() != null) {
                    if (checkFavorites(favorites.get(i).getChildren(), doc)) {
                        return true;
                    }
                }
            }
            result = false;
        }
        return result;
    }

    public void saveLastViews() {
        try {
            Utils.save(mLastView, PREFS_KEY_LAST_VIEWS, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveLastViewsTools() {
        try {
            Utils.save(mLastViewTools, PREFS_KEY_LAST_VIEWS_TOOLS, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed or empty load gives an empty list; the list is then kept newest first by
     * addLastView.
     */
    public ArrayList<Document> loadLastViews() {
        try {
            mLastView = (ArrayList<Document>) Utils.load(PREFS_KEY_LAST_VIEWS, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (mLastView == null) {
            mLastView = new ArrayList<Document>();
        }
        return mLastView;
    }

    public ArrayList<Document> loadLastViewsTools() {
        try {
            mLastViewTools = (ArrayList<Document>) Utils.load(PREFS_KEY_LAST_VIEWS_TOOLS, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (mLastViewTools == null) {
            mLastViewTools = new ArrayList<Document>();
        }
        return mLastViewTools;
    }

    /**
     * Moves the document to the front, adding it if absent, trims the list to three and saves.
     * Equality follows Document.equals, so a re-opened document is moved rather than duplicated.
     */
    public void addLastView(Document doc) {
        try {
            // If cloning fails, the caller's own document is kept and gets its sticky id changed
            // below.
            doc = (Document) doc.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        doc.setStickyListId(Document.STICKY_ID_LAST_VIEW);
        if (mLastView == null) {
            loadLastViews();
        }
        // Example: with [A, B, C], viewing B gives [B, A, C], and then viewing D gives [D, B, A,
        // C], which checkNumberLastView trims to [D, B, A].
        if (!mLastView.contains(doc)) {
            mLastView.add(0, doc);
        } else {
            mLastView.remove(doc);
            mLastView.add(0, doc);
        }
        checkNumberLastView();
        saveLastViews();
    }

    /**
     * Same move-to-front, cap-of-three and save logic as addLastView, applied to the tools list
     * and its own storage key.
     */
    public void addLastViewTool(Document doc) {
        try {
            doc = (Document) doc.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        doc.setStickyListId(Document.STICKY_ID_LAST_VIEW);
        if (mLastViewTools == null) {
            loadLastViewsTools();
        }
        if (!mLastViewTools.contains(doc)) {
            mLastViewTools.add(0, doc);
        } else {
            mLastViewTools.remove(doc);
            mLastViewTools.add(0, doc);
        }
        checkNumberLastViewTools();
        saveLastViewsTools();
    }

    /**
     * The external check runs first, and each failure shows a different alert; true is returned
     * only when both checks pass.
     */
    public boolean canDownloadBase() {
        boolean canDownload = false;
        if (hasEnoughExternalStorageSpace()) {
            if (hasEnoughInternalStorageSpace()) {
                canDownload = true;
            } else {
                new QuickAlert(mContext).createNeutralMessage("", "Espace indisponible, prévoir au minimum 700Mo dans la mémoire du téléphone (Hors carte SD)");
            }
        } else {
            new QuickAlert(mContext).createNeutralMessage("", "Espace indisponible sur le téléphone, prévoir au minimum 1,2go");
        }
        return canDownload;
    }

    /**
     * Two accepted cases using MemoryUtils' sizes. If external reports 0, internal must exceed
     * 1200. If external exceeds 1000, internal must exceed 600. For example, external 0 with
     * internal 1500 passes, and external 2000 with internal 500 fails.
     */
    public boolean hasEnoughInternalStorageSpace() {
        return ((MemoryUtils.getAvailableExternalMemorySize() == 0 && (MemoryUtils.getAvailableInternalMemorySize() > 1200))
                || (MemoryUtils.getAvailableExternalMemorySize() > 1000 && (MemoryUtils.getAvailableInternalMemorySize() > 600)));
    }

    /**
     * Passes when external storage reports 0 or more than 1000; any value from 1 to 1000 fails.
     */
    public boolean hasEnoughExternalStorageSpace() {
        return (MemoryUtils.getAvailableExternalMemorySize() == 0 || MemoryUtils.getAvailableExternalMemorySize() > 1000);
    }

    /**
     * Chooses between two prompts. If the old database location exists, it offers the download.
     * Otherwise it offers an update only when a current date is known, differs from the stored
     * one, and a stored one exists. With no stored date at all, nothing is shown or saved.
     */
    public void checkDataBaseAndUpdate() {

        if (DataBaseHelper.oldPlaceExist()) {
            new QuickAlert(mContext).createMessage("", "Voulez-vous télécharger la base de médicaments pour un accès hors-connexion (wifi recommandé)?",
                    new QuickAlertButton(QuickAlertButton.TypeButton.NEGATIVE, "Plus tard", null),
                    new QuickAlertButton(QuickAlertButton.TypeButton.POSITIVE, "Oui", new QuickAlertButton.OnQuickAlertButtonSelected() {

                        @Override
                        public void buttonSelected() {
                            // Space is checked again when the user taps, not when the prompt is
                            // shown.
                            if (DataManager.this.canDownloadBase()) {
                                DataManager.this.launchDataBaseDownload();
                            }
                        }
                    }));
        } else if (!FormUtils.isNullOrEmpty(mCurrentDataBaseDate)) {
            // This branch runs only when the database is not at its old location and a current
            // database date has been set.
            String lastDataBaseDate = getLastDataBaseUpdateDate();
            if (!mCurrentDataBaseDate.equals(lastDataBaseDate) && !FormUtils.isNullOrEmpty(lastDataBaseDate)) {
                // The new date is stored and the downloaded flag cleared before the prompt
                // appears. So even after "Plus tard" the dates match, and later calls do not
                // prompt again for this version.
                DataManager.getInstance(mContext).saveDataBaseUpdateDate(mCurrentDataBaseDate);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                sp.edit().putBoolean(DataManager.PREFS_KEY_IS_DOWNLOADED, false).commit();

                new QuickAlert(mContext).createMessage("",
                        "Une mise à jour de la base des médicaments est disponible, souhaitez-vous la télécharger maintenant (wifi recommandé) ?",
                        new QuickAlertButton(QuickAlertButton.TypeButton.NEGATIVE, "Plus tard", null),
                        new QuickAlertButton(QuickAlertButton.TypeButton.POSITIVE, "Oui", new QuickAlertButton.OnQuickAlertButtonSelected() {

                            @Override
                            public void buttonSelected() {
                                if (DataManager.this.canDownloadBase()) {
                                    DataManager.this.launchDataBaseDownload();
                                }
                            }
                        }));
            }
        }
    }

    /**
     * Does nothing while DownloadService is already running. Otherwise it records a zip_download
     * event, starts the service with the current database date, and shows a toast.
     */
    public void launchDataBaseDownload() {
        if (!DownloadService.isMyServiceRunning(mContext)) {
            TrackEvent event = new TrackEvent(mContext, TrackEvent.EventType.zip_download, null, null);
            DataManager.getInstance(mContext).addTrackEvent(event);
            Intent i = new Intent(mContext, DownloadService.class);
            i.putExtra(DownloadService.ARGUMENT_BDD_DATE, mCurrentDataBaseDate);
            mContext.startService(i);
            Toast.makeText(mContext, "Début du téléchargement ...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Repeatedly drops the entry at index 3 until only the three newest remain at indices 0 to 2.
     */
    private void checkNumberLastView() {
        if (mLastView.size() > 3) {
            mLastView.remove(3);
            checkNumberLastView();
        }
    }

    private void checkNumberLastViewTools() {
        if (mLastViewTools.size() > 3) {
            mLastViewTools.remove(3);
            checkNumberLastViewTools();
        }
    }

    /**
     * These preference getters return an empty string when the key has never been written.
     */
    public String getUserMail() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(PREFS_KEY_EMAIL, "");
    }

    public String getUserStatus() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(PREFS_KEY_USER_STATUS, "");
    }

    public String getUserSpeciality() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(PREFS_KEY_USER_SPECIALITY, "");
    }

    public ArrayList<MetaCategory> getMetaCategories() {
        return mMetaCategories;
    }

    public void setMetaCategories(ArrayList<MetaCategory> metaCategories) {
        this.mMetaCategories = metaCategories;
    }

    public String getUserPassword() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(PREFS_KEY_PASS, "");
    }

    /**
     * The stored full-update date that checkDataBaseAndUpdate compares with mCurrentDataBaseDate;
     * it defaults to an empty string.
     */
    public String getLastDataBaseUpdateDate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(DataManager.PREFS_KEY_DATABASE_UPDATE_DATE, "");
    }

    public void saveDataBaseUpdateDate(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putString(DataManager.PREFS_KEY_DATABASE_UPDATE_DATE, value).commit();
    }

    public String getLastDataBaseMicroUpdateDate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(DataManager.PREFS_KEY_DATABASE_MICRO_UPDATE_DATE, "");
    }

    public void saveDataBaseMicroUpdateDate(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putString(DataManager.PREFS_KEY_DATABASE_MICRO_UPDATE_DATE, value).commit();
    }

    /**
     * Defaults to true, so the first launch reports true until saveIsFirstLaunch(false) is called.
     */
    public boolean getIsFirstLaunch() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getBoolean(DataManager.PREFS_KEY_IS_FIRST_LAUNCH, true);
    }

    public void saveIsFirstLaunch(boolean isFirstLaunch) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putBoolean(DataManager.PREFS_KEY_IS_FIRST_LAUNCH, isFirstLaunch).commit();
    }

    public void saveUserId(String id) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putString(DataManager.PREFS_KEY_USER_ID, id).commit();
    }

    public String getUserId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(DataManager.PREFS_KEY_USER_ID, "");
    }

    /**
     * For the title "Etudiant" the stored text is surname plus name; otherwise it is title plus
     * name. For example, title "Dr" with name "N" gives "Dr N".
     */
    public void saveUserTitle(JSONObject user) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (user.optString("title").equals("Etudiant")) {
            preferences.edit().putString(PREFS_KEY_USER_TITLE, user.optString("surname") + " " + user.optString("name")).commit();
        } else {
            preferences.edit().putString(PREFS_KEY_USER_TITLE, user.optString("title") + " " + user.optString("name")).commit();
        }
    }

    public void saveUserTitle(String title, String name) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putString(PREFS_KEY_USER_TITLE, title + " " + name).commit();
    }

    public String getUserTitle() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(PREFS_KEY_USER_TITLE, "");
    }

    /**
     * Replaces the current documents with one Document per JSON item in natural sort order. It
     * returns whether at least one was built.
     */
    public boolean populateDocuments(JSONArray items) {
        mCurrentDocuments = new ArrayList<Document>();
        for (int i = 0; i < items.length(); i++) {
            mCurrentDocuments.add(new Document(mContext, items.optJSONObject(i)));
        }
        Collections.sort(mCurrentDocuments);
        return mCurrentDocuments.size() > 0;
    }

    /**
     * Same replace-sort-report pattern as populateDocuments, applied to organizations.
     */
    public boolean populateOrganizations(JSONArray items) {
        mCurrentOrganizations = new ArrayList<Organization>();
        for (int i = 0; i < items.length(); i++) {
            mCurrentOrganizations.add(new Organization(mContext, items.optJSONObject(i)));
        }
        Collections.sort(mCurrentOrganizations);
        return mCurrentOrganizations.size() > 0;
    }

    /**
     * Each result builds both a Document and an Organization from the same JSON, so both lists
     * always end with the same length. It then sorts them and rebuilds the linked documents,
     * returning whether any documents were built.
     */
    public boolean populateSearchedDocuments(JSONArray items, boolean isFavorites) {
        mCurrentDocuments = new ArrayList<Document>();
        mCurrentOrganizations = new ArrayList<Organization>();
        for (int i = 0; i < items.length(); i++) {
            Document doc;
            Organization orga;
            // Results may wrap their data in an "item" object; when it exists, it is parsed
            // instead of the outer object.
            if (items.optJSONObject(i).optJSONObject("item") != null) {
                doc = new Document(mContext, items.optJSONObject(i).optJSONObject("item"));
                orga = new Organization(mContext, items.optJSONObject(i).optJSONObject("item"));
            } else {
                doc = new Document(mContext, items.optJSONObject(i));
                orga = new Organization(mContext, items.optJSONObject(i));
            }
            if (isFavorites) {
                doc.setStickyListId(Document.STICKY_ID_FAVORITES);
            }
            // Children are always read from the outer object's "childrens" array, even when the
            // data came from the nested "item".
            doc.populateChildren(mContext, items.optJSONObject(i).optJSONArray("childrens"));
            mCurrentDocuments.add(doc);
            mCurrentOrganizations.add(orga);
        }
        // When both meta-update years are empty, documents sort by lowercased label. Otherwise the
        // years compare as strings, newest first; for example "2021" sorts before "2019".
        Collections.sort(mCurrentDocuments, new Comparator<Document>() {

            @Override
            public int compare(Document lhs, Document rhs) {
                if (FormUtils.isNullOrEmpty(lhs.getMetaUpdateYear()) && FormUtils.isNullOrEmpty(rhs.getMetaUpdateYear())) {
                    return lhs.getLabel().toLowerCase().compareTo(rhs.getLabel().toLowerCase());
                } else {
                    return rhs.getMetaUpdateYear().compareTo(lhs.getMetaUpdateYear());
                }
            }
        });
        Collections.sort(mCurrentOrganizations);

        // Must run after mCurrentDocuments has been rebuilt, because it derives the linked list
        // from it.
        populateLinkedDocs();

        return mCurrentDocuments.size() > 0;
    }

    /**
     * Same nested-"item" handling as populateSearchedDocuments, but every document is built with
     * the "tools" type and only natural sorting is applied.
     */
    public boolean populateSearchedTools(JSONArray items) {
        mCurrentTools = new ArrayList<Document>();
        for (int i = 0; i < items.length(); i++) {
            Document doc;
            if (items.optJSONObject(i).optJSONObject("item") != null) {
                doc = new Document(mContext, items.optJSONObject(i).optJSONObject("item"), "tools");
            } else {
                doc = new Document(mContext, items.optJSONObject(i), "tools");
            }
            mCurrentTools.add(doc);
        }
        Collections.sort(mCurrentTools);
        return mCurrentTools.size() > 0;
    }

    /**
     * Builds the union of all current documents' linked documents in first-seen order, skipping
     * equal duplicates. It reads mCurrentDocuments directly, so a populate call must come first.
     */
    public void populateLinkedDocs() {
        mCurrentLinkedDocs = new ArrayList<Document>();
        for (int i = 0; i < mCurrentDocuments.size(); i++) {
            if (mCurrentDocuments.get(i).getLinkedDocs() != null) {
                ArrayList<Document> linkedDocs = mCurrentDocuments.get(i).getLinkedDocs();
                for (int j = 0; j < linkedDocs.size(); j++) {
                    if (!mCurrentLinkedDocs.contains(linkedDocs.get(j))) {
                        mCurrentLinkedDocs.add(linkedDocs.get(j));
                    }
                }
            }
        }
    }

    /**
     * Keeps the server order unsorted, unlike the other populate methods.
     */
    public boolean populateIndexs(JSONArray items) {
        mCurrentIndexs = new ArrayList<Index>();
        for (int i = 0; i < items.length(); i++) {
            mCurrentIndexs.add(new Index(items.optJSONObject(i)));
        }
        return mCurrentIndexs.size() > 0;
    }

    /**
     * Returns a new list, so callers can change it without altering the stored recent views.
     */
    public ArrayList<Document> getListHome() {
        ArrayList<Document> listAcceuil = new ArrayList<Document>();
        listAcceuil.addAll(getLastView());
        return listAcceuil;
    }

    /**
     * If no tool has been viewed yet, three built-in tools are seeded into the recent-tools list
     * and saved, so the screen is never empty. Matching tool favorites are then appended after the
     * recent ones.
     */
    public ArrayList<Document> getListTools() {
        ArrayList<Document> listTools = new ArrayList<Document>();
        listTools.addAll(getLastViewTools());
        if (listTools.size() == 0) {
            mLastViewTools.add(new Document("5", "Score de Glasgow",
                    "natif_score-glasgow", "tools", Document.STICKY_ID_LAST_VIEW, 1));
            mLastViewTools.add(new Document("1", "Calcul de la clairance de la créatinine",
                    "natif_calcul-clairance-creatinine", "tools", Document.STICKY_ID_LAST_VIEW, 2));
            mLastViewTools.add(new Document("4", "Tableau d'équianalgésie morphinique",
                    "natif_tableau-equianalgesie-morphinique", "tools", Document.STICKY_ID_LAST_VIEW, 0));
            saveLastViewsTools();
            listTools.addAll(getLastViewTools());
        }
        // Only childless favorites whose nav-menu URI equals one of these strings are appended, so
        // a tool can appear both as a recent view and as a favorite.
        listTools.addAll(getFavorites("tools", "natif_calcul-clairance-creatinine", "natif_score-glasgow", "natif_tableau-equianalgesie-morphinique"));
        return listTools;
    }

    /**
     * Returns true when the sponsorship prompt should be shown. A stored count of -1 means
     * setParrainageDone was called, and nothing changes from then on.
     */
    public boolean addCountParrainage(boolean isSearched) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int count = preferences.getInt(PREFS_KEY_COUNT_PARRAIN, 0);
        boolean mustDisplay = false;
        if (count == -1) {
            Consts.log("Nombre de recherches : -1 ==> Déjà parrainé");
        } else {
            // The prompt is shown at counts 5, 15, 25 and so on. On that call the count moves up
            // by one whatever isSearched says. For example, starting at 0, five searches reach 5,
            // the sixth call shows the prompt and stores 6, and the prompt next shows at 15.
            if (count == 5 || (count - 5) % 10 == 0) {
                mustDisplay = true;
                count++;
                isSearched = false;
            }
            if (isSearched) {
                count++;
            }
            Consts.log("Nombre de recherches : " + count);
            preferences.edit().putInt(PREFS_KEY_COUNT_PARRAIN, count).commit();
        }
        return mustDisplay;
    }

    /**
     * True only on the very first call, when the stored count is 0; every call increments and
     * saves the count.
     */
    public boolean addCountJustificatory(boolean isSearched) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int count = preferences.getInt(PREFS_KEY_COUNT_JUSTIFICATORY, 0);
        boolean mustDisplay = false;
        if (count == 0) {
            mustDisplay = true;
        }
        count++;
        preferences.edit().putInt(PREFS_KEY_COUNT_JUSTIFICATORY, count).commit();
        return mustDisplay;
    }

    /**
     * Setting -1 makes addCountParrainage stop counting and never show the prompt again.
     */
    public void setParrainageDone() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putInt(PREFS_KEY_COUNT_PARRAIN, -1).commit();
    }

    public String getCurrentDataBaseDate() {
        return mCurrentDataBaseDate;
    }

    public void setCurrentDataBaseDate(String mainDataBaseDate) {
        this.mCurrentDataBaseDate = mainDataBaseDate;
    }

    /**
     * Patients and users whose status is not validated never see linked documents. A document with
     * no status restriction is shown to everyone else. Otherwise the user's status must be listed,
     * and status "2" must also match the document's specialities unless those are unrestricted.
     */
    public boolean canAddLinkedDoc(Document doc) {
        String statusID = getUserStatus();
        String specialityId = getUserSpeciality();
        boolean displayLink = true;
        // A status is read as unrestricted when its list is empty or its first entry is "null" or
        // an empty string; only the first entry is checked for this.
        if (statusID.equals(Consts.JOB_ID_PATIENT)) {
            displayLink = false;
        } else if (!isValidatedStatus()) {
            displayLink = false;
        } else if (doc.getStatusTypeId().size() == 0 || doc.getStatusTypeId().get(0).equals("null") || doc.getStatusTypeId().get(0).equals("")) {
            // No status restriction on the document
        } else if (doc.getStatusTypeId().contains(statusID)) {
            // Only status "2" is filtered by speciality. Any other listed status is allowed
            // whatever the document's specialities are.
            if (statusID.equals("2")) {
                if (doc.getSpecialitiesId().size() == 0 || doc.getSpecialitiesId().get(0).equals("null")) {
                    // No speciality restriction on the document
                } else if (doc.getSpecialitiesId().contains(specialityId)) {
                    // User speciality is allowed
                } else {
                    displayLink = false;
                }
            }
        } else {
            displayLink = false;
        }
        return displayLink;
    }

    /**
     * Replaces the whole favorites tree with the server's items, sorted and marked as favorites,
     * and saves it immediately.
     */
    public void populateFavorites(JSONArray items) {
        mFavorites = new ArrayList<Document>();
        for (int i = 0; i < items.length(); i++) {
            mFavorites.add(new Document(mContext, items.optJSONObject(i), Document.STICKY_ID_FAVORITES));
        }
        Collections.sort(mFavorites);
        saveFavorites();
    }

    public Bundle getWebviewBundle() {
        return mWebviewBundle;
    }

    public void setWebviewBundle(Bundle parameters) {
        this.mWebviewBundle = parameters;
    }

    /**
     * First merges and saves the server's meta categories. Then it collects "urisUpdatedAt" into a
     * map and returns the tracked category URIs whose date changed. With no "resources" object,
     * the result is empty.
     */
    public ArrayList<String> parseUserUpdated(JSONObject resultJSON) {
        HashMap<String, String> result = new HashMap<String, String>();

        JSONObject resources = resultJSON.optJSONObject("resources");
        if (resources != null) {
            parseMetaCategories(resources.optJSONArray("categories"));

            JSONObject updatedAt = resources.optJSONObject("urisUpdatedAt");
            if (updatedAt != null) {
                Iterator<String> i = updatedAt.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    result.put(key, updatedAt.optString(key));
                }
            }
        }
        return compareUpdatedAt(result);
    }

    /**
     * Only keys already in mCatsUpdated are considered; unknown keys from the server are ignored.
     * For example, a stored "cancer" of "" with a received "v1" reports "cancer", while a received
     * empty value reports nothing.
     */
    private ArrayList<String> compareUpdatedAt(HashMap<String, String> input) {
        ArrayList<String> result = new ArrayList<String>();
        for (String akey : mCatsUpdated.keySet()) {
            String currentValue = mCatsUpdated.get(akey);
            String newValue = input.get(akey);
            if (!FormUtils.isNullOrEmpty(newValue) && !newValue.equals(currentValue)) {
                result.add(akey);
            }
        }
        return result;
    }

    /**
     * Adds unknown meta categories and updates matching ones in place, then sorts and saves even
     * if cats was null.
     */
    private void parseMetaCategories(JSONArray cats) {
        if (mMetaCategories == null) {
            mMetaCategories = new ArrayList<MetaCategory>();
        }
        if (cats != null) {
            for (int i = 0; i < cats.length(); i++) {
                MetaCategory nwMetaCat = new MetaCategory(cats.optJSONObject(i));
                // Membership uses MetaCategory.equals, while updateMetaCat matches by URI, so the
                // two must agree for existing entries to be updated.
                if (!mMetaCategories.contains(nwMetaCat)) {
                    mMetaCategories.add(nwMetaCat);
                } else {
                    updateMetaCat(nwMetaCat);
                }
            }
        }
        saveMetaCategories();
    }

    /**
     * Copies fields from the new category into every stored entry with the same URI.
     */
    private void updateMetaCat(MetaCategory nwMetaCat) {
        for (int i = 0; i < mMetaCategories.size(); i++) {
            if (mMetaCategories.get(i).getUri().equals(nwMetaCat.getUri())) {
                mMetaCategories.get(i).updateFields(nwMetaCat);
            }
        }
    }

    /**
     * Applies only when "success" is 1. Each returned item fills the meta category whose URI
     * equals its "parentView" and records that item's updatedAt for the URI. Both the categories
     * and the date map are then saved. It requires mMetaCategories to be non-null.
     */
    public void parseCategoriesFromLogin(JSONObject resultJSON) {
        if (resultJSON.optInt("success") == 1) {
            JSONArray items = resultJSON.optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject currentCat = items.optJSONObject(i);
                for (int j = 0; j < mMetaCategories.size(); j++) {
                    MetaCategory currentMetaCat = mMetaCategories.get(j);
                    if (currentCat.optString("parentView").equals(currentMetaCat.getUri())) {
                        currentMetaCat.parseCategories(currentCat.optJSONArray("items"));
                        // This may add URIs beyond the five default keys, which compareUpdatedAt
                        // then also tracks.
                        mCatsUpdated.put(currentMetaCat.getUri(), currentCat.optString("updatedAt"));
                    }
                }
            }
            saveMetaCategories();
            saveUserDatasDate();
        }
    }

    /**
     * Returns a new list of the checked meta categories in stored order; it requires
     * mMetaCategories to be non-null.
     */
    public ArrayList<MetaCategory> getMetaCategoriesSelected() {
        ArrayList<MetaCategory> result = new ArrayList<MetaCategory>();
        for (int i = 0; i < mMetaCategories.size(); i++) {
            if (mMetaCategories.get(i).isChecked()) {
                result.add(mMetaCategories.get(i));
            }
        }
        return result;
    }

    /**
     * Reads mFavorites directly without loading it, so favorites must already be loaded or
     * populated.
     */
    public ArrayList<Document> getDocumentsFromLabel(String title) {
        return getDocumentsFromLabelRecursively(mFavorites, title);
    }

    private ArrayList<Document> getDocumentsFromLabelRecursively(ArrayList<Document> favorites, String title) {
        // The label "Ma Bibliothèque" returns the whole favorites list. Any other label returns
        // the live child list of the first top-level favorite with that label and children, or a
        // new empty list when none matches; deeper levels are not searched.
        if (!title.equals("Ma Bibliothèque")) {
            for (int i = 0; i < favorites.size(); i++) {
                if (favorites.get(i).getLabel().equals(title)) {
                    if (favorites.get(i).getChildren() != null) {
                        return favorites.get(i).getChildren();
                    }
                }
            }
            return new ArrayList<Document>();
        } else {
            return mFavorites;
        }
    }

}
