/*
 * Shows one friend's exercise totals and a chart of that friend's current week. onCreate reads the
 * friend's id and display name from the launching Intent and sends a single GET for the totals.
 * The reply comes back through onTaskSucess, which fills three total fields. When the reply nests
 * weekly data, it turns the per-day records into seven-slot jump and calorie arrays matched to the
 * dates in dateArray. initView sizes the y axis with getMaxYData and passes the arrays to xychar,
 * which builds a combined chart of two bar series plus a flat plan line and appends it to li1.
 */
package com.syrivo.jump.activity.friends;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpActivityHttpClient;
import com.syrivo.jump.common.database.JumpDB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FriendSportDetailActivity extends BaseActivity {

	private JumpActivityHttpClient queryClient;
	private JumpDB jumpDB;

	private TextView sportsTotalDaysTextView;
	private TextView sportsTotalJumpNumTextView;
	private TextView sportsTotalCaloriTextView;

	private String friendId;
	private String userName;

	private LinearLayout backbutton;
	private TextView titleTextView;

	private ScrollView mainLinearLayout;

	private LinearLayout li1;// 添加控件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置窗口显示无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_sport_detail);
		jumpDB = new JumpDB(FriendSportDetailActivity.this, "jump08.db", null, DataCenter.databaseVersion);

		// 接收跳转数据
		final Intent returnIntent = this.getIntent();
		// Both extras come from the launching Intent: friendId becomes the userId query parameter
		// below and userName becomes the page title.
		this.friendId = returnIntent.getStringExtra("friendId");
		this.userName = returnIntent.getStringExtra("userName");

		this.mainLinearLayout = (ScrollView) findViewById(R.id.mainLinearLayout);
		this.li1 = (LinearLayout) findViewById(R.id.li1);

		this.titleTextView = (TextView) findViewById(R.id.titleTextView);
		this.titleTextView.setText(this.userName);
		this.backbutton = (LinearLayout) findViewById(R.id.backbutton);
		this.backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishActivity();
			}
		});

		this.sportsTotalDaysTextView = (TextView) findViewById(R.id.sportsTotalDaysTextView);
		this.sportsTotalJumpNumTextView = (TextView) findViewById(R.id.sportsTotalJumpNumTextView);
		this.sportsTotalCaloriTextView = (TextView) findViewById(R.id.sportsTotalCaloriTextView);

		this.queryClient = new JumpActivityHttpClient(FriendSportDetailActivity.this, true, true);
		Map paramMap = new HashMap();
		// The server is asked about the friend, not the signed-in user, by sending friendId as
		// userId.
		paramMap.put("userId", this.friendId);
		String url = "/sportsAction.do?method=getMySportsTotalInfo";
		queryClient.get(url, paramMap, false, null);

	}

	@Override
	public void onTaskSucess(String tag, String result) {

		// Replies are told apart by operFlag. A reply with any other flag is ignored, and the main
		// scroll view is not made visible.
		JSONObject jsonObject = JSONObject.fromObject(result);
		String operFlag = (String) jsonObject.get("operFlag");
		if ("getMySportsTotalInfo".equals(operFlag)) {
			this.mainLinearLayout.setVisibility(View.VISIBLE);
			String finishDays = (String) jsonObject.get("finishDays");
			this.sportsTotalDaysTextView.setText(finishDays);
			String totalJumpNum = (String) jsonObject.get("totalJumpNum");
			this.sportsTotalJumpNumTextView.setText(totalJumpNum);
			String totalCalori = (String) jsonObject.get("totalCalori");
			this.sportsTotalCaloriTextView.setText(totalCalori);

			String finishWeeks = (String) jsonObject.get("finishWeeks");
			String finishPlanWeeks = (String) jsonObject.get("finishPlanWeeks");

			// The weekly data sits under barObj. Its chart section is made visible only when
			// barObj's own flag matches and it carries a resultSportsArray; otherwise nothing here
			// shows it.
			JSONObject barObj = (JSONObject) jsonObject.get("barObj");
			String barOperFlag = (String) barObj.get("operFlag");

			if ("getWeekSportsDetailByUserId".equals(barOperFlag)) {
				JSONArray sportsArray = (JSONArray) barObj.get("resultSportsArray");
				if (sportsArray != null) {

					LinearLayout barSportsLinearLayout = (LinearLayout) this.findViewById(R.id.barSportsLinearLayout);
					barSportsLinearLayout.setVisibility(View.VISIBLE);

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

					String weekStartTime = (String) barObj.get("weekStartTime");
					String weekEndTime = (String) barObj.get("weekEndTime");
					TextView queryFriendTimes = (TextView) this.findViewById(R.id.queryFriendTimes);
					queryFriendTimes.setText(weekStartTime + " ~ " + weekEndTime);

					// planNum arrives boxed and is unboxed when passed to initView, so the reply
					// must include it. It sets both the green plan line and, when large enough,
					// the y maximum.
					Integer planNum = (Integer) barObj.get("planNum");
					String planMainName = (String) barObj.get("planMainName");
					String planDetailName = (String) barObj.get("planDetailName");
					String totalWeekJumpNum = (String) barObj.get("totalWeekJumpNum");
					String totalWeekCalori = (String) barObj.get("totalWeekCalori");

					Calendar calendar = Calendar.getInstance();
					// If weekStartTime cannot be parsed, the exception is dropped and the calendar
					// keeps the current time, so the seven dates start from today instead.
					try {
						calendar.setTime(sdf.parse(weekStartTime));
					} catch (ParseException e) {
					}
					// This steps back one day because the loop advances before it formats. As a
					// result dateArray[0] is the start date itself and dateArray[6] is six days
					// later. The lenient Calendar carries day values past the month's end into the
					// next month.
					calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);
					this.dateArray = new String[7];
					for (int i = 0; i < 7; i++) {
						calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
						this.dateArray[i] = sdf.format(calendar.getTime());
					}

					double[] sportsDataArray = new double[7];
					double[] caloriDataArray = new double[7];
					// Each slot defaults to 0 and takes the first record whose jumpDate string
					// equals the slot's date exactly. Because of the break, later duplicates for
					// that date are skipped, and records for dates outside the week never match.
					// jumpNum and calori must be Integer values or the casts throw.
					for (int i = 0; i < this.dateArray.length; i++) {
						String currentDate = this.dateArray[i];

						sportsDataArray[i] = 0;
						caloriDataArray[i] = 0;
						for (int j = 0; j < sportsArray.size(); j++) {
							JSONObject tempObj = (JSONObject) sportsArray.get(j);
							if (currentDate.equals((String) tempObj.get("jumpDate"))) {
								sportsDataArray[i] = ((Integer) tempObj.get("jumpNum")).intValue();
								caloriDataArray[i] = ((Integer) tempObj.get("calori")).intValue();
								break;
							}

						}

					}

					initView(sportsDataArray, caloriDataArray, planNum);
				}
			}
		}

	}

	@Override
	public void onTaskFailure(String tag, String result) {
		// Any failed request shows the network-error toast and leaves the screen as it was.
		showLongToast("网络不给力...");

	}

	private String[] dateArray;

	private void initView(double[] sportsDataArray, double[] caloriDataArray, int planNum) {
		// These titles never appear because xychar turns the legend off. The second series holds
		// the calorie values.
		String[] titles = new String[2];
		titles[0] = "每天跳绳数";
		titles[1] = "本周计划";

		ArrayList<double[]> value = new ArrayList<double[]>();
		double[] sportsValues = sportsDataArray;
		double[] caloriValues = caloriDataArray;

		value.add(sportsValues);
		value.add(caloriValues);

		int[] colors = new int[] { Color.parseColor("#3f9bdc"), Color.parseColor("#ff9c00") };

		// Only the daily jump counts set this maximum; the calorie values do not take part.
		int maxYData = this.getMaxYData(sportsValues);
		// A plan value at or above the top of the y range would be drawn off the chart, so the
		// y range is raised to the plan's own rounded maximum instead.
		if (planNum >= maxYData) {
			maxYData = this.getMaxYData(new double[] { planNum });
		}

		li1.setVisibility(View.VISIBLE);

		// The range puts x from 0 to 8, so the bars at x 1 to 7 have a margin on both sides, and y
		// from 0 to maxYData. The x positions 1 to 7 must line up with the weekday text labels set
		// in xychar.
		li1.addView(xychar(titles, value, colors, 7, 5, new double[] { 0, 8, 0, maxYData * 1 }, new int[] { 1, 2, 3, 4, 5, 6, 7 }, "", true, planNum), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

	}

	/**
	 * Series order matters because the dataset, the renderers and the types array are matched by
	 * index. The two value arrays become bars at indexes 0 and 1, and the plan series, added last,
	 * becomes the line at index 2. xLable needs at least as many entries as each value array.
	 */
	public GraphicalView xychar(String[] titles, ArrayList<double[]> value, int[] colors, int x, int y, double[] range, int[] xLable, String xtitle, boolean displayChartValues, int planNum) {

		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < titles.length; i++) {
			XYSeries series = new XYSeries(titles[i]);

			double[] yLable = value.get(i);
			for (int j = 0; j < yLable.length; j++) {
				series.add(xLable[j], yLable[j]);
			}

			dataset.addSeries(series);
			XYSeriesRenderer xyRenderer = new XYSeriesRenderer();
			xyRenderer.setColor(colors[i]);
			xyRenderer.setPointStyle(PointStyle.SQUARE);

			renderer.addSeriesRenderer(xyRenderer);
		}

		// The plan series is a horizontal line at planNum from x 0 through 8, which covers the
		// whole x range. Its empty title stays hidden because the legend is off.
		XYSeries planSeries = new XYSeries("");
		planSeries.add(0, planNum);
		planSeries.add(1, planNum);
		planSeries.add(2, planNum);
		planSeries.add(3, planNum);
		planSeries.add(4, planNum);
		planSeries.add(5, planNum);
		planSeries.add(6, planNum);
		planSeries.add(7, planNum);
		planSeries.add(8, planNum);

		dataset.addSeries(planSeries);
		XYSeriesRenderer planXYRenderer = new XYSeriesRenderer();
		planXYRenderer.setColor(Color.parseColor("#008000"));
		planXYRenderer.setPointStyle(PointStyle.POINT);
		renderer.addSeriesRenderer(planXYRenderer);

		// 核心属性设置
		renderer.setZoomEnabled(false, false);
		renderer.setXLabels(x);
		renderer.setYLabels(y);
		// setRange further down sets the x maximum again from range[1], and that later value is
		// the one that takes effect.
		renderer.setXAxisMax(x);

		renderer.setAxesColor(Color.parseColor("#6e6e6e")); // 坐标边框色

		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.CENTER);

		// 网格显示
		renderer.setShowGrid(false);

		renderer.setChartTitleTextSize(30);
		// Zero numeric x labels replaces the earlier count, so only the text labels below are
		// drawn. Position 1 is Sunday, so dateArray must start on a Sunday for the names to match
		// the dates.
		renderer.setXLabels(0);
		renderer.addTextLabel(1, "星期日");
		renderer.addTextLabel(2, "星期一");
		renderer.addTextLabel(3, "星期二");
		renderer.addTextLabel(4, "星期三");
		renderer.addTextLabel(5, "星期四");
		renderer.addTextLabel(6, "星期五");
		renderer.addTextLabel(7, "星期六");

		renderer.setLabelsTextSize(17);
		renderer.setShowAxes(true);
		// 没有统计表说明
		renderer.setShowLegend(false);

		// 设置柱子的间隔
		renderer.setBarSpacing(0.3);

		// 不在滚动视图中
		renderer.setInScroll(false);
		renderer.setPanEnabled(false, false);
		renderer.setClickEnabled(true);

		// 坐标轴字颜色
		renderer.setXLabelsColor(Color.parseColor("#6e6e6e"));
		renderer.setYLabelsColor(0, Color.parseColor("#6e6e6e"));

		// This count is taken after the plan renderer was added, so the loop below covers all
		// three series.
		int length = renderer.getSeriesRendererCount();

		// 图表标题
		renderer.setChartTitleTextSize(36);
		renderer.setChartTitle(xtitle);

		// 坐标轴相关数值颜色
		renderer.setLabelsColor(Color.BLACK);

		// 线段相关文字大小
		renderer.setLegendTextSize(24);

		// 设置范围
		renderer.setRange(range);
		// 边界颜色
		renderer.setMarginsColor(0x888888);

		for (int i = 0; i < length; i++) {
			SimpleSeriesRenderer ssr = renderer.getSeriesRendererAt(i);

			// 每一个柱子上面的文字位置和大小
			ssr.setChartValuesTextAlign(Paint.Align.RIGHT);
			ssr.setChartValuesTextSize(15);
			ssr.setDisplayChartValues(displayChartValues);

			// Index 2 is the plan line. Its value labels are turned off so the same number is not
			// printed at each of its nine points.
			if (i == 2) {
				ssr.setDisplayChartValues(false);
			}
		}

		// There are two bar types and then one line type, one per series in the order the series
		// were added.
		String[] types = new String[] { BarChart.TYPE, BarChart.TYPE, LineChart.TYPE };
		GraphicalView mChartView = ChartFactory.getCombinedXYChartView(this.getApplicationContext(), dataset, renderer, types);
		return mChartView;

	}

	/**
	 * Rounds the largest value up to a y-axis maximum. The value is multiplied by 1.1 and
	 * truncated; with three or more digits it is cut to hundreds and 100 is added. Examples: 457
	 * gives 502 and then 600; 50 gives 55; all zeros give 0. An empty array throws at data[0], but
	 * callers always pass the seven daily values or the plan alone.
	 */
	private Integer getMaxYData(double[] data) {
		double maxData = data[0];
		for (int i = 0; i < data.length; i++) {
			if (data[i] >= maxData) {
				maxData = data[i];
			}
		}
		String newdata = String.valueOf(maxData * 1.1);
		// A double's string form carries a decimal part; for 457 the string begins 502.7, so the
		// cut leaves 502.
		if (newdata.indexOf(".") != -1) {
			newdata = newdata.substring(0, newdata.indexOf("."));
		}
		if (newdata.length() >= 3) {
			newdata = String.valueOf(Integer.parseInt(newdata.substring(0, newdata.length() - 2) + "00") + 100);
		}

		return Integer.valueOf(newdata);

	}

}
