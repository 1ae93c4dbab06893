package com.aldaria.app;

/**
 * Resource ID constants whose values must match the compiled resource table.
 */
public abstract class R$array {
    public static int privacy_sections = 2130903040;
}
