/*
 * Wraps a native video player behind a Java facade: it starts GStreamer and the native layer,
 * polls the native side for config and content changes, and raises events to registered listeners.
 * start() runs native global init and schedules a 200 ms Timer task; each tick parses any new
 * config JSON, which creates, updates or finalizes native stream pipelines keyed by stream id. The
 * Wi-Fi manager is built only once a status interface, an Activity and GStreamer init are all
 * present, and its first connected network starts content and config fetching. stop() tears this
 * down in reverse and swaps the native interface for a JNIFake. Playback state (speed, zoom,
 * current stream, recording) is mirrored in fields and forwarded to the native interface on each
 * change.
 */
package com.braderel.playerlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.freedesktop.gstreamer.GStreamer;
import org.json.JSONArray;
import org.json.JSONObject;

public class Player implements JNILoader.CallBackInterface{
	
	private static final String LOG_TAG = Player.class.getSimpleName();
	public static final int MAX_VIDEO_STREAMS = 2;
	private Context mContext;
	private Activity mActivity;
	private Bundle mExtras;
	private String mOtherPreferredSsid;
	/**
	 * Set through setPlayerStatusInferface; one of the three preconditions for building the Wi-Fi
	 * manager.
	 */
	private	VOGOWifiManager.PlayerStatus mPlayerStatusInterface;
	private VOGOWifiManager mWifiManager;
	/**
	 * Copy-on-write, so listeners can be added or removed while triggerEvent iterates from the
	 * Timer thread.
	 */
	private Set<EventListener> mEventListeners = new CopyOnWriteArraySet<EventListener>();
	
	private boolean mIsGStreamerInitialized = false;
	/**
	 * Native interface; a JNILoader from the constructor until stop() replaces it with a JNIFake.
	 */
	private JNIInterface jni;
 
	private boolean mHasGStreamerInitError = false;

	/**
	 * Per-live counters built by addEventWithID, shaped as {liveId: {key: count}}, and sent as
	 * "event_count" in stats.
	 */
	private JSONObject mUserActionJSON = null;

	private ArrayList<VGFile> mFiles;
	/**
	 * Streams keyed by the decimal string of their id, for example "2"; configDidChanged keeps it
	 * in step with native pipelines.
	 */
	private Map<String, Stream> mStreams;
	private String mCurrentLiveID;
	/**
	 * Maps access point MAC addresses to names from the config, so roaming messages show names;
	 * entries are added or overwritten, not cleared between configs.
	 */
	private Map<String, String> mAPs;
	private VOGOWifiManager.Info mWifiInfo = new VOGOWifiManager.Info();
	private int mTimestamp;
	
	
	
	/**
	 * Only sets defaults; no native playback starts until start() and the Wi-Fi startup path run.
	 * The JNI loader is created first and receives this object for callbacks.
	 */
	public Player(Context applicationContext) {
		jni = loadJNI();
		m_iCumulatedOffset_ms = 0;
		
		mUserActionJSON = null;
		mLastJSONString = null;
		mLastJSONTime = 0;
		mAPs = new HashMap<String, String>();
		mStreams = new HashMap<String, Stream>();
		mFiles = new ArrayList<VGFile>();

		// Stream 1 is the default selection until setCurrentStream or a config that lacks it
		// changes it.
		mCurrentStream = 1;
		mScaleFactor = 1;
		mNonScrollSpeed = 100;
		mIsScrolling = false;
		mSpeed	= 100;
		mConfigListenerTimer = null;
		mCanRecord = false;
		mIsRecording = false;
		mCanReplayGlobal = false;
		mIsFullScreenAllowed = false;
		mCanReplayCurrent = true;
		mAreStreamsSynchronized = false;
		mEventTitle = "";
				
		mServerIP = "172.16.253.1";		
		mPlace = "";
		mEventImagePath = "";
		mPartner1ImagePath = "";
		mPartner2ImagePath = "";
		mPartner3ImagePath = "";
		mPartner4ImagePath = "";
		mMainLogoImagePath = "";
		mPrimaryColor = ConfigApp.VOGO_BLUE;
		mSecondaryColor = Color.WHITE; // default, may be overriden
		
		mRemoteURL = null;

		mContext = applicationContext;
	}

	/**
	 * Each of the three setters retries tryStartWifiManager, so they may be called in any order.
	 */
	public void setPlayerStatusInferface(VOGOWifiManager.PlayerStatus playerStatusInterface) {
		mPlayerStatusInterface = playerStatusInterface;
		tryStartWifiManager();
	}
	
	public void setActivity(Activity activity) {
		mActivity = activity;
		tryStartWifiManager();
	}
	
	private void setGStreamerInitialized(boolean isGStreamerInitialized) {
		this.mIsGStreamerInitialized = isGStreamerInitialized;
		tryStartWifiManager();
	}
	
	private JNIInterface getJNI() {
		return jni;
	}
	
