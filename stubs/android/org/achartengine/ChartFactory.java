package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Stand-in for the AChartEngine chart library (which no registry serves): makes the chart view.
 */
public class ChartFactory {

	/**
	 * A chart whose series i is drawn as types[i] (BarChart.TYPE or LineChart.TYPE) with the
	 * renderer's series renderer i.
	 */
	public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
		// Unlike AChartEngine, checks no counts of series, renderers and types.
		return new GraphicalView(context, dataset, renderer, types);
	}
}
