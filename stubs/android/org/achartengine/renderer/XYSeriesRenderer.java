package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Stand-in for the AChartEngine chart library (which no registry serves): a series renderer
 * that also gives the point marker of a line series.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

	private PointStyle pointStyle = PointStyle.POINT;

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle style) {
		this.pointStyle = style;
	}
}
