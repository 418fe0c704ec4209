/*
 * The move is read in onCreate, before BaseActivity's onPostCreate runs initView, initListener and
 * initData, so initData can fill the texts and derive both video links from the move's title.
 * Playback starts each time the surface is created, on a background task that picks the local file
 * when it exists. The MediaPlayer is released whenever the surface is destroyed, and the player is
 * stopped when the screen is destroyed. Clicks open the comments or the full-screen player, or add
 * the move to one of two personal lists.
 */
package com.jaltalin.basketball.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltalin.basketball.APP;
import com.jaltalin.basketball.R;
import com.jaltalin.basketball.adapter.CrossMoveAdapter;
import com.jaltalin.basketball.threadtask.IAsyncCallback;
import com.jaltalin.basketball.threadtask.LoadingDataTask;
import com.jaltalin.basketball.utils.Fops;
import com.jaltalin.basketball.utils.JSONUtils;
import com.jaltalin.basketball.utils.Px2dp;

import java.io.File;

import org.json.JSONObject;

/**
 * Plays one move: its title, description and video. The move comes as extra "moveObj" (JSON
 * text), or as "category" + "kind" (1 dribble, 2 crossover) + "index" into that category's cached
 * bookArr. The downloaded file plays when there is one, else the server's video.
 */
public class MovePlayActivity extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {
	private JSONObject moveObj;
	private String localLink;
	private String remoteLink;
	private VideoPlayer player;

	private TextView tv_title;
	private TextView tv_desc;
	private SurfaceView surfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move_play);
		// moveObj may be null when neither the extra nor the cache yields an object; the JSONUtils
		// getters then give empty texts and an id of 0.
		moveObj = readMove(getIntent());
	}

	private JSONObject readMove(Intent intent) {
		String moveStr = intent.getStringExtra("moveObj");
		if (moveStr != null) {
			return JSONUtils.createJSONObject(moveStr);
		}
		// A missing kind defaults to 2, the crossover cache. For example, kind 1 with category
		// "basic" reads dribble_basic.json from the private files dir, and a missing category
		// reads a name ending in "null.json".
		String prefix = intent.getIntExtra("kind", 2) == 1 ? Fops.DRIBBLE : Fops.CATEGORY;
		JSONObject jo = JSONUtils.createJSONObject(Fops.read(this, prefix + intent.getStringExtra("category") + ".json"));
		// Each step returns null on a missing file, bad JSON, no bookArr or an index out of range,
		// so the chain ends in null instead of throwing. The index defaults to 0.
		return JSONUtils.getJSONObject(JSONUtils.getJSONArray(jo, "bookArr"), intent.getIntExtra("index", 0));
	}

	@Override
	protected void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
	}

	@Override
	protected void initListener() {
		findViewById(R.id.btn_comments).setOnClickListener(this);
		findViewById(R.id.player_board).setOnClickListener(this);
		findViewById(R.id.btn_learn).setOnClickListener(this);
		findViewById(R.id.btn_i_can).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		String title = JSONUtils.getString(moveObj, "title", "");
		tv_title.setText(title);
		tv_desc.setText(JSONUtils.getString(moveObj, "description", ""));
		// This is the same path Fops.getLockLink(this, title) builds. A move without a title gives
		// "" here, so both links end in "/.mp4".
		localLink = Fops.getRootPathInSD(this) + "/" + title + ".mp4";
		remoteLink = Fops.getVideoUrl(title);

		player = new VideoPlayer(this, surfaceView, findViewById(R.id.spaceViewTop),
				findViewById(R.id.spaceView1), findViewById(R.id.spaceView2),
				(SeekBar) findViewById(R.id.skbProgress), (TextView) findViewById(R.id.TimeProgress),
				Px2dp.getWindowWidth(this), Px2dp.getWindowHeight(this));
		// Added after the player's own callback, which makes a new MediaPlayer for each surface.
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The check runs on every surface creation, so a file downloaded while this screen was
		// covered plays the next time the surface comes back.
		final String link = new File(localLink).exists() ? localLink : remoteLink;
		// prepare() blocks, so it runs off the UI thread.
		new LoadingDataTask<String, Integer, String>(this, false, new IAsyncCallback<String, Integer, String>() {
			@Override
			public String workToDo(String... params) {
				return player.playUrl(link);
			}

			@Override
			public void onComplete(String result) {
			}
		}).executeOnExecutor(APP.FULL_TASK_EXECUTOR, "");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Covered, e.g. by the full-screen player: this player goes, and surfaceCreated makes and
		// plays a new one.
		if (player.mediaPlayer != null) {
			player.mediaPlayer.release();
			// Nulled after release so that a second surfaceDestroyed skips the release.
			player.mediaPlayer = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_comments:
			Intent bbs = new Intent(this, CrossoverBbsActivity.class);
			// getInt gives 0 when moveObj is null or has no id.
			bbs.putExtra("crossover_id", JSONUtils.getInt(moveObj, "id"));
			startActivity(bbs);
			break;
		case R.id.player_board:
			Intent full = new Intent(this, PlayVideoHActivity.class);
			full.putExtra("localLink", localLink);
			full.putExtra("remoteLink", remoteLink);
			startActivity(full);
			break;
		case R.id.btn_learn:
			CrossMoveAdapter.addToMine(this, "正在学习", moveObj);
			break;
		case R.id.btn_i_can:
			CrossMoveAdapter.addToMine(this, "我已会用", moveObj);
			break;
		}
	}

	@Override
	protected void clearMemory() {
		// player is created only in initData, so it is null if the screen is destroyed before that
		// ran.
		if (player != null) {
			player.stop();
		}
	}
}
