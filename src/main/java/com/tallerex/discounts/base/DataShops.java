/*
 * Holds one shop with its logo, country, currency, use and subscription flags, map flag, discount
 * and review counts, and group id.
 */
package com.tallerex.discounts.base;

public class DataShops {

	public int id;

	public String name;

	public String logo;

	public String country;

	public String currency;

	public boolean isUse;

	public int discounts;
		
	public boolean isSigned;
	
	public boolean isMap;
	
	/**
	 * The constructor's reviews argument always replaces this default.
	 */
	public int reviews = 0;
	
	public int group_id;
	
	public DataShops(int id, String name, String logo, String country, String currency, boolean isUse, int discounts,
			boolean isSigned, boolean isMap, int reviews, int group_id){

		this.id=id;
		this.name=name;
		this.logo=logo;
		this.country=country;
		this.currency=currency;
		this.isUse=isUse;
		this.discounts=discounts;
		this.isSigned=isSigned;
		this.isMap=isMap;
		this.reviews=reviews;
		this.group_id=group_id;
	}
	
}
