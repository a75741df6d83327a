/*
 * Builds and shows a rating popup from the rating_view layout, with asset fonts, a RatingBar, and
 * "not interested" and "maybe later" areas. Every handler cancels the dialog and finishes the host
 * activity. A rating of 4 or more opens the store listing first. Any rating, or "not interested",
 * writes keyexit=true to the default SharedPreferences, while "maybe later" writes nothing. The
 * dialog field is shared with the listeners and is assigned before show().
 */
package facebook.videodownloader.fb.video.downloader.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import facebook.videodownloader.fb.video.downloader.R;

public class CustomDialog {

	/**
	 * Kept as an Activity because the listeners call finish() on it.
	 */
	Activity context;

	public CustomDialog(Activity applicationContext) {

		context=applicationContext;
	}
	AlertDialog dialog;
	public Dialog showRatePopup(int values
			) {

		View rateview=View.inflate(context, R.layout.rating_view, null);
		RatingBar ratebar=(RatingBar)rateview.findViewById(R.id.ratingBar1);

		RelativeLayout notintrested=(RelativeLayout)rateview.findViewById(R.id.notInlay);


		// Fonts are loaded from assets on every call; createFromAsset throws a RuntimeException if
		// the file is absent.
		Typeface typefase=Typeface.createFromAsset(context.getAssets(), "santosh.ttf");
		Typeface typefaselight=Typeface.createFromAsset(context.getAssets(), "santoshlight.ttf");

		TextView ratettile=(TextView)rateview.findViewById(R.id.header);

		TextView mess=(TextView)rateview.findViewById(R.id.message);

		TextView never=(TextView)rateview.findViewById(R.id.notInterested);

		TextView later=(TextView)rateview.findViewById(R.id.maybelater);




		ratettile.setTypeface(typefaselight);
		mess.setTypeface(typefase);
		never.setTypeface(typefaselight);
		later.setTypeface(typefaselight);

		RelativeLayout mabelater=(RelativeLayout)rateview.findViewById(R.id.maybelay);


		AlertDialog.Builder	 alertDialog = new AlertDialog.Builder(context);

		alertDialog.setView(rateview);
		// Back press cancels the dialog without finishing the activity, since no cancel listener
		// is set.
		alertDialog.setCancelable(true);

		ratebar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Rounding decides the branch: 3.5 rounds to 4 and opens the store, while 3.4
				// rounds to 3 and only closes.
				int barvale=Math.round(rating);	
				System.out.println("this is barvale :" + barvale);
				Intent i;
				SharedPreferences app_preferences= PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor=app_preferences.edit();
				// Written before the branch, so every rating, high or low, sets the flag.
				editor.putBoolean("keyexit", true);
				editor.commit();


				if(barvale>=4){


					// dialog is assigned before show(), so it is set by the time any listener
					// can fire.
					dialog.cancel();
					i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri
							.parse("market://details?id="
									+ context
									.getPackageName()));
					context	.startActivity(i);
					context.finish();

				}
				else{

					dialog.cancel();
					context.finish();

				}
			}
		});

		ratebar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		notintrested.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences app_preferences= PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor=app_preferences.edit();
				editor.putBoolean("keyexit", true);
				editor.commit();	
				dialog.cancel();
				context.finish();
			}
		});

		// Closes without touching keyexit, unlike the other two exits.
		mabelater.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.cancel();
				context.finish();


			}
		});



		// Listeners above read dialog when clicked. It must be created before show() and
		// returned so the caller can dismiss it.
		dialog=  alertDialog.create();



		// Returned while already showing.
		dialog.show(); return dialog;
	}
}
