package com.calverel.datamodels;

/**
 * One class of the FetchSchedule classList, mapped by Gson; the field names are the server's JSON
 * keys. dat is yyyy-MM-dd, tim, alert and length are HH:mm, and rgb is RRGGBB.
 */
public class ScheduleData {

	int id;
	String Name = "";
	String dat = "";
	String tim = "";
	String alert = "";
	String length = "";
	String rgb = "";
	String teacher = "";
	String notespdf = "";
	String notespw = "";

	public int getId() {
		return id;
	}
	public String getName() {
		return Name;
	}
	public String getDat() {
		return dat;
	}
	public String getTim() {
		return tim;
	}
	public String getAlert() {
		return alert;
	}
	public String getLength() {
		return length;
	}
	public String getRgb() {
		return rgb;
	}
	public String getTeacher() {
		return teacher;
	}
	public String getNotespdf() {
		return notespdf;
	}
	public String getNotespw() {
		return notespw;
	}
}
