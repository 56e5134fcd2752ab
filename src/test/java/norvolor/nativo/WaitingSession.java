package norvolor.nativo;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * The system installer's session as on a device: a commit waits for the system's answer (sent by
 * the test through the status receiver) instead of Robolectric's immediate answer without a status.
 */
@Implements(PackageInstaller.Session.class)
public class WaitingSession extends ShadowPackageInstaller.ShadowSession {
   @Implementation
   @Override
   protected void commit(IntentSender statusReceiver) { }
}
