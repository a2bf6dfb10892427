package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

/**
 * Stand-in for the AChartEngine chart library (which no registry serves): how one series is
 * drawn, its colour and the value texts printed at its points.
 */
public class SimpleSeriesRenderer {

	private int color = Color.BLUE;

	private boolean displayChartValues;

	private Align chartValuesTextAlign = Align.CENTER;

	private float chartValuesTextSize = 10;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isDisplayChartValues() {
		return displayChartValues;
	}

	public void setDisplayChartValues(boolean display) {
		this.displayChartValues = display;
	}

	public Align getChartValuesTextAlign() {
		return chartValuesTextAlign;
	}

	public void setChartValuesTextAlign(Align align) {
		this.chartValuesTextAlign = align;
	}

	public float getChartValuesTextSize() {
		return chartValuesTextSize;
	}

	public void setChartValuesTextSize(float textSize) {
		this.chartValuesTextSize = textSize;
	}
}
