/*
 * Static helpers around sign-in: one returns the account that Google Sign-In last remembered for
 * the given context, and the other never returns because it always throws
 * GoogleDriveSyncRemovedException.
 */
package app.drivesync;

import android.content.Context;

import com.quanedex.notepat.synchronization.GoogleDriveSyncRemovedException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public abstract class GoogleSignInHelper
{
    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        return GoogleSignIn.getLastSignedInAccount(context);
    }

    // Drive sync is no longer available, so this always fails.
    public static boolean throwSyncRemoved(Context context) throws GoogleDriveSyncRemovedException
    {
        throw new GoogleDriveSyncRemovedException();
    }
}
