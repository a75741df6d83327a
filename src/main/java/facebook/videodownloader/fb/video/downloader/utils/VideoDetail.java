/*
 * Mutable holder for four strings describing a saved video: file name, size, path and duration.
 * All four are set together by the constructor and one at a time by the setters. Values are kept
 * exactly as given, and the package-private fields are also reachable directly from the same
 * package.
 */
package facebook.videodownloader.fb.video.downloader.utils;

public class VideoDetail {

	String file_name;
	String size;
	String path;
	String dur;


	public VideoDetail(String name,String size,String path,String dur) {

		file_name=name;
		this.size=size;
		this.path=path;
		this.dur=dur;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setDur(String dur) {
		this.dur = dur;
	}

	public String getFile_name() {
		return file_name;
	}

	public String getSize() {
		return size;
	}

	public String getPath() {
		return path;
	}

	public String getDur() {
		return dur;
	}
}
