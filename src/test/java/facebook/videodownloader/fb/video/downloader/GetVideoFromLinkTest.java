/*
 * Robolectric tests for GetVideoFromLink against a local VideoApi that serves files from a
 * temporary folder. Each launch puts a link on the clipboard and points Base_url at the local
 * endpoint before onCreate. The activity then looks up the video and shows a title, a description,
 * sizes and a thumbnail, or a not-found view with a login link. The tests cover the HD download
 * handing "mediaUrl" to DownloadedVideoView, the player chooser, odd or failing answers from a
 * stub server, a missing HD file, a refused permission, and a launch with no connection.
 */
package facebook.videodownloader.fb.video.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import videoapi.VideoApi;

@RunWith(RobolectricTestRunner.class)
public class GetVideoFromLinkTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    private VideoApi api;
    private String mediaUrl;
    private String base;
    private ActivityController<GetVideoFromLink> controller;

    @Before
    public void startApi() throws Exception {
        // The media and lookup URLs below are built from whatever port api.port() reports.
        api = new VideoApi(media.getRoot(), 0);
        mediaUrl = "http://127.0.0.1:" + api.port() + "/media/";
        // The activity appends the link to this base;
        // answersWithoutUrlsOrWithAnErrorStatusEndTheLookup swaps it for its own stub server.
        base = "http://127.0.0.1:" + api.port() + "/fbd/ajax/getVideo.php?url=";
        // Video 111 has an SD file, an HD file, a text file whose first line is the title and
        // second line the description, and a thumbnail. Video 222 has only an SD file and a
        // thumbnail.
        Files.write(new File(media.getRoot(), "111.mp4").toPath(), new byte[2048]);
        Files.write(new File(media.getRoot(), "111_hd.mp4").toPath(), new byte[4096]);
        Files.write(new File(media.getRoot(), "111.txt").toPath(), "A title\nA description".getBytes());
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(media.getRoot(), "111.jpg"));
        Files.write(new File(media.getRoot(), "222.mp4").toPath(), new byte[1024]);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(media.getRoot(), "222.jpg"));
    }

    @After
    public void stopApi() {
        api.stop();
    }

    private GetVideoFromLink launch(String link) {
        Context app = RuntimeEnvironment.getApplication();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", link));
        controller = Robolectric.buildActivity(GetVideoFromLink.class);
        // Base_url is set on the instance from get() before setup() runs onCreate, so the very
        // first request already goes to the local endpoint.
        controller.get().Base_url = base;
        return controller.setup().get();
    }

    private static void waitUntilGone(View view) throws InterruptedException {
        // Up to 200 rounds of 50 ms, idling the main looper so the results posted by the
        // background work are applied.
        for (int i = 0; i < 200 && view.getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, view.getVisibility());
    }

    private static String text(GetVideoFromLink activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void foundVideoIsShownAndItsHdDownloadStarts() throws Exception {
        GetVideoFromLink activity = launch("https://www.facebook.com/someone/videos/111/");
        waitUntilGone(activity.findViewById(R.id.progress));
        waitUntilGone(activity.findViewById(R.id.progressimage));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.containor).getVisibility());
        assertEquals("A title", text(activity, R.id.title));
        assertEquals("A description", text(activity, R.id.description));
        // The sizes come straight from the fixture files, 2048 and 4096 bytes.
        assertEquals("SD SIZE : 2048 bytes | HD SIZE : 4096 bytes", text(activity, R.id.sizetxt));
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_imagegrid)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_layer).getVisibility());
        for (int id : new int[]{R.id.iv_imagegrid, R.id.title, R.id.sizetxt}) {
            assertTrue(activity.findViewById(id).getGlobalVisibleRect(new Rect()));
        }

        // The HD button asks for write access; a grant under request code 7 starts
        // DownloadedVideoView with the HD file URL and finishes this screen.
        activity.findViewById(R.id.downloadmediahd).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadedVideoView.class.getName(), started.getComponent().getClassName());
        assertEquals(mediaUrl + "111_hd.mp4", started.getStringExtra("mediaUrl"));
        assertTrue(activity.isFinishing());
        controller.destroy();
        // A fresh launch after destroy must still finish loading its thumbnail.
        waitUntilGone(launch("https://www.facebook.com/someone/videos/111/").findViewById(R.id.progressimage));
    }

    @Test
    public void thumbnailAndPlayIconOfferAPlayerChooser() throws Exception {
        GetVideoFromLink activity = launch("https://m.facebook.com/watch/?v=222");
        waitUntilGone(activity.findViewById(R.id.progress));
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "player";
        player.activityInfo.name = "Player";
        for (String url : new String[]{mediaUrl + "222.mp4", "https://127.0.0.1/222.mp4"}) {
            // sd_url is overwritten directly, so a local URL and a remote https URL both go
            // through the same chooser path.
            activity.sd_url = url;
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
            // The resolve info gives the view intent a handler; both the thumbnail and the play
            // layer must wrap it in a "Choose Player" chooser.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, player);

            for (int id : new int[]{R.id.iv_imagegrid, R.id.iv_layer}) {
                activity.findViewById(id).performClick();
                Intent chooser = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                assertEquals("Choose Player", chooser.getStringExtra(Intent.EXTRA_TITLE));
                Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_VIEW, play.getAction());
                assertEquals(url, play.getDataString());
                assertEquals("video/*", play.getType());
            }
        }
    }

    @Test
    public void answersWithoutUrlsOrWithAnErrorStatusEndTheLookup() throws Exception {
        // Each answer is "code body". The handler uses the first three characters as the status
        // and the rest after the space as the body, so "500 {...}" answers 500.
        String[] answer = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].substring(4).getBytes();
            exchange.sendResponseHeaders(Integer.parseInt(answer[0].substring(0, 3)), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This must be set before launch, which copies base into Base_url.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/?url=";
        String link = "https://www.facebook.com/someone/videos/111/";

        // An answer with only an HD URL still shows the result container.
        answer[0] = "200 {\"status\":\"success\",\"hd_download_url\":\"" + mediaUrl + "111_hd.mp4\"}";
        GetVideoFromLink noSd = launch(link);
        waitUntilGone(noSd.findViewById(R.id.progress));
        assertEquals(View.VISIBLE, noSd.findViewById(R.id.containor).getVisibility());

        // A success with no URLs shows the not-found view.
        answer[0] = "200 {\"status\":\"success\"}";
        GetVideoFromLink noHd = launch(link);
        waitUntilGone(noHd.findViewById(R.id.progress));
        assertEquals(View.VISIBLE, noHd.findViewById(R.id.videonot).getVisibility());

        // An error status ends in the not-found toast.
        answer[0] = "500 {\"status\":\"error\"}";
        waitUntilGone(launch(link).findViewById(R.id.progress));
        assertEquals("Video not found. Please check video URL. Private videos are currently not supported.", ShadowToast.getTextOfLatestToast());
        server.stop(0);
    }

    @Test
    public void onlySdHasNoHdDownloadAndARefusedPermissionAsksAgain() throws Exception {
        GetVideoFromLink activity = launch("https://m.facebook.com/watch/?v=222");
        waitUntilGone(activity.findViewById(R.id.progress));
        // With no HD file, only the SD size is shown.
        assertEquals("SD SIZE : 1024 bytes", text(activity, R.id.sizetxt));

        // Without an HD URL, the HD button only shows a toast and asks for no permission.
        activity.findViewById(R.id.downloadmediahd).performClick();
        assertEquals("Hd video not found!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        activity.findViewById(R.id.downloadmedia).performClick();
        // A refusal shows a dialog that offers to give the permission and keeps this screen open.
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissiton_title), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.give_permission), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unknownVideoShowsTheMessageAndItsLoginOpensTheLink() throws Exception {
        // No files exist for video 999, so the lookup shows "Video not found", the not-found view,
        // and no container.
        String link = "https://www.facebook.com/someone/videos/999/";
        GetVideoFromLink activity = launch(link);
        waitUntilGone(activity.findViewById(R.id.progress));
        assertEquals("Video not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videonot).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.containor).getVisibility());
        assertTrue(activity.findViewById(R.id.taplogin).getGlobalVisibleRect(new Rect()));

        activity.findViewById(R.id.taplogin).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getStringExtra("url"));
        // The new and cleared task flags mean the web view opens the link in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
    }

    @Test
    public void noConnectionAsksNothing() {
        Context app = RuntimeEnvironment.getApplication();
        // With no network, the lookup never starts, so client stays null.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GetVideoFromLink activity = launch("https://www.facebook.com/someone/videos/111/");
        assertEquals("Please check internet connection.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.client);
    }
}
