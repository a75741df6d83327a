/*
 * Takes a Facebook link from the clipboard, turns it into a query on a video lookup endpoint, and
 * shows the JSON result: title, description, thumbnail, SD and HD sizes, and the SD and HD
 * download links. onCreate binds the views, then getVideoUrl builds the request and
 * getVideoDetails fetches it; its success handler fills the shared response fields and calls
 * showMedia, which sets up the screen and the click handlers. A download button stores its link in
 * downloadurl, asks for storage permission on Android 6.0 and later, and then goes through
 * showInterstitialDownload. That either shows an ad and continues in onAdClosed, or calls
 * showDownloads at once, which hands downloadurl to DownloadedVideoView and closes this screen.
 */
package facebook.videodownloader.fb.video.downloader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import facebook.videodownloader.fb.video.downloader.utils.ConnectionDetector;
import facebook.videodownloader.fb.video.downloader.utils.SquaredImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoFromLink extends AppCompatActivity {

    Button taplogin, tagtologin;
    SquaredImageView imageView;
    AsyncHttpClient client;
    private static final int REQUEST_WRITE = 7;
    /**
     * The clipboard text exactly as copied; the login button passes it to MainActivity unchanged.
     */
    String main_fb_url;
    RelativeLayout adlay, containor, downloadmedia, downloadmediahd, submiturl;
    /**
     * urlfb is first the rewritten link and then the full request URL; downloadurl is the link the
     * last pressed button chose, read later by the permission callback and the ad listener.
     */
    String urlfb, imageurl = null, downloadurl = null;
    /**
     * Filled only by the success handler; each stays null if its key is absent from the response.
     */
    String hd_url,sd_url,hd_size,sd_size,last_imageUrl;
    SpinKitView progressimage, progressloading;
    TextView titleview, descriptionview, sizetxt;
    RecyclerView recyclerView;
    RelativeLayout videonot;
    ConnectionDetector connectionDetector;
    ImageView typeimage;
    List<String> videoList;
    String title = null, description = null;
    private DownloadManager mgr = null;
    private long lastDownload = -1L;
    /**
     * The rewritten link is appended to this query with no encoding, so a link containing '&' adds
     * extra parameters to the request.
     */
    String Base_url = "https://videoapi.example/fbd/ajax/getVideo.php?url=";
    String M_Base_url = "www.facebook.com/";
    private InterstitialAd mInterstitialAd;
    private String userId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_video);
        MobileAds.initialize(this, getResources().getString(R.string.ad_id));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        connectionDetector = new ConnectionDetector(this);
        tagtologin = findViewById(R.id.loginweb);
        videoList = new ArrayList<>();
        mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Views must be bound before getVideoUrl, because getVideoDetails and its handlers change
        // them straight away.
        getViewObject();
        getVideoUrl();
        loadInterstitial();
        showBannerAd();
    }


    private void showBannerAd() {
        adlay = findViewById(R.id.adlay);
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getResources().getString(R.string.ad_id_banner));
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adView.loadAd(adRequestBuilder.build());
        adlay.removeAllViews();
        adlay.addView(adView);
    }

    private void getViewObject() {
        progressimage = findViewById(R.id.progressimage);
        downloadmediahd = findViewById(R.id.downloadmediahd);
        imageView = findViewById(R.id.iv_imagegrid);
        typeimage = findViewById(R.id.iv_layer);
        downloadmedia = findViewById(R.id.downloadmedia);
        downloadmedia.setVisibility(View.GONE);
        progressloading = findViewById(R.id.progress);
        titleview = findViewById(R.id.title);
        descriptionview = findViewById(R.id.description);
        containor = findViewById(R.id.containor);
        recyclerView = findViewById(R.id.recyclerView);
        adlay = findViewById(R.id.adlay);
        sizetxt = findViewById(R.id.sizetxt);
        videonot = findViewById(R.id.videonot);
        taplogin = findViewById(R.id.taplogin);
        // With a link, opens MainActivity with it and clears the task so Back cannot return here;
        // without one, it only closes this screen.
        taplogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (main_fb_url != null && !main_fb_url.isEmpty()) {
                    Intent intent = new Intent(GetVideoFromLink.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("url", main_fb_url);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        });

    }


    private void getVideoUrl() {

        ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first clip item is read, and it must contain "facebook.com/"; otherwise no
        // request is made and the screen stays empty.
        if (cb.hasPrimaryClip()) {
            ClipData cd = cb.getPrimaryClip();
            if (cd != null && cd.getItemAt(0).getText() != null && cd.getItemAt(0).getText().toString().contains("facebook.com/")) {
                urlfb = cd.getItemAt(0).getText().toString();
                main_fb_url = urlfb;
                System.out.println("facebook Url : " + main_fb_url);
                if (urlfb.contains("www.facebook") || urlfb.contains("m.facebook")) {

                    if (urlfb.contains("https://m")) {
                        if (urlfb.contains("story.php") && urlfb.contains("&id=")) {
                            urlfb = urlfb.replace("https://m", "www");
                        }
                    } else if (urlfb.contains("https://")) {
                        urlfb = urlfb.replace("https://", "");
                    } else if (urlfb.contains("http://")) {
                        urlfb = urlfb.replace("http://", "");
                    }

                    urlfb = Base_url + urlfb;
                    System.out.println("final url parsing : " + urlfb);
                    // When offline only a toast is shown; no request is sent.
                    if (connectionDetector.isConnectingToInternet())
                        getVideoDetails(urlfb);
                    else
                        Toast.makeText(this, "Please check internet connection.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void getVideoDetails(final String url) {
        videonot.setVisibility(View.GONE);

        // In this library's constructor, false turns off the no-response workaround and 80 and 443
        // are the HTTP and HTTPS ports; the timeout is 10 seconds.
        client = new AsyncHttpClient(false, 80, 443);
        client.setEnableRedirects(true);
        client.setConnectTimeout(10000);

        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressloading.setVisibility(View.GONE);

                Toast.makeText(GetVideoFromLink.this, "Video not found. Please check video URL. Private videos are currently not supported.", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Sends the JSON-body failure to the String overload so that both failure kinds
                // show the same toast; the cast chooses that overload.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    JSONObject mainresponse = new JSONObject(response.toString());
                    if (mainresponse != null) {
                        // Tests for the word "success" anywhere in the serialized JSON, in any key
                        // or value, not in one named field.
                        if (mainresponse.toString().contains("success")) {
                            // getString throws JSONException when the key is missing, which jumps
                            // to the catch block and shows the "not found" view. The "null" text
                            // check also catches a JSON null, because Android's getString renders
                            // it as "null".
                            hd_url = mainresponse.getString("hd_download_url");
                            if(hd_url == null || hd_url.isEmpty() || hd_url.contains("null") )
                            {
                                hd_url = mainresponse.getString("hdsrc_download_url");
                            }

                            // Removes every pair of apostrophes from the link; the same cleanup is
                            // applied to sd_url, image and thumbnail.
                            hd_url = hd_url.replace("''","");

                            System.out.println("called url hd : " + hd_url);
                            if(mainresponse.has("sd_download_url")){
                                sd_url =  mainresponse.getString("sd_download_url");
                            }

                            if (sd_url != null) sd_url = sd_url.replace("''","");

                            // SD is the default choice, so showMedia's play-icon check tests the
                            // SD link.
                            downloadurl = sd_url;

                            // hdsrc_size is preferred; hd_size is used only when hdsrc_size is
                            // absent or empty.
                            if(mainresponse.has("hdsrc_size")){hd_size = mainresponse.getString("hdsrc_size");}

                            if((hd_size == null || hd_size.isEmpty()) && mainresponse.has("hd_size")){
                                hd_size =  mainresponse.getString("hd_size");
                            }


                            if(mainresponse.has("sd_size")){
                                sd_size =  mainresponse.getString("sd_size");
                            }

                            if(mainresponse.has("image"))
                            {
                                last_imageUrl= mainresponse.getString("image");

                                last_imageUrl = last_imageUrl.replace("''","");
                            }

                            if(mainresponse.has("thumbnail"))
                            {
                                imageurl= mainresponse.getString("thumbnail");

                                imageurl = imageurl.replace("''","");
                            }

                            if(mainresponse.has("title"))
                            {
                                title = mainresponse.getString("title");
                            }

                            if(mainresponse.has("description"))
                            {
                                description = mainresponse.getString("description");
                            }


                            progressloading.setVisibility(View.GONE);
                            // Hides the request spinner and shows the thumbnail spinner, which the
                            // Glide listener hides again.
                            progressimage.setVisibility(View.VISIBLE);


                            showMedia(url);

                        } else {
                            progressloading.setVisibility(View.GONE);
                            // A missing "message" key also throws and lands in the catch block.
                            String error = mainresponse.getString("message");
                            videonot.setVisibility(View.VISIBLE);
                            if (error != null && !error.isEmpty()) {
                                Toast.makeText(GetVideoFromLink.this, error, Toast.LENGTH_LONG).show();
                            }
                        }

                    } else {
                        progressloading.setVisibility(View.GONE);
                        videonot.setVisibility(View.VISIBLE);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressloading.setVisibility(View.GONE);
                    videonot.setVisibility(View.VISIBLE);
                }

            }

        });

    }


    /**
     * Runs once per successful response and reads only the fields set by the success handler.
     */
    private void showMedia(String url)
    {

        containor.setVisibility(View.VISIBLE);
        // Text that is empty or contains "null" hides its view rather than showing placeholder
        // text.
        if (title != null && !title.isEmpty() && !title.contains("null")) {
            titleview.setText(title);
        } else {
            titleview.setVisibility(View.GONE);
        }
        if (description != null && !description.isEmpty() && !description.contains("null")) {
            descriptionview.setText(description);
        } else {
            descriptionview.setVisibility(View.GONE);
        }


        // Example: sd_size "5 MB" with hd_size "-1" shows "SD SIZE : 5 MB"; with hd_size "9 MB" it
        // shows both. If sd_size is missing, the size text is left unchanged.
        if (sd_size != null && !sd_size.isEmpty()) {

            if(hd_size != null && !hd_size.isEmpty())
            {
                if(hd_size.contains("-1"))
                {
                    sizetxt.setText("SD SIZE : " + sd_size);
                } else
                {
                    sizetxt.setText("SD SIZE : " + sd_size + " | " + "HD SIZE : " + hd_size);
                }

            }
            else {
                sizetxt.setText("SD SIZE : " + sd_size);
            }
        }


        // The play overlay appears only when the SD link contains ".mp4".
        if (downloadurl != null && !downloadurl.isEmpty()&& downloadurl.contains(".mp4")) {
            typeimage.setVisibility(View.VISIBLE);
            typeimage.setBackgroundResource(R.drawable.circleplay);

        }

        // Dims the HD button when there is no usable HD link; the button's click handler still
        // checks again and shows a toast.
        if(hd_url == null ) {
            downloadmediahd.setBackgroundResource(R.drawable.roundedviewlight);
        } else {
            if(hd_url .contains("null"))
            {
                downloadmediahd.setBackgroundResource(R.drawable.roundedviewlight);
            }
        }

        // The thumbnail, the play handlers on the image and overlay, and their links all depend on
        // a usable thumbnail URL. Without one, tapping either view does nothing.
        if (imageurl != null && !imageurl.isEmpty() && !imageurl.contains("null") )
        {
            if (getApplicationContext() != null) {
                // onDestroy pauses the app-wide requests; a screen opened again resumes them.
                Glide.with(getApplicationContext()).resumeRequests();
                // Both callbacks only hide the spinner; returning false lets Glide go on and set
                // the image or handle the error itself.
                Glide.with(getApplicationContext())
                        .load(imageurl)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                progressimage.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                progressimage.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(imageView);
            }


            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (sd_url != null && !sd_url.isEmpty() && !sd_url.contains("null")) {
                        if (!sd_url.isEmpty()) {

                            String plyurl = sd_url;
                            if (sd_url.matches("^ftp://.*$")) {
                                // ftp: play over http
                                plyurl = "http" + sd_url.substring(3);
                            }

                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(plyurl), "video/*");
                            // The chooser opens only if some installed app can view video;
                            // otherwise the tap does nothing.
                            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
                            if (list != null && list.size() > 0) {
                                startActivity(Intent.createChooser(intent, "Choose Player"));
                            }


                        }
                    }
                }
            });

            // Acts the same way as the thumbnail's click handler, so the overlay icon and the
            // image both open the SD stream.
            typeimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (sd_url != null && !sd_url.isEmpty() && !sd_url.contains("null")) {
                        if (!sd_url.isEmpty()) {
                            String plyurl = sd_url;
                            if (sd_url.matches("^ftp://.*$")) {
                                // ftp: play over http
                                plyurl = "http" + sd_url.substring(3);
                            }


                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(plyurl), "video/*");
                            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
                            if (list != null && list.size() > 0) {
                                startActivity(Intent.createChooser(intent, "Choose Player"));
                            }
                        }
                    }
                }
            });


        }


        // Shown only now, because before a response exists there is no link to download.
        downloadmedia.setVisibility(View.VISIBLE);
        downloadmedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (sd_url != null && !sd_url.isEmpty() && !sd_url.contains("null")) {

                    // downloadurl must be set before the permission request, because
                    // onRequestPermissionsResult reads it once the user answers.
                    downloadurl = sd_url;
                    // On Android 6.0 and later every tap goes through the permission dialog and
                    // its callback, even when permission is already granted. Older versions skip
                    // straight to the ad step.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);
                    } else {
                        showInterstitialDownload();
                    }
                }

            }
        });
        downloadmediahd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (hd_url != null && !hd_url.isEmpty()  && !hd_url.contains("null")) {

                    // Pressing HD after SD overwrites downloadurl, so only the last button pressed
                    // counts.
                    downloadurl = hd_url;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);
                    } else {
                        showInterstitialDownload();
                    }
                }
                else {
                    Toast.makeText(GetVideoFromLink.this,"Hd video not found!",Toast.LENGTH_SHORT).show();
                }


            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses image requests tied to the application context, not just this screen's, so a
        // pending thumbnail load stops after the screen closes.
        if (getApplicationContext() != null)
            Glide.with(getApplicationContext()).pauseRequests();
    }

    /**
     * Shown after a denial. "Give permission" asks again, which leads back into
     * onRequestPermissionsResult; "Cancel" only closes the dialog.
     */
    private void ifPermissionRevoked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.permissiton_title));
        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                dialogInterface.cancel();

            }
        });

        builder.setPositiveButton(getResources().getString(R.string.give_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
                ActivityCompat.requestPermissions(GetVideoFromLink.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);
            }
        });

        builder.show();

    }

    private void showInterstitialDownload() {
        // When the ad is ready, the download continues in onAdClosed; otherwise it goes straight
        // on to the downloads screen.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            showDownloads(downloadurl);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE:
                // grantResults can be empty when the request is interrupted, and then nothing
                // happens. Only the first permission is checked.
                if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The link is checked again, because downloadurl is shared and could hold
                        // a value that is not usable.
                        if (downloadurl != null && !downloadurl.isEmpty() && !downloadurl.contains("null")) {
                            showInterstitialDownload();
                        }
                    } else {
                        ifPermissionRevoked();
                    }
                }

                break;
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishing here means Back from the downloads screen does not return to this screen.
     */
    private void showDownloads(String downloadUrl) {
        Intent intent = new Intent(this, DownloadedVideoView.class);

        intent.putExtra("mediaUrl", downloadUrl);
        startActivity(intent);
        finish();
    }

    /**
     * Called once from onCreate. The listener is attached after loadAd, and only onAdClosed does
     * anything.
     */
    private void loadInterstitial() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.ad_id_intestial));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Loads the next ad, then moves on with whatever downloadurl held when the ad was
                // shown.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                showDownloads(downloadurl);
            }
        });
    }


}
