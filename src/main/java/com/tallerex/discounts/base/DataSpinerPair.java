/*
 * Pairs an id with the title that is shown and sorted on.
 */
package com.tallerex.discounts.base;

public class DataSpinerPair {

	public DataSpinerPair(int id, String title) {
		this.id = id;
		this.title = title;
	}
	
	public int id;
	
	public String title;

}
