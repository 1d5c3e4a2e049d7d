/*
 * Supplies the React packages through getPackages. One read-only list is built per Application
 * instance and returned on every call.
 */
package com.galvedor.phoenixproject;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.galvedor.phoenixproject.appReview.AppReviewPackage;
import com.galvedor.phoenixproject.iconChanger.IconChangerPackage;
import com.galvedor.phoenixproject.intentLauncher.IntentLauncherPackage;
import com.welnemex.VariableColorPackage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's Application. Holds the React packages whose modules the JavaScript side reaches by name.
 */
public class ContainerApp extends Application {
    /**
     * The list is unmodifiable, so adding or removing packages means editing this initialiser.
     * Callers that try to change it get an UnsupportedOperationException.
     */
    private final List<ReactPackage> packages = Collections.unmodifiableList(Arrays.<ReactPackage>asList(
            new AppReviewPackage(),
            new IconChangerPackage(),
            new IntentLauncherPackage(),
            new VariableColorPackage()));

    public List<ReactPackage> getPackages() {
        return packages;
    }
}