	// Wifi manager should be alive only if we have Activity set & GStreamer init.
	private void tryStartWifiManager() {
		// Both branches need all three conditions; until then the call does nothing and a later
		// setter retries.
		if (mPlayerStatusInterface != null && mActivity != null && mIsGStreamerInitialized) {
			if (mWifiManager == null) {
				mWifiManager = new VOGOWifiManager(new VOGOWifiManager.EventHandler() {
					// video startup is done only once, on the first connected wifi
					boolean mStartupIsDone = false;
					@Override
					public void onWifiFound() {
						Log.i(LOG_TAG, String.format("onWifiFound: connected=%b", mWifiManager.isConnected()));
						if (mStartupIsDone == false && mWifiManager.isConnected()) {
							mStartupIsDone = true;
							videoStartup();
						}	
					}
				}, mPlayerStatusInterface, mContext, new VOGOWifiManager.Logger() {
					@Override
					public void log(String msg) {
						showTemporaryDebugMsg(msg);
					}}, mActivity);
				// The preferred SSID is read only here, when the manager is built, so readExtras
				// must run before the last precondition arrives.
				mWifiManager.setOtherPreferredSSID(mOtherPreferredSsid);
				mWifiManager.start();
			}
			else {
				// Once the manager exists, a later setActivity only hands it the new Activity
				// instead of building a second one.
				mWifiManager.setActivity(mActivity);
			}
		}
	}
	
	/**
	 * Any earlier config timer is cancelled first, so calling start twice does not leave two
	 * polling tasks.
	 */
	public void start() {
		Log.d(LOG_TAG, "PlayerService - start");
		ConfigApp.nbScan=0;
		mConfigListenerTimer = ToolKit.cleanAndPurge(mConfigListenerTimer);
		
		try {
			GStreamer.init(mContext);
		} catch (Exception e) { // FIXME : useless try/catch ?
			Log.e(LOG_TAG, "GStreamer Init Exception");
			// On failure the flag is set and neither native init nor the polling timer starts;
			// callers check hasGStreamerInitError.
			mHasGStreamerInitError = true;	
			return;
		}		
		jni.nativeGlobalInit(	);
		// Must follow nativeGlobalInit, since this may build the Wi-Fi manager, which can start
		// content and config init.
		setGStreamerInitialized(true);
		int refreshFrequency = 5; // FIXME (could be 1..10) !!!!;

		//complete config
		mConfigListenerTimer = new Timer();	
		// First tick runs at once, then every 200 ms; with refreshFrequency 5 that is 5 ticks per
		// second.
		mConfigListenerTimer.schedule(buildConfigListenerTask(refreshFrequency), 0, 200); // FIXME 0ms
	}
	
	/**
	 * The timer is cancelled first so its task stops calling native methods while they are
	 * finalized below. The quit stats are sent before native cleanup, since building them reads
	 * native stats.
	 */
	public void stop() {
		Log.d(LOG_TAG, "PlayerService - stop");
		mConfigListenerTimer = ToolKit.cleanAndPurge(mConfigListenerTimer);
		sendStats(true); // leaving stats

		if (mWifiManager  != null) {
			mWifiManager.stop();
		}
		jni.nativeConfigFinalize();
		jni.nativeContentFinalize();
		// Finalizes every known stream and then pipeline 0 before the global native clean.
		releaseAllSurfaces();
		jni.nativeGlobalClean();
		// After this, jni points to a JNIFake, so later method calls on this Player go to that
		// object rather than the native library.
		unloadJNI();

		// Resets the static ConfigApp values, including those a config may have set, so a later
		// start begins from these defaults.
		ConfigApp.m_bDisplayStatistics=0;
		ConfigApp.nbScan=0;
		ConfigApp.withSoftwareRoaming=false;
		ConfigApp.roamingThreshold=10;
		ConfigApp.roamingMinLevel=-70;
		ConfigApp.currentRSSI=0;
	}

	public void addEventListener(EventListener eventListener) {
		mEventListeners.add(eventListener);
	}
	public void clearEventListeners() {
		mEventListeners.clear();
	}
	public void removeEventListener(EventListener eventListener) {
		mEventListeners.remove(eventListener);
	}
	private void triggerEvent(EventType eventType, JSONObject arg) {
		// Listeners run on the caller's thread, which for config, content and stats events is the
		// Timer thread. The set is copied on write, so listeners added or removed meanwhile, from
		// any thread, do not break this iteration.
		for (EventListener eventListener : mEventListeners) {
			eventListener.onEvent(eventType, arg);
		}
	}
	private void triggerEvent(EventType eventType) {
		triggerEvent(eventType, null);
	}


	public boolean hasGStreamerInitError() {
		return mHasGStreamerInitError;
	}

