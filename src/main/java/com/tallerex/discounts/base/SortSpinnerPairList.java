package com.tallerex.discounts.base;

import java.util.Comparator;

/**
 * Orders pairs by title with String.compareTo, which is case-sensitive.
 */
public class SortSpinnerPairList implements Comparator<DataSpinerPair> {

	@Override
	public int compare(DataSpinerPair lhs, DataSpinerPair rhs) {
		return lhs.title.compareTo(rhs.title);
	}

}
