package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AChartEngine chart library (which no registry serves): the series of one
 * chart, in the order they were added (the order the renderers and types follow).
 */
public class XYMultipleSeriesDataset {

	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public void addSeries(XYSeries xySeries) {
		series.add(xySeries);
	}

	public int getSeriesCount() {
		return series.size();
	}

	public XYSeries getSeriesAt(int index) {
		return series.get(index);
	}
}
