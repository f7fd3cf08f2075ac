/*
 * Tests the module's tracker-list update through Example's helpers. Each test writes the module's
 * settings, and sometimes the app's, then calls Example.start. It either waits for the result
 * toast or drives the menu's dialog, and finally asserts on toasts, the app's default_trackers and
 * the stored DAY. A fresh ListServer over stubs/trackers/lists starts before each test, and
 * serve() adds extra paths to it. The @After method stops the server and empties XposedBridge's
 * static hook sets, so one test's hooks do not fire in the next.
 */
package nsr679.xp;

import static nsr679.xp.Example.APP;
import static nsr679.xp.Example.DAY;
import static nsr679.xp.Example.URLS;
import static nsr679.xp.Example.VERSION;
import static nsr679.xp.init.ActivityHook.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import trackers.ListServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerHelperTest {
    /**
     * Per the assertions, a.txt yields ONE and TWO, and b.txt yields TWO and THREE; the shared TWO
     * is what the duplicate check relies on.
     */
    static final String ONE = "udp://tracker.one.example:1337/announce", TWO = "http://tracker.two.example:80/announce",
            THREE = "udp://tracker.three.example:6969/announce";
    /**
     * Created in serve() and stopped in unhookAll(), so each test gets its own port.
     */
    HttpServer server;

    @Before
    public void serve() throws Exception {
        server = ListServer.start(new File("stubs/trackers/lists"));
    }

    /** Hooks live as long as the JVM: each test ends by taking off those that it made. */
    @After
    @SuppressWarnings("unchecked")
    public void unhookAll() throws Exception {
        server.stop(0);
        // Clearing each set instead of the map keeps the entries. hookMethod then sees the method
        // as already transformed and does not install Advice again, and before() finds an empty
        // set and lets the method run unchanged.
        Field hooks = XposedBridge.class.getDeclaredField("hooks");
        hooks.setAccessible(true);
        for (Set<?> set : ((Map<?, Set<?>>) hooks.get(null)).values())
            set.clear();
    }

    String list(String name) {
        return Example.url(server, name);
    }

    /** A list URL on a port that nothing listens on. */
    static String unreachable() throws Exception {
        // Port 0 makes the OS pick a free port. The socket closes at the end of the try, leaving
        // nothing listening there, so a fetch from that URL fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/a.txt";
        }
    }

    void serve(String path, String body) {
        // getBytes() uses the platform charset; the bodies given here are ASCII, so the byte count
        // equals the text length.
        byte[] bytes = body.getBytes();
        // HttpServer routes a request to the longest matching context path, so /lines is answered
        // here and not by ListServer's root context.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    static String today() {
        // The two-digit day of the month in the default time zone, which these tests compare with
        // the DAY setting.
        return new SimpleDateFormat("dd").format(new Date());
    }

    @Test
    public void loadHooksNewApplicationInTheAppsMainProcessOnly() throws Exception {
        // hook is the module's set of Unhook handles; in the app's main process the test expects
        // one handle per newApplication overload.
        Set<XC_MethodHook.Unhook> hook = Example.load(APP, APP).hook;
        // Counts the overloads by reflection, so the check holds for whatever Instrumentation the
        // Android jar provides.
        long forms = Arrays.stream(Instrumentation.class.getDeclaredMethods()).filter(m -> m.getName().equals("newApplication")).count();
        assertEquals(forms, hook.size());
        for (XC_MethodHook.Unhook unhook : hook)
            assertEquals("newApplication", unhook.getHookedMethod().getName());
        // Another package, or a process of the app with a suffix, must leave hook null.
        assertNull(Example.load("other.app", "other.app").hook);
        assertNull(Example.load(APP, APP + ":service").hook);
    }

    @Test
    public void dailyUpdateAppliesTheListsWithoutDuplicates() throws Exception {
        // The four URL lines are a # line, an unreachable URL, a.txt and b.txt. The assertions
        // below expect the # line's text kept as a tracker, and the failed URL not to stop the
        // other lists.
        Example.prefs().edit().putString(URLS, "#udp://own.example/announce\n" + unreachable() + "\n" + list("a.txt") + "\n" + list("b.txt")).putInt(VERSION, P).apply();
        Example.start(APP);
        Example.runUntilResult();
        // The # tracker comes first, then a.txt's ONE and TWO, then b.txt's TWO and THREE with the
        // second TWO dropped. That makes 4 lines, the count the result toast must show.
        assertEquals(String.join("\n", "udp://own.example/announce", ONE, TWO, THREE), Example.defaultTrackers());
        assertTrue(showedToast("开始更新追踪器列表，请稍等~"));
        assertTrue(showedToast("追踪器列表更新：4个"));
        // A successful update stores today's day; the next test shows that a stored day stops a
        // fetch at start.
        assertEquals(today(), Example.prefs().getString(DAY, null));
        // The last activity that runUntilResult launched must have called finish().
        assertTrue(Example.current.get().isFinishing());
    }

    @Test
    public void startOnAStoredDayFetchesNothing() throws Exception {
        // DAY already holds today, so start is expected to skip the update.
        Example.prefs().edit().putString(URLS, list("a.txt")).putInt(VERSION, P).putString(DAY, today()).apply();
        Example.start(APP);
        // No result toast is coming, so the test sleeps and idles once to give any fetch a chance
        // to post a toast before asserting that none appeared.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(Example.defaultTrackers());
    }

    @Test
    public void failedFetchAppliesNothing() throws Exception {
        // The app already holds ONE; the failed fetch must leave it unchanged and must store no
        // DAY.
        Example.appPrefs().edit().putString("default_trackers", ONE).apply();
        Example.prefs().edit().putString(URLS, unreachable()).putInt(VERSION, P).apply();
        Example.start(APP);
        Example.runUntilResult();
        assertTrue(showedToast("追踪器列表更新：失败"));
        assertEquals(ONE, Example.defaultTrackers());
        assertNull(Example.prefs().getString(DAY, null));
    }

    /** A body without "announce" adds nothing, and # lines alone still make the update succeed. */
    @Test
    public void hashLinesAloneSucceedWhenNoListYieldsATracker() throws Exception {
        // none.txt holds no "announce", so the count of 1 comes from the # line alone.
        Example.prefs().edit().putString(URLS, "#udp://own.example/announce\n" + list("none.txt")).putInt(VERSION, P).apply();
        Example.start(APP);
        Example.runUntilResult();
        assertTrue(showedToast("追踪器列表更新：1个"));
        assertEquals("udp://own.example/announce", Example.defaultTrackers());
    }

    /** A list with one tracker a line, and one that ends right after its only tracker, give whole trackers. */
    @Test
    public void listsOneALineOrEndingAtTheirTrackerGiveWholeTrackers() throws Exception {
        // One list ends each tracker with a newline, and the other has none at all, so THREE
        // checks a tracker that ends the body.
        serve("/lines", ONE + "\n" + TWO + "\n");
        serve("/one", THREE);
        // The result keeps the URL order: ONE and TWO from /lines, then THREE from /one.
        Example.prefs().edit().putString(URLS, list("lines") + "\n" + list("one")).putInt(VERSION, P).apply();
        Example.start(APP);
        Example.runUntilResult();
        assertEquals(String.join("\n", ONE, TWO, THREE), Example.defaultTrackers());
    }

    /** Creates and selects the main screen's menu item as Android's window does; gives the dialog shown. */
    static AlertDialog openTrackerHelper() {
        Activity main = Example.current.get();
        // MainActivity's own onCreateOptionsMenu adds nothing, so any item found in this menu was
        // added by the module.
        RoboMenu menu = new RoboMenu(main);
        // For the options panel, onCreatePanelMenu calls onCreateOptionsMenu, as the window does.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // findMenuItem gives null when no item has that title, which fails the assertTrue;
        // selection is routed to onOptionsItemSelected.
        assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findMenuItem("追踪器辅助")));
        // Gives the latest dialog shown under Robolectric, or null if selecting the item showed
        // none.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void trackerHelperMenuRestoresDefaultsAndSavesAndUpdates() throws Exception {
        // DAY is today, so no update runs at start and the only fetch comes from saving in the
        // dialog.
        Example.prefs().edit().putString(URLS, list("b.txt")).putInt(VERSION, P).putString(DAY, today()).apply();
        Example.start(APP);
        AlertDialog dialog = openTrackerHelper();
        // The test expects the dialog's custom view to be the URL editor.
        EditText editor = (EditText) shadowOf(dialog).getView();
        assertEquals(list("b.txt"), editor.getText().toString());
        // The neutral button puts the two default URLs into the editor only; the stored setting
        // stays b.txt until a save.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("https://trackerslist.com/all.txt\nhttps://newtrackon.com/api/all", editor.getText().toString());
        assertTrue(showedToast("恢复成功(未保存)"));
        assertEquals(list("b.txt"), Example.prefs().getString(URLS, null));
        editor.setText(list("a.txt"));
        // Saving stores the edited URLs and starts an update even though DAY is today, so
        // runUntilResult gets its toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Example.runUntilResult();
        assertEquals(list("a.txt"), Example.prefs().getString(URLS, null));
        // Only a.txt's trackers, because the save replaced b.txt.
        assertEquals(ONE + "\n" + TWO, Example.defaultTrackers());
    }

    @Test
    public void saveDuringAFetchRestartsItWithTheNewList() throws Exception {
        // fetching opens once the server has the /slow request; release lets it answer.
        CountDownLatch fetching = new CountDownLatch(1), release = new CountDownLatch(1);
        server.createContext("/slow", exchange -> {
            fetching.countDown();
            try {
                // Holds the response, so the fetch started at start() is still in progress when
                // the dialog is saved; an interrupt just lets it answer early.
                release.await();
            } catch (InterruptedException e) {
            }
            byte[] body = "udp://old.example/announce\n\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Example.prefs().edit().putString(URLS, list("slow")).putInt(VERSION, P).apply();
        Example.start(APP);
        AlertDialog dialog = openTrackerHelper();
        ((EditText) shadowOf(dialog).getView()).setText(list("b.txt"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Proves the first fetch reached the server; whether it started before or after the save,
        // its answer is still held.
        assertTrue(fetching.await(10, TimeUnit.SECONDS));
        // Runs what the save posted to the main looper while the slow fetch waits.
        shadowOf(Looper.getMainLooper()).idle();
        // Only now does /slow answer. Its old.example tracker must not appear, because the
        // expected result is b.txt's TWO and THREE alone.
        release.countDown();
        Example.runUntilResult();
        assertEquals(TWO + "\n" + THREE, Example.defaultTrackers());
    }

    @Test
    public void migrationAppendsTheSecondDefaultUrlAndClearsTheDay() throws Exception {
        // With VERSION missing, start rewrites the settings before anything else.
        Example.prefs().edit().putString(URLS, list("a.txt")).putString(DAY, today()).apply();
        Example.start(APP);
        // The second default URL is appended after the stored URL on a new line.
        assertEquals(list("a.txt") + "\nhttps://newtrackon.com/api/all", Example.prefs().getString(URLS, null));
        assertEquals(P, Example.prefs().getInt(VERSION, 0));
        // DAY is cleared, so an update runs at this start even though today was stored.
        assertNull(Example.prefs().getString(DAY, null));
        // Waits for that update, so its fetch and toast finish before unhookAll stops the server.
        Example.runUntilResult();
    }

    @Test
    public void migrationLeavesAListThatHoldsTheSecondDefaultUrl() throws Exception {
        // The second default URL is already present, here as the first line; the assertion shows
        // that no URL is added, wherever it stands.
        String urls = "https://newtrackon.com/api/all\n" + list("a.txt");
        Example.prefs().edit().putString(URLS, urls).putString(DAY, today()).apply();
        Example.start(APP);
        assertEquals(urls, Example.prefs().getString(URLS, null));
        assertEquals(P, Example.prefs().getInt(VERSION, 0));
        Example.runUntilResult();
    }
}
