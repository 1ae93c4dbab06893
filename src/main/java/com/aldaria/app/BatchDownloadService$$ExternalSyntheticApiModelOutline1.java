/*
 * Declares an empty abstract class with no members and no behaviour.
 */
package com.aldaria.app;

public abstract /* synthetic */ class BatchDownloadService$$ExternalSyntheticApiModelOutline1 {
}
