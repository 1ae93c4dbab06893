package com.aldaria.app;

/**
 * Resource ID constants whose values must match the compiled resource table.
 */
public abstract class R$drawable {
    public static int bg_dialog_card = 2131230801;
}