	/**
	 * Each call builds a fresh task, so loopCount and the once-only toast flag restart at 0 with
	 * every start().
	 */
	private TimerTask buildConfigListenerTask(final int refreshFrequency) {
		return new TimerTask() {
			private boolean hasShownToastOnce = false;
			private int loopCount = 0;
			public void run() {
				// Null means no new config since the last poll; content and stats work below still
				// runs on every tick.
				String json = jni.nativeGetConfigState();
				if (json != null) {
					Log.i(LOG_TAG, "json received: " + json);
					
	            	// If it's too old, then we don't parse it
	            	if (!jni.nativeIsPlayerTooOld()) { 
	            		// parse json and send event to activity
	                	configDidChanged(json);
	            	}

	            	if (jni.nativeIsPlayerOldButCompatible()) {
	            		// Show toast to encourage user to upgrade (only once)
	            		if (hasShownToastOnce == false) {
	            			hasShownToastOnce = true;
	            			triggerEvent(EventType.PlayerTooOldButCompatible);
	            		}
	            	}
	            	
	            }
            	// Polled each tick; subtitles come back through the onSubtitleReceived callback
            	// rather than a return value.
            	jni.nativeGetSubtitleState();
            	boolean contentChanged = jni.nativeGetContentState();
            	
            	if (contentChanged) {
            		triggerEvent(EventType.ContentChanged);
            	}
            	
            	// With refreshFrequency 5 and a 200 ms period this fires on ticks 0, 5, 10, and so
            	// on, once a second.
            	if (loopCount % (refreshFrequency * 1) == 0) { 
            		if (ConfigApp.m_bDisplayStatistics > 0) {
	            		// 1 fois/s
	            		updateSessionInfo();
	            	}
            	}
            	// Fires on tick 0 and then every 300 ticks, that is every 60 seconds.
            	if (loopCount % (refreshFrequency * 60) == 0) { 
            		sendStats(false); // live stats
	    		}
	    		// One extra send at tick 25, about 5 seconds after start.
	    		if (loopCount == (refreshFrequency * 5)) { 
	    			sendStats(false); // initial stats shortly after start
	    		}
            	++loopCount;
			}
   
		};
	}
	
	/**
	 * True once any config has parsed as JSON; it is never reset to null in this class.
	 */
	public boolean isConnectedToVOGO() {
		return mLastJSONString != null;
	}
	
	/**
	 * The Bundle is cloned so later changes by the caller do not alter getExtras. A config
	 * received later may override the colors and logos set here.
	 */
	public void readExtras(Bundle extras) {
		if (extras != null) {
			mExtras = (Bundle) extras.clone();
			if (extras.containsKey("primaryColor"))		setPrimaryColor(extras.getInt("primaryColor", 0));
			if (extras.containsKey("sponsor1"))			setPartner1Drawable(extras.getString("sponsor1"));
			if (extras.containsKey("sponsor2"))			setPartner2Drawable(extras.getString("sponsor2"));
			if (extras.containsKey("sponsor3"))			setPartner3Drawable(extras.getString("sponsor3"));
			if (extras.containsKey("sponsor4"))			setPartner4Drawable(extras.getString("sponsor4"));
			if (extras.containsKey("mainLogo"))			setMainLogoDrawable(extras.getString("mainLogo"));
			if (extras.containsKey("sponsor5"))			setEventLogoDrawable(extras.getString("sponsor5"));
			if (extras.containsKey("preferredSSID"))	setOtherPreferredSSID(extras.getString("preferredSSID"));
			if (extras.containsKey("remoteUrl")) {
				// Must be set before videoStartup runs, because only then is nativeRemoteInit
				// called with it.
				mRemoteURL = extras.getString("remoteUrl");
			}
		}
	}
	
	public Bundle getExtras() {
		return mExtras;
	}

	private void setOtherPreferredSSID(String otherPreferredSsidParam) {
		mOtherPreferredSsid = otherPreferredSsidParam;
	}
	
	/**
	 * Flips mIsRecording before the native call. The file name uses epoch seconds, so two starts
	 * in the same second target the same path.
	 */
	public void toggleRecord() 
	{
		if (mIsRecording) {
			mIsRecording=false;
			jni.nativeRecordFinalize();
		}
		else {
			long ts = System.currentTimeMillis()/1000;
			String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString() + "/vogo-"+ts+".mp4";
			Log.d(LOG_TAG,"recording to path "+path);
			mIsRecording=true;
			jni.nativeRecordInit(path);
		}
	}
	
	public boolean isRecording () {
		return mIsRecording;
	}
	public boolean canRecord() {
		return mCanRecord;
	}

	/**
	 * A positive FEC session count means native content already runs, so only the current stream
	 * and normal speed are restored; otherwise content, config and the optional remote are set up.
	 * Returns true in both branches.
	 */
	private boolean videoStartup() {
		if (jni.nativeGetStat_TotalFECSession() > 0) {
			Log.i(LOG_TAG, "videoStartup: already started ! (TotalFec=" + jni.nativeGetStat_TotalFECSession() + ")");
			jni.nativeSelectStream(mCurrentStream);
			setSpeed(100);
		}
		else {
			String storagePath = mContext.getFilesDir().getAbsolutePath() + "/";
			jni.nativeContentInit(	storagePath, ConfigApp.m_ipaddrContent, ConfigApp.m_iportContent);
		  	jni.nativeConfigInit	( ConfigApp.m_ipaddrConfig, ConfigApp.m_iportConfig);
			if (mRemoteURL != null)	jni.nativeRemoteInit(mRemoteURL);
		}
		return true;
	}
	

