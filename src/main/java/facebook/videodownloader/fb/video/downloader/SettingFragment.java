/*
 * Builds the settings screen from the newpref preference XML and shows the download folder path.
 * It wires handlers for the language, rate, more-apps and logout entries. The language is read
 * from the "pref" SharedPreferences file and the folder name from "foldername". Changing the
 * language, or logging out, restarts MainActivity in a fresh task and finishes the current
 * activity. Logout first clears WebView cookies through the static clearCookies.
 */
package facebook.videodownloader.fb.video.downloader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import facebook.videodownloader.fb.video.downloader.utils.LanguageUtils;

import java.io.File;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingFragment extends PreferenceFragment{

	/**
	 * Looked up by key in onCreate, after the XML has been inflated.
	 */
	Preference lang,rate,more,loc,logout;

	/**
	 * Last value seen by listenerView; it starts null, and equalsIgnoreCase(null) is false, so the
	 * first change always counts as new.
	 */
	private String prefValue = null;
	/**
	 * Loaded in onCreate from "pref" key "language" with default "Default"; listenerlang compares
	 * new choices against it case-insensitively.
	 */
	private String prefLang=null;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before findPreference, which only searches the hierarchy already inflated.
		addPreferencesFromResource(R.xml.newpref);

		LanguageUtils.langInit(getActivity());
		lang = findPreference("language");
		rate = findPreference("Rate");
		more = findPreference("more");
		loc = findPreference("loc");
		logout = findPreference("logout");

		prefLang =getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("language", "Default");
		lang.setOnPreferenceChangeListener(listenerlang);
		SharedPreferences	sp2= getActivity().getSharedPreferences("foldername", Context.MODE_PRIVATE);

		// Folder name comes from key "path" in the "foldername" file, defaulting to "SVDvideos",
		// and is trimmed, so " MyVids " gives <external root>/MyVids.
		String folder_main1= sp2.getString("path", "SVDvideos");	
		
		String mainname=folder_main1.trim();
		String RootDir=Environment.getExternalStorageDirectory()+File.separator+ mainname;

		// Only the summary text is set; no directory is created here.
		loc.setSummary(RootDir);

		more.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent moreAppIntent = new Intent(Intent.ACTION_VIEW);
				moreAppIntent
						.setData(Uri
								.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
				startActivity(moreAppIntent);
				// Returns false, so the click is not reported as handled.
				return false;
			}
		});

		rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// If no app handles the market scheme, startActivity throws
				// ActivityNotFoundException, which is caught here and shown as a toast.
				try {
					Intent	rate = new Intent(Intent.ACTION_VIEW);
					rate.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
					startActivity(rate);
				}catch (Exception e) {
					Toast.makeText(getActivity(), "Please Install Playstore", Toast.LENGTH_LONG).show();
				}

				return true;
			}
		});

		logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Cookies are cleared before the restart, so the new MainActivity starts without
				// stored cookies.
				clearCookies(getActivity());

				Intent intentReg = new Intent(getActivity(),MainActivity.class);
				// NEW_TASK with CLEAR_TASK discards the existing back stack; the host activity is
				// then finished too.
				intentReg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intentReg);
				getActivity().finish();
				return true;
			}
		});
	}


	/**
	 * On API 22 and later, removeAllCookies runs with no callback and flush writes the result to
	 * storage. Older versions go through a CookieSyncManager, which is created first and whose
	 * sync() pushes the removal out.
	 */
	@SuppressWarnings("deprecation")
	public static void clearCookies(Context context) {


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager=CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}



	/**
	 * Stores each new value under "view" in "pref"; returning true lets the preference keep it.
	 */
	public Preference.OnPreferenceChangeListener listenerView = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			String s = newValue.toString();
			if (!s.equalsIgnoreCase(prefValue)) {
				System.out.print("this is chnage value : " + s);
				prefValue = s;

			}

			SharedPreferences sh = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=sh.edit();
			editor.putString("view", prefValue);
			editor.commit();
			return true;
		}
	};

	/**
	 * A restart happens only when the new value differs from prefLang ignoring case: from
	 * "Default", picking "en" reloads the language and restarts MainActivity. Picking "default"
	 * does neither and leaves "Default" stored, because prefLang is not updated.
	 */
	public Preference.OnPreferenceChangeListener listenerlang = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			String s = newValue.toString();
			if (!s.equalsIgnoreCase(prefLang)) {
				LanguageUtils.reload(getActivity());
				prefLang = s;
				Intent intent=new Intent(getActivity(),MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				getActivity().finish();
			}

			SharedPreferences sh = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=sh.edit();
			// commit writes synchronously, so the value is on disk before true is returned.
			editor.putString("language", prefLang);
			editor.commit();
			return true;
		}
	};
}
