/*
 * Loads the current user's week history from the server and lists it two weeks per row. onCreate
 * reads the user id from the local database and sends the request. onTaskSucess turns the JSON
 * weeksHistory array into maps holding the raw start and end dates, a short title and a jump-count
 * text, then fills the count label and the adapter. Tapping a week passes its title and dates to
 * MySportBarChartActivity.
 */
package com.syrivo.jump.activity.sports;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpActivityHttpClient;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 周查询：列出有运动记录的周，每行两周，点一周看这一周的图表。
 */
public class SportsWeeksHistoryListActivity extends BaseActivity {

	/**
	 * Kept as a field so the success callback can close this request's progress dialog.
	 */
	private JumpActivityHttpClient cient;
	private TextView totalWeeksTextView;
	private ListView sportsWeeksHistoryList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initCommonParam(1, R.layout.sports_weeks_history, "周查询", "查看历史", null, null, null);

		totalWeeksTextView = (TextView) findViewById(R.id.totalWeeksTextView);
		sportsWeeksHistoryList = (ListView) findViewById(R.id.sportsWeeksHistoryList);

		JumpDB jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		cient = new JumpActivityHttpClient(this, true, false);
		Map<String, String> paramMap = new HashMap<String, String>();
		// Needs a current user in the local database; the user id is the only request parameter.
		paramMap.put("userId", DBTools.getCurrentUser(jumpDB).getUserId());
		cient.get("/sportsAction.do?method=getSportsWeeksHistoryByUserId", paramMap, false, null);
	}

	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		// Only this operation's response is handled; any other operFlag leaves the screen
		// unchanged.
		if ("getSportsWeeksHistoryByUserId".equals(jsonObject.get("operFlag"))) {
			JSONArray weeksArray = jsonObject.getJSONArray("weeksHistory");
			List<Map<String, String>> weeks = new ArrayList<Map<String, String>>();
			for (int i = 0; i < weeksArray.size(); i++) {
				JSONObject week = weeksArray.getJSONObject(i);
				// Dates are expected as yyyy-MM-dd, because the title keeps only the part after
				// the first five characters.
				String weekStartTime = week.getString("weekStartTime");
				String weekEndTime = week.getString("weekEndTime");
				Map<String, String> map = new HashMap<String, String>();
				map.put("weekStartTime", weekStartTime);
				map.put("weekEndTime", weekEndTime);
				// 例：2014-05-04 到 2014-05-10 显示为 05.04-05.10
				map.put("title", weekStartTime.substring(5).replace('-', '.') + "-"
						+ weekEndTime.substring(5).replace('-', '.'));
				map.put("jumpNum", "共跳 " + week.getString("jumpNum") + " 下");
				weeks.add(map);
			}
			// Counts weeks, not rows: 5 weeks show as 5 here but take 3 rows.
			totalWeeksTextView.setText("共运动 " + weeks.size() + " 周");
			sportsWeeksHistoryList.setAdapter(new WeeksAdapter(weeks));
			cient.stopProgressDialog();
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("网络不给力...");
	}

	/** 打开这一周的图表 */
	private void showWeek(Map<String, String> week) {
		Intent jumpIntent = new Intent(this, MySportBarChartActivity.class);
		// operSrc is the same fixed value for every week opened from this list; the two dates
		// select the week.
		jumpIntent.putExtra("operSrc", "timeListActivity");
		jumpIntent.putExtra("title", week.get("title"));
		jumpIntent.putExtra("weekStartTime", week.get("weekStartTime"));
		jumpIntent.putExtra("weekEndTime", week.get("weekEndTime"));
		startActivity(jumpIntent);
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}

	/** 每行左右各放一周 */
	private class WeeksAdapter extends BaseAdapter {
		private List<Map<String, String>> weeks;

		WeeksAdapter(List<Map<String, String>> weeks) {
			this.weeks = weeks;
		}

		@Override
		public int getCount() {
			// Rounds up: 5 weeks give (5+1)/2 = 3 rows, 4 weeks give 2 and none give 0.
			return (weeks.size() + 1) / 2;
		}

		@Override
		public Object getItem(int position) {
			// Returns the left-hand week of the row, at index 2*position.
			return weeks.get(position * 2);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is safe to reuse because bindWeek resets visibility, texts and
			// listener for both frames.
			View row = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.sports_weeks_history_list, parent, false);
			bindWeek(row.findViewById(R.id.sports_week_frame_left), (TextView) row.findViewById(R.id.leftTopTextView),
					(TextView) row.findViewById(R.id.leftDownTextView), position * 2);
			bindWeek(row.findViewById(R.id.sports_week_frame_right), (TextView) row.findViewById(R.id.rightTopTextView),
					(TextView) row.findViewById(R.id.rightDownTextView), position * 2 + 1);
			return row;
		}

		private void bindWeek(View frame, TextView topTextView, TextView downTextView, int index) {
			// Index 2*position+1 runs past the list only on the last row of an odd count, such as
			// index 5 of 5 weeks. INVISIBLE rather than GONE keeps that half of the row occupied.
			if (index >= weeks.size()) {
				// 单数周时右边空着
				frame.setVisibility(View.INVISIBLE);
				return;
			}
			final Map<String, String> week = weeks.get(index);
			// Set back to visible because a recycled row may have had its right frame hidden for
			// an odd last row.
			frame.setVisibility(View.VISIBLE);
			topTextView.setText(week.get("title"));
			downTextView.setText(week.get("jumpNum"));
			// A new listener on each bind, so a recycled frame opens the week it now shows rather
			// than the one it showed before.
			frame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showWeek(week);
				}
			});
		}
	}
}
