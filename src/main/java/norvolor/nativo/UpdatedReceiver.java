/*
 * Starts SetupActivity in a new task whenever the receiver fires; NEW_TASK is required because a
 * receiver's context is not an activity, and any failure is only logged.
 */
package norvolor.nativo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Reabre o app pela tela de preparo quando recebe o aviso de atualização.
public class UpdatedReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      try {
         Intent launch = new Intent(context, SetupActivity.class);
         launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startActivity(launch);
      } catch (Throwable e) {
         Log.w("NorvoLor", "nao reabriu apos atualizar: " + e);
      }
   }
}
