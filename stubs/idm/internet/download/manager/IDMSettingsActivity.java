// Stand-in for the download manager app's settings screen: a header list whose torrent page holds
// the preference default_trackers, edited in a dialog and stored in the app's default preferences.
package idm.internet.download.manager;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

public class IDMSettingsActivity extends PreferenceActivity {
    @Override
    public void onBuildHeaders(List<Header> target) {
        Header header = new Header();
        header.title = "Torrent";
        header.fragment = TorrentPreferenceFragment.class.getName();
        target.add(header);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return TorrentPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class TorrentPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            Preference trackers = new Preference(getActivity());
            trackers.setKey("default_trackers");
            trackers.setTitle("Default trackers");
            trackers.setOnPreferenceClickListener(this);
            screen.addPreference(trackers);
            setPreferenceScreen(screen);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            SharedPreferences prefs = preference.getSharedPreferences();
            Dialog dialog = new Dialog(getActivity());
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            EditText edit = new EditText(getActivity());
            edit.setText(prefs.getString(preference.getKey(), ""));
            layout.addView(edit);
            Button ok = new Button(getActivity());
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(v -> {
                prefs.edit().putString(preference.getKey(), edit.getText().toString()).apply();
                dialog.dismiss();
            });
            layout.addView(ok);
            dialog.setContentView(layout);
            dialog.show();
            return true;
        }
    }
}
