package com.braderel.playerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the DISPLAY_NOTIFICATION broadcast of PlayerService.scheduleNotification and has the
 * running service show the one-time background notification.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing to show once the service has stopped.
        if (PlayerService.getPlayerService() != null) {
            PlayerService.getPlayerService().startForegroundNotification(true);
        }
    }
}
