package com.aldaria.app;

/**
 * Layout ID constants whose values must match the compiled resource table.
 */
public abstract class R$layout {
    public static int activity_main = 2131492892;
    public static int dialog_app_update = 2131492894;
    public static int dialog_dl_exit = 2131492895;
    public static int dialog_pkg_perm = 2131492896;
}
