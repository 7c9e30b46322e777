/*
 * Builds a debug context menu and writes the user's picks back into static settings in ConfigApp.
 * onCreateContextMenu shows read-only info lines, radio groups and checkboxes for reception
 * statistics, a log-to-file toggle, a logcat filter prompt and a help dialog, and checks items
 * from ConfigApp.m_displayStatisticsOptions. onContextItemSelected decodes a chosen item id as
 * 100000*groupId + value and stores that value in the array slot for its group, so both methods
 * depend on the same id encoding. unlockProtectedInfos sets ConfigApp.m_bUnlockDebugMenu from a
 * password prompt.
 */
package com.braderel.playerlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

public class DebugMenu
{
    /**
     * Group 0, which is also slot 0 of m_displayStatisticsOptions; the slot holds 1 for video or 3
     * for audio.
     */
    static final int DBG_CONTENT_TYPE       = 0;
    static final int DBG_CONTENT_TYPE_VIDEO = 1;
    static final int DBG_CONTENT_TYPE_AUDIO = 3;

    /**
     * Group 1 (slot 1): 0 selects all channels, -1 the current channel.
     */
    static final int DBG_CHANNEL            = 1;
    static final int DBG_CHANNEL_ALL        = 0;
    static final int DBG_CHANNEL_CURRENT    = -1;

    /**
     * Group 2 (slot 2): the value is the number of FECs counted back, where 0 means from start, as
     * the menu labels show.
     */
    static final int DBG_DELTA              = 2;
    static final int DBG_DELTA_ALL          = 0;
    static final int DBG_DELTA_1            = 1;
    static final int DBG_DELTA_10           = 10;
    static final int DBG_DELTA_100          = 100;

    /**
     * Group 3 (slot 3) holds bit flags rather than a single choice: 1, 2 and 4 are distinct bits,
     * so any mix can be ORed together.
     */
    static final int DBG_OPTIONS                    = 3;
    static final int DBG_OPTIONS_NO_PERCENT         = 1;
    static final int DBG_OPTIONS_RT                 = 2;
    static final int DBG_OPTIONS_PACKETLOSS_TIMELINE= 4;

    static final int DBG_INFO      = 4;
    static final int DBG_INFO_JSON = 0;

    static final int DBG_HELP = 5;

    /**
     * Log group 6 is not an index into m_displayStatisticsOptions; onContextItemSelected handles
     * it before the array is touched.
     */
    static final int DBG_LOG  = 6;
    static final int DBG_LOG_ACTIVE = 0;
    static final int DBG_LOG_FILTER = 1;

    static final int DBG_LOG_JSON_IP = 2;

    /**
     * Applies a selected item to ConfigApp. Items in group -1 (submenu headers and Help) change
     * nothing, and DBG_INFO and DBG_HELP are ignored.
     */
    public static void onContextItemSelected(MenuItem item)
    {
        // itemID is 100000*groupId + value
        int val = item.getItemId()-100000*item.getGroupId();

        // Options toggle one bit: with options = 3 (1|2), choosing "Retransmit Pipeline" (val 2)
        // gives 3 & 2 != 0, so the bit is cleared and the result is 1.
        if(item.getGroupId() == DBG_OPTIONS)
        {
            if( (ConfigApp.m_displayStatisticsOptions[item.getGroupId()] & val) != 0 )// Option is checked, and we want uncheck it
                ConfigApp.m_displayStatisticsOptions[item.getGroupId()] &= ~val;
            else // Option is not checked
                ConfigApp.m_displayStatisticsOptions[item.getGroupId()] |= val;
        }
        else if( item.getGroupId() != -1 )
        {
            switch(item.getGroupId()) {
                case DBG_INFO:
                case DBG_HELP:
                    break;
                // Any item in group 6 that reaches this point flips the log flag. The filter
                // item's own listener returns true, which marks the click as handled so Android
                // does not forward it here.
                case DBG_LOG:
                    ConfigApp.isLoggingToFile = !ConfigApp.isLoggingToFile;
                    break;

                default:
                    // Groups 0 to 2 store the decoded value. For example, "Current channel" has id
                    // 99999 in group 1, so 99999 - 100000 = -1 is written to slot 1.
                    ConfigApp.m_displayStatisticsOptions[item.getGroupId()] = val;
                    break;
            }
        }
    }



