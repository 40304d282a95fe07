/*
 * Orders discounts from the highest price to the lowest; equal prices compare as 0.
 */
package com.tallerex.discounts.base;

import java.util.Comparator;

public class sortDiscountByPriceDesc implements Comparator<DataDiscount> {

	@Override
	public int compare(DataDiscount lhs, DataDiscount rhs) {
		return lhs.price > rhs.price ? -1 : lhs.price < rhs.price ? 1 : 0;
	}

}
