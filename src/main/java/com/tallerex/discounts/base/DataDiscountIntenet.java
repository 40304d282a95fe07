/*
 * Holds one online discount: merchant and logo, description, category, regular price, sale price,
 * percent off, link and coupon code, all as public fields the constructor sets.
 */
package com.tallerex.discounts.base;

public class DataDiscountIntenet {
	
	public String merchant;
	
	public String logo;
		
	public String description;
	
	public String category;
	
	public double price;
	
	public double priceSale;
	
	public double percentOff;
	
	public String link;
	
	public String coupon_code;	

	public DataDiscountIntenet(String _merchant, String _logo, String _description,
			String _category, double _price, double _priceSale, double _percentOff, String _link, String _coupon_code){
		merchant=_merchant;
		logo=_logo;
		description=_description;
		category=_category;
		price=_price;
		priceSale=_priceSale;
		percentOff=_percentOff;	
		link=_link;
		coupon_code=_coupon_code;
	}
}
