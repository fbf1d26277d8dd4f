/*
 * Holds process-wide state: one Repository, the signed-in user and chosen building, and two
 * settings stored in the private "endpoint" preferences file. onCreate publishes the instance
 * through getInstance, so ApiClient, OnboardingHints and the sign-in view model can only use it
 * after the platform has created the application. signOut drops the in-memory user and building
 * and restarts the sign-in screen in a fresh task, while clearCache empties the cache directory
 * recursively. The user and building are kept only in memory, so they are gone once the process
 * ends.
 */
package com.garberen.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.garberen.android.api.Repository;
import com.garberen.android.data.model.Building;
import com.garberen.android.data.model.User;
import com.garberen.android.ui.login.AuthenticateActivity;
import com.garberen.ascentsouthlakeunion.R;

import java.io.File;

public class Application extends android.app.Application {
    /**
     * Set in onCreate and null before the platform calls it.
     */
    private static Application instance;

    private final Repository repository = new Repository();
    private User currentUser;
    private Building currentBuilding;

    public static Application getInstance() {
        return instance;
    }

    public static void showToast(Context context, @StringRes int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Both the app name and the endpoint keys live in this one file, named "endpoint".
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("endpoint", MODE_PRIVATE);
    }

    /** An empty setting means the default from resources. */
    private String setting(String key, @StringRes int defaultRes) {
        // A missing key and a stored empty string both read as "", so saving "" through a setter
        // brings back the resource default.
        String value = preferences().getString(key, "");
        return value.isEmpty() ? getString(defaultRes) : value;
    }

    public String getAppName() {
        return setting("app_name", R.string.default_app_name);
    }

    public void setAppName(String appName) {
        preferences().edit().putString("app_name", appName).apply();
    }

    public String getEndpoint() {
        return setting("endpoint", R.string.default_endpoint);
    }

    public void setEndpoint(String endpoint) {
        preferences().edit().putString("endpoint", endpoint).apply();
    }

    public Repository getRepository() {
        return repository;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public Building getCurrentBuilding() {
        return currentBuilding;
    }

    public void setCurrentBuilding(Building currentBuilding) {
        this.currentBuilding = currentBuilding;
    }

    public void signOut() {
        currentUser = null;
        currentBuilding = null;
        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK
        // finishes every activity of the existing task, so back cannot return to a signed-in
        // screen.
        startActivity(AuthenticateActivity.createIntent(this)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public void clearCache() {
        File[] files = getCacheDir().listFiles();
        // listFiles returns null when the directory can't be read, and then nothing is deleted.
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * Depth-first: children go before their directory, because a non-empty directory can't be
     * deleted. Results of delete are ignored, so an entry that fails stays in place.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
