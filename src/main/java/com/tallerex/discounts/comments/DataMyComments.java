/*
 * A serializable pair of comment id and hash, kept in the adapter's comments file.
 */
package com.tallerex.discounts.comments;

import java.io.Serializable;

public class DataMyComments implements Serializable{
	public int id;
    public String hash;
    
    
    public DataMyComments(int id, String hash) {
    	this.id = id;
    	this.hash = hash;
    }
}
