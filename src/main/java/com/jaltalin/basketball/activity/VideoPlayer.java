/*
 * Plays video into a SurfaceView through an Android MediaPlayer and sizes that view to fit a box
 * of viewWidth by viewHeight, keeping the aspect ratio and padding with spacer views so the
 * picture is centred. Each constructor fixes the box from the window size, hooks the surface
 * callbacks and starts a Timer that every 500 ms posts to handleProgress to refresh the seek bar
 * and time text. surfaceCreated builds the player, playUrl loads a source, onPrepared and
 * onVideoSizeChanged lay out the views, and stop releases everything. The timer, handler and
 * callbacks all share mediaPlayer.
 */
package com.jaltalin.basketball.activity;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
	SurfaceHolder.Callback {

	private Context mContext;
    private SeekBar skbProgress;
    private TextView timeProgressTv;
    /**
     * Public, and replaced by surfaceCreated, by playUrl when null and by stop, so a reference
     * kept by a caller may end up released or stale.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Public for callers; surfaceCreated sets it false and surfaceDestroyed sets it true.
     */
    public boolean isSurfaceDestroyed = false;
    private SurfaceView surfaceView;
    private View spaceViewTop;
    private View spaceViewLeft;
    private View spaceViewRight;//为了居中显示，需要左右放两个空白的块来填满，让播放页居中
    private SurfaceHolder surfaceHolder;
    private int videoWidth;
    private int videoHeight;
    
    //view 宽高
    private int viewWidth;
    /**
     * viewWidth and viewHeight form the box the video is fitted into; only the constructors set
     * them.
     */
    private int viewHeight;
	private int windowHeight;
	private int windowWidth;
	
    /**
     * One Timer per instance. Once stop cancels it, it cannot be scheduled again, so progress
     * updates end for this object.
     */
    private Timer mTimer = new Timer();
    
    public interface OnPlayCompletionListener {
		public void onPlayCompletion(MediaPlayer mp);
	}
	private OnPlayCompletionListener mOnPlayCompletionListener;

	// 每隔500ms 获取短视频信息
	TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run(){
			// Runs on the Timer's own thread, so it only checks state and posts message 0, and the
			// view work happens in handleProgress. Nothing is sent while paused or while the user
			// holds the seek bar, so a drag is not overwritten.
			if(mediaPlayer == null){
				return;
			}
			if (mediaPlayer.isPlaying() && !skbProgress.isPressed()) {
                handleProgress.sendEmptyMessage(0);
            }
		}
	};
 
	 /**
	  * Built with the no-argument Handler constructor, it runs on the looper of the thread that
	  * creates VideoPlayer, which must have one. That is the thread where the views are touched.
	  */
	 Handler handleProgress = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	            if(mediaPlayer == null){
	            	return;
	            }
	            int position = mediaPlayer.getCurrentPosition();
	            int duration = mediaPlayer.getDuration(); 
	             if (position <=duration) {

	                // Splits milliseconds into minutes and seconds, each padded to two digits: a
	                // duration of 125000 ms gives 125 s, then 2 min and 5 s, shown as 02:05.
	                // Minutes never wrap into hours, so 4000 s shows 66:40.
	                int totalsec = duration / 1000;
	                int totalmin = totalsec / 60;
	                totalsec = totalsec - totalmin * 60;

	                String totalMinStr = totalmin + "";
	                if (totalmin < 10) {
	                	totalMinStr = "0" + totalmin;
	                }
	                String totalSecStr = totalsec + "";
	                if (totalsec < 10) {
	                	totalSecStr = "0" + totalsec;
	                }
	                int cursec = position / 1000;
	                int curmin = cursec / 60;
	                cursec = cursec - curmin * 60;

	                String curMinStr = curmin + "";
	                if (curmin < 10) {
	                	curMinStr = "0" + curmin;
	                }
	                String curSecStr = cursec + "";
	                if (cursec < 10) {
	                	curSecStr = "0" + cursec;
	                }
	                if (timeProgressTv != null) {
	                	timeProgressTv.setText("" + curMinStr + ":" + curSecStr + "/"
	                			+ totalMinStr + ":" + totalSecStr);
	                }
	             }
	            // The guard keeps the division safe while the duration is unknown. With max 100,
	            // position 30000 and duration 120000, the bar goes to 100*30000/120000 = 25.
	            if (duration > 0) {
	                long pos = skbProgress.getMax() * position / duration;
	                skbProgress.setProgress((int) pos);
	            }
	        }
	 };
    
    public VideoPlayer(Context context,SurfaceView surfaceView,
    		View spaceViewTop,
    		View spaceViewLeft,
    		View spaceViewRight,
    		SeekBar skbProgress,
    		TextView timeProgressTv,
    		int windowWidth,int windowHeight){
    	this.mContext = context;
    	this.skbProgress = skbProgress;
    	this.timeProgressTv = timeProgressTv;
    	this.spaceViewTop = spaceViewTop;
    	this.spaceViewLeft = spaceViewLeft;
    	this.spaceViewRight = spaceViewRight;
    	this.surfaceView = surfaceView;
    	this.surfaceHolder =  this.surfaceView.getHolder();
    	this.surfaceHolder.addCallback(this);
    	this.surfaceHolder.setKeepScreenOn(true);
    	this.surfaceHolder.setFormat(PixelFormat.RGBA_8888);
    	
    	this.windowWidth = windowWidth;
    	this.viewWidth = this.windowWidth;
    	this.windowHeight = windowHeight;
    	// The box is the window width wide and 10/16 of it high, so a 1080 px window gives 1080 by
    	// 675.
    	this.viewHeight = this.viewWidth * 10/16;
    	Log.v("VIDEO", "windowWidth:"+windowWidth+" windowHeight+"+windowHeight);
    	// A delay of 0 and a period of 500 ms start polling at once, before any player exists; the
    	// task skips while mediaPlayer is null.
    	mTimer.schedule(mTimerTask, 0, 500);
    }
    
    public VideoPlayer(Context context,SurfaceView surfaceView,
    		View spaceViewLeft,
    		View spaceViewRight,
    		SeekBar skbProgress,
    		int windowWidth,int windowHeight){
    	this.mContext = context;
    	this.skbProgress = skbProgress;
    	this.spaceViewLeft = spaceViewLeft;
    	this.spaceViewRight = spaceViewRight;
    	this.surfaceView = surfaceView;
    	this.surfaceHolder =  this.surfaceView.getHolder();
    	this.surfaceHolder.addCallback(this);
    	this.surfaceHolder.setKeepScreenOn(true);
    	this.surfaceHolder.setFormat(PixelFormat.RGBA_8888);
    	
    	this.windowWidth = windowWidth;
    	this.viewWidth = this.windowWidth -10;
    	this.windowHeight = windowHeight;
    	// This variant uses a box 10 px narrower than the window and half its height minus 10. It
    	// has no timeProgressTv or spaceViewTop, which the progress handler and the size callbacks
    	// then leave out.
    	this.viewHeight = this.windowHeight/2-10;
    	Log.v("VIDEO", "windowWidth:"+windowWidth+" windowHeight+"+windowHeight);
    	mTimer.schedule(mTimerTask, 0, 500);
    }
    
    /**
     * Unlike start, this has no null check, so surfaceCreated or playUrl must have made
     * mediaPlayer first.
     */
    public void play(){
    	mediaPlayer.start();
    }
    
    public String playUrl(String videoUrl) {
        try {
        	// Builds and configures a player only if surfaceCreated has not made one. reset puts
        	// an existing player back to the idle state, which setDataSource requires.
        	if(mediaPlayer == null){
        		mediaPlayer = new MediaPlayer();
        		mediaPlayer.setDisplay(surfaceHolder);
        		mediaPlayer.setLooping(true);// 设置循环播放
        		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        		mediaPlayer.setOnBufferingUpdateListener(VideoPlayer.this);
        		mediaPlayer.setOnPreparedListener(VideoPlayer.this);
        		mediaPlayer.setOnVideoSizeChangedListener(VideoPlayer.this);
        		mediaPlayer.setOnCompletionListener(VideoPlayer.this);
        	}
        	mediaPlayer.reset();

        	mediaPlayer.setDataSource(videoUrl);
        							
            // prepare blocks the calling thread until the source is ready. Each of the three
            // exceptions is printed and swallowed, and every path returns null, so the result
            // cannot tell success from failure.
            mediaPlayer.prepare();// 缓冲
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public void start(){
    	if(mediaPlayer !=null){
    		mediaPlayer.start();
    	}
    }
    public void pause(){
    	Log.v("VideoPlayer", "pause");
    	if(mediaPlayer !=null){
    		mediaPlayer.pause();
    	}
    }
    public void stop(){
    	Log.v("VideoPlayer", "stop");
    	if(mediaPlayer !=null){
    		// Cancels and releases only when a player exists. Afterwards mediaPlayer is null, so
    		// play() throws until surfaceCreated or playUrl makes a new one.
    		mTimer.cancel();
    		mediaPlayer.stop();
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
    }
    
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.e("VideoPlayer", "surface changed");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A fresh player replaces mediaPlayer every time the surface is created, so it is
			// bound to the new holder; the one before is let go.
			if(mediaPlayer != null){
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setLooping(true);// 设置循环播放
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(VideoPlayer.this);
			mediaPlayer.setOnPreparedListener(VideoPlayer.this);
			mediaPlayer.setOnVideoSizeChangedListener(VideoPlayer.this);
			mediaPlayer.setOnCompletionListener(VideoPlayer.this);
		} catch (Exception e) {
			Log.e("VideoPlayer", "error", e);
		}
		

		Log.e("VideoPlayer", "surface created");
		isSurfaceDestroyed = false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e("mediaPlayer", "surface destroyed");
		isSurfaceDestroyed = true;
	}

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reads the size from the field mediaPlayer, not from mp; a zero width or height skips all
        // layout.
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        if (videoHeight != 0 && videoWidth != 0) {
        	ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            
            // Fits the width first, then the height. In a 1080x675 box a 1920x1080 video gives xH
            // 607, which fits, so the top spacer is (675-607)/2 = 34 and the side spacers are 0. A
            // 720x1280 video gives xH 1920, which is too tall, so xH becomes 675, xW becomes
            // 675*720/1280 = 379 and each side spacer is (1080-379)/2 = 350.
            int xW = viewWidth;
            int xH = xW * videoHeight / videoWidth;
            if(xH >viewHeight){
            	xH = viewHeight;
            	xW = xH * videoWidth / videoHeight;
            }
            lp.width = xW;
            lp.height = xH;
            surfaceView.setLayoutParams(lp);
            
            // Matches the surface buffer to the view size so frames are drawn at xW by xH.
            surfaceHolder.setFixedSize(xW, xH);
            if (spaceViewTop != null) {
                ViewGroup.LayoutParams spaceTopLp= spaceViewTop.getLayoutParams();
            

                Log.v("VideoPlayer", "spaceTopLp.width:"+spaceTopLp.width);
                Log.v("VideoPlayer", "spaceTopLp.height:"+spaceTopLp.height);
            
                spaceTopLp.width = xW;
                spaceTopLp.height = (viewHeight - xH) / 2;
            
                spaceViewTop.setLayoutParams(spaceTopLp);
                spaceTopLp = spaceViewTop.getLayoutParams();
                Log.v("VideoPlayer", "spaceTopLp.width:"+spaceTopLp.width);
                Log.v("VideoPlayer", "spaceTopLp.height:"+spaceTopLp.height);
            }
            
            //两边补空白
            ViewGroup.LayoutParams spaceLeftLp= spaceViewLeft.getLayoutParams();
            // Each side gets half the leftover width, rounded down, so an odd remainder leaves one
            // pixel unused; both sides span the full box height.
            spaceLeftLp.width = (viewWidth - xW) / 2;
            spaceLeftLp.height = viewHeight ;
            spaceViewLeft.setLayoutParams(spaceLeftLp);
            
            ViewGroup.LayoutParams spaceRightLp= spaceViewRight.getLayoutParams();
            spaceRightLp.width = spaceLeftLp.width;
            spaceRightLp.height = spaceLeftLp.height;
            spaceViewRight.setLayoutParams(spaceRightLp);
        }
        // Playback starts whether or not the size is known yet; onVideoSizeChanged lays out a
        // size that comes later.
        mp.start();
    }

    public void setOnPlayCompletionListener(
			OnPlayCompletionListener mOnPlayCompletionListener) {
		this.mOnPlayCompletionListener = mOnPlayCompletionListener;
	}
    /**
     * Forwards to the listener given to setOnPlayCompletionListener, if one is set, passing the
     * player that finished.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    	Log.v("VideoPlayer", "onCompletion");
		if(mOnPlayCompletionListener != null){
			mOnPlayCompletionListener.onPlayCompletion(mp);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v("VideoPlayer", "onVideoSizeChanged called");
		Log.v("VideoPlayer", "video width(" + width + ") or height(" + height + ")");
		
		// Zero sizes mean the size is not known yet. Returning here keeps the divisions below from
		// dividing by zero, which also means the check that follows always passes.
		if(width == 0 || height == 0){
			return;
		}
		
		videoWidth = width;
		videoHeight = height;
		
        if (videoHeight != 0 && videoWidth != 0) {
        	ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            
            // Must stay in step with the same fitting and spacer math in onPrepared, since both
            // set the same views.
            int xW = viewWidth;
            int xH = xW * videoHeight / videoWidth;
            if(xH >viewHeight){
            	xH = viewHeight;
            	xW = xH * videoWidth / videoHeight;
            }
            lp.width = xW;
            lp.height = xH;
            surfaceView.setLayoutParams(lp);
            
            surfaceHolder.setFixedSize(xW, xH);
            
            if (spaceViewTop != null) {
                ViewGroup.LayoutParams spaceTopLp= spaceViewTop.getLayoutParams();
            
                Log.v("VideoPlayer", "spaceTopLp.width:"+spaceTopLp.width);
                Log.v("VideoPlayer", "spaceTopLp.height:"+spaceTopLp.height);
            
                spaceTopLp.width = xW;
                spaceTopLp.height = (viewHeight - xH) / 2;
                spaceViewTop.setLayoutParams(spaceTopLp);
                spaceTopLp = spaceViewTop.getLayoutParams();
                Log.v("VideoPlayer", "spaceTopLp.width:"+spaceTopLp.width);
                Log.v("VideoPlayer", "spaceTopLp.height:"+spaceTopLp.height);
            }
            
            //两边补空白
            ViewGroup.LayoutParams spaceLeftLp= spaceViewLeft.getLayoutParams();
            spaceLeftLp.width = (viewWidth - xW) / 2;
            spaceLeftLp.height = viewHeight ;
            spaceViewLeft.setLayoutParams(spaceLeftLp);
            
            ViewGroup.LayoutParams spaceRightLp= spaceViewRight.getLayoutParams();
            spaceRightLp.width = spaceLeftLp.width;
            spaceRightLp.height = spaceLeftLp.height;
            spaceViewRight.setLayoutParams(spaceRightLp);

            Log.e("VideoPlayer", "onPrepared videoWidth:" + videoWidth + " videoHeight:" + videoHeight);
            Log.e("VideoPlayer", "onPrepared xW:" + xW + " xH:" + xH);
            Log.e("VideoPlayer", "onPrepared viewWidth:" + viewWidth + " viewHeight:" + viewHeight);
        }
		
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
		// MediaPlayer reports buffering as a percentage, so this value matches the bar only when
		// skbProgress has a max of 100.
		skbProgress.setSecondaryProgress(bufferingProgress);
	}

}
