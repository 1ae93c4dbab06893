package com.aldaria.app;

/**
 * Style ID constants whose values must match the compiled resource table.
 */
public abstract class R$style {
    public static int DialogCard = 2131689633;
}
