/*
 * Plays background music through one MediaPlayer and short effects through one SoundPool, all as
 * static state shared by the whole app. init_sound must run first: it stores the Context that
 * later creation and loading use, and it loads every effect. Music state is kept in three fields:
 * bgm_id is the track mp is playing, bgm_loop says whether it loops, and bgm_pause is a looping
 * track waiting for restart_bgm. Playback depends on MainActivity.pref.mp3 and pref.wave, and
 * loudness on pref.volume. quit_sound releases both players.
 */
package com.calvano.dungmachi;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

public class mySound {
	
	// BGMID
	public static final int BGM_IPL = 0;
	public static final int BGM_HAPPY = 1;
	public static final int BGM_BATTLE = 2;
	public static final int BGM_DUNG = 3;
	public static final int BGM_TOWN = 4;
	public static final int BGM_CG = 5;
	public static final int BGM_TITLE = 6;
	public static final int BGM_WIN = 7;
	public static final int BGM_TIE = 8;
	public static final int BGM_LOSE = 9;
	public static final int BGM_CLEAR = 10;
	public static final int BGM_ENDING = 11;

	// 最大値
	public static final int BGM_MAX= 12;
	/**
	 * A negative id passed to play_bgm stops the music, so this value acts as a stop request.
	 */
	public static final int BGM_STOP= -1;

	/**
	 * pref.volume is divided by this to get the player gain, so a volume of 3 plays at 0.6.
	 */
	public static final int VOLUME_MAX = 5;

//========================
// WAV
//========================
	public static final int WAV_ATTACK = 0;
	public static final int WAV_BOO = 1;
	public static final int WAV_CGMODE = 2;
	public static final int WAV_CLEAR = 3;
	public static final int WAV_CLICK = 4;
	public static final int WAV_CRI = 5;
	public static final int WAV_DOSA = 6;
	public static final int WAV_DOWN = 7;
	public static final int WAV_DROP = 8;
	public static final int WAV_DROP2 = 9;
	public static final int WAV_ENCOUNT	= 10;
	public static final int WAV_ENCOUNT2 = 11;
	public static final int WAV_F2 = 12;
	public static final int WAV_GSTART = 13;
	public static final int WAV_HIT2 = 14;
	public static final int WAV_IKU = 15;
	public static final int WAV_KAIFUKU1 = 16;
	public static final int WAV_KAIFUKU2 = 17;
	public static final int WAV_KAIFUKU3 = 18;
	public static final int WAV_KMAMI = 19;
	public static final int WAV_LEVELUP = 20;
	public static final int WAV_MART = 21;
	public static final int WAV_MATTACK = 22;
	public static final int WAV_MISS = 23;
	public static final int WAV_OVER = 24;
	public static final int WAV_PONG = 25;
	public static final int WAV_PUNCH = 26;
	public static final int WAV_PYA = 27;
	public static final int WAV_RANKING	= 28;
	public static final int WAV_REACH = 29;
	public static final int WAV_REFRESH	= 30;
	public static final int WAV_SCLEAR = 31;
	public static final int WAV_SHAKIN = 32;
	public static final int WAV_SWORD = 33;
	public static final int WAV_TICK = 34;
	public static final int WAV_TOJYO = 35;
	public static final int WAV_TSU	= 36;
	public static final int WAV_WARP = 37;
	public static final int WAV_WIN = 38;
	public static final int WAV_BLOCK = 39;

	/**
	 * A negative index passed to play_wav stops the last effect instead of playing one.
	 */
	public static final int WAV_STOP = -1;
	// wav max
	public static final int WAV_MAX = 40;

	// リソースID
	final static  int[] wav_resid = new int[]{
		R.raw.attack,
		R.raw.boo,
		R.raw.cgmode,
		R.raw.clear,
		R.raw.click,
		R.raw.cri,
		R.raw.dosa,
		R.raw.down,
		R.raw.drop,
		R.raw.drop2,
		R.raw.encount,
		R.raw.encount2,
		R.raw.f2,
		R.raw.gstart,
		R.raw.hit2,
		R.raw.iku,
		R.raw.kaifuku1,
		R.raw.kaifuku2,
		R.raw.kaifuku3,
		R.raw.kmami,
		R.raw.levelup,
		R.raw.mart,
		R.raw.mattack,
		R.raw.miss,
		R.raw.over,
		R.raw.pong,
		R.raw.punch,
		R.raw.pya,
		R.raw.ranking,
		R.raw.reach,
		R.raw.refresh,
		R.raw.sclear,
		R.raw.shakin,
		R.raw.sword,
		R.raw.tick,
		R.raw.tojyo,
		R.raw.tsu,
		R.raw.warp,
		R.raw.win,
		R.raw.block
	};

	/**
	 * Indexed by the BGM_ ids, so the order must match those constants, and the 12 entries match
	 * BGM_MAX.
	 */
	static final int[] bgm_resid = new int[] {
		R.raw.m01,
		R.raw.m02,
		R.raw.m03,
		R.raw.m04,
		R.raw.m05,
		R.raw.m06,
		R.raw.m07,
		R.raw.m08,
		R.raw.m09,
		R.raw.m10,
		R.raw.m11,
		R.raw.m12,
	};

	/**
	 * -1 when no track is owned by mp.
	 */
	static int bgm_id;
	static boolean bgm_loop;
	/**
	 * Id of a looping track to resume in restart_bgm, or -1 when there is none.
	 */
	static int bgm_pause;
	static MediaPlayer mp;

