/*
 * Inside the target package's main process, this hook refreshes the torrent default-tracker
 * setting from a list of URLs whenever the stored day-of-month differs from today's. Hooking
 * Instrumentation.newApplication captures the app Context and class loader, then installs hooks on
 * Activity onResume and onPause, the torrent preference fragment's onCreate, Dialog.show and the
 * main activity's options menu. A background run fetches each URL, collects tracker lines into an
 * ordered set and joins them. The shared state field then drives a chain through the UI hooks:
 * open the settings activity, switch to the torrent header, click the default_trackers preference,
 * fill the dialog's text field and press its last child. A menu item opens an editor for the URL
 * list, and saving it triggers a new fetch.
 */
package nsr679.xp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Xposed framework calls this for each loaded package. hook holds the newApplication unhooks
 * so they can be removed once the Context is captured; it is later set to null when a launch-time
 * fetch starts.
 */
public class init implements IXposedHookLoadPackage {
    public Set<XC_MethodHook.Unhook> hook;


    /**
     * Returns for every other package and for the target's secondary processes, so hooks are
     * installed only where the process name equals the package name.
     */
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {

        if (!"idm.internet.download.manager.plus".equals(lpparam.packageName))
            return;

        if (lpparam.processName.equals(lpparam.packageName)) {
            // Hooking all newApplication overloads lets ActivityHook read the created Application
            // from the result.
            hook = XposedBridge.hookAllMethods(Instrumentation.class, "newApplication", new ActivityHook());
        }
    }


    /**
     * One instance is the hook for newApplication, onResume, onPause, the fragment's onCreate and
     * Dialog.show. afterHookedMethod tells these calls apart by whether context is null and by the
     * type of thisObject.
     */
    class ActivityHook extends XC_MethodHook {

        public static final String TORRENT_FRAGMENT = "idm.internet.download.manager.IDMSettingsActivity$TorrentPreferenceFragment";
        /**
         * P is both the "list ready" state and the version code stored in prefs to run the
         * one-time migration at 395.
         */
        public static final int P = 2;
        /**
         * trackerList holds raw responses while fetching, and afterwards the joined result or
         * null. urls is the newline-separated source list, also kept in prefs.
         */
        public String trackerList, urls;
        public Context context;
        public PreferenceActivity settingsActivity;
        public Activity resumedActivity;
        public Handler handler;
        public ExecutorService executor = Executors.newCachedThreadPool();
        public SharedPreferences prefs;
        public ClassLoader classLoader;
        public Class<?> setting_act_cls;
        /**
         * Values used here: 0 idle, 1 fetching, -1 a save during fetching asks for a restart, P
         * (2) list ready, 3 settings activity launched, 4 torrent header requested, 5 editor
         * dialog expected. It is written from executor threads and the main thread.
         */
        public int state = 0;//状态

        /**
         * Depth-first search: nested groups are searched before later siblings, the first EditText
         * found is returned, and null if there is none.
         */
        public View findEditText(ViewGroup layout) {
            int count = layout.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = layout.getChildAt(i);
                if (v instanceof EditText)
                    return v;
                if (v instanceof ViewGroup) {
                    v = findEditText((ViewGroup) v);
                    if (v != null) {
                        return v;
                    }
                }
            }
            return null;
        }

        /**
         * The pattern "dd" gives only the day of month, e.g. "07", which is all the daily check
         * stores and compares.
         */
        public String formatDate(String pattern) {
            return new SimpleDateFormat(pattern).format(new Date());
        }

        public void startSettingsActivity() {
            // Moving to state 3 before starting the activity stops a second launch from onResume
            // or message 3. With no foreground activity, the launch waits for the next onResume at
            // 341.
            if (resumedActivity != null && state == P) {
                Intent intent = new Intent(context, setting_act_cls);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                state = 3;
                resumedActivity.startActivity(intent);
            }
        }

