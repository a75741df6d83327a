package facebook.videodownloader.fb.video.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndRatingTest {

    private static SettingFragment openSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        activity.getFragmentManager().executePendingTransactions();
        return (SettingFragment) activity.getFragmentManager().findFragmentById(R.id.settings);
    }

    private static void click(SettingFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static void assertRestartedHome(MainActivity activity) {
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languageChangeRestartsTheAppInThatLanguage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SettingFragment settings = openSettings(activity);
        assertEquals(Environment.getExternalStorageDirectory() + "/SVDvideos", settings.findPreference("loc").getSummary().toString());

        ListPreference language = (ListPreference) settings.findPreference("language");
        assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "hi"));
        assertEquals("hi", activity.getSharedPreferences("pref", 0).getString("language", null));
        Intent restart = shadowOf(activity).peekNextStartedActivity();
        assertRestartedHome(activity);

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("hi", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        language = (ListPreference) openSettings(restarted).findPreference("language");
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "hi");
        assertNull(shadowOf(restarted).getNextStartedActivity());
        assertFalse(restarted.isFinishing());
    }

    @Test
    public void rateMoreAppsAndLogOut() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SettingFragment settings = openSettings(activity);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(settings, "Rate");
        assertEquals("Please Install Playstore", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        click(settings, "Rate");
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        click(settings, "more");
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));

        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1");
        click(settings, "logout");
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
        assertRestartedHome(activity);
    }

    private static Dialog promptOnExit(MainActivity activity) {
        activity.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        return prompt;
    }

    private static boolean keyexit() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("keyexit", false);
    }

    @Test
    public void fourStarsOpenTheStoreAndCloseTheApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Dialog prompt = promptOnExit(activity);
        Typeface light = ((TextView) prompt.findViewById(R.id.header)).getTypeface();
        assertNotEquals(Typeface.DEFAULT, light);
        assertNotEquals(light, ((TextView) prompt.findViewById(R.id.message)).getTypeface());

        ((RatingBar) prompt.findViewById(R.id.ratingBar1)).setRating(3.5f);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(prompt.isShowing());
        assertTrue(activity.isFinishing());
        assertTrue(keyexit());
    }

    @Test
    public void otherChoicesCloseTheAppAndOnlyMaybeLaterAsksAgain() {
        int[] choices = {R.id.ratingBar1, R.id.notInlay, R.id.maybelay};
        for (int choice : choices) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            Dialog prompt = promptOnExit(activity);
            if (choice == R.id.ratingBar1) {
                ((RatingBar) prompt.findViewById(choice)).setRating(2f);
            } else {
                prompt.findViewById(choice).performClick();
            }
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
            assertEquals(choice != R.id.maybelay, keyexit());
        }

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("keyexit", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowDialog.reset();
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }
}
