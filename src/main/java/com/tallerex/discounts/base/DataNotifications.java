/*
 * Holds one saved notification rule: its keywords, local flag and country, a count, an in-use
 * flag, a last-update time and a whole-number price range.
 */
package com.tallerex.discounts.base;

public class DataNotifications {
	
	public int id;
	
	public String keywords;
	
	public boolean isLocal;
	
	public String country;
	
	public int count;
	
	public boolean isUse;
	
	public long last_update;
	
	public int min_price;
	
	public int max_price;
	
	/**
	 * Takes _last_update before _isUse, unlike the order of the fields.
	 */
	public DataNotifications(int _id, String _keywords, boolean _isLocal, String _country, int _count, long _last_update, boolean _isUse,
			int _min_price, int _max_price){
		id=_id;
		keywords=_keywords;
		isLocal=_isLocal;
		country=_country;
		count=_count;
		isUse=_isUse;
		last_update=_last_update;
		min_price=_min_price;
		max_price=_max_price;
	}
	
}
