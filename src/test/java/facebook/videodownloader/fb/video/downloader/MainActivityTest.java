package facebook.videodownloader.fb.video.downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheSiteOrTheGivenLink() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        WebView webView = home.findViewById(R.id.webView);
        assertEquals("https://m.facebook.com/", shadowOf(webView).getLastLoadedUrl());
        shadowOf(home).clickMenuItem(R.id.menu_get_video);
        assertEquals(GetVideoFromLink.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.menu_downloads);
        assertEquals(DownloadedVideoView.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Intent intent = new Intent().putExtra("url", "https://m.facebook.com/story.php?story_fbid=5&id=7");
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView linkedView = linked.findViewById(R.id.webView);
        assertEquals("https://m.facebook.com/story.php?story_fbid=5&id=7", shadowOf(linkedView).getLastLoadedUrl());
    }
}
