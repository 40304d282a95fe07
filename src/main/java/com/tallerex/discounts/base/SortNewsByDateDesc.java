package com.tallerex.discounts.base;

import java.util.Comparator;

/**
 * Orders news by dateLong, newest first, with equal times comparing as 0.
 */
public class SortNewsByDateDesc implements Comparator<DataNews> {

	@Override
	public int compare(DataNews lhs, DataNews rhs) {
		return lhs.dateLong > rhs.dateLong ? -1 : lhs.dateLong < rhs.dateLong ? 1 : 0;
	}

}
