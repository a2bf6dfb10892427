/*
 * Draws one week of jump-rope activity as a combined chart and opens the day detail when a bar is
 * tapped. The "operSrc" extra picks the mode. From the main screen, three navigation buttons are
 * shown and the current week is requested by user id. From the week list, the buttons are hidden
 * and the week is requested by the start and end dates passed in. onTaskSucess turns the reply
 * into seven dates and two per-day arrays, then initView and xychar build the chart. dateArray is
 * shared between onTaskSucess and the chart's click listener, which maps a tapped point back to
 * its date.
 */
package com.syrivo.jump.activity.sports;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpActivityHttpClient;
import com.syrivo.jump.common.database.DBTools;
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
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MySportBarChartActivity extends BaseActivity{
	/** 从那个页面来的 */
	private String operSrc;
	
	private Button queryWeekButton;
	private Button queryDaysButton;
	private Button queryAllButton;
	
	/** 周信息 */
	private LinearLayout mainLinearLayout;
	private TextView weekStartTimeTextView;
	private TextView weekEndTimeTextView;
	private TextView planNameTextView;
    private TextView totalWeekJumpNumTextView; 
	private TextView totalWeekCaloriTextView;
	
	// 报表
	private LinearLayout li1;
	// 日期列表
	private String[] dateArray;

	// 数据库
	private JumpDB jumpDB;
	/** userID */
	private String userId;
	
	// httpClient
	private JumpActivityHttpClient cient;
	
	// 时间列表
		private String timeListTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 获得上一个页面传递过来的参数
		Intent returnIntent = getIntent();
		operSrc = returnIntent.getStringExtra("operSrc");
		
		// Only "mainActivity" and "timeListActivity" are handled; each value sets its own title,
		// buttons and request below.
		if ("mainActivity".equals(operSrc)) {
			initCommonParam(1, R.layout.mysport_barchart  , "查看历史",  "运动",
			null, null, null);
		
			// 周查询
			queryWeekButton = (Button)findViewById(R.id.queryWeekButton);
			queryWeekButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpTo(SportsWeeksHistoryListActivity.class);
				}
			});
			
			// 历史记录查询
			queryDaysButton = (Button)findViewById(R.id.queryDaysButton);
			queryDaysButton.setOnClickListener(new OnClickListener() {
				@Override 
				public void onClick(View v) {
					jumpTo(SportsHistoryListActivity.class);
				}
			});
			
			// 统计查询
			queryAllButton = (Button)findViewById(R.id.queryAllButton);
			queryAllButton.setOnClickListener(new OnClickListener() {
				@Override 
				public void onClick(View v) {
					jumpTo(MyAllSportsInfoActivity.class);
				}
			});
		}
		
		else if ("timeListActivity".equals(operSrc)) {
			// 时间列表
			timeListTitle = returnIntent.getStringExtra("title");
			
			initCommonParam(1, R.layout.mysport_barchart  , timeListTitle,  "周查询",
			null, null, null);
		
			queryWeekButton = (Button)findViewById(R.id.queryWeekButton);
			// From the week list, the navigation buttons are hidden and only the chart for the
			// chosen week shows.
			queryWeekButton.setVisibility(View.GONE);
			queryDaysButton = (Button)findViewById(R.id.queryDaysButton);
			queryDaysButton.setVisibility(View.GONE);
			queryAllButton = (Button)findViewById(R.id.queryAllButton);
			queryAllButton.setVisibility(View.GONE);
		}
		
		mainLinearLayout = (LinearLayout)findViewById(R.id.mainLinearLayout);
		li1 = (LinearLayout)findViewById(R.id.li1);
		// 周信息
		planNameTextView = (TextView)findViewById(R.id.planNameTextView);
		weekStartTimeTextView = (TextView)findViewById(R.id.weekStartTimeTextView);
		weekEndTimeTextView = (TextView)findViewById(R.id.weekEndTimeTextView);
		totalWeekJumpNumTextView = (TextView)findViewById(R.id.totalWeekJumpNumTextView);
		totalWeekCaloriTextView = (TextView)findViewById(R.id.totalWeekCaloriTextView);
		
		// 数据库
		jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		// The user id is read before the request branch because both requests send it.
		userId = DBTools.getCurrentUser(jumpDB).getUserId();
		
		// 请求服务器 加载图表
		if ("mainActivity".equals(operSrc)) {
			cient = new JumpActivityHttpClient(this, true, true);
			Map<String, String> params = new HashMap<String, String>();
			params.put("userId", userId);
			cient.get("/sportsAction.do?method=getWeekSportsDetailByUserId", params, false, null);
		}
		else if ("timeListActivity".equals(operSrc)) {
			// The week bounds come from the caller and are passed to the server unchanged.
			String weekStartTime = returnIntent.getStringExtra("weekStartTime");
			String weekEndTime = returnIntent.getStringExtra("weekEndTime");
			
			cient = new JumpActivityHttpClient(this, true, true);
			Map<String, String> params = new HashMap<String, String>();
			params.put("userId", userId);
			params.put("weekStartTime", weekStartTime);
			params.put("weekEndTime", weekEndTime);
			cient.get("/sportsAction.do?method=getWeekSportsDetailByWeek", params, false, null);
		}
	}

	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject =JSONObject.fromObject(result);
		String operFlag = (String) jsonObject.get("operFlag");
		
		// Only a reply tagged getWeekSportsDetailByUserId is drawn. If resultSportsArray is
		// missing, nothing is drawn and mainLinearLayout is not revealed.
		if ("getWeekSportsDetailByUserId".equals(operFlag)) 
		{
			JSONArray sportsArray = (JSONArray) jsonObject.get("resultSportsArray");			
			if (sportsArray != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String weekStartTime = (String) jsonObject.get("weekStartTime");
				String weekEndTime = (String) jsonObject.get("weekEndTime");
				// planNum is cast to Integer, so the server must send it as a JSON integer.
				Integer planNum = (Integer) jsonObject.get("planNum");
				String planMainName = (String) jsonObject.get("planMainName");
				String planDetailName = (String) jsonObject.get("planDetailName");
				String totalWeekJumpNum = (String) jsonObject.get("totalWeekJumpNum");
				String totalWeekCalori = (String) jsonObject.get("totalWeekCalori");
				
				totalWeekJumpNumTextView.setText(totalWeekJumpNum);
				totalWeekCaloriTextView.setText(totalWeekCalori);
				
				weekStartTimeTextView.setText("从： " + weekStartTime);
				weekEndTimeTextView.setText("到： " + weekEndTime);
				
				planNameTextView.setText("计划："  + planMainName + "   " + planDetailName);
				
				// 取得周时间的每一天
				Calendar calendar = Calendar.getInstance();
				// A ParseException is swallowed. The calendar then keeps the current time, so the
				// seven dates start from today.
				try {
					calendar.setTime(sdf.parse(weekStartTime));
				} catch (ParseException e1) {
				}
				//将时间转化到开始从天上-1
				calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);
				dateArray = new String[7];
				for (int j = 0; j < 7; j++) {
					calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
					dateArray[j] = sdf.format(calendar.getTime());
				}

				
				// 构建周运动数据
				double[] sportsDataArray = new double[7];
				double[] caloriDataArray  = new double[7];
				
				// For each of the seven dates, the records are scanned and the first one whose
				// jumpDate matches supplies jumpNum and calori, unboxed to double. Dates with no
				// record stay at 0.
				for (int i = 0; i < dateArray.length; i++) {
					String currentDate = dateArray[i];
					sportsDataArray[i] = 0;
					caloriDataArray[i] = 0;
					for (int j = 0; j < sportsArray.size(); j++) {
						JSONObject tempObj = (JSONObject) sportsArray.get(j);
						if (currentDate.equals((String) tempObj.get("jumpDate"))) {
							sportsDataArray[i] = (Integer) tempObj.get("jumpNum");
							caloriDataArray[i] = (Integer) tempObj.get("calori");
							break;
						}
					}
				}
				
				initView(sportsDataArray, caloriDataArray, planNum);
				
				// The chart block is revealed only after the chart view has been added.
				mainLinearLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("网络不给力...");
	}
	
	/**
	 * Plots the jump counts and the second array as two bar series, in that order. The y-axis top
	 * comes from getMaxYData on the jump counts. For example, a largest count of 850 gives a top
	 * of 1000.
	 */
	private void initView(double[] sportsDataArray, double[] caloriDataArray, int planNum) 
	{
		String[] titles= new String[] { "每天跳绳数","本周计划"};     
		ArrayList<double[]> value=new ArrayList<double[]>();    
		
		double[]y1=sportsDataArray;
		double[]y2=caloriDataArray;
		value.add(y1) ;    
		value.add(y2); 
		int[] colors = new int[] { 
				Color.parseColor("#3f9bdc"),
				Color.parseColor("#ff9c00")
				};    
		Integer maxYData = getMaxYData(y1);
		
		// Jump counts set the axis top. A plan at or above it raises the top to the plan's own
		// rounded maximum, so the line stays on the chart.
		if (planNum >= maxYData) 
			maxYData = getMaxYData(new double[] { planNum });
		
		// The range is xMin 0, xMax 8, yMin 0, yMax maxYData. Bars sit at x 1 to 7, leaving an
		// empty slot at each edge.
		double[] day_information ={0,8,0,maxYData};
		int[]xLable=new int[] {1,2,3,4,5,6,7};
		
		// Passes 7 x labels, 5 y labels, an empty chart title and visible bar values.
		GraphicalView graphicalView = xychar(titles, value, colors, 7,5,day_information,xLable,"",true, planNum);
		li1.addView(graphicalView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Builds the dataset and renderer in matching order, because AChartEngine pairs series i with
	 * renderer i. The series are titles[0], titles[1], then the plan line at index 2. value and
	 * colors need at least titles.length entries, and each array in value at most xLable.length
	 * points.
	 */
	public   GraphicalView  xychar(String []titles,ArrayList<double[]>value ,
            int []colors, int x,
            int y, double []range,
            int []xLable,String   xtitle,
            boolean displayChartValues, int planNum){
		
		
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < titles.length; i++) {
			XYSeries series = new XYSeries(titles[i]);
			double[] yLable = value.get(i);
			for(int k=0;k<yLable.length;k++)
			{
				// Point k of each bar series sits at x = xLable[k], so day index 0 is drawn at x
				// 1.
				series.add(xLable[k], yLable[k]);	
			}
			dataset.addSeries(series);
			XYSeriesRenderer xyRenderer = new XYSeriesRenderer();
			xyRenderer.setColor(colors[i]);

			xyRenderer.setPointStyle(PointStyle.SQUARE);//显示点的样式    
			renderer.addSeriesRenderer(xyRenderer);
		}
		
		
		// 增加一条线
		XYSeries series  = new XYSeries("");
	    series.add(0,planNum);  
	    series.add(1,planNum);    
	    series.add(2,planNum);  
	    series.add(3,planNum);  
	    series.add(4,planNum);    
	    series.add(5,planNum);  
	    series.add(6,planNum);    
	    series.add(7,planNum);    
	    series.add(8,planNum);    
	    
	    
	    dataset.addSeries(series);
	    XYSeriesRenderer xyRenderer = new XYSeriesRenderer();
		xyRenderer.setColor(Color.parseColor("#008000"));
		xyRenderer.setPointStyle(PointStyle.POINT);
		renderer.addSeriesRenderer(xyRenderer);
		
		
		renderer.setZoomEnabled(false, false);
		// setXLabels(x) is overridden by setXLabels(0) further down, so only the text labels
		// appear on the x-axis.
		renderer.setXLabels(x);
		renderer.setYLabels(y);
		
		
		
		// setRange below also sets the x maximum, so the axis ends at range[1], which is 8.
		renderer.setXAxisMax(x);  
		
		renderer.setAxesColor(Color.parseColor("#6e6e6e"));       
		renderer.setXLabelsAlign(Align.CENTER); 
		renderer.setYLabelsAlign(Align.CENTER);
		
		renderer.setShowGrid(false);   
		renderer.setChartTitleTextSize(30);
		
		
		renderer.setXLabels(0);
		// The weekday names are fixed to x 1 to 7, so x 1 reads Sunday whatever weekday
		// dateArray[0] falls on.
		renderer.addTextLabel(1, "星期日");
		renderer.addTextLabel(2, "星期一");
		renderer.addTextLabel(3, "星期二");
		renderer.addTextLabel(4, "星期三");
		renderer.addTextLabel(5, "星期四");
		renderer.addTextLabel(6, "星期五");
		renderer.addTextLabel(7, "星期六");
		
		//标签字体大小
		renderer.setLabelsTextSize(17);
		//坐标
		renderer.setShowAxes(true);
		//显示下方提示
		renderer.setShowLegend(false);
		renderer.setBarSpacing(0.3);
		renderer.setInScroll(false);
		
		renderer.setPanEnabled(false,false);
		renderer.setClickEnabled(true);
		renderer.setXLabelsColor(Color.parseColor("#6e6e6e"));
		renderer.setYLabelsColor(0,Color.parseColor("#6e6e6e"));
		
		int length = renderer.getSeriesRendererCount();
		// This later call wins over the earlier size of 30.
		renderer.setChartTitleTextSize(36);
		renderer.setChartTitle(xtitle); 
		renderer.setLabelsColor(Color.BLACK);
		renderer.setLegendTextSize(24);
		// range holds xMin, xMax, yMin and yMax in that order.
		renderer.setRange(range);
		// The alpha byte is 0, so the margin area is transparent.
		renderer.setMarginsColor(0x00888888);
		
		
	
		for (int i = 0; i < length; i++) {
			 SimpleSeriesRenderer ssr = renderer.getSeriesRendererAt(i);
				ssr.setChartValuesTextAlign(Align.RIGHT);
				ssr.setChartValuesTextSize(15);
				ssr.setDisplayChartValues(displayChartValues);
				// Values are printed on both bar series but not on the plan line at index 2.
				if(i==2)
				{
					ssr.setDisplayChartValues(false);
				}
				}

				// The chart types must follow the series order: two bar series, then the plan
				// line.
				String[] types = new String[] { BarChart.TYPE, BarChart.TYPE, LineChart.TYPE};
				final GraphicalView mChartView = ChartFactory.getCombinedXYChartView(
						getApplicationContext(),
				        dataset, renderer, types);
				mChartView.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) {
				    // Returns null when the tap is not on a plotted point.
				    SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
				    // 柱子的第k个点在x=k+1，计划线（序列2）的第k个点在x=k；只处理有日期的点
				    int pointIndex = seriesSelection == null ? -1 : seriesSelection.getPointIndex() - (seriesSelection.getSeriesIndex() == 2 ? 1 : 0);
				    // Taps on the plan line's edge points at x 0 and 8 fall outside 0..6 and are
				    // ignored. For example, a plan point with index 8 gives 7, which is out of
				    // range.
				    if (pointIndex >= 0 && pointIndex < dateArray.length) {
				    	String dateTime = dateArray[pointIndex];
				    	
				    	Intent jumpIntent = new Intent(MySportBarChartActivity.this, SportsDetailActivity.class);
						jumpIntent.putExtra("jumpDate", dateTime);
				    	
				    	// The extras sent on depend on this screen's mode; from the week list, the
				    	// week title is passed along as well.
				    	if ("mainActivity".equals(operSrc)) 
				    		jumpIntent.putExtra("operSrc", "soprtsHistory");
				    	else if ("timeListActivity".equals(operSrc)) {
				    		jumpIntent.putExtra("timeListTitle", timeListTitle);
				    		jumpIntent.putExtra("operSrc", "timeSoprtsHistory");
						}
				    	
						startActivity(jumpIntent);
						overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
				    }
				  }
				});
				
				return  mChartView;
	}
	
	/**
	 * values must hold at least one element, because values[0] is read first. The top is the
	 * maximum times 1.1, cut at the decimal point. From three digits up, the last two digits are
	 * dropped and 100 is added. For example, 850 gives 935, then 900, then 1000; 90 gives 99 and
	 * stays 99; 0 gives 0.
	 */
	private Integer getMaxYData(double[] values) {
		double maxData = values[0];
		for(int i=0;i<values.length;i++)
		{
			// Using >= means ties keep the same value, so the result is unaffected.
			if(values[i]>=maxData)
			{
				maxData=values[i];
			}
		}
		
		String newdata = String.valueOf(maxData*1.1);
		if (newdata.indexOf(".") != -1) {
			newdata = newdata.substring(0, newdata.indexOf("."));
		}
		
		if (newdata.length() >= 3) {
			newdata = newdata.substring(0, newdata.length() - 2) + "00";
			return Integer.valueOf(newdata) + 100;
		}
		else
			return Integer.valueOf(newdata);
	}
}
