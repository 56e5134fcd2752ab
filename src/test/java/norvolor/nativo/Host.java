package norvolor.nativo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the download server on this machine, the app's settings and waiting. */
final class Host {
   private Host() { }

   /** The download server: serves a folder over HTTP on a free loopback port (Range, HEAD). */
   static final class DownloadServer implements AutoCloseable {
      final File dir;
      final List<String> requests = Collections.synchronizedList(new ArrayList<>());
      private final Server server;

      DownloadServer() throws Exception {
         dir = Files.createTempDirectory("servidor").toFile();
         server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
         ResourceHandler files = new ResourceHandler() {
            // No cache: the tests change the files between two syncs.
            @Override protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized pool) {
               return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), pool);
            }
         };
         files.setBaseResource(ResourceFactory.of(server).newResource(dir.toPath()));
         server.setHandler(new Handler.Wrapper(files) {
            @Override public boolean handle(Request r, Response res, Callback cb) throws Exception {
               String range = r.getHeaders().get("Range");
               requests.add(r.getMethod() + " " + Request.getPathInContext(r) + (range == null ? "" : " " + range));
               return super.handle(r, res, cb);
            }
         });
         server.start();
      }

      String url() { return server.getURI().toString(); }

      void put(String name, byte[] data) throws Exception { Files.write(new File(dir, name).toPath(), data); }

      @Override public void close() throws Exception { server.stop(); }
   }

   /** The app's meta-data, as the manifest would give it. */
   static void setting(String key, String value) {
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("norvolor.nativo").applicationInfo.metaData.putString(key, value);
   }

   static File gameDir() { return RuntimeEnvironment.getApplication().getExternalFilesDir(null); }

   static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }

   static void write(File f, String text) throws Exception {
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), text.getBytes("UTF-8"));
   }

   /** The first 16 hex digits of the MD5, as app.json gives them. */
   static String md5(byte[] data) throws Exception {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xFF));
      return sb.substring(0, 16);
   }

   /** Runs the main looper until the condition holds, while the app's threads work. */
   static void until(BooleanSupplier done) throws InterruptedException {
      long end = System.currentTimeMillis() + 20000;
      while (!done.getAsBoolean()) {
         if (System.currentTimeMillis() > end) fail("esperou demais");
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(5);
      }
   }

   /** The first view of that class (a TextView whose text starts with text, when text is given). */
   static <T extends View> T find(View v, Class<T> type, String text) {
      if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().startsWith(text))) return type.cast(v);
      if (v instanceof ViewGroup)
         for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
         }
      return null;
   }
}
