package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the AChartEngine chart library (which no registry serves): the settings of a
 * whole chart, one renderer per series (same order as the dataset) plus axes, labels, title,
 * legend and range. Zoom, pan, scroll and click settings are only stored; GraphicalView neither
 * zooms nor pans.
 */
public class XYMultipleSeriesRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

	/** 文字标签，按 x 排序 */
	private final Map<Double, String> textLabels = new TreeMap<Double, String>();

	/** xMin, xMax, yMin, yMax; NaN 表示按数据计算 */
	private final double[] range = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };

	private String chartTitle = "";
	private float chartTitleTextSize = 15;
	private float labelsTextSize = 10;
	private float legendTextSize = 12;
	private int xLabels = 5;
	private int yLabels = 5;
	private Align xLabelsAlign = Align.CENTER;
	private Align yLabelsAlign = Align.RIGHT;
	private int axesColor = Color.LTGRAY;
	private int labelsColor = Color.LTGRAY;
	private int xLabelsColor = Color.LTGRAY;
	private int yLabelsColor = Color.LTGRAY;
	private int marginsColor = Color.TRANSPARENT;
	private boolean showAxes = true;
	private boolean showGrid;
	private boolean showLegend = true;
	private double barSpacing;
	private boolean zoomXEnabled = true;
	private boolean zoomYEnabled = true;
	private boolean panXEnabled = true;
	private boolean panYEnabled = true;
	private boolean inScroll;
	private boolean clickEnabled;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	/** 按 xMin, xMax, yMin, yMax 的顺序 */
	public void setRange(double[] range) {
		System.arraycopy(range, 0, this.range, 0, 4);
	}

	public void setXAxisMax(double max) {
		range[1] = max;
	}

	/** 返回 xMin, xMax, yMin, yMax 的副本，未设的为 NaN */
	public double[] getRange() {
		return range.clone();
	}

	public void addTextLabel(double x, String text) {
		textLabels.put(x, text);
	}

	public Map<Double, String> getTextLabels() {
		return textLabels;
	}

	public String getChartTitle() { return chartTitle; }
	public void setChartTitle(String title) { this.chartTitle = title; }
	public float getChartTitleTextSize() { return chartTitleTextSize; }
	public void setChartTitleTextSize(float size) { this.chartTitleTextSize = size; }
	public float getLabelsTextSize() { return labelsTextSize; }
	public void setLabelsTextSize(float size) { this.labelsTextSize = size; }
	public float getLegendTextSize() { return legendTextSize; }
	public void setLegendTextSize(float size) { this.legendTextSize = size; }
	public int getXLabels() { return xLabels; }
	public void setXLabels(int count) { this.xLabels = count; }
	public int getYLabels() { return yLabels; }
	public void setYLabels(int count) { this.yLabels = count; }
	public Align getXLabelsAlign() { return xLabelsAlign; }
	public void setXLabelsAlign(Align align) { this.xLabelsAlign = align; }
	public Align getYLabelsAlign() { return yLabelsAlign; }
	public void setYLabelsAlign(Align align) { this.yLabelsAlign = align; }
	public int getAxesColor() { return axesColor; }
	public void setAxesColor(int color) { this.axesColor = color; }
	/** 图表标题和图例文字的颜色 */
	public int getLabelsColor() { return labelsColor; }
	public void setLabelsColor(int color) { this.labelsColor = color; }
	public int getXLabelsColor() { return xLabelsColor; }
	public void setXLabelsColor(int color) { this.xLabelsColor = color; }
	public int getYLabelsColor() { return yLabelsColor; }
	/** 只有一条 y 轴，scale 不起作用 */
	public void setYLabelsColor(int scale, int color) { this.yLabelsColor = color; }
	public int getMarginsColor() { return marginsColor; }
	public void setMarginsColor(int color) { this.marginsColor = color; }
	public boolean isShowAxes() { return showAxes; }
	public void setShowAxes(boolean show) { this.showAxes = show; }
	public boolean isShowGrid() { return showGrid; }
	public void setShowGrid(boolean show) { this.showGrid = show; }
	public boolean isShowLegend() { return showLegend; }
	public void setShowLegend(boolean show) { this.showLegend = show; }
	/** 柱子之间的空隙，以柱宽为单位 */
	public double getBarSpacing() { return barSpacing; }
	public void setBarSpacing(double spacing) { this.barSpacing = spacing; }

	public void setZoomEnabled(boolean x, boolean y) {
		this.zoomXEnabled = x;
		this.zoomYEnabled = y;
	}

	public void setPanEnabled(boolean x, boolean y) {
		this.panXEnabled = x;
		this.panYEnabled = y;
	}

	public void setInScroll(boolean inScroll) {
		this.inScroll = inScroll;
	}

	public void setClickEnabled(boolean enabled) {
		this.clickEnabled = enabled;
	}
}
