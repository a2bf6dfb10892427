package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.util.Map;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Stand-in for the AChartEngine chart library (which no registry serves): the chart view. It
 * draws bar series side by side at each x and line series with point markers, all with the
 * renderer's settings, and maps the last touch-down to the series and point under it. No zoom
 * and no pan.
 */
public class GraphicalView extends View {

	/** 触点离折线上的点多近算选中（像素） */
	private static final float TOUCH_RADIUS = 15;

	private static final float MARKER_SIZE = 3;

	private final XYMultipleSeriesDataset dataset;

	private final XYMultipleSeriesRenderer renderer;

	private final String[] types;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final DecimalFormat format = new DecimalFormat("0.##");

	/** 最近一次按下的位置 */
	private float touchX = Float.NaN, touchY = Float.NaN;

	/** 绘图区（像素）和坐标范围，由 layoutChart 算出 */
	private float left, top, right, bottom;

	private double xMin, xMax, yMin, yMax;

	private double[] yLabelValues = new double[0];

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.types = types;
	}

	/**
	 * Records only the press and hands the event on to View, so the renderer's setZoomEnabled and
	 * setPanEnabled values are never read, where AChartEngine's view acts on them here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
			touchY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	/** 最近一次按下处的柱子或折线点，柱子优先；都没有时为 null */
	public SeriesSelection getCurrentSeriesAndPoint() {
		if (Float.isNaN(touchX)) {
			return null;
		}
		layoutChart();
		SeriesSelection nearest = null;
		float nearestDistance = TOUCH_RADIUS;
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			for (int k = 0; k < series.getItemCount(); k++) {
				if (isBar(i)) {
					if (barRect(i, series.getX(k), series.getY(k)).contains(touchX, touchY)) {
						return new SeriesSelection(i, k);
					}
				} else {
					float distance = (float) Math.hypot(px(series.getX(k)) - touchX, py(series.getY(k)) - touchY);
					if (distance <= nearestDistance) {
						nearestDistance = distance;
						nearest = new SeriesSelection(i, k);
					}
				}
			}
		}
		return nearest;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		layoutChart();
		int width = getWidth(), height = getHeight();

		// 边界
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.getMarginsColor());
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, bottom, width, height, paint);
		canvas.drawRect(0, top, left, bottom, paint);
		canvas.drawRect(right, top, width, bottom, paint);

		// 标题
		if (renderer.getChartTitle() != null && renderer.getChartTitle().length() > 0) {
			paint.setTextSize(renderer.getChartTitleTextSize());
			paint.setTextAlign(Align.CENTER);
			paint.setColor(renderer.getLabelsColor());
			canvas.drawText(renderer.getChartTitle(), width / 2f, renderer.getChartTitleTextSize(), paint);
		}

		// y 轴标签和横向网格
		float labelSize = renderer.getLabelsTextSize();
		paint.setTextSize(labelSize);
		float yLabelWidth = maxYLabelWidth();
		Align yAlign = renderer.getYLabelsAlign();
		float yLabelX = left - labelSize / 2 - (yAlign == Align.LEFT ? yLabelWidth : yAlign == Align.CENTER ? yLabelWidth / 2 : 0);
		for (double value : yLabelValues) {
			paint.setTextAlign(yAlign);
			paint.setColor(renderer.getYLabelsColor());
			canvas.drawText(format.format(value), yLabelX, py(value) + labelSize / 3, paint);
			drawGridLine(canvas, left, py(value), right, py(value));
		}

		// x 轴标签：数值标签和文字标签，以及竖向网格
		paint.setTextAlign(renderer.getXLabelsAlign());
		paint.setColor(renderer.getXLabelsColor());
		float xLabelY = bottom + labelSize * 1.3f;
		for (int i = 0; i < renderer.getXLabels(); i++) {
			double x = renderer.getXLabels() == 1 ? xMin : xMin + i * (xMax - xMin) / (renderer.getXLabels() - 1);
			canvas.drawText(format.format(x), px(x), xLabelY, paint);
			drawGridLine(canvas, px(x), top, px(x), bottom);
		}
		for (Map.Entry<Double, String> label : renderer.getTextLabels().entrySet()) {
			double x = label.getKey();
			if (x >= xMin && x <= xMax) {
				canvas.drawText(label.getValue(), px(x), xLabelY, paint);
				drawGridLine(canvas, px(x), top, px(x), bottom);
			}
		}

		// 柱子和折线，裁在绘图区内（留出点的大小）
		canvas.save();
		canvas.clipRect(left - MARKER_SIZE, top - MARKER_SIZE, right + MARKER_SIZE, bottom + MARKER_SIZE);
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
			paint.setColor(seriesRenderer.getColor());
			if (isBar(i)) {
				paint.setStyle(Paint.Style.FILL);
				for (int k = 0; k < series.getItemCount(); k++) {
					canvas.drawRect(barRect(i, series.getX(k), series.getY(k)), paint);
				}
			} else {
				Path path = new Path();
				for (int k = 0; k < series.getItemCount(); k++) {
					if (k == 0) {
						path.moveTo(px(series.getX(k)), py(series.getY(k)));
					} else {
						path.lineTo(px(series.getX(k)), py(series.getY(k)));
					}
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				canvas.drawPath(path, paint);
				paint.setStyle(Paint.Style.FILL);
				boolean square = seriesRenderer instanceof XYSeriesRenderer && ((XYSeriesRenderer) seriesRenderer).getPointStyle() == PointStyle.SQUARE;
				for (int k = 0; k < series.getItemCount(); k++) {
					float x = px(series.getX(k)), y = py(series.getY(k));
					if (square) {
						canvas.drawRect(x - MARKER_SIZE, y - MARKER_SIZE, x + MARKER_SIZE, y + MARKER_SIZE, paint);
					} else {
						canvas.drawCircle(x, y, MARKER_SIZE / 2 + 1, paint);
					}
				}
			}
		}
		canvas.restore();

		// 数值文字：柱子顶上或点的上方
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
			if (!seriesRenderer.isDisplayChartValues()) {
				continue;
			}
			paint.setColor(seriesRenderer.getColor());
			paint.setTextSize(seriesRenderer.getChartValuesTextSize());
			paint.setTextAlign(seriesRenderer.getChartValuesTextAlign());
			for (int k = 0; k < series.getItemCount(); k++) {
				double x = series.getX(k), y = series.getY(k);
				if (x < xMin || x > xMax) {
					continue;
				}
				if (isBar(i)) {
					RectF bar = barRect(i, x, y);
					canvas.drawText(format.format(y), bar.centerX(), Math.min(bar.top, py(y)) - 4, paint);
				} else {
					canvas.drawText(format.format(y), px(x), py(y) - MARKER_SIZE - 4, paint);
				}
			}
		}

		// 坐标轴
		if (renderer.isShowAxes()) {
			paint.setColor(renderer.getAxesColor());
			paint.setStrokeWidth(1);
			canvas.drawLine(left, top, left, bottom, paint);
			canvas.drawLine(left, bottom, right, bottom, paint);
		}

		// 图例：色块加标题，排在最下面一行
		if (renderer.isShowLegend()) {
			float size = renderer.getLegendTextSize();
			float x = left, y = height - size / 2;
			paint.setTextSize(size);
			paint.setTextAlign(Align.LEFT);
			paint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				paint.setColor(renderer.getSeriesRendererAt(i).getColor());
				canvas.drawRect(x, y - size * 0.7f, x + size * 0.7f, y, paint);
				x += size;
				paint.setColor(renderer.getLabelsColor());
				String title = dataset.getSeriesAt(i).getTitle();
				canvas.drawText(title, x, y, paint);
				x += paint.measureText(title) + size;
			}
		}
	}

	/** 按当前大小算出坐标范围、y 轴标签和绘图区 */
	private void layoutChart() {
		double[] range = renderer.getRange();
		double dataXMin = Double.MAX_VALUE, dataXMax = -Double.MAX_VALUE, dataYMin = Double.MAX_VALUE, dataYMax = -Double.MAX_VALUE;
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			for (int k = 0; k < series.getItemCount(); k++) {
				dataXMin = Math.min(dataXMin, series.getX(k));
				dataXMax = Math.max(dataXMax, series.getX(k));
				dataYMin = Math.min(dataYMin, series.getY(k));
				dataYMax = Math.max(dataYMax, series.getY(k));
			}
		}
		xMin = Double.isNaN(range[0]) ? dataXMin : range[0];
		xMax = Double.isNaN(range[1]) ? dataXMax : range[1];
		yMin = Double.isNaN(range[2]) ? dataYMin : range[2];
		yMax = Double.isNaN(range[3]) ? dataYMax : range[3];
		// 没有数据或范围为零时（例如一周都是 0）仍画出一个单位
		if (!(xMax > xMin)) {
			xMin = xMin == Double.MAX_VALUE ? 0 : xMin;
			xMax = xMin + 1;
		}
		if (!(yMax > yMin)) {
			yMin = yMin == Double.MAX_VALUE ? 0 : yMin;
			yMax = yMin + 1;
		}

		int count = renderer.getYLabels();
		yLabelValues = new double[Math.max(count, 0)];
		for (int i = 0; i < yLabelValues.length; i++) {
			yLabelValues[i] = count == 1 ? yMin : yMin + i * (yMax - yMin) / (count - 1);
		}

		float labelSize = renderer.getLabelsTextSize();
		paint.setTextSize(labelSize);
		String title = renderer.getChartTitle();
		// The margins are worked out from the text sizes here, while AChartEngine takes them from
		// the renderer's setMargins values, which this renderer stub does not have.
		top = labelSize + 10 + (title != null && title.length() > 0 ? renderer.getChartTitleTextSize() * 1.5f : 0);
		left = maxYLabelWidth() + labelSize;
		right = getWidth() - 20;
		bottom = getHeight() - labelSize * 2 - (renderer.isShowLegend() ? renderer.getLegendTextSize() * 1.5f : 0);
	}

	private float maxYLabelWidth() {
		float width = 0;
		for (double value : yLabelValues) {
			width = Math.max(width, paint.measureText(format.format(value)));
		}
		return width;
	}

	private boolean isBar(int seriesIndex) {
		return BarChart.TYPE.equals(types[seriesIndex]);
	}

	/** 第 seriesIndex 个序列在 (x, y) 的柱子：各柱序列在同一 x 上并排，组与组之间隔 barSpacing 个柱宽 */
	private RectF barRect(int seriesIndex, double x, double y) {
		int barCount = 0, barIndex = 0;
		double step = Double.MAX_VALUE;
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			if (!isBar(i)) {
				continue;
			}
			if (i == seriesIndex) {
				barIndex = barCount;
			}
			barCount++;
			XYSeries series = dataset.getSeriesAt(i);
			for (int k = 1; k < series.getItemCount(); k++) {
				double diff = Math.abs(series.getX(k) - series.getX(k - 1));
				if (diff > 0) {
					step = Math.min(step, diff);
				}
			}
		}
		if (step == Double.MAX_VALUE) {
			step = 1;
		}
		float slot = (float) (step * (right - left) / (xMax - xMin));
		float barWidth = (float) (slot / (barCount + renderer.getBarSpacing()));
		float barLeft = px(x) - barCount * barWidth / 2 + barIndex * barWidth;
		float base = py(Math.max(yMin, Math.min(0, yMax)));
		return new RectF(barLeft, Math.min(py(y), base), barLeft + barWidth, Math.max(py(y), base));
	}

	private void drawGridLine(Canvas canvas, float x1, float y1, float x2, float y2) {
		if (renderer.isShowGrid()) {
			int color = renderer.getAxesColor();
			paint.setColor(Color.argb(0x60, Color.red(color), Color.green(color), Color.blue(color)));
			paint.setStrokeWidth(1);
			canvas.drawLine(x1, y1, x2, y2, paint);
		}
	}

	private float px(double x) {
		return (float) (left + (x - xMin) * (right - left) / (xMax - xMin));
	}

	private float py(double y) {
		return (float) (bottom - (y - yMin) * (bottom - top) / (yMax - yMin));
	}
}
