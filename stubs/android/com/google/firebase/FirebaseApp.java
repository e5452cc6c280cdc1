// Stand-in for Firebase's FirebaseApp (not served by Maven Central). Firebase's services are not
// rebuilt: apps are kept by name in this process, and each gives its own FirebaseMessaging.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final HashMap<String, FirebaseApp> apps = new HashMap<>();
    private final FirebaseOptions options;
    private final FirebaseMessaging messaging = new FirebaseMessaging();

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static FirebaseApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    /**
     * Names are used as given, unlike Firebase, which trims them first, so a name with spaces
     * around it is a different app here.
     */
    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = apps.get(name);
        if (app == null) {
            throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
        }
        return app;
    }

    /**
     * Makes the default app from the app's own resources (google_app_id, gcm_defaultSenderId,
     * google_api_key, project_id), once per process; null when the app has no google_app_id.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (apps.containsKey(DEFAULT_APP_NAME)) {
            return apps.get(DEFAULT_APP_NAME);
        }
        String applicationId = string(context, "google_app_id");
        if (applicationId == null) {
            return null;
        }
        // Only these four resources are read; Firebase's FirebaseOptions.fromResource also reads
        // the database URL, storage bucket and tracking id.
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(applicationId)
                .setGcmSenderId(string(context, "gcm_defaultSenderId"))
                .setApiKey(string(context, "google_api_key"))
                .setProjectId(string(context, "project_id"))
                .build();
        return initializeApp(context, options, DEFAULT_APP_NAME);
    }

    private static String string(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (apps.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(options);
        apps.put(name, app);
        return app;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> component) {
        if (component == FirebaseMessaging.class) {
            return (T) messaging;
        }
        throw new IllegalArgumentException("No component " + component.getName());
    }
}