	private String mRemoteURL;
	/**
	 * Cleared by unbindSurface for pipeline 0, so the next config that lists a stream re-creates
	 * the main pipeline.
	 */
	private boolean m_isMainPipelineStarted;
	/**
	 * Every known stream id starts in a removal set; each stream in the config is reused or
	 * created and taken out of that set, and what remains is finalized. A parse error partway
	 * aborts the rest: fields already assigned keep their new values, and ConfigChanged is not
	 * raised.
	 */
	private void configDidChanged(String config) {
		Set<String> streamsToRemove = new TreeSet<String>();
		streamsToRemove.addAll(mStreams.keySet());
		Log.i(LOG_TAG,config);
		try {
			JSONObject jobject   = new JSONObject(config);

			//new config
			mLastJSONTime = System.currentTimeMillis();
			// Stored indented by 3 spaces; this string is what getLastJSONString returns.
			mLastJSONString = jobject.toString(3);
			
			if (jobject.has("timestamp"))				mTimestamp = jobject.getInt("timestamp");
			if (jobject.has("CanReplayGlobal"))			mCanReplayGlobal = jobject.getBoolean("CanReplayGlobal");
			//canReplayCurrent set in setCurrentStream
			if (jobject.has("CanRecord"))				mCanRecord = jobject.getBoolean("CanRecord");
			if (jobject.has("FullScreen"))				mIsFullScreenAllowed = jobject.getBoolean("FullScreen");
			if (jobject.has("SyncStreams"))				mAreStreamsSynchronized = jobject.getBoolean("SyncStreams");

			if (jobject.has("WithRoaming"))				ConfigApp.withSoftwareRoaming = jobject.getBoolean("WithRoaming");
			if (jobject.has("RoamingThreshold"))		ConfigApp.roamingThreshold=jobject.getInt("RoamingThreshold");
			if (jobject.has("RoamingMinLevel"))			ConfigApp.roamingMinLevel=jobject.getInt("RoamingMinLevel");

			if (jobject.has("event_title"))				mEventTitle = jobject.getString("event_title");
			if (jobject.has("place"))					mPlace = jobject.getString("place");

			// Logos
			if (jobject.has("img_logo"))				setEventLogoDrawable( jobject.getString("img_logo"));
			if (jobject.has("img_partner1"))			setPartner1Drawable( jobject.getString("img_partner1"));
			if (jobject.has("img_partner2"))			setPartner2Drawable( jobject.getString("img_partner2"));
			if (jobject.has("img_partner3"))			setPartner3Drawable( jobject.getString("img_partner3"));
			if (jobject.has("img_partner4"))			setPartner4Drawable( jobject.getString("img_partner4"));
			if (jobject.has("img_Main_Logo"))			setMainLogoDrawable( jobject.getString("img_Main_Logo"));


			// Colors
			if (jobject.has("clrButtonNormal"))			setPrimaryColor(ToolKit.WindowToAndroidColor(jobject.getInt("clrButtonNormal")));
			if (jobject.has("clrButtonSelected"))		setSecondaryColor(ToolKit.WindowToAndroidColor(jobject.getInt("clrButtonSelected")));

			if (jobject.has("Server"))					mServerIP = jobject.getString("Server");			
		    if (jobject.has("AccessPoints"))			{
			    JSONArray apArray = jobject.getJSONArray("AccessPoints"); 
			    for (int i =0 ; i < apArray.length() ; i++) {
			    	JSONObject apItem = apArray.getJSONObject(i); 
			    	if (apItem.has("MacAddress")) {
			    		// An entry with MacAddress but no Name throws, which aborts the whole
			    		// config parse.
			    		mAPs.put(apItem.getString("MacAddress"), apItem.getString("Name"));
			    	}
			    }
		    }

		    // Liste des fichiers
		    mFiles.clear(); // FIXME : not optimized
		    if (jobject.has("files")) {
			    JSONArray filesArray = jobject.getJSONArray("files");
			    for (int i =0 ; i < filesArray.length() ; ++i) {
			    	JSONObject filedic = filesArray.getJSONObject(i);
			    	VGFile afile = new VGFile(filedic);
			    	mFiles.add(afile);
			    }
		    }
		    

		     // Liste des streams		     
		     // A config without "streams" has none, so every known stream is removed below.
		     JSONArray streamsArray=new JSONArray();
		     if (jobject.has("streams")) {
			     streamsArray = jobject.getJSONArray("streams");  
		     }
		    for (int i =0 ; i < streamsArray.length() ; i++) {
		    	JSONObject streamdic = streamsArray.getJSONObject(i);  
		    	
				final int streamid= streamdic.getInt ("id");

	        	// The main pipeline with id 0 is initialized once, before the first stream, and
	        	// listeners are told at that point.
	        	if (!m_isMainPipelineStarted) {
		            m_isMainPipelineStarted = true;
		        	jni.nativeInit(0, "", 0, false);
		        	triggerEvent(EventType.MainPipelineStarted);
	        	}
				
				Stream astream;
				// Existing streams are updated in place without a new nativeInit. For example,
				// streams 1 and 2 known and a config listing 2 and 3 updates 2, creates 3 and
				// finalizes 1.
				if (mStreams.get(Integer.toString(streamid)) != null)	{
					astream= mStreams.get(Integer.toString(streamid));
					astream.updateStream(streamdic);
					Log.i(LOG_TAG,"Reusing stream"+streamid);
				} 
				else {
					astream= new Stream(streamdic);
					
					jni.nativeInit(streamid,astream.ip,astream.uriport,astream.withAudio);
					mStreams.put(Integer.toString(streamid),astream);
					Log.i(LOG_TAG,"init stream :" + astream.fullURLString());
				}
				//remove stream from list to remove,  at the end of the list we finalize all object in this list.
				streamsToRemove.remove(Integer.toString(astream.idStream));
			}			   
		    // remove unused streams
	        for (String key : streamsToRemove) {
	        	Stream stremove = mStreams.get(key);
	        	Log.i(LOG_TAG,"removing stream : "+stremove.idStream);
	        	jni.nativeFinalize(stremove.idStream);
                mStreams.remove(key); 
	        }
		    
	        // Runs after removal so the current stream is checked against the final stream set.
	        switchStreamIfCurrentIsGone();
	        
	        
			triggerEvent(EventType.ConfigChanged);

		} catch (Exception e) {
			Log.i(LOG_TAG," json parsing failed");
			e.printStackTrace();
		}
	
	}
	
	
	/**
	 * Pipeline 0 is finalized after all streams, also when the map is empty.
	 */
	private void releaseAllSurfaces() {
       for (Stream stream: mStreams.values()) {
			Log.d(LOG_TAG, "Surface destroyed Id="+stream.getIdStream());
			jni.nativeFinalize(stream.getIdStream());
        }
		jni.nativeFinalize(0);
	}
	
