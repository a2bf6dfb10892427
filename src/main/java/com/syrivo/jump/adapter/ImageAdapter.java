/*
 * Supplies four full-page guide pictures to a Gallery, one per position, each stretched to fill
 * its item.
 */
package com.syrivo.jump.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.syrivo.jump.R;

/**
 * 首次启动的引导页：四张图片，铺满屏幕。
 */
public class ImageAdapter extends BaseAdapter {

	private static final int[] PICS = { R.drawable.firstloginpic1, R.drawable.firstloginpic2,
			R.drawable.firstloginpic3, R.drawable.firstloginpic4 };

	private Context context;

	public ImageAdapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		return PICS.length;
	}

	public Object getItem(int position) {
		// The item is just its position; getView looks the picture up in PICS.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ImageView is built on every call and convertView is never reused.
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(PICS[position]);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Gallery.LayoutParams match the Gallery parent; MATCH_PARENT both ways with FIT_XY makes
		// each page fill the view.
		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
				Gallery.LayoutParams.MATCH_PARENT));
		return imageView;
	}
}
