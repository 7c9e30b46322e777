/*
 * Runs a Player inside a started service that a media-style notification keeps in the foreground,
 * and exposes the running instance through static getters. Callers use start and stop, which both
 * send an intent back to the service, and onStartCommand routes that intent to handleActionStart
 * or handleActionStop on the main thread. Start publishes the instance, applies the intent extras
 * to the notification settings, then creates, listens to and starts a single Player, while stop
 * undoes these steps. A flag in ConfigApp, checked by startForegroundNotification,
 * showToastNotification and scheduleNotification, lets the background message alert the user only
 * once.
 */
package com.braderel.playerlib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONObject;

public class PlayerService extends Service implements Player.EventListener{
    private static final String LOG_TAG = PlayerService.class.getSimpleName();
    /**
     * Passed to startForeground on every rebuild, so each new notification replaces the previous
     * one instead of adding another.
     */
    public static final int PLAYER_SERVICE_NOTIFICATION_ID = 6875;
    /**
     * Set in handleActionStart and cleared in handleActionStop, and getPlayer reads through it, so
     * getPlayer returns null whenever this is null.
     */
    private static PlayerService mPlayerService = null;

    private static final String ACTION_START = "com.braderel.playerlib.action.START";
    private static final String ACTION_STOP  = "com.braderel.playerlib.action.STOP";

    /**
     * Zero means no color was supplied, and getNotificationColor then falls back to the player's
     * primary color.
     */
    private int mNotificationColor = 0;
    private String mBackgroundNotificationMessage;
    private String mNotificationIconPath;
    private String mDialogIconPath ;
    private Player mPlayer;
    private String mPlayerTitle;


    public static Player getPlayer() { return mPlayerService != null ? mPlayerService.mPlayer : null; }

    public static PlayerService getPlayerService() {
        return mPlayerService;
    }

