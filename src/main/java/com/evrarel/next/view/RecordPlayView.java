/*
 * Plays one audio file with MediaPlayer inside a row widget. The row shows a play button, the
 * elapsed time, a cached total duration and a wave animation. playState holds one of four codes:
 * 200 at start and after prepare, 310 stopped, 320 playing, 330 paused. togglePlay picks a
 * transition from the state and the path; a path other than currentPath always goes through
 * startNewPlayer, which first stops and releases the old player. While playing, Handler message
 * 100 repeats every 50 ms to update the time and report progress to an OnPlayListener, which also
 * hears start, pause and stop.
 */
package com.evrarel.next.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrarel.next.R;
import com.evrarel.next.utils.CommonUtils;
import com.evrarel.next.utils.LogUtils;

public class RecordPlayView extends LinearLayout implements View.OnClickListener {

	private WaveView waveView;
	public TextView timeText;
	private OnPlayListener onPlayListener;
	private ImageView playPauseButton;
	private TextView totalTimeText;
	private int itemPosition;
	private String path;
	private String durationText;
	private Context context;
	private String currentPath;

	/**
	 * Starts at 200 with currentPath null, so the first toggle with any path builds a new player.
	 */
	private int playState = 200;
	private MediaPlayer player = null;

	public RecordPlayView(Context context) {
		this(context, null);
	}

