package com.calverel.datamodels;

/**
 * One venue of the FetchVenue list; the field names are the server's JSON keys. descshort is the
 * venue id, and startdate and enddate are MM/dd/yyyy.
 */
public class VenueData {
	public String desc = "";
	public String descshort = "";
	public String location = "";
	public String city = "";
	public String dat = "";
	public String website = "";
	public String background = "";
	public String sponsor = "";
	public String startdate = "";
	public String enddate = "";
}
