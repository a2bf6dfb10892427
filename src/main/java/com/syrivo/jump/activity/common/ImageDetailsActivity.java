/*
 * Shows a bitmap handed over in the launching intent, first scaled so its width is half the screen
 * width with its aspect ratio kept, inside a ZoomImageView. The original and the scaled copy are
 * both held until onDestroy, which recycles them.
 */
package com.syrivo.jump.activity.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;

import java.math.BigDecimal;

/**
 * 显示大图图片的页面
 */
public class ImageDetailsActivity extends BaseActivity{

	private ZoomImageView zoomImageView;
	private Bitmap picBitmap;
	private Bitmap newPicBitmap;
	private int width;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		/* 取得屏幕大小 */
		WindowManager wm = this.getWindowManager(); 
		Display display = wm.getDefaultDisplay();
		width = display.getWidth();
		setContentView(R.layout.image_details);
		zoomImageView = (ZoomImageView)this.findViewById(R.id.zoom_image_view);
		Intent intent = this.getIntent();
		if(intent != null){
			// The caller passes the picture as a parcelable extra under the key "bitmap".
			picBitmap = intent.getParcelableExtra("bitmap");
			Matrix initMatrix = new Matrix();
			//初始显示的时候对比例进行缩放处理
			float initHeightWidthRate = (float)picBitmap.getHeight()/picBitmap.getWidth();
			// Example: a 1080 px wide screen gives a target width of 540. A 2000x1000 bitmap has
			// rate 0.5, so the target height is 270, and both scales come to 0.27.
			float initNewPicWidth = (float)width*0.5f;
			float initNewPicHeight = initNewPicWidth*initHeightWidthRate;
			// Scales are rounded to two decimals. On a 1080 px screen with a 1920 px wide bitmap,
			// 540/1920 = 0.28125 becomes 0.28, so the result is about 537.6 px wide rather than
			// exactly 540.
			float initScaleWidth = this.parseFloatToFloat(initNewPicWidth / picBitmap.getWidth());
			float initScaleHeight = this.parseFloatToFloat(initNewPicHeight / picBitmap.getHeight());
			
			initMatrix.postScale(initScaleWidth, initScaleHeight);
			// Builds a new, filtered bitmap. picBitmap is kept, so both must be recycled later.
			newPicBitmap = Bitmap.createBitmap(picBitmap, 0, 0, picBitmap.getWidth(), picBitmap.getHeight(), initMatrix, true);
			zoomImageView.setImageBitmap(newPicBitmap);
		}
		
	}
	/**
	 * Each bitmap is null-checked because onCreate only assigns them when an intent is present.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if(picBitmap != null){
			picBitmap.recycle();
		}
		if(newPicBitmap != null){
			newPicBitmap.recycle();
		}
	}
	/**
	 * 处理float进位处理
	 * @param F 要进行处理的目标float值
	 * @return 进行处理后的float值
	 */
	private float parseFloatToFloat(Float F){
		// new BigDecimal(float) takes the float's exact binary value, then HALF_UP keeps two
		// decimals. For example, 0.125 becomes 0.13.
		BigDecimal BigDecimalF = new BigDecimal(F.floatValue()); 
		BigDecimalF = BigDecimalF.setScale(2,BigDecimal.ROUND_HALF_UP);   
		return BigDecimalF.floatValue();
	} 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.finishActivity();
		}
		// Returns false for every key, even after handling Back.
		return false;
	}
}
