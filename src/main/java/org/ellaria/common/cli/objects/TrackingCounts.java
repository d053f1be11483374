package org.ellaria.common.cli.objects;

/**
 * Counts the actions of a run that succeeded and those that failed.
 */
public class TrackingCounts {

	protected int goodCount = 0;
	protected int badCount = 0;

	public void addGood() {
		goodCount++;
	}

	public void addBad() {
		badCount++;
	}

	/**
	 * Both methods test the same count, one from each side.
	 */
	public boolean hasBad() {
		return badCount > 0;
	}

	public boolean noBad() {
		return badCount == 0;
	}

	public int getGoodCount() {
		return goodCount;
	}

	public int getBadCount() {
		return badCount;
	}
}
