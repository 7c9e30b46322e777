/*
 * Holds string keys that name configurable player settings: the preferred SSID, a remote URL,
 * visibility of the terms text, colors, logos, icons, sponsor images, background and displayed
 * texts. Each constant's value is the key text itself.
 */
package com.braderel.playerlib;

public class Params
{
    /**
     * Changing a string value changes the key looked up, while renaming a constant only affects
     * code that refers to it.
     */
    public static final String PREFERRED_SSID = "preferredSSID";
    public static final String REMOTE_URL = "remoteUrl";

    public static final String HIDE_CGU = "CguHidden";

    public static final String PRIMARY_COLOR = "primaryColor";
    public static final String MAIN_LOGO = "mainLogo";
    public static final String DIALOG_ICON = "dialogIcon";
    public static final String BACKGROUND_NOTIFICATION_ICON = "backgroundNotificationIcon";
    public static final String BACKGROUND_NOTIFICATION_COLOR = "backgroundNotificationColor";
    public static final String BACKGROUND_NOTIFICATION_MESSAGE = "backgroundNotificationMessage";
    /**
     * Five sponsor keys, numbered 1 to 5, follow the same naming pattern.
     */
    public static final String SPONSOR1 = "sponsor1";
    public static final String SPONSOR2 = "sponsor2";
    public static final String SPONSOR3 = "sponsor3";
    public static final String SPONSOR4 = "sponsor4";
    public static final String SPONSOR5 = "sponsor5";
    public static final String BACKGROUND = "background";
    public static final String DEFAULT_TEXT = "defaultText";
    public static final String DEFAULT_TEXT_HIDDEN = "defaultTextHidden";
    public static final String CONNECTING_TEXT = "connectingText";
    public static final String QUIT_TEXT = "quitText";
    public static final String PLAYER_TITLE = "playerTitle";
}
