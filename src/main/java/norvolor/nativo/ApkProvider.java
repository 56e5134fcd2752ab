/*
 * Exposes the cached update APK at cacheDir/update.apk through a content URI so another app can
 * read it. query reports its name and size, getType gives the package MIME type, and openFile
 * hands out a read-only descriptor. Every write operation does nothing.
 */
package norvolor.nativo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// Entrega o APK baixado ao instalador do Android, que exige um content://.
public class ApkProvider extends ContentProvider {
   static final String FILE = "update.apk";

   private File file() { return new File(getContext().getCacheDir(), FILE); }

   @Override
   public boolean onCreate() { return true; }

   @Override
   public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort) {
      // With no projection the cursor carries both columns. Any other requested column stays null,
      // and the URI and selection are ignored, so the cursor always has exactly one row.
      if (proj == null) proj = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
      Object[] row = new Object[proj.length];
      for (int i = 0; i < proj.length; i++) {
         if (OpenableColumns.DISPLAY_NAME.equals(proj[i])) row[i] = FILE;
         else if (OpenableColumns.SIZE.equals(proj[i])) row[i] = file().length();
      }
      MatrixCursor c = new MatrixCursor(proj, 1);
      c.addRow(row);
      return c;
   }

   @Override
   public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Only the path "/update.apk" is accepted; anything else fails before the file is opened.
      if (!("/" + FILE).equals(uri.getPath())) throw new FileNotFoundException(String.valueOf(uri));
      return ParcelFileDescriptor.open(file(), ParcelFileDescriptor.MODE_READ_ONLY);
   }

   @Override
   public Uri insert(Uri u, ContentValues v) { return null; }

   @Override
   public int delete(Uri u, String s, String[] a) { return 0; }

   @Override
   public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
