/*
 * Plain holder for one discovery item, with every field kept as a String exactly as set. type,
 * create_date and urltype have setters but no getters here, so only the other fields can be read
 * back.
 */
package com.syrivo.jump.bean;

/**
 * 发现（看看）中的一条信息。
 */
public class FindBean {

	/**
	 * No setter parses or checks its value; null and empty strings are stored as given.
	 */
	private String key;
	private String title;
	private String hind;
	private String srcfrom;
	private String type;
	private String zan;
	private String backmsg;
	private String titlepic;
	private String url;
	private String create_date;
	private String urltype;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHind() {
		return hind;
	}

	public void setHind(String hind) {
		this.hind = hind;
	}

	public String getSrcfrom() {
		return srcfrom;
	}

	public void setSrcfrom(String srcfrom) {
		this.srcfrom = srcfrom;
	}


	public void setType(String type) {
		this.type = type;
	}

	public String getZan() {
		return zan;
	}

	public void setZan(String zan) {
		this.zan = zan;
	}

	public String getBackmsg() {
		return backmsg;
	}

	public void setBackmsg(String backmsg) {
		this.backmsg = backmsg;
	}

	public String getTitlepic() {
		return titlepic;
	}

	public void setTitlepic(String titlepic) {
		this.titlepic = titlepic;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}


	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}


	public void setUrltype(String urltype) {
		this.urltype = urltype;
	}
}
