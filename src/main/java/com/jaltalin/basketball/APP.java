/*
 * Application object holding process-wide state: a shared thread pool, a flag reset on each start,
 * the singleton set in onCreate and a test mode read from preferences. It also closes or
 * relaunches the app by broadcast.
 */
package com.jaltalin.basketball;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.jaltalin.basketball.activity.BaseActivity;
import com.jaltalin.basketball.utils.AbSharedUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class APP extends Application {
    /**
     * Cached pool: threads are made on demand and idle ones are reused.
     */
    public static final ExecutorService FULL_TASK_EXECUTOR  = Executors.newCachedThreadPool();
    public static boolean blSomeAddToMine = false;
    private static APP instance;
    public static String TAG = APP.class.getSimpleName();
    public int testMode = 1;
    
    /**
     * 杀死整个程序
     */
    public void killSelf(){
        Intent it = new Intent();
        it.setAction(BaseActivity.ACTION_KILL_SELF);
        sendBroadcast(it);
    }
    
    
    /**
     * 重启动此程序
     */
    public void restartApplication() {
    	Log.v(TAG, "restartApplication");
    	Intent it = new Intent();
        it.setAction(BaseActivity.ACTION_KILL_SELF);
        sendBroadcast(it);
        
    	// The kill broadcast goes out first; CLEAR_TOP then brings the launch activity up with any
    	// activities above it cleared.
    	Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent); 
    }

    /**
     * Null until onCreate has run.
     */
    public static APP getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        blSomeAddToMine = false;
        instance = this;
        // Defaults to 1 when the key was never stored.
        testMode = AbSharedUtil.getInt(getApplicationContext(), "KEY_in_test_mode", 1);
    }
}