    /**
     * Starts this service to perform action.
     */
    public static void start(Context context, Intent srcIntent) {
        Log.d(LOG_TAG,"PlayerService - start");
        // srcIntent must not be null because its extras are read; only those extras are copied,
        // and the action is always replaced by ACTION_START.
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_START);
        if(srcIntent.getExtras() != null){
            intent.putExtras(srcIntent.getExtras());
        }
        context.startService(intent);
    }

    /**
     * Stops this service to perform action.
     */
    public static void stop(Context context) {
        Log.d(LOG_TAG,"PlayerService - stop");
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_STOP);
        // Stopping is sent as a start request with ACTION_STOP, not through stopService, so
        // onStartCommand can release the player and leave the foreground before the service stops
        // itself.
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG,"PlayerService - onStartCommand");
        // A null intent or an unknown action is ignored, and the service keeps its current state.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                handleActionStart(intent.getExtras());
            } else if (ACTION_STOP.equals(action)) {
                handleActionStop();
            }
        }
        // Si l'OS tue le service, il n'est pas redémarré.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the player is reached through the static getters.
        return null;
    }

    private void handleActionStart(Bundle bundle) {
        Log.d(LOG_TAG,"PlayerService - handleActionStart"+ (mPlayer == null ? "" : " Player already started"));
        // Memorize static config
        ConfigApp.SyncPreferences(this);

        // The instance must be published before the notification is built, because
        // startForegroundNotification and getNotificationColor reach the player through the static
        // getPlayer.
        mPlayerService = this;
        // Runs on every start, so a repeated start with new extras updates the title, message,
        // icons and color even when a player already exists. The notification is not rebuilt here
        // in that case, only on the next ConfigChanged event.
        readExtras(bundle);

        // Only the first start creates a player, and the notification is built after mPlayer is
        // set because building it reads the player's extras.
        if (mPlayer == null) {
            mPlayer = new Player(this);
            mPlayer.readExtras(bundle);

            mPlayer.addEventListener(this);
            mPlayer.start();
            startForegroundNotification(false);
        }

    }

    private void handleActionStop() {
        Log.d(LOG_TAG,"PlayerService - handleActionStop");
        // Memorize static config
        ConfigApp.SyncPreferences(this);

        if (mPlayer != null) {

            // The listener is removed before stop, so a ConfigChanged event raised while stopping
            // cannot rebuild the notification for a player that is being released.
            mPlayer.removeEventListener(this);
            mPlayer.stop();
            mPlayer = null;
            // Disable foreground
            stopForeground(true);
        }
        // Stopped and cleared even when no player was running.
        stopSelf();
        // Cleared last, after stopSelf, so from here on the static getters return null.
        mPlayerService = null;
    }

    /**
     * bextra becomes the extras of the intent that opens MainPlayer, and that same intent is used
     * for a tap on the notification and for its second action.
     */
    private static Notification buildNotification(Context context, Bundle bextra, String notificationMsg, String title, int smallIcon,int notificationColor, boolean needAlert) {

        Intent startMainActivityIntent = new Intent(context, MainPlayer.class);
        if(bextra != null) {
            startMainActivityIntent.putExtras(bextra);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent per target, so each
        // rebuild replaces the extras carried by the earlier one.
        PendingIntent pStartActivity = PendingIntent.getActivity(context, 0, startMainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The stop action sends ACTION_STOP straight to the service, which is the same path that
        // stop uses.
        final Intent stopVogoLiveIntent = new Intent(context, PlayerService.class);
        stopVogoLiveIntent.setAction(PlayerService.ACTION_STOP);
        PendingIntent pStopService = PendingIntent.getService(context, 0, stopVogoLiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(notificationMsg);
        builder.setSmallIcon(smallIcon);
        builder.setColor(notificationColor);
        builder.addAction(R.drawable.notification_stop, context.getResources().getString(R.string.stopVogoService), pStopService);
        builder.addAction(R.drawable.notification_play, context.getResources().getString(R.string.startVogoService), pStartActivity);
        // Indexes 0 and 1 are the actions in the order they were added, stop and then play, so
        // both stay visible in the collapsed view.
        builder.setStyle(new NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0,1)
        );
        builder.setWhen(System.currentTimeMillis());
        builder.setLocalOnly(true);
        builder.setContentIntent(pStartActivity);
        builder.setPriority(4);

        // Only an alerting notification vibrates and is dismissed when tapped.
        if(needAlert) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setAutoCancel(true);
        }
        return builder.build();
    }

    public void startForegroundNotification(boolean needAlert) {
        // Foreground service for this service : can be stopped only by android OS if needed
        // needAlert depends if previous notification has been done
        // If notification has been done : no more notification allowed.
        needAlert = ConfigApp.m_hasShownBackgroundNotification ? false : needAlert;
        // store the state asap
        if(needAlert){ConfigApp.m_hasShownBackgroundNotification = true;}


        // A player must be running here, because its extras are read and the color may come from
        // it.
        startForeground(PLAYER_SERVICE_NOTIFICATION_ID, PlayerService.buildNotification(PlayerService.this,
                getPlayer().getExtras(),
                getBackgroundNotificationMessage(),
                getPlayerTitle(),
                getNotificationIcon(),
                getNotificationColor(),
                needAlert
        ));
    }

    /**
     * Only keys present in the bundle overwrite a setting, and absent keys keep the values from an
     * earlier start. A backgroundNotificationColor of 0 counts as unset.
     */
    private void readExtras(Bundle extras) {
        if (extras != null) {
            // Infos...
            if (extras.containsKey("dialogIcon")) {
                setDialogIcon(extras.getString("dialogIcon"));
            }
            if (extras.containsKey("backgroundNotificationIcon")) {
                setNotificationIcon(extras.getString("backgroundNotificationIcon"));
            }
            if (extras.containsKey("backgroundNotificationMessage")) {
                setBackgroundNotificationMessage(extras.getString("backgroundNotificationMessage"));
            }
            if (extras.containsKey("backgroundNotificationColor")) {
                setNotificationColor(extras.getInt("backgroundNotificationColor", 0));
            }
            if (extras.containsKey("playerTitle")) {
                setPlayerTitle(extras.getString("playerTitle"));
            }

        }
    }

    private int getNotificationIcon() {
        return ToolKit.getResourceIdFromPath(this, mNotificationIconPath, R.drawable.vogo_logo_reducted_all_white);
    }

    private void setNotificationIcon(String icon) {
        this.mNotificationIconPath = icon;
    }

    private String getBackgroundNotificationMessage() {
        // If readExtras never set a message, the string resource is used.
        return mBackgroundNotificationMessage != null ? mBackgroundNotificationMessage : getString(R.string.backgroundNotificationMessage);
    }

    private void setBackgroundNotificationMessage(String msg) {
        this.mBackgroundNotificationMessage = msg;
    }

    private int getDialogIcon() {
        return ToolKit.getResourceIdFromPath(this, mDialogIconPath, R.drawable.vogo);
    }

    private void setDialogIcon(String dialogIcon) {
        this.mDialogIconPath = dialogIcon;
    }

    public int getNotificationColor() {
        // Zero counts as unset, so an explicit 0 color cannot be chosen, and the fallback needs a
        // running player.
        return mNotificationColor != 0 ? mNotificationColor : getPlayer().getPrimaryColor();
    }
    public void setNotificationColor(int rgbcolor) {
        mNotificationColor = rgbcolor;
    }

    public void setPlayerTitle(String title) {
        mPlayerTitle = title;
    }
    public String getPlayerTitle() {
        // Without a playerTitle extra, the application name is shown.
        return mPlayerTitle != null ? mPlayerTitle : getString(R.string.app_name);
    }

    @Override
    public void onEvent(Player.EventType eventType, JSONObject eventData) {
        // Only ConfigChanged is handled, and the notification is rebuilt silently so that changed
        // player extras or colors appear.
        if (eventType == Player.EventType.ConfigChanged) {
            startForegroundNotification(false);
        }
    }
    /**
     * Shows the background message as a toast, only once.
     */
    public void showToastNotification(){
        // This shares the flag with startForegroundNotification, so a toast prevents a later
        // vibrating notification, and an earlier alert prevents the toast.
        if(! ConfigApp.m_hasShownBackgroundNotification){
            ConfigApp.m_hasShownBackgroundNotification = true;
            Toast.makeText(getApplicationContext(), getBackgroundNotificationMessage(),
                    Toast.LENGTH_LONG).show();

        }
    }
    public void scheduleNotification(){
        // This method does not set the flag; it only schedules a broadcast two seconds ahead while
        // the flag is false. Repeated calls use request code 100 and the same intent, so they
        // replace the pending alarm instead of queueing more.
        if(! ConfigApp.m_hasShownBackgroundNotification){
            AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent("com.braderel.playerlib.action.DISPLAY_NOTIFICATION");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            PendingIntent pi = PendingIntent.getBroadcast(this, 100, i, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar time = Calendar.getInstance();
            time.add(Calendar.SECOND, 2);

            // RTC_WAKEUP fires at the wall-clock time even while the device is asleep.
            manager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi);
        }
    }
}
