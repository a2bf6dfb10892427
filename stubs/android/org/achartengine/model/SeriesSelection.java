package org.achartengine.model;

/**
 * Stand-in for the AChartEngine chart library (which no registry serves): the series and point
 * found under a touch.
 */
public class SeriesSelection {

	private final int seriesIndex;

	private final int pointIndex;

	/**
	 * Unlike AChartEngine's SeriesSelection, this holds no x value or y value, only the two
	 * indexes.
	 */
	public SeriesSelection(int seriesIndex, int pointIndex) {
		this.seriesIndex = seriesIndex;
		this.pointIndex = pointIndex;
	}

	public int getSeriesIndex() {
		return seriesIndex;
	}

	public int getPointIndex() {
		return pointIndex;
	}
}
