package facebook.videodownloader.fb.video.downloader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language saved under "language" in the "pref" preferences to an activity.
 */
public class LanguageUtils {

	/**
	 * "Default" keeps the device's language; any other value is a language code.
	 */
	public static void langInit(Activity activity) {
		String language = activity.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("language", "Default");
		if (!language.equalsIgnoreCase("Default")) {
			setLocale(activity, new Locale(language));
		}
	}

	/**
	 * Puts the device's language back before the app restarts, so a change to "Default" takes
	 * effect and any other language is applied fresh by langInit.
	 */
	public static void reload(Activity activity) {
		setLocale(activity, Resources.getSystem().getConfiguration().locale);
	}

	private static void setLocale(Activity activity, Locale locale) {
		Resources resources = activity.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
