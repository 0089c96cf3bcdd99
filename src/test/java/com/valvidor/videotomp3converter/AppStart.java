/*
 * Seeds the MediaStore through Device with two audio rows and grants storage reading before any
 * screen exists. It then resolves the launcher class from the package manager, builds it through
 * create, start and resume, and drains the main looper. Finally it walks the content view
 * recursively, printing one line per view. It asserts nothing, so it only fails when launching or
 * printing throws.
 */
package com.valvidor.videotomp3converter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start: Robolectric opens the activity that the manifest names as launcher, on a device that
 * holds two audio files, and this prints what its screen shows. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device.MediaStoreProvider store = Device.mediaStore();
        Device.addMedia(store, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File("/sdcard/Music/Morning walk.mp3"), "Morning walk", 183000, 0);
        Device.addMedia(store, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File("/sdcard/Music/Rain.ogg"), "Rain", 95000, 0);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built below, so the screen already holds the permission
        // when it first starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent's component names the launcher class; forName loads it, and asSubclass
        // throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work that setup posted to the main looper, so the printed tree reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Launcher: " + launcher.getSimpleName());
        print(activity.findViewById(android.R.id.content), "");
    }

    /**
     * Each nesting level adds two spaces, e.g. content frame, then "  LinearLayout", then "
     * TextView \"Rain\"". Any TextView subclass, such as a Button or an EditText, also prints its
     * text in quotes.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
