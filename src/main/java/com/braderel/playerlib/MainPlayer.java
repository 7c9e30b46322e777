/*
 * Hosts the video player screen: a main video surface, a side bar of stream and file buttons, a
 * seek bar and a desync label, all driven by the `Player` that `PlayerService` exposes. `onCreate`
 * either hands off to `CGUActivity` or reads the intent extras, builds the layout and starts a 200
 * ms timer that refreshes the seek bar, sync label and statistics on the main thread. `onResume`
 * attaches to the service's player, starting the service and polling for it when there is none,
 * and `onPause` detaches again. `bindToPlayer` and `unbindFromPlayer` register this activity with
 * the player and pass the player to `MainScreenBinder`, which binds video output to the main
 * surface only while both a player and a surface holder are present. Player events arrive through
 * `onEvent` and are turned into UI-thread work that rebuilds buttons, banners and subtitles, and
 * every button shares `mActionner` to send stream selection, speed and seeks back to the player.
 */
package com.braderel.playerlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * @details  MainPlayer class is the Image view holder
 * it contains all the button stuff and complex logic on the UI
 */
public class MainPlayer extends Activity implements SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener, VOGOWifiManager.PlayerStatus, Player.EventListener {

	/**
	 * Tag used by every `Log` call in this class.
	 */
	private static final String LOG_TAG = MainPlayer.class.getSimpleName();

	/**
	 * Threshold checked against `getConnectionLost_ms()` in `onResume`: a player disconnected
	 * longer than 5000 ms is stopped and restarted, not rejoined.
	 */
	private static final int A_VERY_LONG_TIME_MS = 5000; // in ms

	////////////////////////////////////////////////////////////////////////////////////////////////
	// PROPERTIES
	////////////////////////////////////////////////////////////////////////////////////////////////

	// Service
	private Player mPlayer;

	// Timer to poll our native layer and update the UI
	private Timer mUiUpdateTimer;
	/**
	 * Timer of the current `startAndWaitService` poll. `onPause` cancels it, and its identity lets
	 * a late tick tell whether it still belongs to the current wait.
	 */
	private Timer mCheckServiceRunning;

	// UI: constant interface
	private int g_iWidth                  = 854;
	/**
	 * Stream size in pixels: 854x480 until `updateStreamSize` copies the player's width and
	 * height. `GetVideoWidth` and `GetVideoHeight` return these values.
	 */
	private int g_iHeight                = 480;
	/**
	 * Flipped by each `autoFullScreen` call; while true the side bar and header bar are `GONE`.
	 */
	public boolean m_bFullScreen        = false;
	/**
	 * Height of a stream button surface, taken from `surfaceChanged` on a non-main holder. It
	 * stays 0 until one is laid out, and `isScrollViewScrollable` treats 0 as not scrollable.
	 */
	private int buttonHeight           = 0;

	// UI
    private float m_displayDPI           = 0;    // display dpi

	// UI: layouts
    private LinearLayout vignetteParent = null;
	/**
	 * Side bar and header bar are hidden together in full screen; `vignetteParent` is the column
	 * that holds the stream and file buttons.
	 */
	private LinearLayout sideBarLayout  = null;
	private RelativeLayout headerBarLayout = null;

	// UI: widgets
	public SeekBar m_seekbar = null;
	/**
	 * Shows the player's desync text and colour. It is visible only while the player has streams.
	 */
	private TextView m_syncLabel         = null;
	/**
	 * Main video surface; `surfaceChanged` and `surfaceDestroyed` compare holders against its
	 * holder to tell it from the button surfaces.
	 */
	private GStreamerSurfaceView mMainSurfaceView         = null;


	/**
	 * Path handed to `ToolKit.getDrawable` together with the default background resource when the
	 * main surface background is set up.
	 */
	private String mBackgroundImagePath = "";

	// partner colors and icons
	private int mPrimaryColor = ConfigApp.VOGO_BLUE;
	/**
	 * This and the text and icon fields below start null or default and are filled only by
	 * `readExtras`; their getters fall back to string or drawable resources while a field is null.
	 */
	private boolean mIsDefaultTextHidden = false;
	private String mNotConnectedText;
	private String mQuitQuestionText;
	private String mPlayerTitle;
	private String mDialogIconPath;
	private String mConnectingText;
	private String mNotificationIconPath;
	private String mBackgroundNotificationMessage;

	// Gstreamer surface list view
	private GStreamerSurfaceView.Actionner mActionner = new GStreamerSurfaceView.Actionner() {
		// Called by any button through the shared actionner when a stream is chosen.
		@Override
		public void setCurrentStream(int iStream_in) {
			// The previous stream is read before switching so the speed-reset rule below can
			// compare the two.
			int previousStream = mPlayer.getCurrentStream();
			mPlayer.setCurrentStream(iStream_in);
			// Marks the tapped stream's button as selected and clears the others. Reaching an
			// `ImageView` child returns from the whole method, skipping the speed, size and zoom
			// updates after the loop.
			for (int j = 0; j < vignetteParent.getChildCount(); j++) {
				if (vignetteParent.getChildAt(j) instanceof ImageView) {
					return;
				}

				GStreamerSurfaceView button = (GStreamerSurfaceView) vignetteParent.getChildAt(j);
				if (button != null) {
					// Selection follows stream id equality only.
					button.setSelected(button.getStreamID() == iStream_in);
				}
			}

			// Reset stream speed, unless streams are synced and another stream was selected
			if (!mPlayer.isSyncStreams() || previousStream == iStream_in) {
				// Example: with synced streams, moving from stream 2 to stream 3 keeps the current
				// speed, while re-selecting stream 2, or any switch without sync, sets speed 100.
				mPlayer.setSpeed(100);
			}

			// Copies the newly selected stream's dimensions into the fields and the surface, then
			// drops any zoom carried over from the previous stream.
			updateStreamSize();
            mMainSurfaceView.resetZoom();
		}

		@Override
		public void setSpeed(int iSpeed) {
			// Passed straight to the player; gestures on the surface views reach the player this
			// way.
			mPlayer.setSpeed(iSpeed);
		}

		@Override
		public void seek(int iMoveSeekMs, boolean accumulate) {
			// The offset in ms and the accumulate flag are forwarded unchanged to
			// `jumpToImageOffset`.
			mPlayer.jumpToImageOffset(iMoveSeekMs, accumulate);
		}

    };