	public void goBackground() {
		Log.d(LOG_TAG, "Player goBackground");
		if (hasStreams()) {
			// Pauses through nativeSetSpeedEx without changing mSpeed, so getSpeed still reports
			// the speed from before.
			jni.nativeSetSpeedEx(0,false);
		}
		jni.nativeSetInBackground(true);
	}
	public void goForeground() {
		Log.d(LOG_TAG, "Player goForeground");
		jni.nativeSetInBackground(false);
		if (hasStreams()) {
			// Resumes at 100 regardless of the speed set before going to the background.
			jni.nativeSetSpeedEx(100,false);
		}
	}
	
	public int getCurrentStream() {
		return mCurrentStream;
	}
	
	
    // Return TRUE if a new current stream is defined
	public boolean setCurrentStream(int streamid) {
		jni.nativeSelectStream(streamid);
				
		Stream current = mStreams.get(Integer.toString(streamid));
		if (current != null) {
			mCurrentLiveID = ToolKit.sanitizeString(current.getTitle());
			addEventWithID(mCurrentLiveID, "live_count");
			mCanReplayCurrent = current.canReplay;
		}
		
		mCurrentStream=streamid;
        return true;
	}
	
	private void updateSessionInfo() {
		if (mWifiManager != null) {
			VOGOWifiManager.Info newInfo = mWifiManager.getInfo();
			// Replaces the MAC with the configured access point name when known, so the comparison
			// below and native device info both use names.
			if (mAPs.containsKey(newInfo.m_szBSSID)) {
				newInfo.m_szBSSID = mAPs.get(newInfo.m_szBSSID);
			}
			// A different BSSID or name from the previous poll is reported as roaming in the
			// temporary debug messages.
			if (!newInfo.m_szBSSID.equals(mWifiInfo.m_szBSSID)) {
				showTemporaryDebugMsg("Roaming detected : "+newInfo.m_szBSSID);
			}
			mWifiInfo = newInfo;
			jni.nativeSetDeviceInfos(ToolKit.GetDeviceModel(), ToolKit.GenerateUUID(mContext), ToolKit.GetOSType(), ToolKit.GetOSVersion(), mContext.getResources().getString(R.string.vogo_version_name), mWifiInfo.m_szIpAdress, mWifiInfo.m_szBSSID, mWifiInfo.m_szSSID, mWifiInfo.m_iWifiRssi,mWifiInfo.m_szDetailsBSSID,mWifiInfo.m_iWifiLinkspeed);
		}
		
	}
	
	/**
	 * Returns an empty object if the native stats are not valid JSON. event_count carries the
	 * counters from addEventWithID.
	 */
	private JSONObject getLiveStats(boolean bQuit) {
	
    	JSONObject jsonObject = new JSONObject();
		updateSessionInfo();
		try {
			jsonObject = new JSONObject(jni.nativeGetStatsJSON(bQuit));
			jsonObject.put("event_count",mUserActionJSON!=null ? mUserActionJSON : new JSONObject());
		} catch (Exception e) {
			Log.i(LOG_TAG," json parsing failed"+ e.getLocalizedMessage());
		}
		
		return jsonObject;
	}

