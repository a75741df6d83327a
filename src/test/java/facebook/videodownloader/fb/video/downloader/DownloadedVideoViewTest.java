/*
 * Robolectric tests for DownloadedVideoView against a real "SVDvideos" folder in the shadowed
 * external storage. They cover day sections and the pinned header, download progress through the
 * shadow DownloadManager, the connection and storage checks, the permission flow, and the play,
 * share, rename and delete actions. Before each test, the FileProvider roots are cleared and
 * storage is mounted. The helpers write sized, backdated files, launch with an optional "mediaUrl"
 * and the write permission already granted, read back every row through the adapter, and poll the
 * main looper until the progress panel hides.
 */
package facebook.videodownloader.fb.video.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import facebook.videodownloader.fb.video.downloader.utils.PinnedHeaderListView;
import facebook.videodownloader.fb.video.downloader.utils.SectionedBaseAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadedVideoViewTest {

    /**
     * One day in milliseconds, used as a file's age.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Application app;
    private File folder;

    /** FileProvider keeps the roots it read in a static map; each test has its own storage folder. */
    public static void forgetFileProviderRoots() throws Exception {
        // The field is private and static, so it is read by reflection, with get(null).
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Before
    public void mountStorage() throws Exception {
        // This must run before the activity builds any content URI, or paths under a previous
        // test's storage folder could be used.
        forgetFileProviderRoots();
        app = RuntimeEnvironment.getApplication();
        // Storage counts as mounted by default; the storage check in
        // downloadNeedsAConnectionAndMountedStorage switches it off for its second launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "SVDvideos");
    }

    /**
     * Writes size zero bytes and sets the last-modified time age milliseconds in the past, so an
     * age of DAY lands in "Yesterday".
     */
    private File video(String name, int size, long age) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    private DownloadedVideoView launch(String mediaUrl) {
        // Granting the permission first lets the activity read the folder at once; the test that
        // builds without it sees the request instead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(DownloadedVideoView.class, new Intent().putExtra("mediaUrl", mediaUrl)).setup().get();
    }

    /** Each row's text as the list shows it: a header's title, or an item's name and its line. */
    private static List<String> rows(DownloadedVideoView activity) {
        PinnedHeaderListView list = activity.findViewById(R.id.songslist);
        SectionedBaseAdapter adapter = (SectionedBaseAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes each row a fresh inflation. A header's title sits in
            // textItem, while an item's name sits in header and its size line in date.
            View row = adapter.getView(i, null, list);
            rows.add(adapter.isSectionHeader(i)
                    ? ((TextView) row.findViewById(R.id.textItem)).getText().toString()
                    : ((TextView) row.findViewById(R.id.header)).getText() + " / " + ((TextView) row.findViewById(R.id.date)).getText());
        }
        return rows;
    }

    /** The download poll runs on its own thread and hands the UI changes to the main looper. */
    private static void waitUntilThePanelHides(DownloadedVideoView activity) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, idling the main looper each time so the
        // posted UI changes run.
        for (int i = 0; i < 100 && activity.findViewById(R.id.maic).getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.maic).getVisibility());
    }

    private static AlertDialog tapRow(DownloadedVideoView activity, int position) {
        PinnedHeaderListView list = activity.findViewById(R.id.songslist);
        // The click goes to the view that getView returns, not through the list, so the actions
        // dialog has to come from the row view's own click handling.
        list.getAdapter().getView(position, null, list).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listGroupsVideosByDayNewestFirstWithThePinnedHeader() throws Exception {
        // An age of 40 days goes to "Older", ages of one minute and zero go to "Today", and DAY
        // goes to "Yesterday". The .txt file must not appear at all.
        video("older.mp4", 3072, 40 * DAY);
        video("first.mp4", 1536, 60 * 1000);
        video("second.mp4", 2048, 0);
        video("yesterday.mp4", 4096, DAY);
        video("notes.txt", 10, 0);
        DownloadedVideoView activity = launch(null);

        // Within "Today", second.mp4 (age 0) comes before first.mp4 (one minute), so each section
        // runs newest first. 1536 bytes shows as 1536 / 1024 = 1.50 KB.
        assertEquals(List.of("Today", "second.mp4 / Size | Type 2.00 KB | mp4", "first.mp4 / Size | Type 1.50 KB | mp4",
                "Yesterday", "yesterday.mp4 / Size | Type 4.00 KB | mp4", "Older", "older.mp4 / Size | Type 3.00 KB | mp4"), rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.maic).getVisibility());

        PinnedHeaderListView list = activity.findViewById(R.id.songslist);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, at least a second row has been laid out and is visible on screen.
        assertTrue(list.getChildCount() > 1 && list.getChildAt(1).getGlobalVisibleRect(new Rect()));
        // Row 4 is yesterday.mp4 (rows: Today, second, first, Yesterday, yesterday.mp4). Forcing a
        // 480 by 150 layout and drawing it runs dispatchDraw, which must pin that row's section
        // header.
        list.setSelection(4);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 150);
        list.draw(new Canvas(Bitmap.createBitmap(480, 150, Bitmap.Config.ARGB_8888)));
        Field pinned = PinnedHeaderListView.class.getDeclaredField("pinnedHeader");
        pinned.setAccessible(true);
        assertEquals("Yesterday", ((TextView) ((View) pinned.get(list)).findViewById(R.id.textItem)).getText().toString());
    }

    @Test
    public void downloadShowsItsProgressAndReloadsTheListWhenDone() throws Exception {
        // A "mediaUrl" extra starts the download at once and shows the progress panel maic.
        DownloadedVideoView activity = launch("http://127.0.0.1/clip.mp4");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.maic).getVisibility());

        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        DownloadManager.Request request = manager.getRequest(0);
        String title = shadowOf(request).getTitle().toString();
        // The request title is a date and time with dashes, colons and one space.
        assertTrue(title, title.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(Uri.parse("http://127.0.0.1/clip.mp4"), shadowOf(request).getUri());
        // The file name is that title with the dashes and colons removed and the space kept, plus
        // ".mp4".
        String name = title.replaceAll("[-:]", "") + ".mp4";
        assertEquals(new File(folder, name).getAbsolutePath(), shadowOf(request).getDestination().getPath());
        assertEquals(name, ((TextView) activity.findViewById(R.id.videoname)).getText().toString());

        // The file is written before the request is marked successful, so when the poll sees
        // success and reloads the list, the new file is already there.
        video(name, 2048, 0);
        shadowOf(request).setTotalSize(2048);
        shadowOf(request).setBytesSoFar(2048);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitUntilThePanelHides(activity);
        // "Yesterday" and "Older" stay as empty headers, so every section header is shown even
        // with no items.
        assertEquals(List.of("Today", name + " / Size | Type 2.00 KB | mp4", "Yesterday", "Older"), rows(activity));
    }

    @Test
    public void failedDownloadHidesTheProgress() throws Exception {
        DownloadedVideoView activity = launch("http://127.0.0.1/clip.mp4");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Only the status changes; a failed download must hide the panel just as a finished one
        // does.
        shadowOf(shadowOf(manager).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        waitUntilThePanelHides(activity);
    }

    @Test
    public void downloadNeedsAConnectionAndMountedStorage() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved so the second half can restore a connection after the offline
        // launch.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // With no active network, ConnectionDetector reports false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DownloadedVideoView offline = launch("http://127.0.0.1/clip.mp4");
        assertEquals("Please check internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, offline.findViewById(R.id.maic).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // With storage unmounted, the screen shows the Sd Card toast and hands no request to the
        // DownloadManager.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        launch("http://127.0.0.1/clip.mp4");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You don't have Sd Card"));
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void missingFolderAndThePermissionThatIsAskedFor() throws Exception {
        // Built without an extra and without the permission: the folder does not exist yet, so the
        // screen shows "No Videos" and asks for write access.
        DownloadedVideoView activity = Robolectric.buildActivity(DownloadedVideoView.class).setup().get();
        assertEquals("No Videos", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A denied result for request code 1 shows the permission dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissiton_title), shadowOf(dialog).getMessage().toString());

        video("clip.mp4", 2048, 0);
        // Granting after a file exists reloads the list with it.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("Today", "clip.mp4 / Size | Type 2.00 KB | mp4", "Yesterday", "Older"), rows(activity));
    }

    @Test
    public void actionsPlayShareRenameAndDeleteAListedVideo() throws Exception {
        File clip = video("clip.mp4", 2048, 0);
        DownloadedVideoView activity = launch(null);
        // The content URI the actions must use: authority package name plus ".provider", then
        // external_files/SVDvideos/clip.mp4.
        Uri clipUri = Uri.parse("content://" + activity.getPackageName() + ".provider/external_files/SVDvideos/clip.mp4");

        // Row 1 is the first item under the "Today" header.
        AlertDialog actions = tapRow(activity, 1);
        assertEquals(5, actions.getListView().getAdapter().getCount());
        assertEquals("Play", ((TextView) actions.getListView().getAdapter().getView(0, null, actions.getListView())).getText().toString());
        shadowOf(actions).clickOnItem(0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(clipUri, play.getData());
        assertEquals("video/*", play.getType());
        // The read grant lets the chosen player open the content URI.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(tapRow(activity, 1)).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share Video via " + activity.getString(R.string.app_name), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(clipUri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // An empty name with OK closes the dialog and leaves the file untouched.
        shadowOf(tapRow(activity, 1)).clickOnItem(2);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText field = rename.findViewById(R.id.editText_Folder_name1);
        // The field is prefilled with the name without its extension.
        assertEquals("clip", field.getText().toString());
        field.setText("");
        rename.findViewById(R.id.button_ok1).performClick();
        assertTrue(clip.exists());
        assertFalse(rename.isShowing());

        shadowOf(tapRow(activity, 1)).clickOnItem(2);
        rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText_Folder_name1)).setText("holiday");
        rename.findViewById(R.id.button_ok1).performClick();
        assertFalse(clip.exists());
        assertEquals(List.of("Today", "holiday.mp4 / Size | Type 2.00 KB | mp4", "Yesterday", "Older"), rows(activity));

        // The fourth action asks for confirmation. After the positive button and an idle main
        // looper, the file is gone and the list has reloaded.
        shadowOf(tapRow(activity, 1)).clickOnItem(3);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(folder, "holiday.mp4").exists());
        assertEquals(List.of("Today", "Yesterday", "Older"), rows(activity));
    }
}
