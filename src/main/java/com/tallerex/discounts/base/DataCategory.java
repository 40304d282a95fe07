/*
 * Holds one category: its id, name, an in-use flag and the id of its parent.
 */
package com.tallerex.discounts.base;

public class DataCategory {

	public int id;
	
	public String name;
	
	public boolean isUse;
	
	public int parentID;
	
	public DataCategory(int id, String name, boolean isUse, int parentID){
		this.id=id;
		this.name=name;
		this.isUse=isUse;
		this.parentID=parentID;		
	}
	
}