	/**
	 * SoundPool sample ids, one per WAV_ index, filled by init_wav.
	 */
	static int[] wav_data;
	static SoundPool mSoundPool;
	/**
	 * Stream of the most recent play_wav only, so earlier effects cannot be stopped; 0 means none.
	 */
	static int streamID;

	static Context mContext;

	public static void stop_bgm()
	{
		if (bgm_id < 0 || mp == null)
		{
		}
		else
		{
			if (mp.isPlaying())
			{
				mp.stop();
			}
			mp.release();
			mp = null;
		}
		// Both ids are cleared even when no player existed, so a track recorded by pause_bgm is
		// forgotten too.
		bgm_id = -1;
		bgm_pause = -1;
	}
	public static void pause_bgm()
	{
		if (bgm_id < 0)
		{
		}
		else
		{
			if (mp == null)
			{
			}
			else
			{
				// mpが再生中なら、停止とリリース
				if (mp.isPlaying())
				{
					mp.stop();
 				}
				mp.release();
				mp = null;
			}
			// ループ中の曲なら一時停止扱い
			if (bgm_loop)
			{
				// 一時停止IDに記録
				bgm_pause = bgm_id;
			}
			// A non-looping track is dropped here rather than recorded, so restart_bgm will not
			// replay it.
			bgm_id = -1;
		}
		Log.d("pause_bgm","bgm_pause="+bgm_pause);
	}
	public static void restart_bgm()
	{
		if (MainActivity.pref.mp3)
		{
			Log.d("restart_bgm","bgm_pause="+bgm_pause);
			if (bgm_pause >= 0)
			{
				// bgm_id is -1 after a pause, so play_bgm takes its restart branch and the track
				// starts from the beginning.
				play_bgm(bgm_pause,bgm_loop);
			}
		}
	}
	public static void play_bgm(int bgmid,boolean loop)
	{
		if (bgmid < 0)
		{
			stop_bgm();
			return;
		}
		// A looping request for the track that is already looping is ignored, so it plays on
		// uninterrupted; for example, calling play_bgm(BGM_DUNG, true) twice keeps one continuous
		// play, while calling play_bgm(BGM_WIN, false) twice starts it over.
		if (!(loop && (bgm_id == bgmid) && bgm_loop))
		{
			stop_bgm();
			bgm_id = bgmid;
			bgm_loop = loop;
			bgm_pause = -1;
			if (MainActivity.pref.mp3)
			{
				// bgm_id must be below BGM_MAX or the array lookup throws.
				mp = MediaPlayer.create(mContext, bgm_resid[bgm_id]);
				// MediaPlayer.create returns null on failure; the state is reset so that nothing
				// is resumed later.
				if (mp == null)
				{
					bgm_id = -1;
					bgm_pause = -1;
					return;
				}
				mp.setLooping(bgm_loop);				
				// Volume is set before start so the first note plays at the chosen level.
				set_bgm_volume();
				mp.start();
			}
			// With mp3 off, a looping track is recorded as paused, as pause_bgm leaves it, so
			// restart_bgm plays it when mp3 is switched on.
			else if (bgm_loop)
			{
				bgm_pause = bgm_id;
				bgm_id = -1;
			}
		}
	}
	public static void set_bgm_volume()
	{
		if (mp != null)
		{
			// Both channels get the same gain, for example a volume of 2 gives 0.4.
			mp.setVolume((float)MainActivity.pref.volume / (float)VOLUME_MAX, (float)MainActivity.pref.volume / (float)VOLUME_MAX);
		}
	}

	static void init_wav()
	{
		wav_data = new int[WAV_MAX];
		// Up to WAV_MAX streams can play at once. SoundPool.load works asynchronously, so an
		// effect played before its load finishes may stay silent.
		mSoundPool = new SoundPool(WAV_MAX,AudioManager.STREAM_MUSIC,0);
		for (int i = 0; i < WAV_MAX; i++)
		{
			wav_data[i] = mSoundPool.load(mContext,wav_resid[i],1);
		}
		streamID = 0;
	}

	public static void play_wav(int index)
	{
		if (index < 0)
		{
			// index must be below WAV_MAX. While pref.wave is off, streamID keeps its previous
			// value.
			stop_wav();
		}
		else
		{
			if (MainActivity.pref.wave)
			{
				// Loop 0 plays the effect once, at priority 0 and normal rate 1.0.
				streamID = mSoundPool.play(wav_data[index], (float)MainActivity.pref.volume / (float)VOLUME_MAX, (float)MainActivity.pref.volume / (float)VOLUME_MAX, 0,0,1.0f);
			}
		}
	}

	public static void stop_wav()
	{
		// SoundPool.play returns 0 on failure, which this treats as no stream.
		if (streamID > 0)
		{
			mSoundPool.stop(streamID);
		}
		streamID = 0;
	}

	public static void quit_wav()
	{
		stop_wav();		
		// After release, init_wav must run again before play_wav can be used.
		mSoundPool.release();
	}

	public static void init_sound(Context cont)
	{	
		// Must come before any play call, because MediaPlayer.create and SoundPool.load use this
		// Context.
		mContext = cont;
		bgm_id = -1;
		bgm_pause = -1;
		mp = null;
		init_wav();
	}

	public static void quit_sound()
	{
		stop_bgm();
		quit_wav();
	}
}
