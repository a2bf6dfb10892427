/*
 * SimpleAdapter binds the row's text from the item map, then the title picture is loaded from the
 * local file named by titlePicUrl, with the default picture as fallback.
 */
package com.syrivo.jump.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.syrivo.jump.R;
import com.syrivo.jump.common.system.SDCardTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 看看列表：标题图片取本地文件（titlePicUrl），没有时显示默认图。
 */
public class FindPullListAdapter extends SimpleAdapter {

	public FindPullListAdapter(Context context, List<HashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImageView titlePic = (ImageView) view.findViewById(R.id.findTitlePicImageView);
		Bitmap pic = SDCardTools.getBitmapByPath((String) ((Map<?, ?>) getItem(position)).get("titlePicUrl"));
		// Both branches set an image, so a recycled row never keeps the previous item's picture.
		if (pic != null) {
			titlePic.setImageBitmap(pic);
		} else {
			titlePic.setImageResource(R.drawable.find_top_pic);
		}
		return view;
	}
}
