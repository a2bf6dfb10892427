package org.achartengine.chart;

/**
 * Stand-in for the AChartEngine chart library (which no registry serves): the type name that
 * marks a series as drawn with bars. GraphicalView does the drawing.
 */
public class BarChart {

	public static final String TYPE = "Bar";
}
