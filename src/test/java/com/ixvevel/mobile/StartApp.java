/*
 * Starts a StubServer with one database and user, then builds the activity named by the package's
 * launch intent. It keeps building the activity each one starts, as long as the current one is
 * finishing. The loop stops at the first activity that stays open or starts nothing. print then
 * walks that activity's view tree depth first and writes out each visible text view's text, or its
 * hint when the text is empty.
 */
package com.ixvevel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * The start example (README): the host's part. Starts the server stand-in, launches the manifest's
 * launcher activity under Robolectric, follows the screens it hands on to, and prints the one that
 * stays open with what it shows. Not a test; run it by name.
 */
@RunWith(AppStartRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(0).addDatabase("demo").addUser("admin", "admin", "Administrator").start();
        System.out.println("Server stand-in: " + server.getUrl() + " (database demo, login admin, password admin)");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity;
        // An activity that finishes and starts another is replaced by that screen. Class.forName
        // turns the component's class name into the Activity subclass to build.
        do {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("Opened " + screen.getSimpleName());
            intent = shadowOf(activity).getNextStartedActivity();
        } while (activity.isFinishing() && intent != null);
        print(activity.getWindow().getDecorView(), "  ");
        server.stop();
    }

    private static void print(View view, String indent) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text view with neither text nor a hint prints nothing, and an empty one with a hint
        // prints the hint in brackets. The indent stays the same at every depth.
        if (view instanceof TextView && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
