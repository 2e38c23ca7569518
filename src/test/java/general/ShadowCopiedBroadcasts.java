package general;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android copies a broadcast's Intent as it is sent, so a sender may reuse and change its Intent
 * (ECMService does); Robolectric queues the object itself, so receivers are handed a copy here.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowCopiedBroadcasts extends ShadowContextImpl {

    @Implementation
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(new Intent(intent));
    }
}
