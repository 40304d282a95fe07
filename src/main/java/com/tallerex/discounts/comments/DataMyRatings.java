/*
 * A serializable pair of a comment id and the user's vote on it, read from the adapter's ratings
 * file.
 */
package com.tallerex.discounts.comments;

import java.io.Serializable;

public class DataMyRatings implements Serializable{
	public int id;
    public int rateStatus; // -1 = red, 0 = null, 1 = green
    
    
    public DataMyRatings(int id, int rateStatus) {
    	this.id = id;
    	this.rateStatus = rateStatus;
    }
}
