/*
 * Checked exception with a fixed message set by its only constructor.
 */
package com.quanedex.notepat.synchronization;

public class GoogleDriveSyncRemovedException extends Exception
{

    public GoogleDriveSyncRemovedException()
    {
        super("On 5.05.2025 Google Drive library was removed from project. It was no longer working.");
    }
}
