/*
 * Turns a downward drag on a scrolled-to-top content view into a refresh request. The header is
 * measured once and hidden by a negative top padding equal to its height, and the subclass places
 * it inside the content view. onInterceptTouchEvent takes over a gesture once it moves down past
 * the touch slop while isReadyForPull holds. onTouchEvent then slides the header in and moves
 * through the pull, release and refreshing states, and the header stays open until the caller
 * invokes onRefreshComplete.
 */
package com.syrivo.jump.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrivo.jump.R;

/**
 * 下拉刷新控件的基类：内容视图在顶端时向下拉出刷新头，松开后刷新。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** 刷新方式：从顶端下拉 */
	public static final int MODE_PULL_DOWN_FROM_TOP = 0x1;

	/**
	 * These are the three header states; setState keeps the label, arrow and spinner in step with
	 * them.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	/** 刷新回调 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private T refreshableView;
	private View headerView;
	private TextView headerText;
	private ProgressBar headerProgress;
	private ImageView headerImage;
	private int headerHeight;

	private int state = PULL_TO_REFRESH;
	private float downY;
	private int touchSlop;
	private OnRefreshListener onRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
		headerImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
		// Measured with no constraints because it is not yet attached or laid out; this is how its
		// height is known before the first drag.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		// Hides the header before the content view is created and the header is placed in it.
		resetHeader();

		refreshableView = createRefreshableView(context, headerView);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** 创建内容视图，并把刷新头放在它的顶端 */
	protected abstract T createRefreshableView(Context context, View headerView);

	/** 内容视图是否已滚到顶端 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** 本次刷新的方式 */
	public int getRefreshType() {
		return MODE_PULL_DOWN_FROM_TOP;
	}

	/** 刷新结束，收起刷新头 */
	public void onRefreshComplete() {
		resetHeader();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && state != REFRESHING
				&& event.getY() - downY > touchSlop && isReadyForPull()) {
			// Returning true redirects the rest of this gesture to onTouchEvent, so child views
			// stop receiving it.
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (state == REFRESHING) {
			// While refreshing, drags are refused until onRefreshComplete resets the state.
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			// Claims the gesture only when the content is at the top.
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			// 拉动距离减半，刷新头完全露出后松开即刷新
			int pull = Math.max(0, (int) (event.getY() - downY) / 2);
			// Half the finger travel is revealed: with headerHeight 60, a 150 px drag gives pull
			// 75, top padding 15 and RELEASE_TO_REFRESH; an upward drag is clamped to 0.
			headerView.setPadding(0, pull - headerHeight, 0, 0);
			setState(pull > headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				// Pins the header fully open while refreshing.
				headerView.setPadding(0, 0, 0, 0);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else {
				resetHeader();
			}
			return true;
		}
		return false;
	}

	private void resetHeader() {
		setState(PULL_TO_REFRESH);
		headerView.setPadding(0, -headerHeight, 0, 0);
	}

	private void setState(int newState) {
		state = newState;
		headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		headerImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		switch (state) {
		case PULL_TO_REFRESH:
			headerText.setText(R.string.pull_to_refresh_pull_down_label);
			headerImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
			break;
		case RELEASE_TO_REFRESH:
			headerText.setText(R.string.pull_to_refresh_release_label);
			headerImage.setImageResource(R.drawable.pulltorefresh_up_arrow);
			break;
		case REFRESHING:
			headerText.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		}
	}
}
