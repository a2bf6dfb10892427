/*
 * Plays short sound effects from one SoundPool of at most four streams; loadSfx maps a caller's
 * effect number to the pool's sample id, and play looks it up, staying silent for numbers never
 * loaded.
 */
package com.syrivo.jump.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * 播放短音效。
 */
@SuppressWarnings("deprecation")
public class PlaySoundPool {

	private Context context;
	private SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	/** 音效编号 -> SoundPool里的编号 */
	private Map<Integer, Integer> soundMap = new HashMap<Integer, Integer>();

	public PlaySoundPool(Context context) {
		this.context = context;
	}

	/**
	 * 加载音效（异步，稍等片刻才能播放）
	 * @param rawId raw资源
	 * @param soundId 音效编号
	 */
	public void loadSfx(int rawId, int soundId) {
		// Loading the same effect number again replaces its mapping in soundMap.
		soundMap.put(soundId, soundPool.load(context, rawId, 1));
	}

	/**
	 * 播放音效
	 * @param soundId 音效编号
	 * @param loop 重复次数，0为不重复
	 */
	public void play(int soundId, int loop) {
		Integer id = soundMap.get(soundId);
		if (id != null) {
			soundPool.play(id, 1f, 1f, 1, loop, 1f);
		}
	}
}
