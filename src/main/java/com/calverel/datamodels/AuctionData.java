package com.calverel.datamodels;

/**
 * One item of the FetchAuction auctionList, mapped by Gson; the field names are the server's JSON
 * keys. first and last name the high bidder, and bidenddt is MM/dd/yyyy hh:mm:ss aa.
 */
public class AuctionData {

	int id;
	String title = "";
	String description = "";
	String company = "";
	String thumbnail = "";
	String startbid = "";
	String currentbid = "";
	String bidcount = "";
	String first = "";
	String last = "";
	String bidenddt = "";

	public int getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	public String getCompany() {
		return company;
	}
	public String getThumbnail() {
		return thumbnail;
	}
	public String getStartbid() {
		return startbid;
	}
	public String getCurrentbid() {
		return currentbid;
	}
	public void setCurrentbid(String currentbid) {
		this.currentbid = currentbid;
	}
	public String getBidcount() {
		return bidcount;
	}
	public String getFirst() {
		return first;
	}
	public String getLast() {
		return last;
	}
	public String getBidenddt() {
		return bidenddt;
	}
}