	private void sendStats(boolean bQuit) {
		// Posts over plain HTTP to stats.php on the server named by the latest config's "Server"
		// value.
		ToolKit.postJSONAsync("http://"+mServerIP+"/stats.php",getLiveStats(bQuit), mContext);
	}
	
	
	public String getDebugString( int contentType, int channel, int delta, int options) {
		String debugString = jni.nativeGetDebugString(contentType, channel, delta, options);
		// Messages come out in timestamp order because the map is sorted; entries may expire while
		// this loop runs, which the concurrent map allows.
		for (Long date : mTmpDebugMsgs.keySet()) {
			debugString+="\n"+ToolKit.timeSinceEpochToString(date)+" "+mTmpDebugMsgs.get(date);
		}
		
		return debugString ;
	};

	// Call-back from native
	public void onGStreamerInitialized(int iStream) {
		Log.i(LOG_TAG, "onGStreamerInitialized for Vignette " + iStream);
		if (iStream != 0) {
			jni.nativePlay(iStream);						
		}
		else {						
			jni.nativePlay( 0);	
		}
	}
	
		
	public void bindSurface(final Surface s, int idStream) {
		Log.i(LOG_TAG, "Player: bindSurface " + idStream );
		if (s == null) {
			throw new IllegalArgumentException("bindSurface to a null surface");
		}

		jni.nativeSurfaceInit(idStream, s);
	}
		
	public void unbindSurface(final Surface s, int idStream) {
		Log.i(LOG_TAG, "Player: unbindSurface " + idStream );

		jni.nativeSurfaceFinalize(idStream);
		if (idStream == 0) {
			m_isMainPipelineStarted = false;
		}
	}	
	
	private int m_iCumulatedOffset_ms;

	
	/**
	 * With bCumulateIfFail, small or failed offsets are summed until a jump succeeds. For example,
	 * 15, 15, 15 ms: 15 and 30 stay below 40 and accumulate; at 45 a jump is tried and the sum
	 * resets to 0 on success or stays 45 on failure.
	 */
	public void jumpToImageOffset(int iOffset_ms, boolean bCumulateIfFail)
	{	
		if (hasStreams()) {
			if (bCumulateIfFail) {
				if (Math.abs(m_iCumulatedOffset_ms+iOffset_ms)>=40) {
					boolean  bOffsetSuccess=jni.nativeJumpToImage(m_iCumulatedOffset_ms+iOffset_ms);
					
					if (!bOffsetSuccess) { // can't do offset, waiting more frames.
						m_iCumulatedOffset_ms += iOffset_ms; 
					}
					else { // offset done 
						m_iCumulatedOffset_ms = 0;
					}
				} else { // not enough offset
					m_iCumulatedOffset_ms += iOffset_ms; 
				}
				
			}
			else { // non cumulative
				// A direct jump drops any pending accumulated offset.
				m_iCumulatedOffset_ms = 0; 
				jni.nativeJumpToImage( iOffset_ms);
	
			}	
		}
	}
	
    
	public int getTotalDuration() {
		return jni.nativeGetTotalDuration();
	}
	public int getLiveDesync() {
		return jni.nativeGetLiveDesync();
	}
	public boolean hasReceivedSomething() {
		return jni.nativeHasReceivedSomething();
	}
	
  
	private JNIInterface loadJNI() {
		return new JNILoader(this);
	}
	
	/**
	 * Replaces the loaded interface instead of nulling it, so calls after stop() still have an
	 * object to go to.
	 */
	private void unloadJNI() {
		jni = new JNIFake();
	}

	
	@Override
	public void onSubtitleReceived(byte [] subtext, int color, int size,int delay ) {
		JSONObject eventData = new JSONObject();
		try {
			eventData.put(EventListener.kSubtitlesText, ToolKit.convertCStringToJniSafeString(subtext));
			eventData.put(EventListener.kSubtitlesColor, color);
			eventData.put(EventListener.kSubtitlesSize, size);
			eventData.put(EventListener.kSubtitlesDelay, delay);
		} catch (Exception e) { /* TODO : handle exception */ }
		triggerEvent(EventType.SubtitlesReceived, eventData);
	}
	
	
	/**
	 * Increments counters[liveid][key], creating both levels on demand. For example, two calls
	 * with ("A", "live_count") give {"A":{"live_count":2}}; a JSON error is logged and the call
	 * does nothing more.
	 */
	public void addEventWithID(String liveid, String key)
	{
		try {
		if (mUserActionJSON == null)
		{
			mUserActionJSON = new JSONObject();
		}
		if (mUserActionJSON.has(liveid))
		{
			int count =0;
			if (mUserActionJSON.getJSONObject(liveid).has(key)) {
				count = mUserActionJSON.getJSONObject(liveid).getInt(key);
			}
			++count;
			mUserActionJSON.getJSONObject(liveid).put(key, count);
	    }
		else
	    {
			JSONObject newLive = new JSONObject();
			newLive.put(key,1);
			mUserActionJSON.put(liveid,newLive);
	    }
		}
		catch (Exception e) {Log.i(LOG_TAG, String.format("Error creating event json / liveid=%s / key=%s / %s", liveid, key, e.getLocalizedMessage()));}
	}
	
