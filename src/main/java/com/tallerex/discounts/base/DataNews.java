/*
 * Holds one news item. dateLong is the numeric time that SortNewsByDateDesc orders by, kept next
 * to the date string.
 */
package com.tallerex.discounts.base;

public class DataNews {
	
	public int id;
	
	public String title;

	public int type;
	
	public int shop;
	
	public String date;
	
	public long dateLong;
	
	public String image;

	/**
	 * This default and count_new's are overwritten by the constructor.
	 */
	public boolean isNew = false;
	
	public int count_new = 0;
	
	public DataNews(int _id, String _title,
			int _type, int _shop,
			String _date, long _dateLong, String _image, boolean _isNew, int _count_new){
		id=_id;
		title=_title;
		type=_type;
		shop=_shop;
		date=_date;
		dateLong=_dateLong;
		image=_image;
		isNew=_isNew;
		count_new=_count_new;
	}
	
}
