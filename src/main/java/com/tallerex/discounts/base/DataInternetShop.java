/*
 * Holds one online shop entry with its id, name, logo and a count.
 */
package com.tallerex.discounts.base;

public class DataInternetShop {


	public int id;

	public String name;

	public String logo;

	public int count;

	public DataInternetShop(int id, String name, String logo, int count){

		this.id=id;
		this.name=name;
		this.logo=logo;
		this.count=count;

	}
	
}