	public int getWidth() {
		return jni.nativeGetWidth();
	}
	public int getHeight() {
		return jni.nativeGetHeight();
	}
		
	public boolean isSyncStreams() {
		return mAreStreamsSynchronized;
	}

	public String getCurrentLiveID() {
		return mCurrentLiveID;
	}
	public boolean canReplay() {
		return mCanReplayGlobal;
	}
	public boolean canReplayCurrent() {
		return mCanReplayCurrent;
	}
	public boolean isFullScreenAllowed() {
		return mIsFullScreenAllowed;
	}

	public String getLastJSONString() {
		return mLastJSONString;
	}
	public long getLastJSONTime() {
		return mLastJSONTime;
	}
	
	public String getEventTitle() {
		return mEventTitle;
	}
	
	public ArrayList<VGFile> getFiles() {
		return mFiles;
	}
	public Map<String, Stream> getStreams() {
		return mStreams;
	}
	public boolean hasStreams() {
		return mStreams.size() > 0;
	}
	public boolean isAutoConnecting() {
		return mWifiManager != null && mWifiManager.isAutoConnecting();
	}
	/**
	 * Shows the live label only when live at normal speed. Otherwise it shows slow-motion or pause
	 * text plus the live offset from computeSyncLabelTime, and appends the zoom when it is not 1,
	 * for example 1.5 as "Zoom x1.5".
	 */
	public String getDesyncLabel() {		
		String szText="";
		final int frontEndSpeed = getFrontEndSpeed();
    	if (isLive()&& frontEndSpeed == 100) {
				szText = mContext.getString(R.string.video_live);
	    }
    	else {
    		if ((frontEndSpeed!=100)&&(frontEndSpeed!=0))
    			szText = mContext.getString(R.string.video_slowmotion);
    		if (frontEndSpeed==0)
    			szText = mContext.getString(R.string.video_pause);
    		
    		szText += computeSyncLabelTime(jni.nativeGetLiveDesync()); // FIXME CALL TO NATIVE
    	}
    	if (mScaleFactor != 1.f) {
    		szText+="\n Zoom x"+String.format("%.2g%n", mScaleFactor);
    	}
    	return szText;
    }
	
	public int getDesyncLabelColor() {
		// Red marks playback at the live point at normal speed; any other state is white.
		if (getJNI().nativeIsLive() && getFrontEndSpeed() == 100) {
			return Color.RED;
		}
		else {
			return Color.WHITE;
		}
    }
	
    public boolean isLive() {
    	return getJNI().nativeIsLive(); 
    }

	/**
	 * Splits milliseconds into minutes and seconds with two-digit padding. For example, 125000
	 * gives minutes 2 and seconds (125000 - 120000) / 1000 = 5, so "-02:05".
	 */
	protected String computeSyncLabelTime(int desync) {
		String res = "";
		int lMin=desync/60000;
		int lSec =(int)((desync- lMin*60000.)/1000.);

		if (lSec>=60) {
			lSec-=60;
			lMin+=0;
		}
		if (lMin<10) {
			res+="-0"+lMin;
		} else {
			res+="-"+lMin;
		}
		if (lSec<10) {
			res+=":0"+lSec;
		} else {
			res+=":"+lSec;
		}
		return res;		
	}

	/**
	 * Saves the current speed and pauses. A second call before stopScrolling saves the paused 0,
	 * so stopScrolling would then resume at 0.
	 */
	public void startScrolling() {
		mNonScrollSpeed = mSpeed;
		mIsScrolling = true;
		setSpeed(0);
	}
	public void stopScrolling() {
		mIsScrolling = false;
		setSpeed(mNonScrollSpeed);
	}
	public boolean isScrolling() {
		return mIsScrolling;
	}
	public void setScaleFactor(float scaleFactor) {
		mScaleFactor = scaleFactor;
		getJNI().nativeSetZoom(scaleFactor);
	}
	public float getScaleFactor() {
		return mScaleFactor;
	}
	
	// similar to getSpeed, but will keep track of scrolling, returning 0 only if the user
	// effectively set it to 0
	public int getFrontEndSpeed() {
		return mIsScrolling ? mNonScrollSpeed : mSpeed;
	}
	public int getSpeed() {
		return mSpeed;
	}
	public void setSpeed(int iSpeed) {
		mSpeed = iSpeed;
		jni.nativeSetSpeed(iSpeed);
	}
	/**
	 * The replacement is the first key in HashMap iteration order, which need not be the lowest
	 * id.
	 */
	private void switchStreamIfCurrentIsGone() {
		if (!mStreams.containsKey(String.valueOf(mCurrentStream)) && !mStreams.isEmpty()) {
			// Switch to first stream available
			Log.i(LOG_TAG, String.format("Current stream %d have been removed: switching to first stream", mCurrentStream));
			setCurrentStream(Integer.parseInt(mStreams.keySet().iterator().next()));
		}
	}
	
