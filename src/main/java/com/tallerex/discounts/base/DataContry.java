package com.tallerex.discounts.base;

/**
 * Country row: the stored id, the display name and the ISO code.
 */
public class DataContry {

	public int id;

	public String name;

	public String code;

	public DataContry(int _id, String name, String code) {
		this.id = _id;
		this.name = name;
		this.code = code;
	}

}
