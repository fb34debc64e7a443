package com.calverel.datamodels;

/**
 * One page of the FetchInfo infoList, mapped by Gson; the field names are the server's JSON keys.
 */
public class MoreInfoData {

	String title = "";
	String description = "";
	String thumbnail = "";
	String url = "";

	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	public String getThumbnail() {
		return thumbnail;
	}
	public String getUrl() {
		return url;
	}
}
