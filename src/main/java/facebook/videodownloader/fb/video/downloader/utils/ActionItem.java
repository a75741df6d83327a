/*
 * Immutable pair of int values, text and icon, fixed by the constructor.
 */
package facebook.videodownloader.fb.video.downloader.utils;

public class ActionItem  {


	 
	public final int text;
	public final int icon;


	public ActionItem(Integer text, Integer icon) {
		this.text = text;
		this.icon = icon;
	}


}