	public RecordPlayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecordPlayView(Context context, AttributeSet attrs, int defStyled) {
		super(context, attrs, defStyled);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.layout_recordplay_view,
				this, true);
	}

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Playback finished on its own: the progress loop is stopped and the player is stopped
			// and released. currentPath is cleared so the next toggle builds a fresh player rather
			// than restart this one.
			playState = 310;
			handler.removeMessages(100);
			player.stop();
			player.release();
			waveView.stopWave();
			currentPath = null;
			if (onPlayListener != null) {
				onPlayListener.onPlayStop();
			}
		}
	};

	/**
	 * Only releases the player when release is true, even when stop fails. Any failure is
	 * swallowed and false is returned, and then the state, path and listener are left as they were.
	 */
	private boolean stopPlayer(final MediaPlayer player, final boolean release) {
        boolean success = false;
        if (player != null) {
            try {
                player.stop();
                // The state becomes 310 only after stop returns without throwing.
                playState = 310;
                if (release) {
                    player.release();
                }
                success = true;
                if (onPlayListener != null) {
					onPlayListener.onPlayStop();
				}
                currentPath = null;
            } catch (Exception ignored) {
                // stop throws on a player that never prepared; it is still released.
                if (release) {
                    player.release();
                }
            }
        }
        return success;
    }

    private boolean pausePlayer(final MediaPlayer player) {
        boolean success = false;
        if (player != null) {
            try {
                // The state moves to 330. The progress loop ends on its next tick, because the
                // handler only reposts while the state is 320.
                player.pause();
                success = true;
				playState = 330;
				if (onPlayListener != null) {
					onPlayListener.onPlayPause();
				}
            } catch (Exception ignored) {
            }
        }
        return success;
    }

    public void togglePlay(final String songPath) {
        if (TextUtils.isEmpty(songPath))
            return;

		// With the same path, states 200 and 310 call start on the existing player, 320 pauses and
		// 330 resumes. A different path starts a new player from any state. Any other state value
		// does nothing.
		switch (playState) {
		case 200:
		case 310:
			LogUtils.info("------------" + songPath + ", " + currentPath);
            if ( TextUtils.equals(songPath, currentPath)) {
                startPlayer(player);
            } else {
                startNewPlayer(true, songPath);
            }
			break;
		case 320:
            if ( TextUtils.equals(songPath, currentPath)) {
            	pausePlayer(player);
			} else {
                startNewPlayer(true, songPath);
            }
			break;
		case 330:
            if ( TextUtils.equals(songPath, currentPath)) {
				startPlayer(player);
            } else {
                startNewPlayer(true, songPath);
            }
			break;
		}
    }

    public void startNewPlayer(boolean justPlay, String songPath) {
        if (TextUtils.isEmpty(songPath))
            return;
        try {
            // Stops and releases any previous player; onPlayStop fires only when that stop
            // succeeds.
            stopPlayer(player, true);
            player = null;
            player = new MediaPlayer();
            player.setOnCompletionListener(completionListener);
            boolean prepared = prepareSource(player, songPath);
            // If prepare fails, the new player stays unstarted and currentPath stays null.
            if (prepared) {
                startPlayer(player);
            }
        } catch (Exception ignored) {
		}
    }

    public boolean isPlaying() {
        // Paused counts as playing, so getPlayDuration still reads the position while paused.
        return  playState == 320 || playState == 330;
    }

    public boolean startPlayer(final MediaPlayer player) {
        boolean success = false;
        if (player != null) {
            try {
                player.start();
				waveView.startWave();
                success = true;
				playState = 320;
				if (onPlayListener != null) {
					onPlayListener.onPlayStart(itemPosition);
				}
				// Clearing pending ticks first keeps a single progress loop. Resuming within 50 ms
				// of a pause would otherwise leave the old tick running beside a new one.
				handler.removeMessages(100);
				handler.sendEmptyMessage(100);
            } catch (Exception ignored) {
            }
        }
        return success;
    }

    public boolean prepareSource(MediaPlayer player, String songPath) {
        boolean success = false;
        try {
            player.setDataSource(songPath);
            // MediaPlayer.prepare is synchronous, so this blocks until the source is ready. Any
            // exception makes the result false.
            player.prepare();
            success = true;
			playState = 200;
			currentPath = songPath;
        } catch (Exception ignored) {
			currentPath = null;
        }
        return success;
    }

    public void resetPlayer() {
        // Releases the player, then restores the idle look: wave off, play icon, time shown as
        // zero.
        stopPlayer(player, true);
		stopWave();
		setPlayPauseIcon();
		setPlayText(0);
    }

    public void onPlaybackStopped() {
		// Restores the idle look only; the player is left untouched.
		stopWave();
		setPlayPauseIcon();
		setPlayText(0);
    }

    public void onPlayReady() {
    }

	public void stopWave() {
		waveView.stopWave();
	}

    public int getPlayDuration() {
        return isPlaying() ? player.getCurrentPosition() : 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_alarm_iv_pauseorstart:
			// Toggles the path given to setPalyPath. Until that is set, path is null and
			// togglePlay returns at once.
			togglePlay(path);
			break;

		}

	}

	@Override
	protected void onFinishInflate() {
		// Runs only when this view is inflated from XML. If the view is created in code, these
		// child fields stay null.
		super.onFinishInflate();
		playPauseButton = findViewById(R.id.item_alarm_iv_pauseorstart);
		timeText = findViewById(R.id.item_alarm_tv_showingtime);
		totalTimeText = findViewById(R.id.item_alarm_tv_total_time);
		waveView = findViewById(R.id.item_alarm_play_wave);
		playPauseButton.setOnClickListener(this);
	}

	public void setOnPlayListener(OnPlayListener onPlayListener) {
		this.onPlayListener = onPlayListener;
	}

	public void setPalyPath(String path, int itemPosition) {
		this.itemPosition = itemPosition;
		this.path = path;
        if (path != null) {
			// Only the cached total is shown. A null result leaves the previous text in place.
			durationText = CommonUtils.getCachedDuration(context, path);
			if (durationText != null) {
				totalTimeText.setText(durationText);
			}
		}
	}

    public void setPlayPauseIcon() {
		playPauseButton.setImageResource(R.drawable.ic_record_play);
	}

	public void setPlayText(int position) {
		// The " / " suffix puts the elapsed time before the separate total text.
		timeText.setText(CommonUtils.formatDuration(position) + " / ");
	}

    public void setPlayorStopIcon() {
		playPauseButton.setImageResource(R.drawable.ic_record_pause);
	}

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 100:
					// Each tick reposts itself 50 ms later only while the state is 320, about 20
					// updates a second. Pause, stop or completion ends the loop, and any exception
					// from the player is swallowed.
					if (RecordPlayView.this.playState == 320) {
						int position = player.getCurrentPosition();
						setPlayText(position);
						if (onPlayListener != null) {
							onPlayListener.onPlayProgress(position);
						}
						handler.sendEmptyMessageDelayed(100, 50);
					}
					break;
				}
			} catch (Exception ignored) {
			}
		}
	};

	public interface OnPlayListener {
		/**
		 * Receives the itemPosition given to setPalyPath.
		 */
		void onPlayStart(int itemPosition);

		void onPlayStop();

		void onPlayPause();

		void onPlayProgress(int position);
	}
}
