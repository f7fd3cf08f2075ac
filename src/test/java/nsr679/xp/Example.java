/*
 * Runs the module end to end on the JVM. A local HTTP server serves the list files, and the
 * module's settings are written through prefs(). load() creates the class that xposed_init names
 * and calls its handleLoadPackage. start() then creates the application and the main activity, and
 * runUntilResult() pumps the main looper until a toast starting with the result prefix appears.
 * Every caller writes the settings before start(). The field current is the shared state: start()
 * sets it and runUntilResult() replaces it with each activity that gets started. TrackerHelperTest
 * reuses all of these helpers.
 */
package nsr679.xp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import idm.internet.download.manager.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import trackers.ListServer;

/**
 * The start: does Xposed's and Android's part and no more. It serves the lists of a folder
 * (-Dlists=DIR, stubs/trackers/lists by default), stores their URLs in the module's setting as a user
 * who saved them earlier would have, loads the module, creates the application, launches the main
 * activity and runs the main looper until the update's result toast; then prints each toast and the
 * app's default trackers.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Passed as both package and process name to load(); TrackerHelperTest also passes another
     * package and a suffixed process to check that hook stays null there.
     */
    static final String APP = "idm.internet.download.manager.plus";
    /** The module's setting keys: its list URLs, its stored version and the day of the last update. */
    static final String URLS = "追踪器更新地址", VERSION = "版本代码", DAY = "_d_d";
    /**
     * The path is relative, so runs must use the project root as working directory; -Dlists
     * replaces it.
     */
    static final File LISTS = new File(System.getProperty("lists", "stubs/trackers/lists"));
    /**
     * The activity on screen, which tests read through get().
     */
    static ActivityController<? extends Activity> current;

    @Test
    public void run() throws Exception {
        // Started first, because urls() needs its port.
        HttpServer server = ListServer.start(LISTS);
        // apply() updates the in-memory prefs at once, so start() sees these values. Writing
        // VERSION keeps start() from rewriting URLS; without it, the migration tests show a URL
        // being appended and DAY being cleared.
        prefs().edit().putString(URLS, urls(server)).putInt(VERSION, init.ActivityHook.P).apply();
        start(APP);
        // Throws AssertionError after 30 s without the result toast, which fails the run.
        runUntilResult();
        // Prints every toast shown since the start, not only the result toast.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            System.out.println("toast: " + text(toast));
        System.out.println("default trackers:\n" + defaultTrackers());
        server.stop(0);
    }

    /** The URL of each list that the server serves, one a line. */
    static String urls(HttpServer server) {
        // If LISTS is not a folder, list() gives null and the sort throws NullPointerException.
        String[] names = LISTS.list();
        // list() returns names in no fixed order; sorting makes the stored URL order the same on
        // every run.
        Arrays.sort(names);
        StringBuilder urls = new StringBuilder();
        for (String name : names)
            urls.append(url(server, name)).append('\n');
        return urls.toString();
    }

    static String url(HttpServer server, String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    static String text(Toast toast) {
        // Reads the field named text of Robolectric's toast shadow by reflection, so renaming that
        // field in Robolectric breaks every toast check.
        return ReflectionHelpers.getField(Shadow.extract(toast), "text");
    }

    /** The module's prefs, named after the app's package. */
    static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences(app.getPackageName(), 0);
    }

    /** The app's own settings, which hold its default trackers. */
    static SharedPreferences appPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String defaultTrackers() {
        // Gives null when the app has never stored default trackers, which tests assert when no
        // update ran.
        return appPrefs().getString("default_trackers", null);
    }

    /** Xposed's part: loads the class that assets/xposed_init names into the app's process. */
    static init load(String packageName, String processName) throws Exception {
        // trim() strips surrounding whitespace such as a final newline, so Class.forName gets a
        // bare class name.
        String name = new String(Files.readAllBytes(Paths.get("src/main/assets/xposed_init"))).trim();
        // The class needs a public no-argument constructor, and the cast fails with
        // ClassCastException unless it is init or a subclass.
        init module = (init) Class.forName(name).getDeclaredConstructor().newInstance();
        // Only packageName and processName are filled in.
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = packageName;
        param.processName = processName;
        // Hooks installed here live in XposedBridge's static table until
        // TrackerHelperTest.unhookAll empties it.
        module.handleLoadPackage(param);
        return module;
    }

    /** Android's part at the app's start: creates the application, then shows the main activity. */
    static init start(String processName) throws Exception {
        // Loading comes first, so the module's hooks are in place before newApplication is called.
        init module = load(APP, processName);
        // Calls the static newApplication(Class, Context) so that any hook on it fires; the
        // Application it returns is dropped, and tests keep reading Robolectric's application.
        Instrumentation.newApplication(Application.class, RuntimeEnvironment.getApplication().getBaseContext());
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // before the looper is pumped.
        current = Robolectric.buildActivity(MainActivity.class).setup();
        return module;
    }

    /** Runs the main looper, launching each activity that gets started, until the update's result toast. */
    static void runUntilResult() throws Exception {
        // Polls for up to 30 s of wall time, sleeping 20 ms per round so that work on other
        // threads can post back to the main looper.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs the tasks that are due on the main looper right now.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // launched only once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // Pauses the previous screen, as Android does before the next one resumes; it is
                // not destroyed.
                current.pause();
                // Needs an explicit intent, because the class comes from getComponent(); passing
                // next gives the new activity its intent and extras.
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            } else if (shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                    .anyMatch(toast -> text(toast).startsWith("追踪器列表更新："))) {
                return;
            }
        }
        throw new AssertionError("no result toast");
    }
}
