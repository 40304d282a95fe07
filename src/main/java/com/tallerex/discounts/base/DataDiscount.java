/*
 * Holds one discount offer with its shop, category, prices, main picture and an optional string of
 * extra pictures, and is Serializable so the whole object can be written out. equals and hashCode
 * compare eleven fields and leave out is_new, type, percent, rating and pictures, so two offers
 * that differ only in those count as equal. getPictureMass2 merges the main picture and the extra
 * string into one list for an image pager.
 */
package com.tallerex.discounts.base;

import java.io.Serializable;
import java.util.ArrayList;

public class DataDiscount implements Serializable{

	public int id;

	public int shop_id;

	public int category_id;

	public String title;

	public double price;

	public String picture;

	public String link;

	public String shopName;

	public String categoryName;

	public String currency;

	public double old_price;
	
	/**
	 * This default and those down to rating are always overwritten by the constructor.
	 */
	public boolean is_new = false;

	public int type = 0;

	public int percent = 0;
	
	public int rating = 0;
	
	/**
	 * Extra picture URLs joined by "||".
	 */
	private String pictures;
	
	public DataDiscount(int id, int shop_id, int category_id, String title, double price, String picture, String link, String shopName, String categoryName, String currency, double old_price, boolean is_new, int type, int percent, int rating, String pictures){
		this.id=id;
		this.shop_id=shop_id;
		this.category_id=category_id;
		this.title=title;
		this.price=price;
		this.picture=picture;
		this.link=link;
		this.shopName=shopName;
		this.categoryName=categoryName;
		this.currency=currency;
		this.old_price=old_price;
		this.is_new=is_new;
		this.type=type;
		this.percent=percent;
		this.rating=rating;
		this.pictures = pictures;
	}

	@Override
	public int hashCode() {
		// Combines, with multiplier 31, the same fields that equals checks, so equal objects hash
		// alike; the doubles go in through their bit patterns.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((categoryName == null) ? 0 : categoryName.hashCode());
		result = prime * result + category_id;
		result = prime * result + ((currency == null) ? 0 : currency.hashCode());
		result = prime * result + id;
		result = prime * result + ((link == null) ? 0 : link.hashCode());
		long temp;
		temp = Double.doubleToLongBits(old_price);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((picture == null) ? 0 : picture.hashCode());
		temp = Double.doubleToLongBits(price);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((shopName == null) ? 0 : shopName.hashCode());
		result = prime * result + shop_id;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataDiscount other = (DataDiscount) obj;
		if (categoryName == null) {
			if (other.categoryName != null)
				return false;
		} else if (!categoryName.equals(other.categoryName))
			return false;
		if (category_id != other.category_id)
			return false;
		if (currency == null) {
			if (other.currency != null)
				return false;
		} else if (!currency.equals(other.currency))
			return false;
		if (id != other.id)
			return false;
		if (link == null) {
			if (other.link != null)
				return false;
		} else if (!link.equals(other.link))
			return false;
		// Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, which matches
		// hashCode.
		if (Double.doubleToLongBits(old_price) != Double.doubleToLongBits(other.old_price))
			return false;
		if (picture == null) {
			if (other.picture != null)
				return false;
		} else if (!picture.equals(other.picture))
			return false;
		if (Double.doubleToLongBits(price) != Double.doubleToLongBits(other.price))
			return false;
		if (shopName == null) {
			if (other.shopName != null)
				return false;
		} else if (!shopName.equals(other.shopName))
			return false;
		if (shop_id != other.shop_id)
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

	/**
	 * True for any non-empty string, including one that holds only "||"; false for null.
	 */
	public boolean hasAddPictures (){
		if (pictures != null && !pictures.equals("")){
			return true;
		}		
		return false;
	}

	/**
	 * Puts the main picture first, then each piece of pictures between "||" separators: picture
	 * "a" and pictures "b||c" give [a, b, c]. A trailing separator adds an empty string. A null
	 * pictures makes indexOf throw, and the catch returns just [picture].
	 */
	public ArrayList<String> getPictureMass2(){
		ArrayList<String> res = new ArrayList<String>();
		int start = 0;
		int end = 0;
		res.add (picture);		
	    try {
	    	end =  pictures.indexOf("||");
	        while (end != -1) {
	        	res.add (pictures.substring(start, end));
	        	// Steps past the two separator characters.
	        	start = end + 2 ;	        		        	
	        	end =  pictures.indexOf("||", start);
	        }	
	        res.add (pictures.substring(start));
	    } catch (Exception e){}
		return res;
	}	
		
}
