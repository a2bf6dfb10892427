package org.achartengine.chart;

/**
 * Stand-in for the AChartEngine chart library (which no registry serves): the marker drawn at
 * each point of a line series.
 */
public enum PointStyle {
	/** 实心小方块 */
	SQUARE,
	/** 一个小圆点 */
	POINT
}
