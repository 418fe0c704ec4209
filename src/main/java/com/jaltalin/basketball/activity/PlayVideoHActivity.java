/*
 * Plays one remote video in a SurfaceView through a MediaPlayer, with a tap-to-toggle control bar,
 * a play/pause button and a seek bar. Pressing the start button runs a LoadingDataTask whose
 * callback calls playUrl, which resets, loads and synchronously prepares the shared player; the
 * callback then hides the loading view and either reports the failure or seeks back to the bar's
 * position. When the video size is known, onPrepared and onVideoSizeChanged scale the surface to
 * fit the window and size four spacer views to fill the rest. A Timer fires every 500 ms and posts
 * to a main-thread Handler, which refreshes the time text and the bar. The mediaPlayer field is
 * shared by all of these; surfaceCreated replaces it and stop releases it and sets it to null.
 */
package com.jaltalin.basketball.activity;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltalin.basketball.APP;
import com.jaltalin.basketball.R;
import com.jaltalin.basketball.factory.DialogFactory;
import com.jaltalin.basketball.threadtask.IAsyncCallback;
import com.jaltalin.basketball.threadtask.LoadingDataTask;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放視頻
 */
public class PlayVideoHActivity extends BaseActivity implements View.OnClickListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, 
MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {
	
	private static final String TAG = "PlayVideoH";
	
	/**
	 * A new lock is created and acquired in every onResume and released in onPause, so the screen
	 * stays bright only while the activity is in front.
	 */
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Both links come from the launching intent; only remoteLink is passed to playUrl, while
	 * localLink is only logged.
	 */
	private String localLink;
	private String remoteLink;
	
	private View ll_loading;
	private View ControlBg;
	private SeekBar skbProgress;
	private Button btnStart;
	/**
	 * The tag holds "pause" while the button shows the pause icon and "play" while it shows the
	 * play icon; onClick decides what to do from the tag, so every place that starts or pauses the
	 * player also resets it.
	 */
	private ImageView imgPlayPause;
	private OnPlayCompletionListener mOnPlayCompletionListener;

	/**
	 * These views fill the space around the scaled video and are sized in onPrepared and
	 * onVideoSizeChanged; tapping any of them toggles the control bar.
	 */
	private View spaceViewTop, spaceViewBottom, spaceViewLeft, spaceViewRight;

	private TextView timeProgressTv;
	/**
	 * One Timer serves the whole activity; once cancelled by stop or clearMemory it cannot
	 * schedule tasks again, so progress updates end for good.
	 */
	private Timer mTimer = new Timer();

	/**
	 * Null until surfaceCreated or playUrl builds a player, and set back to null by stop.
	 */
	public MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	
	/**
	 * Window size in pixels with the status bar height removed, from initData; the video size
	 * comes from the player and is used to scale the surface.
	 */
	private int windowWidth, windowHeight;
	private int videoWidth, videoHeight;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video_h);
        localLink = getIntent().getStringExtra("localLink");
        remoteLink = getIntent().getStringExtra("remoteLink");
    }
    
    @Override
    protected void onResume() {
    	if(mediaPlayer!=null){
	        if(mediaPlayer.isLooping()){
	        	Log.v(TAG, "onResume player isLooping");
	        }
	        if(mediaPlayer.isPlaying()){
	        	Log.v(TAG, "onResume player isPlaying");
	        }
    	}
        // ON_AFTER_RELEASE keeps the screen on for a short time after the lock is released in
        // onPause.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    	wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "PlayVide");
    	wakeLock.acquire();
    	super.onResume();
	    MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onStart() {
    	Log.v(TAG, "onStart");
    	super.onStart();
    }
    
    @Override
    protected void onRestart() {
    	Log.v(TAG, "onRestart");
    	// The start button is shown again on return, so the user reloads the video; onComplete
    	// then seeks to the position the bar still holds.
    	Log.v(TAG, "onRestart progress:"+skbProgress.getProgress());
    	btnStart.setVisibility(View.VISIBLE);
    	super.onRestart();
    }
    
    @Override
    protected void onStop() {
    	Log.v(TAG, "onStop");
      	super.onStop();
    }
    
    @Override
    protected void onPause() {
    	Log.v(TAG, "onPause");
    	if(mediaPlayer!=null){
	    	// Setting the tag to "play" makes the next tap on the button resume rather than pause.
	    	imgPlayPause.setTag("play");
	    	imgPlayPause.setBackgroundResource(R.drawable.ic_media_embed_play);    	
	    	mediaPlayer.pause();
	    	Log.v(TAG, "progress:"+skbProgress.getProgress());
    	}
    	// Releases the lock acquired in the matching onResume.
    	if(wakeLock!=null) wakeLock.release();
    	super.onPause();
    	MobclickAgent.onPause( this );
    }
    
	@Override
	protected void initView() {
		ll_loading = findViewById(R.id.ll_loading);
		spaceViewTop = findViewById(R.id.spaceViewTop);
		spaceViewBottom = findViewById(R.id.spaceViewBottom);
		spaceViewLeft = findViewById(R.id.spaceViewLeft);
		spaceViewRight = findViewById(R.id.spaceViewRight);
		
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setKeepScreenOn(true);//保持屏幕常亮
		surfaceHolder.setFormat(PixelFormat.RGBA_8888);

        ControlBg = findViewById(R.id.ControlBg);
        btnStart = (Button) findViewById(R.id.btnStart);
        imgPlayPause = (ImageView) findViewById(R.id.imgPlayPause);
        skbProgress = (SeekBar) findViewById(R.id.skbProgress);
        timeProgressTv = (TextView) findViewById(R.id.TimeProgress);
        
	}

	@Override
	protected void initListener() {
        spaceViewTop.setOnClickListener(this);
        spaceViewBottom.setOnClickListener(this);
        spaceViewLeft.setOnClickListener(this);
        spaceViewRight.setOnClickListener(this);
        surfaceView.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        imgPlayPause.setOnClickListener(this);
        skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
	}

	@Override
	protected void initData() {
		//计算顶部状态栏高度
		int statusBarHeight = 0;
		// Reads the status bar height resource id from the internal R class by reflection; if any
		// step fails, statusBarHeight stays 0 and the full display height is used.
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(o).toString());
			statusBarHeight = getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		//计算窗体宽高
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		windowWidth = size.x;
		windowHeight = size.y-statusBarHeight;
		Log.v(TAG, "windowWidth:"+windowWidth+"windowHeight:"+windowHeight);
		
        // Starts at once and repeats every 500 ms; the task only posts while the player is playing
        // and the user is not pressing the bar.
        mTimer.schedule(mTimerTask, 0, 500);
	}

	@Override
	protected void clearMemory() {
		// The timer goes with the screen, and stop() lets go of the player.
		mTimer.cancel();
		// Timer.cancel may be called more than once, so the second cancel inside stop has no
		// further effect.
		stop();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.spaceViewLeft:
		case R.id.spaceViewTop:
		case R.id.surfaceView:
		case R.id.spaceViewBottom:
		case R.id.spaceViewRight:
			// Any tap on the video or the spacers flips the control bar between visible and
			// invisible.
			if (ControlBg.getVisibility() == View.INVISIBLE) {
				ControlBg.setVisibility(View.VISIBLE);
			} else {
				ControlBg.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.btnStart:
			// The start button is hidden and the loading view shown before the load begins;
			// onComplete hides the loading view and shows the button again if the load fails.
			btnStart.setVisibility(View.GONE);
			//loading
			ll_loading.setVisibility(View.VISIBLE);
			startPlayVideo();
			break;
		case R.id.imgPlayPause:
			// This branch calls the player directly and needs a non-null mediaPlayer.
			Log.v(TAG, "isPlaying:"+mediaPlayer.isPlaying());
			Log.v(TAG, "getCurrentPosition:"+mediaPlayer.getCurrentPosition());
			Log.v(TAG, "getDuration:"+mediaPlayer.getDuration());
			// A "pause" tag means the player is running, so the tap pauses it and switches the
			// icon to play; any other tag starts it and shows pause.
			if (imgPlayPause.getTag().toString().equals("pause")) {
				imgPlayPause.setTag("play");
				imgPlayPause.setBackgroundResource(R.drawable.ic_media_embed_play);				
				mediaPlayer.pause();
			} else {
				imgPlayPause.setTag("pause");
				imgPlayPause.setBackgroundResource(R.drawable.ic_media_pause);
				mediaPlayer.start();
			} 
			break;
		}

	}
	
	private void startPlayVideo() {
		// The single empty-string parameter is ignored by workToDo.
		LoadingDataTask<String, Integer, String> dtask = new LoadingDataTask<String, Integer, String>(this, false, new StartPlayVideoCallback());
		dtask.executeOnExecutor(APP.FULL_TASK_EXECUTOR, "");
	}
	
	private class StartPlayVideoCallback implements IAsyncCallback<String, Integer, String>{

		@Override
		public String workToDo(String... params) {
			Log.v(TAG, "localLink:"+localLink);
	        Log.v(TAG, "workToDo progress:" + skbProgress.getProgress());
			// Plays remoteLink; the return value is null on success or the text of the exception
			// that stopped the load.
			return playUrl(remoteLink); 
		}

		@Override
		public void onComplete(String obj) {
			Log.v("callback", "obj:" + obj);
	        Log.v(TAG, "onComplete progress:" + skbProgress.getProgress());
			//loading
			ll_loading.setVisibility(View.GONE);
			// A non-null result is the error text from playUrl.
			if(obj != null){
				// The video could not be loaded: say so and offer the start button again.
				DialogFactory.showToastLong(mContext, "视频加载失败");
				btnStart.setVisibility(View.VISIBLE);
				return;
			}
			
			// The button is set to show pause, matching a player that is about to play.
			imgPlayPause.setTag("pause");
			imgPlayPause.setBackgroundResource(R.drawable.ic_media_pause);
			
			if(mediaPlayer!=null){
				// Restore the position the seek bar held before playback started again. The bar
				// value is scaled to milliseconds. For example, with max 100, progress 25 and
				// duration 200000 ms, the seek goes to 50000 ms. This runs only after playUrl has
				// returned without an error, so prepare() has finished.
				int progress = skbProgress.getProgress()*mediaPlayer.getDuration()/skbProgress.getMax();
				mediaPlayer.seekTo(progress);
			}
		}
	}
	
    /**
     * Runs on the Timer's own thread, so it only sends a message and leaves all view updates to
     * handleProgress.
     */
    TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
			if(mediaPlayer!=null&&mediaPlayer.isPlaying() && !skbProgress.isPressed()){
				handleProgress.sendEmptyMessage(0);
			}
        }
    };
    
    //更新播放时间和进度条
    Handler handleProgress = new Handler() {
		// Builds "mm:ss/mm:ss" from current position and duration. For example, position 75500 ms
		// and duration 200000 ms give 75 s and 200 s, shown as "01:15/03:20"; minutes are not
		// wrapped into hours.
		public void handleMessage(Message msg) {
			if(mediaPlayer!=null){
				int position = mediaPlayer.getCurrentPosition();
				int duration = mediaPlayer.getDuration();
				if (position <= duration) {
					int t = duration / 1000;
					int min = t / 60;
					int sec = t % 60;
					String timeMin = "" + min;
					if (min < 10) {
						timeMin = "0" + min;
					}
					String timeSec = "" + sec;
					if (sec < 10) {
						timeSec = "0" + sec;
					}
					int cur = position / 1000;
					int curMin = cur / 60;
					int curSec = cur % 60;
					String curTimeMin = "" + curMin;
					if (curMin < 10) {
						curTimeMin = "0" + curMin;
					}
					String curTimeSec = "" + curSec;
					if (curSec < 10) {
						curTimeSec = "0" + curSec;
					}
					timeProgressTv.setText(curTimeMin + ":" + curTimeSec + "/" + timeMin
							+ ":" + timeSec);
				}
				// Guards the division; with max 100, position 50000 ms and duration 200000 ms the
				// bar is set to 25.
				if (duration > 0) {
					long pos = skbProgress.getMax() * position / duration;
					skbProgress.setProgress((int) pos);
				}
			}
        };
    };

    /**
     * Keeps the target in milliseconds worked out on each bar change, so onStopTrackingTouch can
     * seek once when the finger lifts.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
    	int progress;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,  
                boolean fromUser) {  
			// Scales bar units to milliseconds; with max 100, progress 40 and duration 150000 ms
			// the target is 60000 ms. Timer updates pass through here as well, and any call needs
			// a non-null player.
			this.progress = progress * mediaPlayer.getDuration() / seekBar.getMax();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.v("VIDEO",progress+"");  
            // seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字 
			mediaPlayer.seekTo(progress);  
			start();
			imgPlayPause.setTag("pause");
			imgPlayPause.setBackgroundResource(R.drawable.ic_media_pause);
		}
    }
    
	
	/**
	 * Unlike start, this calls the player without a null check, so a player must exist.
	 */
	public void play() {
		mediaPlayer.start();
	}
	
    /**
     * 接口内容：播放地址
     */
    public String playUrl(String videoUrl) {
    	try {
    		if (mediaPlayer == null) {
    			mediaPlayer = new MediaPlayer();
    			mediaPlayer.setDisplay(surfaceHolder);
    			mediaPlayer.setLooping(true);
    			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
    			mediaPlayer.setOnBufferingUpdateListener(this);
    			mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setOnCompletionListener(this);
    	    }
    		// reset returns the player to the idle state, which setDataSource requires; a player
    		// that was already loaded would otherwise throw IllegalStateException here.
    		mediaPlayer.reset();
			mediaPlayer.setDataSource(videoUrl);
			mediaPlayer.prepare();// 缓冲
    	} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return e.toString();
    	} catch (IllegalStateException e) {
			e.printStackTrace();
			return e.toString();
    	} catch (IOException e) {
			e.printStackTrace();
			return e.toString();
    	}
    	
	    // Null when the player is prepared; a failed load returns its error for onComplete.
	    return null; 
    }

	//画面开始
	public void start() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	public void pause() {
		Log.v("VideoPlayer", "pause");
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	public void stop() {
		Log.v("VideoPlayer", "stop");
		if (mediaPlayer != null) {
			// Stops progress updates, then stops and releases the player and drops it; later calls
			// find it null and do nothing.
			mTimer.cancel();
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
    /**
     * 下面是实现界面回调SurfaceHolder.Callback接口的三个回调方法：surfaceChanged、surfaceCreated、surfaceDestroyed 。
     */
//	Surface被更改时执行
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.e("VideoPlayer", "surface changed");
	}
	
//在程序最开始加载的时候调用
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A new player is built every time the surface is created, in place of the one
			// before. It is given the current holder as its display.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			// Set up with the same looping, stream and listeners as in playUrl, so a player from
			// either path behaves alike.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setLooping(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnCompletionListener(this);
		} catch (Exception e) {
			Log.e("VideoPlayer", "error", e);
		}

		Log.e("VideoPlayer", "surface created");
	}
	
	//当Activity被推到后台时执行的方法
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		  Log.e("mediaPlayer", "surface destroyed");
	}
	
	//加载音视频完成，即准备完毕，因此是最适宜的开始播放的地方
	@Override
	public void onPrepared(MediaPlayer mp) {
		videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        // A zero width or height would divide by zero below. In that case the layout is left to
        // onVideoSizeChanged, and playback starts all the same.
        if(videoHeight!=0&&videoWidth!=0){
        	ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();//view的参数，这里是SurfaceView  
	        int xW=windowWidth;
	        // Fits the window width first and falls back to the height if the video would be too
	        // tall. For example, a 1920x1000 window and 1280x720 video give 1920x1080, which is
	        // too tall, so the size becomes 1777x1000.
	        int xH=videoHeight*xW/videoWidth;
	        if(xH>windowHeight){
	        	xH=windowHeight;
	        	xW=videoWidth*xH/videoHeight;
	        }
	        lp.width = xW;  
	        lp.height = xH;  
	        surfaceView.setLayoutParams(lp);
	        // Matches the surface buffer to the new view size.
	        surfaceHolder.setFixedSize(xW, xH);
	        
	        ViewGroup.LayoutParams spaceTopLp = spaceViewTop.getLayoutParams();
	        spaceTopLp.width = xW;
	        // Top and bottom spacers share the unused height equally; in the example above both
	        // are 0 high and 1777 wide.
	        spaceTopLp.height = (windowHeight-xH)/2;
	        spaceViewTop.setLayoutParams(spaceTopLp);
	        
	        ViewGroup.LayoutParams spaceBottomLp = spaceViewBottom.getLayoutParams();
	        spaceBottomLp.width = spaceTopLp.width;
	        spaceBottomLp.height = spaceTopLp.height;
	        spaceViewBottom.setLayoutParams(spaceBottomLp);
	        
	        ViewGroup.LayoutParams spaceLeftLp = spaceViewLeft.getLayoutParams();
	        spaceLeftLp.height = windowHeight;
	        // Left and right spacers share the unused width; in the example each is (1920-1777)/2
	        // = 71 pixels wide and the full window height.
	        spaceLeftLp.width = (windowWidth-xW)/2;
	        spaceViewLeft.setLayoutParams(spaceLeftLp);
	        
	        ViewGroup.LayoutParams spaceRightLp = spaceViewRight.getLayoutParams();
	        spaceRightLp.height = windowHeight;
	        spaceRightLp.width = (windowWidth-xW)/2;
	        spaceViewRight.setLayoutParams(spaceRightLp);
        }
		// Playback starts whether or not the layout was updated.
		mp.start();
	}
	
	// 定义一个VideoPaly播放完成的回调接口
	public interface OnPlayCompletionListener {
		/**
		 * Optional hook run from onCompletion; nothing happens if no listener is set.
		 */
		public void onPlayCompletion(MediaPlayer mp);
	}

	public void setOnPlayCompletionListener(OnPlayCompletionListener listener) {
		mOnPlayCompletionListener = listener;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v("VideoPlayer", "onCompletion");
		if (mOnPlayCompletionListener != null) {
			mOnPlayCompletionListener.onPlayCompletion(mp);
		}
	}

	/***
	 * 视频大小被改变时执行
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v("VideoPlayer", "onVideoSizeChanged called");
		Log.v("VideoPlayer", "video width(" + width + ") or height(" + height + ")");
        // Same scaling and spacer layout as onPrepared; the stored video size is only updated when
        // both new values are non-zero, which also avoids dividing by zero.
        if(width!=0&&height!=0){
        	videoWidth = width;
	        videoHeight = height;
        	ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();//view的参数，这里是SurfaceView  
	        int xW=windowWidth;
	        int xH=videoHeight*xW/videoWidth;
	        if(xH>windowHeight){
	        	xH=windowHeight;
	        	xW=videoWidth*xH/videoHeight;
	        }
	        lp.width = xW;  
	        lp.height = xH;  
	        surfaceView.setLayoutParams(lp);
	        surfaceHolder.setFixedSize(xW, xH);
	        
	        ViewGroup.LayoutParams spaceTopLp = spaceViewTop.getLayoutParams();
	        spaceTopLp.width = xW;
	        spaceTopLp.height = (windowHeight-xH)/2;
	        spaceViewTop.setLayoutParams(spaceTopLp);
	        
	        ViewGroup.LayoutParams spaceBottomLp = spaceViewBottom.getLayoutParams();
	        spaceBottomLp.width = spaceTopLp.width;
	        spaceBottomLp.height = spaceTopLp.height;
	        spaceViewBottom.setLayoutParams(spaceBottomLp);
	        
	        ViewGroup.LayoutParams spaceLeftLp = spaceViewLeft.getLayoutParams();
	        spaceLeftLp.height = windowHeight;
	        spaceLeftLp.width = (windowWidth-xW)/2;
	        spaceViewLeft.setLayoutParams(spaceLeftLp);
	        
	        ViewGroup.LayoutParams spaceRightLp = spaceViewRight.getLayoutParams();
	        spaceRightLp.height = windowHeight;
	        spaceRightLp.width = (windowWidth-xW)/2;
	        spaceViewRight.setLayoutParams(spaceRightLp);
        }
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// The percent, from 0 to 100, is used unscaled, so it lines up with the bar only when the
		// bar's max is 100.
		skbProgress.setSecondaryProgress(percent);
	}

}