	// Icon from sponsors
	public Drawable getEventDrawable() {
		// Non-main logos pass 0 as the resource argument; only the main logo passes a bundled
		// drawable.
		return ToolKit.getDrawable(mContext, 0, mEventImagePath);
	}
	public void setEventLogoDrawable(String path) {
		mEventImagePath = path;
	}
	public Drawable getPartner1Drawable() {
		return ToolKit.getDrawable(mContext, 0, mPartner1ImagePath);
	}
	public void setPartner1Drawable(String path) {
		mPartner1ImagePath = path;
	}
	
	public Drawable getPartner2Drawable() {
		return ToolKit.getDrawable(mContext, 0, mPartner2ImagePath);
	}
	public void setPartner2Drawable(String path) {
		mPartner2ImagePath = path;
	}
	public Drawable getPartner3Drawable() {
		return ToolKit.getDrawable(mContext, 0, mPartner3ImagePath);
	}
	public void setPartner3Drawable(String path) {
		mPartner3ImagePath = path;
	}
	public Drawable getPartner4Drawable() {
		return ToolKit.getDrawable(mContext, 0, mPartner4ImagePath);
	}
	public void setPartner4Drawable(String path) {
		mPartner4ImagePath = path;
	}
	public Drawable getMainLogoDrawable() {
		return ToolKit.getDrawable(mContext, R.drawable.vogo_mainlogo, mMainLogoImagePath);
	}
	public void setMainLogoDrawable(String path) {
		mMainLogoImagePath = path;
	}
	
	
	public int getPrimaryColor() {
		return mPrimaryColor;
	}
	public void setPrimaryColor(int rgbcolor) {
		mPrimaryColor = rgbcolor;
	}
	public int getSecondaryColor() {
		return mSecondaryColor;
	}
	public void setSecondaryColor(int rgbcolor) {
		mSecondaryColor = rgbcolor;
	}

	// Debug message shown in the debug string for 10 seconds
	private void showTemporaryDebugMsg(String msg) {
		final Long now = System.currentTimeMillis();
		mTmpDebugMsgs.put(now, msg);
		Timer dbgMsgTimer = new Timer();
		dbgMsgTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mTmpDebugMsgs.remove(now);
			}
		}, 10000);
	}

	public String getDebugExtraInfos() {
		return jni.nativeGetExtraInfoString();
	}
	public void moveVideo(int dX, int dY) {
		jni.nativeMoveVideo(dX, dY);
	}
	public boolean isPlayerTooOld() {
		return jni.nativeIsPlayerTooOld();
	}
	public long getConnectionLost_ms() {
		// Returns -1 only when no interface is set; after stop() the call goes to the JNIFake.
		return jni == null ? -1 : jni.nativeGetConnectionLost();
	}

	/**
	 * Listeners receive null data except for SubtitlesReceived, whose object uses the subtitle
	 * keys declared here.
	 */
	interface EventListener {
		static String kSubtitlesText = "subtitlesText";
		static String kSubtitlesColor = "subtitlesColor";
		static String kSubtitlesSize = "subtitlesSize";
		static String kSubtitlesDelay = "subtitlesDelay";
		
		void onEvent(EventType eventType, JSONObject arg);
	}
	/**
	 * Config, content and stats-driven events come from the Timer thread; SubtitlesReceived comes
	 * from the native callback.
	 */
	enum EventType {
		ConfigChanged,
		MainPipelineStarted,
		PlayerTooOldButCompatible,
		ContentChanged,
		SubtitlesReceived
	}
	
	
	/**
	 * Replaced on each start() and cleared by stop(); null before the first start.
	 */
	private Timer mConfigListenerTimer;
	private int mCurrentStream;
	private float mScaleFactor;
	/**
	 * Speed saved by startScrolling and restored by stopScrolling; getFrontEndSpeed reports it
	 * while scrolling.
	 */
	private int mNonScrollSpeed;
	private boolean mIsScrolling;
	private int mSpeed;

	private boolean mCanRecord;
	private boolean mIsRecording;
	private boolean mCanReplayGlobal;
	private boolean mIsFullScreenAllowed;
	private boolean mCanReplayCurrent;
	private boolean mAreStreamsSynchronized;
	private String mEventTitle;
	
	private String mServerIP;
	
	private String mPlace;
	private String mEventImagePath;
	private String mPartner1ImagePath;
	private String mPartner2ImagePath;
	private String mPartner3ImagePath;
	private String mPartner4ImagePath;
	private String mMainLogoImagePath;
	private int mPrimaryColor;
	private int mSecondaryColor;  // Could be initialized in upper layer
	
	/**
	 * Null until the first parsed config; together with mLastJSONTime it records the latest config
	 * and when it arrived.
	 */
	private String mLastJSONString; // config
	private long mLastJSONTime;
	
	// Mini self debug window : FIXME : this shouldn't be here
	private SortedMap<Long, String> mTmpDebugMsgs = new ConcurrentSkipListMap<Long, String>();


}
