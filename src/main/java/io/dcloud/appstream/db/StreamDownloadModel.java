package io.dcloud.appstream.db;

/** A partly downloaded file: its path (the url key), its length and how much of it is on disk. */
public class StreamDownloadModel {
	private String url;
	private int length;
	private int completeSize;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public void setCompleteSize(int completeSize) {
		this.completeSize = completeSize;
	}
}
