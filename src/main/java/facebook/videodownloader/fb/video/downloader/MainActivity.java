/*
 * Hosts the site in a web view with JavaScript on and cookies accepted, so the user stays logged
 * in from page to page. It loads the "url" extra if one is given, and otherwise the mobile home
 * page. Any download the page starts is handed to ImageDownloader. The menu opens the link screen
 * or the downloads screen, or shows the settings fragment over the page. Back steps through an
 * open settings fragment first, then the web history, then a dialog unless the "keyexit"
 * preference is true, and only then leaves.
 */
package facebook.videodownloader.fb.video.downloader;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import facebook.videodownloader.fb.video.downloader.utils.CustomDialog;
import facebook.videodownloader.fb.video.downloader.utils.ImageDownloader;
import facebook.videodownloader.fb.video.downloader.utils.LanguageUtils;

/**
 * The start: the site in a web view, where the user logs in, with a menu to the other screens.
 * Started with a "url" extra, it opens that link instead of the home page.
 */
public class MainActivity extends AppCompatActivity {

    WebView webView;
    View settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved locale is applied before super.onCreate and setContentView, so the layout is
        // inflated with that language's resources.
        LanguageUtils.langInit(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settings = findViewById(R.id.settings);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The name comes from the URL, the content disposition and the MIME type, and its
                // extension is cut off before it is passed on, so a guessed "clip.mp4" is passed
                // as "clip".
                String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
                new ImageDownloader(MainActivity.this).execute(url, name.substring(0, name.lastIndexOf('.')));
            }
        });
        // The link screen's login button starts this activity with the video link in this extra.
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : "https://m.facebook.com/");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_get_video:
                startActivity(new Intent(this, GetVideoFromLink.class));
                return true;
            case R.id.menu_downloads:
                startActivity(new Intent(this, DownloadedVideoView.class));
                return true;
            case R.id.menu_settings:
                // The fragment goes on the back stack, so onBackPressed can tell that settings are
                // open and pop them. The container starts hidden and must be made visible here.
                getFragmentManager().beginTransaction().replace(R.id.settings, new SettingFragment()).addToBackStack(null).commit();
                settings.setVisibility(View.VISIBLE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The order matters: open settings close first, then the page goes back, and only an empty
        // history reaches the exit check.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            settings.setVisibility(View.GONE);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keyexit", false)) {
            new CustomDialog(this).showRatePopup(0);
        } else {
            super.onBackPressed();
        }
    }
}