	/**
	 * Last height reported for the main surface. `autoFullScreen` reuses it to snap the size
	 * again; 0 means no report has arrived yet.
	 */
	int m_lastSurfaceHeight = 0;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// ACCESSORS/INITIALIZATION
	////////////////////////////////////////////////////////////////////////////////////////////////

	public Player getPlayer() {
		// Null whenever the activity is not bound, for example between `onPause` and the next
		// successful attach.
		return mPlayer;
	}

	public int GetVideoWidth() {
		return g_iWidth;
	}

	public int GetVideoHeight() {
		return g_iHeight;
	}

	public float getDisplayDPI() {
		return  m_displayDPI;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// ANDROID LIFECYCLE MANAGEMENT
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle icicle) {
		// Lifecycle entry point; the CGU screen takes precedence over building the player UI.
		Log.d(LOG_TAG, "onCreate");
		super.onCreate(icicle);

		// When the CGU screen must be shown, this activity finishes without building the UI or
		// starting the UI timer.
		if (mustLaunchCgu()) {
			  launchCguAndFinish();
		} else {
			repostToRemoteIfNecessary();

			// Extras are read before `setupUI` because `setupUI` applies the background drawable
			// built from the path they set.
			readExtras(getIntent().getExtras());
			setupUI();

			// Timer ticks run off the main thread and cannot touch views, so each 200 ms tick
			// posts a fresh runnable to the main looper.
			final Handler handler = new Handler(Looper.getMainLooper());
			mUiUpdateTimer = new Timer();
			mUiUpdateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(buildUiUpdateRunnable());
				}
			}, 0, 200);
		}
	}

	@Override
	public void onDestroy() {
		// Only the UI polling timer is stopped here; the value `cleanAndPurge` returns replaces
		// the field.
		Log.d(LOG_TAG, "onDestroy");

		// Remove UI update timer
		mUiUpdateTimer = ToolKit.cleanAndPurge(mUiUpdateTimer);

		super.onDestroy();
	}

	@Override
	public void onStart() {
		Log.d(LOG_TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d(LOG_TAG, "onStop");
		super.onStop();

		// Leaving the screen with a running service either stops it, when the player has received
		// nothing or has no streams, or asks the service to schedule its background notification.
		if (PlayerService.getPlayerService() != null) {
            if (PlayerService.getPlayer() != null
                    && (!PlayerService.getPlayer().hasReceivedSomething() || !PlayerService.getPlayer().hasStreams())
                    ) {
                PlayerService.stop(this);
            } else {
                PlayerService.getPlayerService().scheduleNotification();
            }
		}
	}

	@Override
	public void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();

		// Three cases: a player disconnected for a long time is restarted, a live player is
		// rejoined, and no player means the service is started and waited for.
		if (PlayerService.getPlayer() != null) {
            // If we were long time disconnect, just close the service
            if (PlayerService.getPlayer().getConnectionLost_ms() > A_VERY_LONG_TIME_MS) {
                Log.d(LOG_TAG, "onResume : stop service after long disconnection");
                PlayerService.stop(this);

                // Polls every 200 ms until the stopped service no longer exposes a player, then
                // starts it again and cancels this local timer.
                final Timer checkServiceStopped = new Timer();
                checkServiceStopped.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (PlayerService.getPlayer() == null) {
                            startAndWaitService();
                            ToolKit.cleanAndPurge(checkServiceStopped);
                        }
                    }
                }, 0, 200);
            } else {
                // Otherwise, reconnect to the service
                onConnectedToPlayer();

                // Launch something to give a chance to the player to correctly reinit itself
                 new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Check that we a not immediately destroyed
                            if (mPlayer != null) {
                                // After the 500 ms delay the buttons are rebuilt and
                                // `jumpToImageOffset(-1, false)` is sent. `mPlayer` is null if
                                // `onPause` ran during the delay, and then both steps are skipped.
                                onConfigChangedEvent();
                                mPlayer.jumpToImageOffset(-1, false);
                            }
                        }
                   }, 500);
            }
		} else {
            // No player exists yet, so the UI is cleared and the service is started and polled.
            startAndWaitService();
		}
	}

	@Override
	public void onPause()  {
		Log.d(LOG_TAG, "onPause");

		// `goBackground` must come before `unbindFromPlayer`, because unbinding sets `mPlayer` to
		// null.
		if (mPlayer != null) {
			mPlayer.goBackground();
			unbindFromPlayer();
		}
		// A service still starting is waited for again by onResume.
		mCheckServiceRunning = ToolKit.cleanAndPurge(mCheckServiceRunning);

        super.onPause();
	}

	private void onConnectedToPlayer() {
        // Runs on the UI thread, from onResume or once startAndWaitService finds the player.
        if (PlayerService.getPlayer().hasGStreamerInitError()) {
            // A player that failed to initialise its pipeline is not shown: the service is stopped
            // and the activity finishes.
            closeServiceAndFinish();
        } else {
            // Binding first makes `mPlayer` non-null for the posted colour and banner work and for
            // `goForeground` below.
            bindToPlayer(PlayerService.getPlayer());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPlayer != null) {
                        // The null check covers an unbind that happens between posting and running
                        // this runnable.
                        setupUIColors();
                        updateBanner();
                    }
                }
            });
            mPlayer.goForeground();
        }
	}

	@Override
	public void onEvent(Player.EventType eventT, JSONObject metaData) {
		// Event handlers may run off the UI thread; each one below posts its view work through
		// `runOnUiThread`.
		Log.i(LOG_TAG, "onEvent " + eventT.toString());
		switch (eventT) {

			case ConfigChanged:
				onConfigChangedEvent();
				break;

			case ContentChanged:
				onContentChangedEvent();
				break;

			case SubtitlesReceived:
				try {
					// Reads text, colour, size and delay from the metadata. A missing key or null
					// metadata throws, and the exception is swallowed, so that subtitle is
					// dropped.
					onSubtitleReceived( metaData.getString("subtitlesText"
							           ), metaData.getInt("subtitlesColor"
							           ), metaData.getInt("subtitlesSize"
							           ), metaData.getInt("subtitlesDelay"
						               )
                    );
				} catch (Exception e) {}
				break;

			case PlayerTooOldButCompatible:
				onPlayerTooOldButCompatibleEvent();
				break;

			case MainPipelineStarted:
				onMainPipelineStartedEvent();
				break;

			default:
				// Any `EventType` without a case here throws `UnknownError`, so a new event type
				// needs its own case.
				throw new UnknownError("Missing switch case for Player.EventType " + eventT.toString());
		}
	}

	/**
	 * This activity is the holder callback for the main surface and for every stream button
	 * surface that `updateButtons` creates.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height_in) {
		Log.i(LOG_TAG, "surfaceChanged: surface height=" + height_in);
		if (holder == mMainSurfaceView.getHolder()) {

			// For the main surface the height is remembered, snapped to a multiple of 4 dp, and
			// the holder is handed to the binder so video can bind.
			m_lastSurfaceHeight = height_in;
			correctMainScreenSize(height_in);

			mMainScreenBinder.setSurfaceHolder(holder);
		}

		else if(height_in > 0) {
			// For a button surface, any report with a positive height sets the button height used
			// to decide whether the side bar shows its scroll indicator.
			buttonHeight = height_in;
			View arrowIndicator = findViewById(R.id.triange);
			arrowIndicator.setVisibility(isScrollViewScrollable() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(LOG_TAG, "surfaceCreated");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(LOG_TAG, "surfaceDestroyed");
		// Only losing the main surface unbinds video; button surfaces are ignored here.
		if (holder == mMainSurfaceView.getHolder())  {
			mMainScreenBinder.setSurfaceHolder(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventProcessed = false;

		// The first Back press after content has arrived shows a notice instead of leaving. The
		// `ConfigApp` flag is set first, so later presses take the default path.
		if (keyCode == KeyEvent.KEYCODE_BACK
            && mPlayer != null
            && mPlayer.hasReceivedSomething()
            && ! ConfigApp.m_hasShownBackgroundNotification
           )
        {
            // Something was received: show a confirmation dialog once before exiting
            ConfigApp.m_hasShownBackgroundNotification = true;

            // The dialog's OK button finishes the activity; the Back press itself is reported as
            // consumed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(getDialogIcon());
            builder.setTitle(getPlayerTitle());
            builder.setMessage(getBackgroundNotificationMessage() + "\n\n" + getString(R.string.stopServiceExplanation));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }});
            builder.show();

            eventProcessed = true;
        } else {
            eventProcessed = super.onKeyDown(keyCode, event);
        }

		return eventProcessed;
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is delegated to `DebugMenu` with the current player. `setupDebugTrick`
		// registers the logo for it only while statistics are displayed.
		DebugMenu.onCreateContextMenu(this, menu, v, menuInfo, mPlayer);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		DebugMenu.onContextItemSelected(item);
		// Every item is reported as handled after `DebugMenu` sees it.
		return true;
	}

	private boolean mustLaunchCgu() {
		// The CGU screen is due when CGU are enabled and no email is stored in the app's private
		// shared preferences.
		SharedPreferences sharedPref = getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
		String email =  sharedPref.getString("email", null);
		return ! areCguDisabled() && email == null;
	}

	private void repostToRemoteIfNecessary() {
		// If CGU are enabled and the user was not already POSTed successfully, send a POST again
		if (! areCguDisabled()) {
		  // A missing "datasuccess" entry means no earlier registration was confirmed, so the user
		  // parameters are posted again as JSON in the background.
		  SharedPreferences sharedPref = getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
		  String result =  sharedPref.getString("datasuccess", null);
		  if (result == null) {
			 Log.d(LOG_TAG, "Retry register user to remote");
			 ToolKit.postJSONAsync("https://events.stream-host.example/user",
					 new JSONObject(ToolKit.getUserParams(this)), this);
		  }
		}
	}

	private boolean areCguDisabled() {
		Bundle e = getIntent().getExtras();
		// CGU are disabled for a Japanese device locale, whatever the extras say, or when the
		// `CguHidden` extra is true.
		return Locale.getDefault().getLanguage().equals("ja") || (e != null && e.getBoolean("CguHidden", false));
	}

	private void launchCguAndFinish() {
		Log.d(LOG_TAG, "Show CGU");
		Intent myIntent = new Intent(this, CGUActivity.class);
		// All extras are copied so `CGUActivity` receives the same configuration. `NO_HISTORY`
		// keeps it off the back stack, and `finish` removes this activity.
		myIntent.putExtras(getIntent());
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(myIntent);

		finish();
	}

	/**
	 * This method setups every graphical components in the ui (DPI, engines, view holders, etc.)
	 */
	private void setupUI() {
		Log.d(LOG_TAG, "setupUI");

		// The layout must be inflated before any `findViewById` below.
		setContentView(R.layout.main);

		m_syncLabel = (TextView) findViewById(R.id.syncLabel);
		m_syncLabel.setVisibility(View.INVISIBLE);

		m_seekbar = (SeekBar) findViewById(R.id.seek1);
		// The seek bar starts full and hidden; `updateSeekbar` also keeps it full while live.
		m_seekbar.setProgress(m_seekbar.getMax());
		m_seekbar.setVisibility(View.INVISIBLE);
		m_seekbar.setOnSeekBarChangeListener(this);

		mMainSurfaceView = (GStreamerSurfaceView) findViewById(R.id.surface_video);

        // Index 0 identifies the main surface. Stream buttons pass their stream id and file
        // buttons pass `index + 100`.
        mMainSurfaceView.SetParent(this, 0);
		mMainSurfaceView.setActionner(mActionner);
        mMainSurfaceView.setBackgroundImageDrawable(getBackgroundDrawable());

		sideBarLayout = (LinearLayout) findViewById(R.id.SideBarID);
		headerBarLayout = (RelativeLayout) findViewById(R.id.HeaderAppID);
		vignetteParent = (LinearLayout) findViewById(R.id.VignetteParent);

		// Registering the callback lets `surfaceChanged` and `surfaceDestroyed` feed the main
		// holder to `MainScreenBinder`.
		mMainSurfaceView.getHolder().addCallback(this);

		setupDebugTrick();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		m_displayDPI = metrics.xdpi;
	}

	private void setupDebugTrick() {
        // For easter egg display statistics
        ImageView img = (ImageView)findViewById(R.id.imageVogo);
        img.setOnClickListener(
          new View.OnClickListener() {
              // Per-listener tap count and start time of the current 2-second window.
              private int m_iNbDebugTrick = 0;
              private long m_StartDebugTrickTime = 0;
              @Override
              public void onClick(View v) {
                  ++m_iNbDebugTrick;

                  // The first tap ever, and any tap more than 2000 ms after the window start,
                  // opens a new window with the count at 0. Example: one opening tap, then four
                  // more taps within 2 s, and the fourth toggles.
                  if (System.currentTimeMillis() - m_StartDebugTrickTime <= 2000)
                  {
                      if (m_iNbDebugTrick >= 4)
                      {
                          // Flips between 0 and 1, refreshes the overlay once, and attaches or
                          // detaches the context menu to match.
                          ConfigApp.m_bDisplayStatistics = (ConfigApp.m_bDisplayStatistics +1)%2;
                          updateStats();
                          if (ConfigApp.m_bDisplayStatistics == 0) {
                              unregisterForContextMenu(v);
                          }else{
                              registerForContextMenu(v);
                          }
                          m_StartDebugTrickTime = System.currentTimeMillis();
                          m_iNbDebugTrick = 0;

                      }
                  }
                  else
                  {
                      m_StartDebugTrickTime = System.currentTimeMillis();
                      m_iNbDebugTrick = 0;
                  }
              }
          }
        );
	}

	private Runnable buildUiUpdateRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				// Ticks that land while no player is bound do nothing.
				if (getPlayer() != null) {
					updateSeekbar();
					updateSyncLabel();

                    // Statistics are refreshed on every tick only while the overlay is on.
                    if (ConfigApp.m_bDisplayStatistics != 0){
                        updateStats();
                    }
				}
			}
		};
	}

	@Override
	public boolean isConnectedToVOGO() {
		// Both status answers are false while no player is bound.
		return mPlayer != null && mPlayer.isConnectedToVOGO();
	}

	@Override
	public boolean hasReceivedStreams() {
		return mPlayer != null && mPlayer.hasReceivedSomething();
	}

    /**
     * Pending permission callbacks keyed by request code; reusing a code replaces the earlier
     * handler.
     */
    private Map<Integer, VOGOWifiManager.PermissionHandler> mPermissionHandlers = new HashMap<>();

    @Override
    public void askPermission(VOGOWifiManager.PermissionHandler permissionHandler, final String permission, final Integer requestCode, final String permissionRationaleMsg, final String permissionRationaleTitle) {
        Log.i(LOG_TAG, "Asking for : " + permission);
        mPermissionHandlers.put(requestCode, permissionHandler);
        final Activity activity = this;

        // When the platform asks for a rationale, the request is issued only from the dialog's OK
        // button; dismissing the dialog issues no request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  new AlertDialog.Builder(activity)
                                          .setTitle(permissionRationaleTitle)
                                          .setMessage(permissionRationaleMsg)
                                          .setCancelable(true)
                                          .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int id) {
                                                  ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                                              }
                                          })
                                          .create()
                                          .show();
                              }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A request made by an earlier instance of this activity has no handler here.
        if (mPermissionHandlers.get(requestCode) == null) {
            return;
        }

        // An interrupted request delivers empty results: treat it as denied
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first result counts, and the handler is removed after one answer.
            mPermissionHandlers.get(requestCode).onGranted();
        } else {
            mPermissionHandlers.get(requestCode).onDenied();
        }
        mPermissionHandlers.remove(requestCode);
    }

	public void setupUIColors() {
		// The player's primary colour fills the button column and the logo background and tints
		// the seek bar progress; the thumb is tinted white.
		findViewById(R.id.VignetteParent).setBackgroundColor(getPlayer().getPrimaryColor());
		findViewById(R.id.imageVogo).setBackgroundColor(getPlayer().getPrimaryColor());

		// Tints the current state of the progress drawable, which is cast to `LayerDrawable`.
		LayerDrawable ld = (LayerDrawable) m_seekbar.getProgressDrawable().getCurrent();
		ld.setColorFilter(new PorterDuffColorFilter(getPlayer().getPrimaryColor(), PorterDuff.Mode.SRC_IN));

		m_seekbar.getThumb().setColorFilter(new PorterDuffColorFilter (Color.WHITE, PorterDuff.Mode.SRC_IN));

		findViewById(R.id.surface_video).invalidate();
	}

	public void openPDFWithName(int FileID){
		// `FileID` indexes the player's file list; the title is logged as a "live_count" event
		// after sanitising.
		VGFile afile = mPlayer.getFiles().get(FileID);
		if (afile != null) {
            mPlayer.addEventWithID(ToolKit.sanitizeString(afile.getTitle()), "live_count");
        }
		String fileName = afile.filename ;
		File newFile = new File(getFilesDir()+ File.separator, fileName);
		// The file in internal storage is shared through `FileProvider` under the package name
		// plus ".contentvogo".
		Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".contentvogo", newFile);

		// Playback speed is set to 0 before the external PDF viewer opens; the intent grants that
		// viewer read access to the URI.
		mPlayer.setSpeed(0);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(contentUri, "application/pdf");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	public void autoFullScreen() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each allowed call toggles full screen; nothing happens while unbound or when the
				// player forbids it.
				if (mPlayer != null && mPlayer.isFullScreenAllowed()) {
					m_bFullScreen = !m_bFullScreen;
					sideBarLayout.setVisibility(m_bFullScreen ? View.GONE : View.VISIBLE);
					headerBarLayout.setVisibility(m_bFullScreen ? View.GONE : View.VISIBLE);
					if (m_lastSurfaceHeight != 0) {
						// The surface height is snapped again with the last reported height, if
						// any.
						correctMainScreenSize(m_lastSurfaceHeight);
					}
				}
			}
		});
	}

	public boolean isScrollViewScrollable() {
		ScrollView scrollView = (ScrollView) findViewById(R.id.ScrollView);
		boolean isScrollable = false;

		// Example: 5 buttons of 200 px total 1000 px, which exceeds a 800 px scroll view, so the
		// indicator is shown.
		if (vignetteParent.getChildCount() > 0
                   && buttonHeight > 0
                   && buttonHeight * vignetteParent.getChildCount() > scrollView.getHeight()) {
		   isScrollable = true;
		}

		return isScrollable;
    }

	public void updateFilesButtons() {

		int i = 0;

		// Removes file buttons in place. The index advances only past kept views, because removing
		// shifts the next child into the same slot.
		while(i < vignetteParent.getChildCount())
		{
			GStreamerSurfaceView button = (GStreamerSurfaceView) vignetteParent.getChildAt(i);
			// File buttons use ids from 100 up; stream buttons use `stream id + 10`.
			if(button.getId() >= 100)
			{
				vignetteParent.removeViewAt(i);
			}
			else
			{
				++i;
			}
		}

		// Example: file index 2 gets id and parent index 102. Files missing from internal storage
		// are skipped without reusing their numbers.
		for (i = 0; i < mPlayer.getFiles().size(); i++) {

			VGFile currentfile = mPlayer.getFiles().get(i);

			// Display only if file exists
			if (! ToolKit.fileExistAtPath(getFilesDir().getAbsolutePath() + "/" + currentfile.getFilename()))
				continue;

			GStreamerSurfaceView button = new GStreamerSurfaceView(getApplicationContext());
			button.setBackgroundColor(mPlayer.getSecondaryColor());

			button.setId(i + 100);
			button.SetParent(this, i + 100);
			button.setActionner(mActionner);


			// Fixed 200 px height, full width, 1 px margins.
			LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 200);
			button.setLayoutParams(bparams);

			bparams.setMargins(1, 1, 1, 1);

			vignetteParent.addView(button);
			if (currentfile != null) {
				button.setButtonTitle(currentfile.title);
                button.setVisibility(View.VISIBLE);
                    button.invalidate();
			}
        }
	}

	public void recordButtonDidClick() {
		mPlayer.toggleRecord();
	}

	/**
	 * View updates are posted to the UI thread and skipped if the player is unbound by the time
	 * they run.
	 */
	public void updateBanner() {
		Log.i(LOG_TAG, "new content updating banners");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mPlayer != null) {
					ImageView logo_partner1 = (ImageView) findViewById(R.id.logo_partner1);
					// Partner, event and main logos come straight from the player's drawables; the
					// file buttons are rebuilt between them.
					logo_partner1.setImageDrawable(mPlayer.getPartner1Drawable());

					ImageView logo_partner2 = (ImageView) findViewById(R.id.logo_partner2);
					logo_partner2.setImageDrawable(mPlayer.getPartner2Drawable());

					ImageView logo_partner3 = (ImageView) findViewById(R.id.logo_partner3);
					logo_partner3.setImageDrawable(mPlayer.getPartner3Drawable());

					ImageView logo_partner4 = (ImageView) findViewById(R.id.logo_partner4);
					logo_partner4.setImageDrawable(mPlayer.getPartner4Drawable());

					ImageView logo_event = (ImageView) findViewById(R.id.logo_evenement);
					logo_event.setImageDrawable(mPlayer.getEventDrawable());

					updateFilesButtons();

					ImageView mainLogoImageView = (ImageView) findViewById(R.id.mainLogo);
					mainLogoImageView.setImageDrawable(mPlayer.getMainLogoDrawable());

				}
			}
		});
	}

	private void bindToPlayer(Player player) {
		// The binder gets the player before anything else, so video binds at once if the main
		// surface already exists.
		mPlayer = player;
		mMainScreenBinder.setPlayer(mPlayer);
		mPlayer.addEventListener(this);
		mPlayer.setActivity(this);
        mPlayer.setPlayerStatusInferface(this);
	}

	private void unbindFromPlayer() {
		// Reverses `bindToPlayer`. The binder is cleared while its player is still set, so it can
		// unbind the surface.
		mPlayer.setPlayerStatusInferface(null);
		mPlayer.setActivity(null);
		mPlayer.removeEventListener(this);
		mMainScreenBinder.setPlayer(null);
		mPlayer = null;
	}

	private void setMessage(String message)  {

	}

	public void updateSyncLabel() {
		// Called from the UI timer only while a player is bound.
		m_syncLabel.setText(getPlayer().getDesyncLabel());
		m_syncLabel.setTextColor(getPlayer().getDesyncLabelColor());
	}


    public void updateStats() {

       // Builds an empty string when statistics are off or no player is bound; otherwise it asks
       // the player using the four `ConfigApp` display options.
       String debugString = (ConfigApp.m_bDisplayStatistics != 0 && mPlayer != null) ? mPlayer.getDebugString(ConfigApp.m_displayStatisticsOptions[0], ConfigApp.m_displayStatisticsOptions[1], ConfigApp.m_displayStatisticsOptions[2],ConfigApp.m_displayStatisticsOptions[3]) : "";
       mMainSurfaceView.SetDebugString(debugString);

	   // The redraw is posted to the view's queue so it runs on the UI thread, whatever thread
	   // called this method.
	   mMainSurfaceView.post(new Runnable() {
		    @Override
		    public void run() {
			   mMainSurfaceView.invalidate();
		    }
	   });
    }

	/**
	 * Pending hide action for the subtitle currently shown.
	 */
	private Runnable mHideSubtitle;

	public void onSubtitleReceived(final String subtext, final int color, final int size, final int delay)
	{
		Log.i(LOG_TAG, "received sub" + subtext + " col "+color + " size "+size + " delay "+delay);
		// The colour is converted with `ToolKit.WindowToAndroidColor` before use.
		final int fcolor = ToolKit.WindowToAndroidColor(color);
		final TextView ftv = (TextView) findViewById(R.id.subtitle);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ftv.setVisibility(View.VISIBLE);
				ftv.setText(subtext);
				ftv.setTextColor(fcolor);
				// Example: a size of 12 is shown at 20 sp.
				ftv.setTextSize(size+8);
			}
		});

		// A newer subtitle cancels the hiding of the one it replaces.
		ftv.removeCallbacks(mHideSubtitle);
		// A replaced subtitle's hide action is removed first, so only the latest one is pending.
		mHideSubtitle = new Runnable() {
			@Override
			public void run() {
				ftv.setVisibility(View.GONE);
			}
		};
		// The delay is in seconds; a delay of 3 hides the text after 3000 ms.
		ftv.postDelayed(mHideSubtitle, delay * 1000);
	}

	protected void correctMainScreenSize(int height_in) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.i(LOG_TAG, "DisplayMetrics : " + metrics.toString());

		// Example at density 2.0: 1081 px gives round(540.5) = 541 dp, snapped down to 540 dp,
		// which is 1080 px.
		int heightDp = Math.round(height_in / metrics.density);
		int newHeightDp = (heightDp / 4) * 4;
		int newHeightPx = Math.round(newHeightDp * metrics.density);

		ViewGroup.LayoutParams params = mMainSurfaceView.getLayoutParams();
		// The snapped height is written back to the layout params, so the surface is resized to
		// it.
		params.height = newHeightPx;
		mMainSurfaceView.setLayoutParams(params);

		if (newHeightPx != height_in) {
			Log.i(LOG_TAG, " surface height corrected to be multiple of 4dp : set to " + newHeightPx + " / " + newHeightDp + "dp");
		}
	}

	public void updateStreamSize() {
		// Copies the player's current stream size into the fields and the surface's media size.
		g_iWidth = mPlayer.getWidth();
		g_iHeight = mPlayer.getHeight();
		mMainSurfaceView.media_width = g_iWidth;
		mMainSurfaceView.media_height = g_iHeight;
	}

	public void updateSeekbar() {

		int desync_ms = mPlayer.getLiveDesync();
		int totalDuration_ms = mPlayer.getTotalDuration();

		if (!mPlayer.isLive() && totalDuration_ms != 0) {
			// Example: max 1000, desync 15000 ms, duration 60000 ms gives 1000 - 250 = 750.
			int newValue = m_seekbar.getMax() - m_seekbar.getMax() * desync_ms / totalDuration_ms;
			m_seekbar.setProgress(newValue);
		} else {
            // Live content, or a duration of 0, shows the bar full and also avoids dividing by
            // zero.
            m_seekbar.setProgress(m_seekbar.getMax());
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; progress set by `updateSeekbar` is ignored.
		if (fromUser) {

			int desync = mPlayer.getLiveDesync();
			int totalDuration = mPlayer.getTotalDuration();

			// Example: max 1000, progress 750, duration 60000 gives an offset of 15000 ms; a
			// desync of 5000 then sends -10000 with accumulate true.
			double newOffset = Math.abs( (seekBar.getMax() - progress) * totalDuration / seekBar.getMax());
			int newRealOffset = (int) Math.round(Math.abs(desync) - newOffset);

			mPlayer.jumpToImageOffset(newRealOffset, true);
		}
	}

	/**
		 * Notification that the user has started a touch gesture. Clients may want to use this to disable auto-hiding of the controller.
		 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Pauses the auto-hide countdown and fades the button bar from 255 to 0 alpha over 300 ms
		// while dragging.
		mMainSurfaceView.stopCountDown();
        mMainSurfaceView.startScrolling();
		runOnUiThread(mMainSurfaceView.buildAlphaAnimationRunnable(300, 255, 0, true, false, mMainSurfaceView.UPDATE_BUTTON_BAR));
	}

	/**
	 * Notification that the user has finished a touch gesture. Clients may want to use this to re-enable auto-hiding of the controller.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Logs a "replay_count" event for the current live id, then restarts the auto-hide
		// countdown at 5.
		mPlayer.addEventWithID(getPlayer().getCurrentLiveID(), "replay_count");
        mMainSurfaceView.startCountDown(5);
        mMainSurfaceView.stopScrolling();
	}

	public Surface getSurface() {
		return mMainSurfaceView.getHolder().getSurface();
	}

	public void updateButtons() {
		// The primary colours are reapplied before the button column is rebuilt from scratch.
		setupUIColors();

        //removing all buttons

		if (vignetteParent.getChildCount() > 0) {
		    Log.i(LOG_TAG, "removing childs :" + vignetteParent.getChildCount());
            vignetteParent.removeAllViews();
        }

        // Stream keys are parsed as integers to find the highest id; a non-numeric key throws
        // `NumberFormatException`.
        int streamMax = -1;
        for(String streamId : mPlayer.getStreams().keySet()) {
            streamMax = Math.max(streamMax, Integer.parseInt(streamId));
        }

		// Example: keys "1" and "3" create buttons with ids 11 and 13; id 2 is skipped.
		for (int i = 1; i <= streamMax; i++) {

			Stream currentstream = getPlayer().getStreams().get(Integer.toString(i));
			if(currentstream != null) {

                final GStreamerSurfaceView button = new GStreamerSurfaceView(getApplicationContext());
                button.setBackgroundColor(getPlayer().getSecondaryColor());

                button.setId(i + 10);
                button.SetParent(this, i);
                button.setActionner(mActionner);
                // The button's holder reports to `surfaceChanged`, which records `buttonHeight`
                // from it.
                button.getHolder().addCallback(this);

                LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200);
                button.setLayoutParams(bparams);

                bparams.setMargins(1, 1, 1, 1);

                vignetteParent.addView(button);
                button.setButtonTitle(currentstream.title);
                button.setVisibility(View.VISIBLE);
                button.setSelected(currentstream.idStream == getPlayer().getCurrentStream());
                button.invalidate();

            }
		}
		// The file buttons were removed with the others: add back those whose file is present.
		updateFilesButtons();

		// The desync label is shown only when the player has streams.
		m_syncLabel.setVisibility(getPlayer().hasStreams() ? View.VISIBLE : View.INVISIBLE);

	}

	void onConfigChangedEvent() {
		// Posted to the UI thread; skipped if the player is unbound before it runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mPlayer != null) {
					updateButtons();
				}
			}
		});
	}

	void onPlayerTooOldButCompatibleEvent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows a long toast, posted to the UI thread because events may arrive on another
				// thread.
				Toast.makeText(MainPlayer.this, getString(R.string.PlayerTooOldButCompatible), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void onContentChangedEvent() {
		updateBanner();
	}

	public void onMainPipelineStartedEvent() {
		// Start fade in animation on surface after 1 second, and start the countdown now
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(mMainSurfaceView.buildAlphaAnimationRunnable(1000, 0, 255, true, true, mMainSurfaceView.UPDATE_ALL));
			}
		}, 1000);

		// The countdown starts at once, and the surface is bound directly without going through
		// `MainScreenBinder`'s state.
		mMainSurfaceView.startCountDown(8);
		mPlayer.bindSurface(getSurface(), 0);
	}

	private void cleanupUiIfNecessary() {
		// Called before starting the service: removes every button and shows the background image
		// until content arrives.
		if (vignetteParent.getChildCount() > 0) {
		    Log.i(LOG_TAG, "removing childs :" + vignetteParent.getChildCount());
			vignetteParent.removeAllViews();
		}

		mMainSurfaceView.setBackgroundImageVisibility(true);
	}

	/**
	 * Binds the player's output to the main surface once both a player and a holder are known, and
	 * unbinds when either goes away. `mBound` prevents binding twice.
	 */
	private class MainScreenBinder {
		private Player mPlayer;
		private SurfaceHolder mHolder;
		private boolean mBound = false;

		public MainScreenBinder() {
		}

		public void setPlayer(Player player) {
			// Unbinding is chosen only when a non-null player is being cleared. The old `mPlayer`
			// is still set during `tryUnbind` because the field is updated afterwards.
			boolean doUnbind = (player == null) && (mPlayer != null);
			if (doUnbind) {
				tryUnbind(player, mHolder);
			} else {
				tryBind(player, mHolder);
			}
			mPlayer = player;
		}

		public void setSurfaceHolder(SurfaceHolder holder) {
			// Same rule for the holder: clearing a known holder unbinds, and any other change
			// tries to bind.
			boolean doUnbind = (holder == null) && (mHolder != null);
			if (doUnbind) {
				tryUnbind(mPlayer, holder);
			} else {
				tryBind(mPlayer, holder);
			}
			mHolder = holder;
		}

		private void tryBind(Player player, SurfaceHolder holder) {
			// Binding needs both objects and no existing binding.
			if (player != null && holder != null && ! mBound) {
				mBound = true;
				player.bindSurface(holder.getSurface(), 0);
			}
		}

		private void tryUnbind(Player player, SurfaceHolder holder) {
			// Unbinds through the stored player, since the incoming player is null when
			// `setPlayer(null)` triggers it.
			if (mPlayer != null && (player == null || holder == null) && mBound) {
				mBound = false;
				mPlayer.unbindSurface(null, 0);
			}
		}
	}
	/**
	 * Created with the activity, so `bindToPlayer` and the surface callbacks always find it.
	 */
	private MainScreenBinder mMainScreenBinder = new MainScreenBinder();


    private Drawable getBackgroundDrawable() {
        // `ToolKit.getDrawable` receives the stored path together with `R.drawable.background`.
        return ToolKit.getDrawable(this, R.drawable.background, mBackgroundImagePath);
    }

    private void setBackgroundDrawable(String drawablePath) {
        mBackgroundImagePath = drawablePath;
    }

	public int getPrimaryColor() {
		// The bound player's colour wins; the extra or the class default applies only while
		// unbound.
		return mPlayer != null ? mPlayer.getPrimaryColor() : mPrimaryColor;
	}

	public void setPrimaryColor(int rgbcolor) {
		mPrimaryColor = rgbcolor;
	}

	public int getDialogIcon() {
		// Resolves the configured icon path to a resource id, with a built-in drawable as the
		// fallback.
		return ToolKit.getResourceIdFromPath(this, mDialogIconPath, R.drawable.vogo);
	}

	public void setDialogIcon(String iconPath) {
		mDialogIconPath = iconPath;
	}

    public void setPlayerTitle(String playerTitle) {
        mPlayerTitle = playerTitle;
    }

    public String getPlayerTitle() {
        // The null-fallback getters below all follow this pattern: the extra's text if one was
        // given, otherwise a string resource.
        return mPlayerTitle != null ? mPlayerTitle : getString(R.string.app_name);
    }

	public void setConnectingText(String connectingText) {
		mConnectingText = connectingText;
	}

	public String getConnectingText() {
		return mConnectingText != null ? mConnectingText : getString(R.string.Connecting);
	}

	public boolean isDefaultTextHidden() {
		return mIsDefaultTextHidden;
	}

	public void setDefaultTextHidden(boolean isDefaultTextHidden) {
		mIsDefaultTextHidden = isDefaultTextHidden;
	}

    public String getNotConnectedText() {
        // The default joins two resource strings with a newline.
        return mNotConnectedText != null ? mNotConnectedText : getString(R.string.join1) + "\n" + getString(R.string.join2);
    }

    public void setNotConnectedText(String notConnectedText) {
        mNotConnectedText = notConnectedText;
    }

	private int getNotificationIcon() {
		// Like the dialog icon, falls back to a built-in drawable.
		return ToolKit.getResourceIdFromPath(this, mNotificationIconPath, R.drawable.vogo_logo_reducted_all_white);
	}

	private void setNotificationIcon(String iconPath) {
		mNotificationIconPath = iconPath;
	}

	private String getBackgroundNotificationMessage() {
		return mBackgroundNotificationMessage != null ? mBackgroundNotificationMessage : getString(R.string.backgroundNotificationMessage);
	}

	private void setBackgroundNotificationMessage(String msg) {
		mBackgroundNotificationMessage = msg;
	}

    public String getQuitText() {
        return mQuitQuestionText != null ? mQuitQuestionText : getString(R.string.quit_app);
    }

    public void setQuitText(String quitText) {
        mQuitQuestionText = quitText;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
	// INTENT MANAGEMENT
	////////////////////////////////////////////////////////////////////////////////////////////////

	private void readExtras(Bundle extras) {
		// Each setting is applied only when its key is present, so absent keys keep the defaults
		// and resource fallbacks.
		if (extras != null) {
			if (extras.containsKey("background")) {
				setBackgroundDrawable(extras.getString("background"));
			}
			if (extras.containsKey("primaryColor")) {
				// 0 is used only when the key is present but not readable as an int.
				setPrimaryColor(extras.getInt("primaryColor", 0));
			}

			if (extras.containsKey("defaultTextHidden")) {
				setDefaultTextHidden(extras.getBoolean("defaultTextHidden", false));
			}

			if (extras.containsKey("defaultText")) {
				setNotConnectedText(extras.getString("defaultText"));
			}

			if (extras.containsKey("quitText")) {
				setQuitText(extras.getString("quitText"));
			}

			if (extras.containsKey("connectingText")) {
				setConnectingText(extras.getString("connectingText"));
			}

            if (extras.containsKey("playerTitle")) {
                setPlayerTitle(extras.getString("playerTitle"));
            }

			if (extras.containsKey("dialogIcon")) {
				setDialogIcon(extras.getString("dialogIcon"));
			}

			if (extras.containsKey("backgroundNotificationIcon")) {
				setNotificationIcon(extras.getString("backgroundNotificationIcon"));
			}

			if (extras.containsKey("backgroundNotificationMessage")) {
				setBackgroundNotificationMessage(extras.getString("backgroundNotificationMessage"));
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// SERVICE
	////////////////////////////////////////////////////////////////////////////////////////////////

	private void closeServiceAndFinish() {
        // Stops the service before finishing, so no background player remains.
        PlayerService.stop(this);
        finish();
	}

	private void startAndWaitService() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
					// The UI cleanup is posted to the UI thread, since this method is also reached
					// from a timer thread in `onResume`.
					cleanupUiIfNecessary();
			}
		});

		// The service is started with this activity's intent, so it receives the same extras.
		PlayerService.start(this, getIntent());

		final Timer checkServiceRunning = mCheckServiceRunning = new Timer();
		// Polls every 200 ms until the service exposes a player. onConnectedToPlayer then runs on
		// the UI thread unless onPause cancelled this timer, and the timer cancels itself.
		checkServiceRunning.schedule(new TimerTask() {
			@Override
			public void run() {
                if (PlayerService.getPlayer() != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mCheckServiceRunning == checkServiceRunning) onConnectedToPlayer();
						}
					});
					// Cancels the timer after the first tick that finds a player, so
					// `onConnectedToPlayer` is posted at most once per wait.
					ToolKit.cleanAndPurge(checkServiceRunning);
                }
			}
		}, 0, 200);
	}

}