        /**
         * Bound to the Looper of the thread that creates it at 405, so run posts toasts and the
         * settings launch here instead of touching UI from the executor. Message 1 means started,
         * 2 carries the result text in obj, and 3 opens settings.
         */
        class UpdateHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Toast.makeText(context, "开始更新追踪器列表，请稍等~", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(context, "追踪器列表更新：" + msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        startSettingsActivity();
                        break;
                }
            }
        }

        /**
         * Serves four roles: a Runnable that fetches the lists, the save button listener, the
         * restore-defaults button listener, and the hook on the main activity's menu methods.
         */
        class TrackerDialogHook extends XC_MethodHook implements DialogInterface.OnClickListener, Runnable, View.OnClickListener {
            private int menuItemId;
            private EditText urlEditor;
            private AlertDialog dialog;

            @Override
            public void onClick(View v) {
                // The defaults go only into the editor. Because this listener replaces the
                // button's own handler, the dialog stays open and nothing is saved until the
                // positive button is pressed.
                urlEditor.setText("https://trackerslist.com/all.txt\nhttps://newtrackon.com/api/all");
                Toast.makeText(urlEditor.getContext(), "恢复成功(未保存)", Toast.LENGTH_SHORT).show();
            }


            /**
             * Reads the whole body into memory. On an error status the error stream's body is
             * returned instead, and a read failure keeps the bytes read so far. Connection
             * failures throw to the caller.
             */
            private ByteArrayOutputStream http_GET(String url) throws Throwable {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setRequestMethod("GET");
                con.connect();
                InputStream i = null;
                try {
                    // getInputStream throws on HTTP error codes; the error body read instead is
                    // kept by run only if it contains "announce".
                    i = con.getInputStream();
                } catch (Throwable e) {
                    i = con.getErrorStream();
                }
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                if (i != null) {
                    byte[] buf = new byte[1024];
                    int rc = 0;
                    try {
                        while ((rc = i.read(buf)) > -1) {
                            o.write(buf, 0, rc);
                        }
                    } catch (IOException e) {
                    }
                }
                if (i != null) {
                    try {
                        i.close();
                        con.disconnect();
                    } catch (IOException e) {
                    }
                }
                return o;
            }

            @Override
            public void run() {
                // On a restart (state -1) onClick has already shown the starting toast, so it is
                // not sent twice.
                if (state != -1)
                    handler.sendEmptyMessage(1);//开始更新
                state = 1;

                LinkedHashSet<String> trackers = new LinkedHashSet<String>();
                HashSet<String> fetchedUrls = new HashSet<String>();
                try {
                    int i = 0;
                    // hook becomes null only at 407 when a launch-time fetch starts, and it stays
                    // null, so from then on each run waits one second first.
                    if (hook == null)
                        Thread.sleep(1000);
                    String[] lines = urls.split("\n");
                    for (; i < lines.length; i++) {
                        String line = lines[i];
                        if ("".equals(line))
                            continue;
                        if (line.startsWith("#")) {
                            trackers.add(line.substring(1));
                            continue;
                        }
                        // A URL listed twice is fetched once per run.
                        if (fetchedUrls.contains(line))
                            continue;
                        fetchedUrls.add(line);

                        // An unreachable list is skipped; the others and the # lines still count.
                        try {
                            trackerList = http_GET(line).toString();
                        } catch (Throwable e) {
                            XposedBridge.log(e);
                            continue;
                        }
                        // Only responses containing "announce" count; skipping its 8 letters gives
                        // the delimiter.
                        int p = trackerList.indexOf("announce");
                        if (p == -1)
                            continue;
                        // 取 "announce" 之后第一个字符作为分隔符
                        // A list that ends right after that "announce" is split on lines.
                        String[] parts = trackerList.split(p + 8 < trackerList.length() ? String.valueOf(trackerList.charAt(p + 8)) : "\n");
                        int j = 0;
                        for (; j < parts.length; j++) {
                            String part = parts[j];
                            if (part.equals(""))
                                continue;
                            // The LinkedHashSet drops duplicates across all lists while keeping
                            // first-seen order.
                            trackers.add(part);
                        }
                    }
                    // 组装
                    trackerList = null;
                    for (String tracker : trackers) {
                        if (trackerList == null) {
                            trackerList = tracker;
                            continue;
                        }
                        trackerList += "\n" + tracker;
                    }

                } catch (Throwable e) {
                    XposedBridge.log(e);
                    trackerList = null;
                }
                fetchedUrls.clear();
                // A save during fetching set -1; the finished result is dropped and the fetch
                // starts again with the new URLs.
                // Locked with onClick, so a save can't set -1 after this has ended the fetch.
                synchronized (this) {
                    if (state == -1) {//重来
                        trackers.clear();
                        executor.execute(this);
                    } else {
                        String msg;
                        if (trackerList != null) {
                            // State P together with message 3 starts the chain to the settings
                            // screen. Message 2 then reports the tracker count.
                            state = P;
                            handler.sendEmptyMessage(3);
                            msg = trackers.size() + "个";
                        } else {
                            // On failure the state returns to idle and the day stamp is not
                            // written, so the next launch tries again.
                            state = 0;
                            msg = "失败";
                        }
                        handler.obtainMessage(2, msg).sendToTarget();
                        trackers.clear();
                    }
                }
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {//保存urls
                // dialog is null only for the call at 399, which saves the migrated urls without
                // reading the editor or starting a fetch.
                SharedPreferences.Editor editor = prefs.edit();
                String str;
                if (dialog == null)
                    str = urls;
                else
                    str = urls = urlEditor.getText().toString();
                editor.putString("追踪器更新地址", str).apply();
                if (dialog != null) {
                    synchronized (this) {
                        // With no fetch running, a new run is queued. During a fetch, state -1
                        // makes the running one restart with the saved urls when it finishes, and
                        // the starting toast is shown now.
                        if (state != 1)
                            executor.execute(this);
                        else {
                            state = -1;
                            handler.sendEmptyMessage(1);
                        }
                    }
                }
            }

            @Override
            public void afterHookedMethod(MethodHookParam param) {//添加菜单项并创建对话框
                try {
                    // Only the onCreateOptionsMenu hook passes a Menu. This same object also hooks
                    // onOptionsItemSelected, whose argument fails this test.
                    if (param.args[0] instanceof Menu) {
                        Menu menu = (Menu) param.args[0];
                        MenuItem menuItem = menu.add("追踪器辅助");
                        // The id lets beforeHookedMethod recognize this entry when it is selected.
                        menuItemId = menuItem.getItemId();
                        Activity act = (Activity) param.thisObject;
                        urlEditor = new EditText(act);
                        urlEditor.setHorizontallyScrolling(true);
                        urlEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
                        urlEditor.setText(urls);
                        // The neutral button gets a null listener here. Its View listener is
                        // attached after show at 316, so a click does not dismiss the dialog.
                        dialog = new AlertDialog.Builder(act).setMessage("追踪器更新地址一行一个\n#开头为追踪器").setView(urlEditor).
                                setPositiveButton("保存并更新", this).setNeutralButton("恢复默认", null).create();
                    }
                } catch (Throwable e) {
                    XposedBridge.log(e);
                }
            }

            @Override
            public void beforeHookedMethod(MethodHookParam param) {//显示对话框
                try {
                    if (param.args[0] instanceof MenuItem) {
                        MenuItem item = (MenuItem) param.args[0];
                        if (item.getItemId() == menuItemId) {
                            // Setting a result in a before-hook skips the original
                            // onOptionsItemSelected and returns true, so the item counts as
                            // handled.
                            param.setResult(true);
                            // Reloading urls discards unsaved edits from an earlier cancel.
                            urlEditor.setText(urls);
                            dialog.show();
                            // These lookups work only after show, once the dialog's views exist.
                            // The editor's parent gets the message's left padding on both sides,
                            // and the custom panel's parent gets weight 1 so the list fills the
                            // spare height.
                            int left = dialog.findViewById(android.R.id.message).getPaddingLeft();
                            View p = (View) urlEditor.getParent();
                            p.setPadding(left, p.getPaddingTop(), left, p.getPaddingBottom());
                            p = (View) dialog.findViewById(android.R.id.custom).getParent();
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) p.getLayoutParams();
                            params.weight = 1;
                            p.setLayoutParams(params);
                            Button b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                            b.setOnClickListener(this);
                        }
                    }
                } catch (Throwable e) {
                    XposedBridge.log(e);
                }
            }
        }

        /**
         * While context is null, each call is a newApplication and falls through to setup at 373.
         * Afterwards, calls come from the lifecycle, fragment and Dialog.show hooks, and each
         * branch advances state one step.
         */
        public void afterHookedMethod(MethodHookParam param) {
            try {
                if (context != null) {
                    if ((param.thisObject instanceof Activity)) {
                        // onPause clears the foreground activity, so startSettingsActivity waits
                        // for the next onResume.
                        if (param.method.getName().equals("onPause")) {
                            resumedActivity = null;
                        } else {//onResume
                            resumedActivity = (Activity) param.thisObject;
                            if (trackerList != null) {
                                if (param.thisObject instanceof PreferenceActivity) {
                                    // Only the activity started in state 3 is driven.
                                    // switchToHeader opens the torrent fragment, whose onCreate
                                    // continues the chain at state 4.
                                    if (state == 3) {
                                        settingsActivity = (PreferenceActivity) param.thisObject;
                                        state = 4;
                                        settingsActivity.switchToHeader(TORRENT_FRAGMENT, null);//进入了fragment
                                    }
                                } else
                                    startSettingsActivity();
                            }
                        }
                    } else if (trackerList != null && state != 0) {
                        if (param.thisObject instanceof Dialog) {
                            // This is the dialog opened by the preference click. Its first
                            // EditText gets the list and the content's last child is clicked; then
                            // settings closes, state resets, and today's stamp stops further
                            // fetches today.
                            if (state == 5) {//编辑框
                                Dialog d = (Dialog) param.thisObject;
                                ViewGroup p = d.getWindow().getDecorView().findViewById(android.R.id.content);
                                ViewGroup viewgroup = (ViewGroup) p.getChildAt(0);
                                EditText edit = (EditText) findEditText(viewgroup);
                                edit.setText(trackerList);
                                View button = viewgroup.getChildAt(viewgroup.getChildCount() - 1);
                                button.performClick();
                                settingsActivity.finish();
                                trackerList = null;
                                settingsActivity = null;
                                state = 0;
                                prefs.edit().putString("_d_d", formatDate("dd")).apply();
                            }
                        } else if (state == 4) {//TorrentPreferenceFragment.onCreate
                            // State moves to 5 before the preference's click listener runs, so the
                            // Dialog.show it triggers is caught by the branch above.
                            PreferenceFragment frag = (PreferenceFragment) param.thisObject;
                            Preference editP = frag.findPreference("default_trackers");
                            state = 5;
                            editP.getOnPreferenceClickListener().onPreferenceClick(editP);
                        }
                    }
                    return;
                }
            } catch (Throwable e) {
                XposedBridge.log(e);
                return;
            }
            try {
                // The result is the new Application. If loading the settings class fails, context
                // stays null and the next newApplication call retries.
                Context now = (Context) param.getResult();
                setting_act_cls = now.getClassLoader().loadClass("idm.internet.download.manager.IDMSettingsActivity");
                context = now;
                // Unhooking newApplication keeps later Application creations from reaching this
                // setup.
                for (Unhook u : hook)
                    u.unhook();
                classLoader = now.getClassLoader();

            } catch (Throwable e) {
                return;
            }


            try {
                prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                XposedHelpers.findAndHookMethod(Activity.class, "onResume", this);
                XposedHelpers.findAndHookMethod(Activity.class, "onPause", this);
                XposedHelpers.findAndHookMethod("idm.internet.download.manager.IDMSettingsActivity$TorrentPreferenceFragment", classLoader, "onCreate", Bundle.class, this);
                XposedHelpers.findAndHookMethod(Dialog.class, "show", this);
                urls = prefs.getString("追踪器更新地址", "https://trackerslist.com/all.txt\nhttps://newtrackon.com/api/all");
                TrackerDialogHook trackerDialogHook = new TrackerDialogHook();

                // One-time migration per version code: it appends the second default URL if
                // missing, saves it via onClick(null, 0), and clears the day stamp so a fetch runs
                // at once.
                if (prefs.getInt("版本代码", 0) != P) {
                    String ul = "https://newtrackon.com/api/all";
                    if (urls.indexOf(ul) == -1) {
                        urls += "\n" + ul;
                        trackerDialogHook.onClick(null, 0);
                    }
                    prefs.edit().putString("_d_d", null).putInt("版本代码", P).apply();

                }

                // Created before the first fetch is queued at 408, since run posts to it right
                // away.
                handler = new UpdateHandler();
                // Compares today's day of month with the stamp written after the last successful
                // update; the null stamp left by the migration always differs.
                if (!formatDate("dd").equals(prefs.getString("_d_d", null))) {//更新追踪器
                    hook = null;
                    executor.execute(trackerDialogHook);
                }
                Class declareCls = XposedHelpers.findAndHookMethod("idm.internet.download.manager.MainActivity", classLoader, "onCreateOptionsMenu", Menu.class, trackerDialogHook).getHookedMethod().getDeclaringClass();
                // Both menu hooks use trackerDialogHook, which tells them apart by the argument
                // type.
                XposedHelpers.findAndHookMethod(declareCls, "onOptionsItemSelected", MenuItem.class, trackerDialogHook);
            } catch (Throwable e) {
                XposedBridge.log(e);
            }
        }
    }
}
