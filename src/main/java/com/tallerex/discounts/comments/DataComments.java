/*
 * Holds one comment as shown in a row: author nick, text, time in seconds (the adapter multiplies
 * it by 1000), vote counts and a face type.
 */
package com.tallerex.discounts.comments;

public class DataComments{
	public long timestamp;
	public int id;
	public int positive;
	public int negative;
	public int type; // -1 (red), 0 (normal), 1 (green)
	public String nick;
	public String reviews;
    
    
    public DataComments(int id, String nick, String reviews, long timestamp, int positive, int negative, int type) {
    	this.id = id;
    	this.nick = nick; 
    	this.reviews = reviews;
    	this.timestamp = timestamp;
    	this.positive = positive;
    	this.negative = negative;
    	this.type = type;
    }

}
