/*
 * Lists the video files kept in a folder on external storage and can download one more into it.
 * The folder name comes from the "path" entry of the "foldername" preferences, with "SVDvideos" as
 * the default. Files are grouped into Today, Yesterday and Older sections of a pinned-header list,
 * and each row opens a menu to play, share, rename or delete the file. When started with a
 * "mediaUrl" extra and a connection, the activity queues a DownloadManager request into the same
 * folder, and a polling thread mirrors its progress in a panel. loader() rebuilds the section
 * lists, which the adapter reads directly, after every rename, delete or finished download.
 */
package facebook.videodownloader.fb.video.downloader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import facebook.videodownloader.fb.video.downloader.utils.ConnectionDetector;
import facebook.videodownloader.fb.video.downloader.utils.ActionItem;
import facebook.videodownloader.fb.video.downloader.utils.PinnedHeaderListView;
import facebook.videodownloader.fb.video.downloader.utils.SectionedBaseAdapter;
import facebook.videodownloader.fb.video.downloader.utils.VideoDetail;

import java.io.File;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * The activity is both the list's item click listener and the click listener for the two rename
 * dialog buttons handled in onClick.
 */
public class DownloadedVideoView extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    VideoViewAdapter adapterpinned;
    public static ArrayList<File> send_filter;
    /**
     * Absolute paths of every entry in the folder, newest first, rebuilt on each loader() call.
     */
    List<String> file_path;
    PinnedHeaderListView videos_list;
    /**
     * Folder listing sorted newest first; listFiles() gives null when the folder is missing or
     * cannot be read, and loader() checks for that before using it.
     */
    File[] filter;
    File folder;
    List<String> filesize;
    /**
     * Absolute folder path built once in initializeObject; loader, rename and delete all derive
     * file paths from it.
     */
    String location1;
    /**
     * The three section lists hold only .mp4 entries; adapter sections 0, 1 and 2 read videotoday,
     * videoyesturday and videoolder in that order.
     */
    private ArrayList<VideoDetail> videoolder;
    private ArrayList<VideoDetail> videotoday;
    private ArrayList<VideoDetail> videoyesturday;
    /**
     * Names of the sections that received at least one video, in the order they were first met
     * during the newest-first scan.
     */
    private ArrayList<String> sectionheader;
    /**
     * Caches the child views of one videorownew row, so a recycled row can be rebound without
     * calling findViewById again.
     */
    public class ViewHolder{
        TextView mName,size,dur;
        ImageView imv,playgif;
        RelativeLayout minv;

    }
    /**
     * Rename dialog state, set when the rename action is chosen in showMyDialogNew and read by
     * onClick when OK is pressed.
     */
    Dialog dialog1;
    EditText et_name2;
    Button okrename,cancelrename;
    /**
     * video_file_name is the full name being renamed, video_base_name is that name minus its last
     * four characters, and video_file_ext is the text after its last dot.
     */
    String video_base_name,video_file_name;
    String video_file_ext;
    ImageView videoicon;
    TextView videoname;
    ConnectionDetector connectionDetector;
    /**
     * Backs the action menu in showMyDialogNew; it stays null if building it in initializeClick
     * throws.
     */
    ListAdapter ladapter=null;
    String downloadUrl=null;
    ProgressBar progressdownload;
    TextView downloadspeed;
    int position;
    /**
     * Obtained only when a download starts; the polling thread queries it by lastDownload.
     */
    private DownloadManager mgr=null;
    /**
     * Id returned by enqueue; -1 until a download has been queued.
     */
    private long lastDownload=-1L;
    RelativeLayout adlay;
    RelativeLayout maic;
    /**
     * The order matters because showMyDialogNew dispatches on the chosen index: 0 play, 1 share, 2
     * rename, 3 delete, 4 cancel.
     */
    final ActionItem[] items={new ActionItem(R.string.Play,R.drawable.ic_play_vec),new ActionItem(R.string.share,R.drawable.ic_share_vec),new ActionItem(R.string.rename,R.drawable.ic_edit_vec),new ActionItem(R.string.delete_tab,R.drawable.ic_delete_vec),new ActionItem(R.string.Cancel,R.drawable.ic_cancel_vec)};
    SharedPreferences shprf;
    /**
     * getSectionCount returns this array's length, so all three headers exist even when a section
     * is empty; each index matches a case in getCountForSection.
     */
    String[] sectionview={"Today","Yesterday","Older"};
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is null when the theme provides none, so the title and up button are only
        // set when it exists.
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setTitle("Downloads");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        connectionDetector=new ConnectionDetector(this);
        initializeObject();

    }

    /**
     * Resolves the folder, sets the layout and then runs setup in a fixed order: ad banner, the
     * action menu adapter, the file list, and finally any download requested by the intent.
     */
    private void initializeObject() {


        shprf = getSharedPreferences("foldername", MODE_PRIVATE);
        // Falls back to "SVDvideos" when no folder has been saved under "path".
        location1 = shprf.getString("path","SVDvideos");

        // For example, a stored name of "MyVids" becomes the external storage root followed by
        // "/MyVids".
        location1 = Environment.getExternalStorageDirectory()+"/"+location1;
        File checker= new File(location1);
        // A missing folder only produces a toast; loader() still runs, gets null from listFiles
        // and ends with three empty sections.
        if (checker.exists()==false){


            Toast.makeText(DownloadedVideoView.this, "No Videos", Toast.LENGTH_SHORT).show();

        }
        // The layout must be set before showBannerAd, loader and getIntentValue call
        // findViewById. Otherwise they get null views.
        setContentView(R.layout.downlod_video_list);
        MobileAds.initialize(this,getResources().getString(R.string.ad_id));


        // maic is the download progress panel; getIntentValue and the polling thread switch its
        // visibility.
        maic=(RelativeLayout)findViewById(R.id.maic);
        showBannerAd();
        initializeClick();
        // This runs before getIntentValue because loader() binds videoicon, videoname and the
        // progress views that the download path writes to.
        getVideoObject();

        getIntentValue();

    }

    /**
     * Shows the download panel and starts a download only when the intent carries a usable
     * "mediaUrl" and the device is online; every other case hides the panel.
     */
    private void getIntentValue() {
        if(getIntent()!=null){
            downloadUrl=getIntent().getStringExtra("mediaUrl");
            if (connectionDetector.isConnectingToInternet()) {
                    // Any URL containing the text "null" anywhere is refused, as are null and
                    // empty values.
                    if (downloadUrl!=null && !downloadUrl.isEmpty() && !downloadUrl.contains("null")) {
                        maic.setVisibility(View.VISIBLE);
                        mgr=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                        // The remote URL itself is loaded by Glide as the preview image in the
                        // download panel.
                        Glide.with(this).load(downloadUrl).into(videoicon);
                        downloadVideo(downloadUrl);
                    } else {
                        maic.setVisibility(View.GONE);
                    }
            }else {
                maic.setVisibility(View.GONE);
                Toast.makeText(this,"Please check internet connection.",Toast.LENGTH_LONG).show();
            }
        }else {
            maic.setVisibility(View.GONE);
        }
    }

    /**
     * On Android M and later, loading waits for the storage permission: if it is not granted yet,
     * the request uses code 1 and the list is built in onRequestPermissionsResult instead. The
     * polling thread also calls this to refresh the list when a download ends.
     */
    private void getVideoObject() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                loader();
                videos_list.setOnItemClickListener(this);
            }
        } else {

            loader();
            videos_list.setOnItemClickListener(this);
        }

    }

    /**
     * Rebuilds all list state from scratch on each call, so calling it again after a rename,
     * delete or download replaces the old lists and attaches a fresh adapter.
     */
    public void loader() {
       videoicon=(ImageView)findViewById(R.id.videoicon);
        videoname=(TextView)findViewById(R.id.videoname);
        progressdownload=(ProgressBar)findViewById(R.id.progressdownload);
        downloadspeed=(TextView)findViewById(R.id.downloadspeed);
        // Every collection is recreated here, so entries never pile up across repeated loads.
        videoolder = new ArrayList<VideoDetail>();
        videotoday = new ArrayList<VideoDetail>();
        videoyesturday = new ArrayList<VideoDetail>();
        sectionheader = new ArrayList<String>();
        filesize = new ArrayList<String>();
        send_filter = new ArrayList<File>();

        videos_list = (PinnedHeaderListView) findViewById(R.id.songslist);
        videos_list.setOnItemClickListener(this);

        folder = new File(location1);

        file_path = new ArrayList<String>();

        filter = folder.listFiles();
        // The commons-io comparator sorts by last-modified time in descending order, so entries
        // within each section also appear newest first.
        if (filter != null && filter.length > 1) {
            Arrays.sort(filter, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
        }

        if (filter != null && filter.length > 0) {

            for (int i = 0; i < filter.length; i++) {

                String name = filter[i].getName();
                long sizee = filter[i].length();
                long date = filter[i].lastModified();
                // The timestamp is turned into a "dd-MM-yyyy" string and later parsed back, which
                // drops the time of day so sections compare whole calendar days.
                String stringdate=getDate(date);
                String size = formatFileSize(sizee);
                String path = filter[i].getAbsolutePath();
                // file_path and filesize receive every file, while the sections below only take
                // names containing ".mp4" anywhere.
                file_path.add(path);
                filesize.add(size);
                // The match is a substring test, so a name such as "clip.mp4.tmp" also counts as a
                // video.
                if(name.contains(".mp4")){
                    System.out.println("video name : "+name);
                    try {

                        // A ParseException only skips this one file; the loop carries on with the
                        // rest.
                        String maindate=formatToYesterdayOrToday(stringdate);

                        // The helper returns "Today " and "Yesterday " with a trailing space,
                        // which is why contains is used instead of equals.
                        if (maindate.contains("Today")){
                            if (!sectionheader.contains("Today")){
                                sectionheader.add("Today");
                            }
                            videotoday.add(new VideoDetail(name,size,path,null));
                        }else if (maindate.contains("Yesterday")){
                            if (!sectionheader.contains("Yesterday")){
                                sectionheader.add("Yesterday");
                            }
                            videoyesturday.add(new VideoDetail(name,size,path,null));
                        }else {
                            if (!sectionheader.contains("Older")){
                                sectionheader.add("Older");
                            }
                            videoolder.add(new VideoDetail(name,size,path,null));
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A new adapter is created on every load; it reads the section lists through the
        // activity's fields.
        adapterpinned = new VideoViewAdapter();
        videos_list.setAdapter(adapterpinned);

    }

    /**
     * Builds the adapter for the row action menu over the items array using the dlview layout.
     */
    private void initializeClick() {
        try {
            ladapter = new ArrayAdapter<ActionItem>(DownloadedVideoView.this,R.layout.dlview,R.id.text1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(R.id.text1);
                    // Overwrites whatever the base adapter placed in the row with the item's own
                    // text and puts its icon to the left of the label.
                    tv.setText(items[position].text);
                    tv.setTextColor(Color.GRAY);
                    tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                    // Converts 5 dp to pixels, rounding to nearest: a density of 2.0 gives 10.5,
                    // truncated to 10 px; a density of 1.5 gives exactly 8.
                    int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                    tv.setCompoundDrawablePadding(dp5);
                    return v;
                }
            };

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only the rename dialog's Cancel and OK buttons, told apart by view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.button_folder_cancel1:
                dialog1.dismiss();
                break;
            case R.id.button_ok1:

                // With an empty field nothing is renamed, but the dialog still closes and the list
                // still reloads.
                if (et_name2.length()!=0) {
                    String ettext = et_name2.getText().toString();
                    // The old extension is appended only when the typed name lacks ".mp4". For
                    // example, editing "clip" from "clip.mp4" to "trip" gives "trip.mp4", while
                    // typing "trip.mp4" keeps it as typed.
                    if (!ettext.contains(".mp4")) {
                        ettext = ettext + "." + video_file_ext;
                    }

                    File from = new File(location1+File.separator+video_file_name);
                    File to = new File(location1+File.separator+ettext);
                    // If the rename fails, the file keeps its old name and the reload below simply
                    // shows it unchanged.
                    from.renameTo(to);
                }
                dialog1.dismiss();
                adapterpinned.notifyDataSetChanged();
                // loader() attaches a new adapter, so this reload, not the notify call above, is
                // what brings the new name onto the screen.
                loader();
                break;
        }
    }

        /**
         * Row taps are not handled here; getItemView attaches a click listener to each row's inner
         * layout, and that listener opens the menu.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
        final int position, long id) {

        }

    /**
     * Formats epoch milliseconds as "dd-MM-yyyy" for the day comparison in
     * formatToYesterdayOrToday.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        return DateFormat.format("dd-MM-yyyy", cal).toString();
    }

    /**
     * Parses the day string in the default time zone and compares its year and day-of-year with
     * now and with now minus one day. Because "yesterday" is built with Calendar.add, the year
     * boundary works: on the first day of a year, yesterday carries the previous year and its last
     * day-of-year.
     */
    public  static String formatToYesterdayOrToday(String date) throws ParseException {
        Date dateTime = new SimpleDateFormat("dd-MM-yyyy").parse(date);
         Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return "Today " ;
        } else if (calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "Yesterday " ;
        } else {
            return "Older";
        }
    }


    /**
     * pos and videodetails are captured by the listener below, so each menu action works on the
     * entry in the section list that was tapped.
     */
    public  void showMyDialogNew(final int pos, final ArrayList<VideoDetail> videodetails) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedVideoView.this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(getResources().getString(R.string.app_name))
                    .setAdapter(ladapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                dialog.cancel();
                                playVideo(videodetails.get(pos).getPath());

                            } else if (which == 1) {
                                dialog.cancel();
                                shareMedia(videodetails.get(pos).getPath());
                            } else if (which == 2) {
                                dialog.cancel();
                                video_file_name = videodetails.get(pos).getFile_name();

                                // Strips the last four characters. Every listed name contains
                                // ".mp4", so it is at least four characters long; for "clip.mp4"
                                // this leaves "clip".
                                video_base_name = video_file_name.substring(0, video_file_name.length() - 4);
                                String[] video_file = videodetails.get(pos).getFile_name().split("\\.");
                                // Takes the text after the last dot, so "a.b.mp4" gives "mp4".
                                video_file_ext = video_file[video_file.length - 1];
                                dialog1 = new Dialog(DownloadedVideoView.this);
                                dialog1.setContentView(R.layout.rename_dialog);
                                dialog1.setTitle("Rename");

                                et_name2 = (EditText) dialog1.findViewById(R.id.editText_Folder_name1);
                                okrename = (Button) dialog1.findViewById(R.id.button_ok1);
                                cancelrename = (Button) dialog1.findViewById(R.id.button_folder_cancel1);
                                et_name2.setText(video_base_name);
                                dialog1.show();

                                // Both buttons route to the activity's onClick, which tells them
                                // apart by their ids.
                                okrename.setOnClickListener(DownloadedVideoView.this);
                                cancelrename.setOnClickListener(DownloadedVideoView.this);

                            } else if (which == 3) {
                                dialog.cancel();
                                // A second dialog asks for confirmation; the file is deleted only
                                // from the positive button.
                                final AlertDialog ad1 = new AlertDialog.Builder(DownloadedVideoView.this).create();
                                ad1.setTitle(getResources().getString(R.string.confirm));
                                ad1.setMessage(getResources().getString(R.string.delete_message));

                                ad1.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        // The path is rebuilt from location1 plus the file name.
                                        // This points to the same file as the stored path, because
                                        // loader() listed that same folder.
                                        File delete_file = new File(location1 + File.separator + videodetails.get(pos).getFile_name());
                                        delete_file.delete();
                                        adapterpinned.notifyDataSetChanged();
                                        // The reload rebuilds the sections, so the deleted entry
                                        // disappears and later positions shift.
                                        loader();

                                    }
                                });
                                ad1.setButton2("Cancel", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        ad1.dismiss();

                                    }
                                });
                                ad1.show();

                            } else if (which == 4) {
                                dialog.cancel();

                            }
                        }
                    });
            // Any exception while building the menu is printed and no dialog appears.
            builder.create().show();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Opens the file in an external viewer, choosing a video MIME type for names containing ".mp4"
     * and an image type otherwise. If the file no longer exists, nothing happens.
     */
    private void playVideo(String path){
        System.out.println("path video :"+path);

        String mimeType;
        if(path.contains(".mp4")){
            mimeType="video/*";
        }else {
            mimeType="image/*";
        }

        File playFile = new File(path);
        if (playFile.exists()) {
            Uri photoURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoURI = FileProvider.getUriForFile(DownloadedVideoView.this, getPackageName() + ".provider", playFile);

            } else {
                photoURI = Uri.fromFile(new File(path));
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(photoURI, mimeType);
            // Grants the receiving app read access to the content URI; without it the viewer could
            // not open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }

    }

    /**
     * Sends the file through a share chooser, using the same FileProvider or file URI choice as
     * playVideo and a MIME type chosen by ".mp4".
     */
    private void shareMedia(String path){
        System.out.println("path video :"+path);
        String mimeType;
        if(path.contains(".mp4")){
            mimeType="video/mp4";
        }else {
            mimeType="image/.gif";
        }

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        Uri photoURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoURI = FileProvider.getUriForFile(DownloadedVideoView.this, getPackageName() + ".provider", new File(path));

        } else {
            photoURI = Uri.fromFile(new File(path));
        }

        sharingIntent.setType(mimeType);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
        String share_video_using=getResources().getString(R.string.app_name);
        startActivity(Intent.createChooser(sharingIntent, "Share Video via "+ share_video_using));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnval=false;
        switch (item.getItemId()) {
            // The up button in the action bar closes this screen.
            case android.R.id.home:
                finish();
                returnval=true;
                break;

            default:
                returnval = super.onOptionsItemSelected(item);
                break;
        }
        return returnval;
    }

    /**
     * Names the download after the current time and saves it in the preference folder, using
     * ".mp4" when the URL contains that text and ".jpg" otherwise. A background thread then tracks
     * its progress.
     */
    private void downloadVideo(String url) {

        System.out.println("Called timesssssssssss");
        String typetodownload;

        if(url.contains(".mp4")){
            typetodownload=".mp4";
        }else {
            typetodownload=".jpg";
        }


        // External storage must be mounted; otherwise only a toast made from two joined strings is
        // shown.
        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent) {

            Uri  uri= Uri.parse(url);
            SharedPreferences pref = getSharedPreferences("foldername", MODE_PRIVATE);
            String name = pref.getString("path","SVDvideos");
            // The trimmed folder name is used both for creating the directory and as the
            // destination, so the two agree.
            String mainname=name.trim();
            String RootDir= Environment.getExternalStorageDirectory()
                    + File.separator+mainname;
            File RootFile=new File(RootDir);
            if(!RootFile.isDirectory()){
                // mkdirs also creates any missing parent directories.
                RootFile.mkdirs();
            }
            // The Timestamp is used for the name only when getCurrentTimeStamp returns null.
            int time = (int) System.currentTimeMillis();
            Timestamp tsTemp = new Timestamp(time);
            String savename;
            String Titlefilename;
            String todaytime=getCurrentTimeStamp();
            if(todaytime!=null){
                Titlefilename=todaytime;
                savename=todaytime;
            }else {
                Titlefilename=tsTemp.toString();
                savename = tsTemp.toString();
            }

            // Removes the characters - + . ^ : and ,. A stamp shaped "yyyy-MM-dd HH:mm:ss" becomes
            // "yyyyMMdd HHmmss" with the space kept, then gets the extension, so two downloads
            // started in the same second get the same name.
            String filename=savename.replaceAll("[-+.^:,]","");
            filename+=typetodownload;
            videoname.setText(filename);
            final File f=new File(RootFile,filename);
            try {
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Allows Wi-Fi and mobile networks but not roaming, and keeps the notification
                // after completion. The returned id is stored so the polling thread can query this
                // download.
                lastDownload =
                        mgr.enqueue(request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                .setAllowedOverRoaming(false)
                                .setTitle(Titlefilename)
                                .setDescription("Downloading...")
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                .setDestinationUri(Uri.fromFile(f)));
                // Polls the download manager twice a second and mirrors the progress in the UI
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The loop ends when the row reports STATUS_SUCCESSFUL or
                                // STATUS_FAILED, when the row is gone, or when the screen finishes.
                                boolean downloading = true;

                                while (downloading) {
                                    try {
                                        // Waits 500 ms between polls; an interrupt ends the loop.
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                    // Once the activity is finishing, polling stops without
                                    // touching the UI.
                                    if(!isFinishing()){
                                    DownloadManager.Query q = new DownloadManager.Query();
                                    q.setFilterById(lastDownload);

                                    Cursor cursor = mgr.query(q);
                                    // A row count of zero means the manager has no entry for this
                                    // id, which is handled in the else branch.
                                    if(cursor.getCount()>0) {
                                        cursor.moveToFirst();
                                        long bytes_downloaded = cursor.getLong(cursor
                                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                        final long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                            downloading = false;
                                        }
                                        // ended and totaldownloded are final copies because the UI
                                        // runnable runs later on the main thread, after the cursor
                                        // is closed.
                                        final boolean ended = !downloading;

                                        // The progress percentage is truncated to an integer:
                                        // 5,242,880 of 10,485,760 bytes gives 0.5 × 100 = 50, and
                                        // 99.9% shows as 99.
                                        final int totaldownloded= (int) (((double)bytes_downloaded / (double)bytes_total) * 100d);

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                System.out.println("(int) dl_progress : "+totaldownloded);
                                                progressdownload.setIndeterminate(false);
                                                progressdownload.setProgress(totaldownloded);


                                                // 100 is reached only when downloaded bytes equal
                                                // the total. Then, or once the download has ended,
                                                // the panel hides, the file is scanned and the list
                                                // reloads to show it.
                                                if (totaldownloded==100 || ended){
                                                    maic.setVisibility(View.GONE);
                                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
                                                    // Calling getVideoObject again reloads the list so
                                                    // the new file appears; on M and later it also
                                                    // checks the permission again.
                                                    getVideoObject();
                                                }
                                            }
                                        });
                                        cursor.close();
                                    }else {
                                        cursor.close();
                                        // With no row to read, the panel hides, the list reloads
                                        // and polling stops.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                maic.setVisibility(View.GONE);
                                                getVideoObject();
                                            }
                                        });
                                        break;
                                    }
                                    }else {
                                        break;
                                    }
                                }

                            }
                        }
                ).start();

            }
            catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(DownloadedVideoView.this,e.getMessage(), Toast.LENGTH_LONG).show();
            }

        }else {
            String s3 = getResources().getString(R.string.You_don_have_Sd_Card);
            String s4 = getResources().getString(R.string.Video_can_be_downloaded);
            Toast.makeText(this, s3+s4,  Toast.LENGTH_LONG).show();
        }



    }

    /**
     * Formats the current time in the default locale and time zone; it returns null only if
     * formatting throws.
     */
    public static String getCurrentTimeStamp(){
        String currentTimeStamp=null;
        try {


            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            currentTimeStamp = dateFormat.format(new Date());

        }catch (Exception e){
            e.printStackTrace();

        }
        return currentTimeStamp;
    }



    /**
     * Picks the largest 1024-based unit whose value is strictly above 1, with two decimals. For
     * example, 1536 bytes gives "1.50 KB", exactly 1024 bytes gives "1024.00 Bytes" because 1.0 is
     * not above 1, and 0 gives "0.00 Bytes", which getItemView checks for.
     */
    public String formatFileSize(long size) {


        double b = size;
        double k = size / 1024.0;
        double m = ((size / 1024.0) / 1024.0);
        double g = (((size / 1024.0) / 1024.0) / 1024.0);
        double t = ((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0);

        DecimalFormat dec = new DecimalFormat("0.00");

        String hrSize;

        if ( t>1 ) {
            hrSize = dec.format(t).concat(" TB");
        } else if ( g>1 ) {
            hrSize = dec.format(g).concat(" GB");
        } else if ( m>1 ) {
            hrSize = dec.format(m).concat(" MB");
        } else if ( k>1 ) {
            hrSize = dec.format(k).concat(" KB");
        } else {
            hrSize = dec.format(b).concat(" Bytes");
        }

        return hrSize;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("on request permision code : "+requestCode);

        // Request code 1 is used for both the first request and the retry from
        // ifPermissionRevoked. A denial or an empty result, as when the request is interrupted,
        // shows the explanation dialog.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loader();
            videos_list.setOnItemClickListener(this);
        } else {
            ifPermissionRevoked();
        }
    }

    /**
     * The positive button asks again with code 1, so the result comes back to
     * onRequestPermissionsResult; this repeats until the user grants the permission or cancels.
     */
    private void ifPermissionRevoked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedVideoView.this);
        builder.setMessage(getResources().getString(R.string.permissiton_title));
        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.give_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                ActivityCompat.requestPermissions(DownloadedVideoView.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        });
        builder.show();

    }

    /**
     * Reads the activity's three section lists directly, so it only reflects changes after
     * loader() refills them. Items are never looked up through getItem, which returns null, with 0
     * as every id.
     */
    public class VideoViewAdapter extends SectionedBaseAdapter {



        @Override
        public Object getItem(int section, int position) {
            return null;
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public int getSectionCount() {
            return sectionview.length;
        }

        /**
         * Section indices map 0 to today, 1 to yesterday and 2 to older, matching the sectionview
         * titles; any other index counts as empty.
         */
        @Override
        public int getCountForSection(int section) {
            int count=0;
            switch (section){
                case 0:
                    count= videotoday.size();
                    break;
                case 1:
                    count= videoyesturday.size();
                    break;
                case 2:
                    count=  videoolder.size();
                    break;

            }
            return count;
        }

        @Override
        public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder=new ViewHolder();
                LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflator.inflate(R.layout.videorownew, parent, false);

                viewHolder.mName = (TextView)convertView.findViewById(R.id.header);
                viewHolder.size = (TextView)convertView.findViewById(R.id.date);
                viewHolder.dur = (TextView)convertView.findViewById(R.id.lengt);
                viewHolder.imv = (ImageView)convertView.findViewById(R.id.imageView);
                viewHolder.playgif = (ImageView)convertView.findViewById(R.id.playgif);
                // This maic is looked up inside the row, so it is the row's own layout, not the
                // activity's download panel.
                viewHolder.minv = (RelativeLayout) convertView.findViewById(R.id.maic);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            switch (section){
                case 0:
                    viewHolder.minv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.out.println("case 0 pos :"+position);
                             showMyDialogNew(position,videotoday);
                        }
                    });
                    // Glide loads the file URI as the row's image, and the fixed circleplay
                    // drawable is drawn over it as the play badge.
                    String video_path = videotoday.get(position).getPath();
                    Glide.with(DownloadedVideoView.this).load(Uri.fromFile(new File(video_path))) .into(viewHolder.imv);
                    viewHolder.dur.setVisibility(View.INVISIBLE);
                    String filename = videotoday.get(position).getFile_name();
                    viewHolder.mName.setText(filename);
                    Glide.with(DownloadedVideoView.this).load(R.drawable.circleplay).into(viewHolder.playgif);
                    // The type shown is the text after the last dot of the file name.
                    String[] nameparts = videotoday.get(position).getFile_name().split("\\.");
                    String type = nameparts[nameparts.length - 1];
                    // Only the Today section treats a zero-byte size specially, showing just the
                    // type. For a 1.5 MB file the other branch shows "Size | Type 1.50 MB | mp4".
                    if (videotoday.get(position).getSize().contains("0.00 Bytes")) {
                        viewHolder.size.setText(" Type" + " | " + type);
                    } else {

                        viewHolder.size.setText("Size" + " | " + "Type " +videotoday.get(position).getSize() + " | " + type);
                    }
                    break;
                case 1:
                    viewHolder.minv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.out.println("case 1 pos :"+position);
                            showMyDialogNew(position,videoyesturday);
                        }
                    });
                        String video_paths = videoyesturday.get(position).getPath();
                    Glide.with(DownloadedVideoView.this).load(Uri.fromFile(new File(video_paths))) .into(viewHolder.imv);
                    viewHolder.dur.setVisibility(View.INVISIBLE);
                    String filenameyes = videoyesturday.get(position).getFile_name();
                    Glide.with(DownloadedVideoView.this).load(R.drawable.circleplay).into(viewHolder.playgif);
                    viewHolder.mName.setText(filenameyes);
                    String[] namepartsyes = videoyesturday.get(position).getFile_name().split("\\.");
                    String typeyes = namepartsyes[namepartsyes.length - 1];

                        // Yesterday rows always show the size text, even for empty files.
                        viewHolder.size.setText("Size" + " | " + "Type " +videoyesturday.get(position).getSize() + " | " + typeyes);

                    break;
                case 2:
                    viewHolder.minv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.out.println("case 2 pos :"+position);

                             showMyDialogNew(position,videoolder);
                        }
                    });
                    String video_pathb = videoolder.get(position).getPath();
                    Glide.with(DownloadedVideoView.this).load(Uri.fromFile(new File(video_pathb)))  .into(viewHolder.imv);

                    String filenameold = videoolder.get(position).getFile_name();
                    Glide.with(DownloadedVideoView.this).load(R.drawable.circleplay).into(viewHolder.playgif);
                    viewHolder.dur.setVisibility(View.INVISIBLE);
                    viewHolder.mName.setText(filenameold);
                    String[] namepartsold = videoolder.get(position).getFile_name().split("\\.");
                    String typeold = namepartsold[namepartsold.length - 1];

                        // Older rows use the same label format as Yesterday, including for empty
                        // files.
                        viewHolder.size.setText("Size" + " | " + "Type " +videoolder.get(position).getSize() + " | " + typeold);

                    break;

            }
            return convertView;
        }

        /**
         * Header titles come straight from sectionview by index, so a header appears even when its
         * section has no rows.
         */
        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

            RelativeLayout layout = null;
            if (convertView == null) {
                LayoutInflater inflator = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent means the header's layout parameters come from the
                // list when the view is added.
                layout = (RelativeLayout) inflator.inflate(R.layout.header_item, null);
            } else {
                layout = (RelativeLayout) convertView;
            }

            TextView header=(TextView)layout.findViewById(R.id.textItem);
            header.setText(sectionview[section]);

            return layout;
        }

    }

    /**
     * Builds a smart banner in code and puts it in the adView container, removing any view already
     * there so repeated calls leave a single banner.
     */
    private void showBannerAd(){
        adlay = (RelativeLayout) findViewById(R.id.adView);

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getResources().getString(R.string.ad_id_banner));
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adView.loadAd(adRequestBuilder.build());
        adlay.removeAllViews();
        adlay.addView(adView);

    }
}