    /**
     * Rebuilds the whole menu each time it is called and reads ConfigApp to show the current
     * state. The player must supply debug text for the info submenu.
     */
    public static void onCreateContextMenu(final Activity activity, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Player player)
    {
        ArrayList<MenuItem> allItems = new ArrayList<>();

        menu.setHeaderTitle("Debug Menu");

        // Informations
        SubMenu infoMenu = menu.addSubMenu(-1, -100, 0, "Informations");
        // Each info line gets id 400000 + index and uses the index as its order, so lines appear
        // in the order they were added. Selecting one does nothing.
        int iInfoIndex = 0;
        infoMenu.add(DBG_INFO, 400000+iInfoIndex, iInfoIndex, "Model : "+ToolKit.GetDeviceModel());
        iInfoIndex += 2;
        infoMenu.add(DBG_INFO, 400000+iInfoIndex, iInfoIndex, "Android : "+ToolKit.GetOSVersion()+" / API "+Build.VERSION.SDK_INT);
        iInfoIndex += 2;
        infoMenu.add(DBG_INFO, 400000+iInfoIndex, iInfoIndex, "AppVersion : "+ activity.getResources().getString(R.string.vogo_version_name));
        iInfoIndex += 2;
        infoMenu.add(DBG_INFO, 400000+iInfoIndex, iInfoIndex, "UUID : "+ToolKit.GenerateUUID(activity));
        iInfoIndex += 2;
        infoMenu.add(DBG_INFO, 400000+iInfoIndex, iInfoIndex,"Android Commit : " + activity.getResources().getString(R.string.last_android_commit_hash));
        iInfoIndex += 2;
        infoMenu.add(DBG_INFO, 400000+iInfoIndex, iInfoIndex,"Generic Commit : " + activity.getResources().getString(R.string.last_generic_commit_hash));
        iInfoIndex += 2;
        infoMenu.add(DBG_INFO, 400000+iInfoIndex, iInfoIndex,"NDK : " + activity.getResources().getString(R.string.ndk_build_version));
        iInfoIndex += 2;
        infoMenu.add(DBG_INFO, 400000+iInfoIndex, iInfoIndex,"SDK : " + activity.getResources().getString(R.string.compileSdkVersion));
        iInfoIndex += 2;

        // Each line of the player's debug text becomes one menu item; an empty string still splits
        // into one blank item.
        String[] strs = player.getDebugExtraInfos().split("\n");
        for (String str : strs)
            infoMenu.add(DBG_INFO, 400000+iInfoIndex, iInfoIndex++, str);

        if(player.getLastJSONString()!=null)
        {
                // Whole seconds since the last JSON, found by integer division. This assumes
                // getLastJSONTime uses the same millisecond clock: 2500 ms ago shows "2s ago".
                infoMenu.add(DBG_INFO, 400000+iInfoIndex, iInfoIndex++, "Last JSON : "+String.valueOf((System.currentTimeMillis()-player.getLastJSONTime())/1000)+"s ago");
                strs = player.getLastJSONString().split("\n");
                for (String str : strs)
                    infoMenu.add(DBG_INFO, 400000+iInfoIndex, iInfoIndex++, str);
        } else {
            infoMenu.add(DBG_INFO, 400000+iInfoIndex, iInfoIndex++, "No JSON received.");
        }

        // Reception stats
        SubMenu statsSubMenu = menu.addSubMenu(-1, -101, 1, "Reception Stats");

        // Content debug menu
        SubMenu subMenu = statsSubMenu.addSubMenu(-1, -100, 0, "Content type");
        // Content-type ids carry no offset because group 0 times 100000 is 0, so ids 1 and 3
        // decode to themselves.
        allItems.add(subMenu.add(DBG_CONTENT_TYPE, DBG_CONTENT_TYPE_VIDEO, 0, "Video"));
        allItems.add(subMenu.add(DBG_CONTENT_TYPE, DBG_CONTENT_TYPE_AUDIO, 1, "Audio"));
        // The third argument (true) makes the group exclusive, so checking one item unchecks the
        // others in the group.
        subMenu.setGroupCheckable(DBG_CONTENT_TYPE, true, true);

        // Channel debug menu
        subMenu = statsSubMenu.addSubMenu(-1, -101, 1, "Channel");
        allItems.add(subMenu.add(DBG_CHANNEL, DBG_CHANNEL_ALL+100000, 0, "All channels"));
        allItems.add(subMenu.add(DBG_CHANNEL, DBG_CHANNEL_CURRENT+100000, 1, "Current channel"));
        subMenu.setGroupCheckable(DBG_CHANNEL, true, true);

        // Delta time debug menu
        subMenu = statsSubMenu.addSubMenu(-1, -102, 2, "Time");
        allItems.add(subMenu.add(DBG_DELTA, DBG_DELTA_ALL+200000, 0, "From start"));
        allItems.add(subMenu.add(DBG_DELTA, DBG_DELTA_1+200000, 1, "Last FEC"));
        allItems.add(subMenu.add(DBG_DELTA, DBG_DELTA_10+200000, 2, "Last 10 FECs"));
        allItems.add(subMenu.add(DBG_DELTA, DBG_DELTA_100+200000, 3, "Last 100 FECs"));
        subMenu.setGroupCheckable(DBG_DELTA, true, true);

        // Options debug menu
        subMenu = statsSubMenu.addSubMenu(-1, -103, 3, "Options");
        MenuItem itemNoPercent = subMenu.add(DBG_OPTIONS, DBG_OPTIONS_NO_PERCENT+300000, 0, "Absolute Values");
        MenuItem itemRTStatus = subMenu.add(DBG_OPTIONS, DBG_OPTIONS_RT+300000, 1, "Retransmit Pipeline");
        MenuItem packetlossTimeline = subMenu.add(DBG_OPTIONS, DBG_OPTIONS_PACKETLOSS_TIMELINE+300000, 2, "Packetloss Timeline");
        // Non-exclusive, so the options behave as independent checkboxes; each one's state is read
        // from its bit in slot 3.
        subMenu.setGroupCheckable(DBG_OPTIONS, true, false);
        itemNoPercent.setChecked((ConfigApp.m_displayStatisticsOptions[DBG_OPTIONS] & DBG_OPTIONS_NO_PERCENT) != 0);
        itemRTStatus.setChecked((ConfigApp.m_displayStatisticsOptions[DBG_OPTIONS] & DBG_OPTIONS_RT) != 0);
        packetlossTimeline.setChecked((ConfigApp.m_displayStatisticsOptions[DBG_OPTIONS] & DBG_OPTIONS_PACKETLOSS_TIMELINE) != 0);

        for(MenuItem item : allItems)
                item.setCheckable(true);

        // Check the selected debug mode
        for(MenuItem item : allItems)
        {
            // An item is checked only when its decoded value equals the stored slot value, e.g.
            // delta 10 matches id 200010. Items that don't match are left as they are.
            boolean bIsChecked = (ConfigApp.m_displayStatisticsOptions[item.getGroupId()] == (item.getItemId()-100000*item.getGroupId()));
            if( bIsChecked )
                item.setChecked(bIsChecked);
        }


        // Advanced menu
        SubMenu logSubMenu = menu.addSubMenu(-1, -102, 2, "Advanced");

        // Log to file
        MenuItem activeItem = logSubMenu.add(DBG_LOG, DBG_LOG_ACTIVE+600000, 0, "Log to file");
        activeItem.setCheckable(true);
        // Shows the flag that onContextItemSelected flips when this item is chosen.
        activeItem.setChecked(ConfigApp.isLoggingToFile);

        // Logcat filter arg
        MenuItem filterItem = logSubMenu.add(DBG_LOG, DBG_LOG_FILTER+600000, 1, "Logcat args");
        filterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                // Prompts with the current filter as the default and stores the entered text in
                // ConfigApp.m_logFilter.
                ToolKit.PromptString(activity, new ToolKit.StringSetter() {
                    public void setString(String value) {
                        ConfigApp.m_logFilter = value;
                    }
                }, "Logcat arguments", ConfigApp.m_logFilter);
                // Returning true consumes the click.
                return true;
            }
        });

        // Help is in group -1, so onContextItemSelected ignores it; its only action is the
        // listener below.
        MenuItem menuItemHelp = menu.add(-1, -103, 3, "Help");
        menuItemHelp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Show the help text in a dialog
                new AlertDialog.Builder(activity)
                        .setTitle("Help")
                        .setMessage(activity.getResources().getString(R.string.debug_help))
                        .setPositiveButton("OK", null)
                        .show();
                return true;
            }
        });
    }

    /**
     * Shows a password-style prompt. OK sets the unlock flag to whether the text equals the
     * player's event title exactly (case-sensitive). A wrong entry sets it to false, and
     * dismissing the dialog leaves the flag unchanged.
     */
    public static void unlockProtectedInfos(Activity activity, final Player player)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Unlock");

        // Set an EditText view to get user input
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // If the event title is null, equals returns false, so the flag stays locked.
                ConfigApp.m_bUnlockDebugMenu = input.getText().toString().equals(player.getEventTitle());
            }
        });

        alert.show();
    }
}
