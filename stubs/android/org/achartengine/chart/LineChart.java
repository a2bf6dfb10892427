package org.achartengine.chart;

/**
 * Stand-in for the AChartEngine chart library (which no registry serves): the type name that
 * marks a series as drawn as a line with point markers. GraphicalView does the drawing.
 */
public class LineChart {

	public static final String TYPE = "Line";
}
