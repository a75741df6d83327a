/*
 * Background task that downloads the URL in params[0] into external storage, under the folder
 * named by "pref" key "path". The file is named params[1] plus an extension guessed from the URL.
 * onPreExecute shows a horizontal progress dialog. doInBackground connects, checks mount state and
 * free space, and streams the bytes while publishing a percentage. onPostExecute dismisses the
 * dialog and, when path is set, starts a media scan and opens a share chooser. Missing storage or
 * too little space is reported through Handlers that toast on the thread that created the task.
 * The constructor casts the Context to Activity.
 */
package facebook.videodownloader.fb.video.downloader.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import facebook.videodownloader.fb.video.downloader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloader extends  AsyncTask<String, Integer, Void> {
	private Context  mContext;

	private ProgressDialog  progDialog = null;

	String  message = null;

	/**
	 * Output and input streams are closed, and the connection dropped, in the finally block after
	 * the copy.
	 */
	private OutputStream sdOutStream;  //for sd folder

	private InputStream input;
	private String fileName;
	private File path;

	private String ext;
	private MediaScannerConnection scanner;
	public ImageDownloader(Context contx) 
	{
		mContext = contx;
		// Throws ClassCastException if the Context is not an Activity.
		activitynew=(Activity) contx;

	}
	private Activity activitynew;

	@Override  
	protected void  onPreExecute() 
	{
		super.onPreExecute();
		progDialog = new ProgressDialog(mContext);
		progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDialog.setMax(100);

		progDialog.setMessage(mContext.getResources().getString(R.string.downloading));
		progDialog.setCancelable(true);

		// A freshly built dialog is not showing yet, so this reaches show().
		if(mContext !=null && progDialog !=null && progDialog.isShowing())
		{
			progDialog.dismiss();
		}
		else
		{

			progDialog.show(); 
		}
	}
	@Override
	protected Void   doInBackground(String... params) 
	{


		HttpURLConnection c = null;

		URL url = null;
		int file_size = 0;

		// params[0] is the URL and params[1] is the base file name without extension.
		fileName=params[1];

		long available_space = 0;
		boolean sdcard = false;

		if(params[0].contains(".mp4"))
		{

			ext=".mp4";

		}
		else if(params[0].contains(".jpg"))
		{

			ext=".jpg";
		}
		else if(params[0].contains(".png"))
		{

			ext=".png";
		}
		else if(params[0].contains(".gif")){

			ext=".gif";
		}
		else 
		{

			ext=".jpg";
		}

		try {
			url = new URL(params[0]);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {


			c = (HttpURLConnection) url.openConnection();
			c.setDoInput(true);
			c.connect();

			input = c.getInputStream();

			// Returns -1 when the server sends no length; then the space check below passes and no
			// progress is published.
			file_size = c.getContentLength();

			//for sd card
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Free space is the block size times the blocks available to the app. Both values are
			// widened to long before multiplying, since 4096 × 1,000,000 blocks is about 4.1e9,
			// past the int limit.
			available_space = (long) stat.getBlockSize() *(long) stat.getAvailableBlocks();

		} catch (IOException e) {
			e.printStackTrace();
		}

		sdcard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);


		//check sd card,get available space and file size
		if(sdcard) 
		{	
			if(available_space > file_size)
			{

				SharedPreferences sp =mContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
				String image_path = sp.getString("path", "SVDvideos");

				File direct_image = new File(String.valueOf(Environment.getExternalStorageDirectory())+"/"+image_path);

				if(!direct_image.exists())
				{        
					direct_image.mkdirs();
				}


				// With path "SVDvideos", name "clip" and ext ".mp4", the result is <external
				// root>/SVDvideos/clip.mp4.
				File file = new File(String.valueOf(Environment.getExternalStorageDirectory())+"/"+image_path+File.separator + params[1] + ext);
				// path is set when a write is attempted and cleared if it fails. onPostExecute uses
				// null to skip scanning and sharing.
				path=	file;


				try {
					sdOutStream = new FileOutputStream(file);

					byte[] buffer = new byte[1024];
					int length = 0;
					long total   = 0; 

					try {
						// read returns -1 at end of stream; the loop also stops on a zero-length
						// read.
						while ((length = input.read(buffer)) > 0) 
						{
							total    += length; 
							// total is a long, so total*100 cannot overflow int; 512000 of 1024000
							// bytes gives 50.
							if (file_size > 0) publishProgress((int) ((total * 100) / file_size));
							sdOutStream.write(buffer, 0, length);
						} 
					} catch (IOException e) {
						e.printStackTrace();
						path = null;
					}	
				} catch (IOException e) {
					e.printStackTrace();
					path = null;
				} finally {
					try {
						if (input != null) 
						{
							input.close();
						}
						if (sdOutStream != null) 
						{
							sdOutStream.close();
						}
						if (c != null) 
						{
							c.disconnect();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			else{


				// Toasts must run on a Looper thread, so the background thread posts what=1 to a
				// Handler instead. The handlers only check what.
				noSpaceHandler.sendMessage(noSpaceHandler.obtainMessage(1, 2, 0));
				if (c != null) c.disconnect();

			}
		}
		else
		{
			noSdCardHandler.sendMessage(noSdCardHandler.obtainMessage(1, 2, 0));
			if (c != null) c.disconnect();
		}


		return null;
	}
	@Override 
	protected void  onPostExecute(Void result)
	{
		super.onPostExecute(result);
		progDialog.dismiss();

		if(path!=null)
		{

			// Kept in a field so the callbacks can reach it: the scan starts once connected, and
			// disconnect follows completion.
			scanner = new MediaScannerConnection(mContext, new MediaScannerConnection.MediaScannerConnectionClient() {

				public void onMediaScannerConnected() {
					scanner.scanFile(path.toString(), null);
				}
				public void onScanCompleted(String path, Uri uri) {
					scanner.disconnect();


				}
			}); 
			scanner.connect();
			// The share chooser opens right away, without waiting for the scan to finish.
			share(path.toString());


		}	   
	}
	@Override  
	protected  void  onProgressUpdate(Integer... values) 
	{
		super.onProgressUpdate(values);
		progDialog.setProgress(values[0]);
	}	


	/**
	 * Field initializers run in the constructor, so this Handler binds to the Looper of the thread
	 * that creates the task.
	 */
	private  Handler noSdCardHandler = new Handler(){

		public   void  handleMessage(Message msg) 
		{
			if(msg.what == 1)
			{
				Toast.makeText(mContext,  "You don't have Sd Card", Toast.LENGTH_LONG).show();
			}
		};
	};
	private Handler  noSpaceHandler = new Handler() {

		public  void handleMessage(Message msg)
		{
			if(msg.what == 1)
			{
				Toast.makeText(mContext, "FileNotFoundException " , Toast.LENGTH_LONG).show();

			}
		};
	};

	private void share(String path) {



		String mimeType;
		Uri photoURI;

		if(path.contains(".mp4")){
			mimeType="video/mp4";
		}
		else{


			mimeType="image/*";
		}




		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			photoURI		= FileProvider.getUriForFile(mContext,
					mContext.getPackageName()+".provider",
					new File(path));

		} else {

			photoURI = Uri.fromFile(new File(path));
		}


		sharingIntent.setType(mimeType);
		sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, photoURI);

		String shareBody = mContext.getResources().getString(R.string.app_name);
		mContext.startActivity(Intent.createChooser(sharingIntent, "Share Video via "+shareBody));
	}
	/**
	 * Queries the MediaStore images table for a row whose DATA equals the file's absolute path. If
	 * a row is found, its _ID is appended to a base URI chosen from the path. Otherwise an images
	 * row is inserted when the file exists, and null is returned when it does not.
	 */
	public static Uri getImageContentUri(Context context, File imageFile,String path) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri;

			// The base URI is chosen from the path, so an ".mp4" path maps to video and anything
			// else to images.
			if(!path.contains(".mp4")){

				baseUri = Uri.parse( "content://media/external/images/media");
			}
			else{

				baseUri = Uri.parse( "content://media/external/video/media");			
			}
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (cursor != null) cursor.close();
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}   



}
