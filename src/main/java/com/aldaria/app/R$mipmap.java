package com.aldaria.app;

/**
 * Launcher icon ID, also used as the notification small icon.
 */
public abstract class R$mipmap {
    public static int ic_launcher = 2131558400;
}
