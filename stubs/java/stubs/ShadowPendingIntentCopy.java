/*
 * Robolectric stand-in for a detail of Android's PendingIntent, not the app's code: Android keeps
 * the intent as it is when the PendingIntent is made, while Robolectric keeps the intent object
 * itself, so that later changes to it would reach the broadcast. This hands Robolectric a copy.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

@Implements(PendingIntent.class)
public class ShadowPendingIntentCopy extends ShadowPendingIntent {
    @Implementation
    protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
    }
}
