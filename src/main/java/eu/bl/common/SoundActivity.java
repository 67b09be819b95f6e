package eu.bl.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import eu.bl.common.base.App;
import eu.bl.common.base.BaseListActivity;
import eu.bl.common.game.GameEntry;
import eu.bl.common.game.GameState;

import java.util.HashMap;

/**
 * Owns a SoundPool for keyed sound effects; sounds play only while soundEnabled is true.
 */
public class SoundActivity extends BaseListActivity
{
	protected Handler delayHandler;
	
	// sound management
	protected SoundPool	soundPool;
	protected HashMap	soundIds;
	/**
	 * False until onContentRefresh runs, so playSound returns 0 before that.
	 */
	protected boolean	soundEnabled	= false;
	
	// result codes passed to the application
	public int			resultWin		= -3;
	public int			resultLoss		= -4;
	public int			resultDraw		= -5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// On true nothing below runs, super.onCreate included, and soundPool, soundIds and
		// delayHandler stay null.
		if (!redirectToSplashIfNeeded(savedInstanceState))
		{
			// Set before super.onCreate so it is non-null while the superclass runs; an existing
			// handler is kept.
			if (handler == null)
				handler = App.getInstance().createHandler(this);
			
			super.onCreate(savedInstanceState);
			
			delayHandler = new Handler();
			
			// At most 4 streams play at once; past that SoundPool stops the lowest-priority
			// stream.
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			soundIds = new HashMap(4);
			
			App.getInstance().getGameState().initAll();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	protected void releaseResources()
	{
		App.getInstance().onActivityDestroy();
		delayHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onDestroy()
	{
		// releaseResources dereferences delayHandler, so it must run before delayHandler is nulled.
		if (!isDestroyHandled())
		{
			releaseResources();
			delayHandler = null;
			soundPool.release();
			soundPool = null;
			soundIds = null;
			
			super.onDestroy();
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		App.getInstance().getGameState().save();
		
		super.onStop();
	}
	
	/**
	 * Reloads the sound preference.
	 */
	@Override
	public void onContentRefresh()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to true when the key is absent.
		soundEnabled = settings.getBoolean("preference_sound_sound", true);
	}
	
	@Override
	public void onBackPressed()
	{
		GameState state = App.getInstance().getGameState();
		GameEntry ge = state.findDefaultEntry();
		
		// super.onBackPressed runs whether or not the score screen is started.
		if (ge.scoreClass != null)
		{
			Intent i = new Intent();
			i.setClass(this, ge.scoreClass);
			i.putExtra("time", System.currentTimeMillis());
			/*
			 * FLAG_ACTIVITY_CLEAR_TOP: If set, and the activity being launched is already running in the current task,
			 * then instead of launching a new instance of that activity, all of the other activities on top of it will
			 * be closed and this Intent will be delivered to the (now on top) old activity as a new Intent.
			 */
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			/*
			 * FLAG_ACTIVITY_SINGLE_TOP: If set, the activity will not be launched if it is already running at the top
			 * of the history stack.
			 */
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			/*
			 * FLAG_ACTIVITY_PREVIOUS_IS_TOP: If set, the current activity is not treated as the top of the stack when
			 * deciding where to deliver the Intent.
			 */
			i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			
			startActivity(i);
		}
		
		super.onBackPressed();
	}
	
	public void playResultSound()
	{
		// Only exactly 0.0 is a loss and exactly 1.0 a win; anything else, such as 0.5, is a draw.
		int result = resultDraw;
		
		GameState gs = App.getInstance().getGameState();
		double sResult = gs.getCurrent().computeRating();
		if (sResult == 0.0 || sResult == 1.0)
		{
			result = sResult == 0.0 ? resultLoss : resultWin;
		}
		
		notifyResult(result);
	}
	
	public void notifyResult(int resultId)
	{
		App.getInstance().notifyResult(resultId);
	}
	
	/**
	 * Loading is asynchronous, so playing right away may be silent; a reused key replaces the
	 * stored id without unloading the old sample.
	 */
	protected void loadSound(int resKey, int id)
	{
		int soundId = soundPool.load(getApplicationContext(), id, 1);
		soundIds.put(resKey, soundId);
	}
	
	/**
	 * Returns the SoundPool stream id, or 0 when sound is off or the key was never loaded.
	 */
	public int playSound(int resKey, float volume, int priority)
	{
		int resultId = 0;
		
		if (soundEnabled)
		{
			Integer soundId = (Integer) soundIds.get(resKey);
			
			if (soundId != null)
				resultId = soundPool.play(soundId, volume, volume, priority, 0, 1.0f);
		}
		
		return resultId;
	}
	
}
