/*
 * Shows the avatar source menu in a full-screen, focusable PopupWindow over a translucent
 * backdrop. The caller's listener handles both photo buttons, while the cancel button and taps
 * above the button area dismiss the window.
 */
package com.syrivo.jump.common.window;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.syrivo.jump.R;

/**
 * 选择头像的弹出框：拍照、从相册选择、取消。
 * 不继承PopupWindow：调用方传入findViewById的泛型结果时，
 * showAtLocation的View和IBinder两个重载会有歧义。
 */
public class SelectPicPopupWindow {

	private PopupWindow popupWindow;
	private View menuView;

	/**
	 * @param context 所在页面
	 * @param itemsOnClick 拍照、从相册选择两个按钮的监听
	 */
	public SelectPicPopupWindow(Activity context, OnClickListener itemsOnClick) {
		menuView = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
		// Both buttons share one listener, which receives the clicked view to tell them apart;
		// neither button closes the window, so dismissing is left to the caller.
		menuView.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// 点到按钮区以外就关闭
		menuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The button area's top is read at each touch, after layout, and compared with the
				// y of the release point.
				int top = menuView.findViewById(R.id.pop_layout).getTop();
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
					dismiss();
				}
				// Every touch is consumed, even one that does not dismiss.
				return true;
			}
		});

		popupWindow = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// 半透明背景
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
