/*
 * Holds the app fields of a login reply as private strings, each replaced only through its own
 * setter.
 */
package com.galvalor.previewer.classlist;

/**
 * 로그인 응답(app_details)의 앱 정보 (classlist.Login 이 채운다).
 */
public class AppInfo
{
	/**
	 * Every field starts as an empty string rather than null, so one that no setter ever touched
	 * still holds an empty value.
	 */
	private String mais = "";
	private String mappversion = "";
	private String mdataversion = "";
	private String mtemplate = "";
	private String mcover_url = "";
	private String mtitle = "";
	private String msubtitle = "";
	private String mapp_desc = "";
	private String mauthor_profile_url = "";
	private String mauthor = "";
	private String mauthor_desc = "";
	private String mtwitter = "";
	private String mfacebook = "";
	private String memail = "";
	private String mplatform = "";
	private String mprice = "";
	private String mpurchased = "";
	private String mmarket_url = "";
	private String mdownload_url = "";
	private String mcheckouturl = "";

	/**
	 * Does nothing beyond the field initialisers, so a new instance has all twenty fields empty
	 * until the parsing code calls the setters.
	 */
	public AppInfo()
	{
	}

	/**
	 * Each setter stores its argument as given, with no check or trimming. Passing null replaces
	 * the empty default with null, and later calls overwrite earlier ones.
	 */
	public void setmais(String mais) {
		this.mais = mais;
	}

	public void setmappversion(String mappversion) {
		this.mappversion = mappversion;
	}

	public void setmdataversion(String mdataversion) {
		this.mdataversion = mdataversion;
	}

	public void setmtemplate(String mtemplate) {
		this.mtemplate = mtemplate;
	}

	public void setmcover_url(String mcover_url) {
		this.mcover_url = mcover_url;
	}

	public void setmtitle(String mtitle) {
		this.mtitle = mtitle;
	}

	public void setmsubtitle(String msubtitle) {
		this.msubtitle = msubtitle;
	}

	public void setmapp_desc(String mapp_desc) {
		this.mapp_desc = mapp_desc;
	}

	public void setmauthor_profile_url(String mauthor_profile_url) {
		this.mauthor_profile_url = mauthor_profile_url;
	}

	public void setmauthor(String mauthor) {
		this.mauthor = mauthor;
	}

	public void setmauthor_desc(String mauthor_desc) {
		this.mauthor_desc = mauthor_desc;
	}

	public void setmtwitter(String mtwitter) {
		this.mtwitter = mtwitter;
	}

	public void setmfacebook(String mfacebook) {
		this.mfacebook = mfacebook;
	}

	public void setmemail(String memail) {
		this.memail = memail;
	}

	public void setmplatform(String mplatform) {
		this.mplatform = mplatform;
	}

	public void setmprice(String mprice) {
		this.mprice = mprice;
	}

	public void setmpurchased(String mpurchased) {
		this.mpurchased = mpurchased;
	}

	public void setmmarket_url(String mmarket_url) {
		this.mmarket_url = mmarket_url;
	}

	public void setmdownload_url(String mdownload_url) {
		this.mdownload_url = mdownload_url;
	}

	public void setmcheckouturl(String mcheckouturl) {
		this.mcheckouturl = mcheckouturl;
	}
}
