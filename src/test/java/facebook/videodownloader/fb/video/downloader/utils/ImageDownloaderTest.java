package facebook.videodownloader.fb.video.downloader.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import facebook.videodownloader.fb.video.downloader.DownloadedVideoViewTest;
import facebook.videodownloader.fb.video.downloader.MainActivity;
import facebook.videodownloader.fb.video.downloader.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import videoapi.VideoApi;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    private VideoApi server;
    private MainActivity activity;
    private File folder;

    /** Plays the media store's part: the rows are the paths inserted, and it records each scan. */
    private final List<String> rows = new ArrayList<>();
    private final List<String> scanned = new CopyOnWriteArrayList<>();
    private final ContentProvider mediaStore = new ContentProvider() {
        public boolean onCreate() {
            return true;
        }

        public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(arg);
            return null;
        }

        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if (rows.contains(args[0])) {
                cursor.addRow(new Object[]{rows.indexOf(args[0]) + 1});
            }
            return cursor;
        }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values.getAsString(MediaStore.Images.Media.DATA));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    };

    @Before
    public void serveMedia() throws Exception {
        DownloadedVideoViewTest.forgetFileProviderRoots();
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        mediaStore.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        server = new VideoApi(media.getRoot(), 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        folder = new File(Environment.getExternalStorageDirectory(), "SVDvideos");
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Serves a file, has the web view hand its URL on, and waits for the download to end. */
    private byte[] download(String name, String mimetype) throws Exception {
        byte[] bytes = new byte[3000];
        bytes[0] = (byte) name.length();
        Files.write(new File(media.getRoot(), name).toPath(), bytes);
        DownloadListener listener = shadowOf((WebView) activity.findViewById(R.id.webView)).getDownloadListener();
        listener.onDownloadStart("http://127.0.0.1:" + server.port() + "/media/" + name, "agent", null, mimetype, bytes.length);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        return bytes;
    }

    private Intent sharedThroughChooser() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share Video via " + activity.getString(R.string.app_name), chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void webViewDownloadIsSavedScannedAndShared() throws Exception {
        byte[] video = download("clip.mp4", "video/mp4");
        assertArrayEquals(video, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
        for (int i = 0; i < 100 && scanned.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of(new File(folder, "clip.mp4").getPath()), scanned);
        Intent send = sharedThroughChooser();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.parse("content://" + activity.getPackageName() + ".provider/external_files/SVDvideos/clip.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        byte[] gif = download("anim.gif", "image/gif");
        assertArrayEquals(gif, Files.readAllBytes(new File(folder, "anim.gif").toPath()));
        assertEquals(Intent.ACTION_SEND, sharedThroughChooser().getAction());
    }

    @Test
    public void pngKeepsItsExtension() throws Exception {
        byte[] png = download("pic.png", "image/png");
        assertArrayEquals(png, Files.readAllBytes(new File(folder, "pic.png").toPath()));
        assertFalse(new File(folder, "pic.jpg").exists());
    }

    @Test
    public void noStorageNoRoomOrAnUnwritableFileSharesNothing() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 0);
        download("full.mp4", "video/mp4");
        assertEquals("FileNotFoundException ", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder, "full.mp4").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        download("clip.mp4", "video/mp4");
        assertEquals("You don't have Sd Card", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder, "clip.mp4").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        new File(folder, "taken.mp4").mkdirs();
        download("taken.mp4", "video/mp4");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void contentUriOfAFileIsItsMediaStoreRow() throws Exception {
        File file = media.newFile("clip.mp4");
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
                ImageDownloader.getImageContentUri(activity, file, file.getPath()));
        assertEquals(List.of(file.getAbsolutePath()), rows);
        assertEquals(Uri.parse("content://media/external/video/media/1"), ImageDownloader.getImageContentUri(activity, file, file.getPath()));

        assertNull(ImageDownloader.getImageContentUri(activity, new File(media.getRoot(), "gone.mp4"), "gone.mp4"));
        assertEquals(1, rows.size());
    }
}
