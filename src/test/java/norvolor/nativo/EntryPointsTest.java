/*
 * Robolectric tests for two of the app's entry points: a content provider under the authority
 * norvolor.nativo.apk that serves the cached update file, and a receiver for the package-replaced
 * broadcast that starts SetupActivity. Both tests run against the Robolectric application. The
 * provider test writes update.apk into the cache directory before it queries, so the provider has
 * to find the file there when it is asked for it.
 */
package norvolor.nativo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
   @Test
   public void apkProviderServesTheCachedUpdateOnly() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      byte[] apk = "PK apk".getBytes();
      Files.write(app.getCacheDir().toPath().resolve("update.apk"), apk);
      ContentResolver cr = app.getContentResolver();
      Uri uri = Uri.parse("content://norvolor.nativo.apk/update.apk");
      try (Cursor c = cr.query(uri, null, null, null, null)) {
         assertTrue(c.moveToFirst());
         assertEquals("update.apk", c.getString(c.getColumnIndex("_display_name")));
         // _size is the byte count of the file that was written, here 6 for "PK apk".
         assertEquals(apk.length, c.getLong(c.getColumnIndex("_size")));
      }
      assertEquals("application/vnd.android.package-archive", cr.getType(uri));
      try (ParcelFileDescriptor fd = cr.openFileDescriptor(uri, "r")) {
         assertArrayEquals(apk, new FileInputStream(fd.getFileDescriptor()).readAllBytes());
      }
      // A name other than update.apk under the same authority gives FileNotFoundException instead
      // of a descriptor.
      assertThrows(FileNotFoundException.class,
            () -> cr.openFileDescriptor(Uri.parse("content://norvolor.nativo.apk/outro.apk"), "r"));
   }

   @Test
   public void updatedReceiverReopensSetupInANewTask() {
      Application app = RuntimeEnvironment.getApplication();
      app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
      // Broadcasts are delivered on the main looper, so the receiver only runs once the looper is
      // idled.
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(app).getNextStartedActivity();
      assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
      // The receiver starts an activity from a non-activity context, and Android needs
      // FLAG_ACTIVITY_NEW_TASK for that.
      assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
   }
}
