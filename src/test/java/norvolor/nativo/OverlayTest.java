package norvolor.nativo;

import static norvolor.nativo.Host.*;
import static norvolor.nativo.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.security.Permission;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
   /** The game screen with the web shell in the game folder. */
   static WebView overlay() throws Exception {
      // Both files are written before start. With index.html alone no WebView is created, as the
      // first test checks.
      write(new File(gameDir(), "app/index.html"), "<html><head><title>t</title></head></html>");
      write(new File(gameDir(), "app/native-shim.js"), "shim();");
      return find(start("w800dp-h360dp-xxhdpi").getWindow().getDecorView(), WebView.class, null);
   }

   static WebResourceResponse get(WebView w, String url) {
      // Calls the client's interception hook directly, so no network is used and the test sees
      // exactly what the overlay would hand to the WebView.
      return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, new WebResourceRequest() {
         public Uri getUrl() { return Uri.parse(url); }
         public boolean isForMainFrame() { return false; }
         public boolean isRedirect() { return false; }
         public boolean hasGesture() { return false; }
         public String getMethod() { return "GET"; }
         public Map<String, String> getRequestHeaders() { return Map.of(); }
      });
   }

   static String answer(WebView w, String path) throws Exception {
      WebResourceResponse r = get(w, "https://norvolor.local/" + path);
      // Reads the whole body as UTF-8 and puts the MIME type in front of it.
      return r.getMimeType() + " " + new String(r.getData().readAllBytes(), "UTF-8");
   }

   @Test
   public void servesTheGameFolderOverTheSurface() throws Exception {
      write(new File(gameDir(), "app/index.html"), "<html></html>");
      assertNull(find(start("w800dp-h360dp-xxhdpi").getWindow().getDecorView(), WebView.class, null));

      WebView w = overlay();
      // The overlay loads index.html with the query touch=1 added.
      assertEquals("https://norvolor.local/index.html?touch=1", shadowOf(w).getLastLoadedUrl());
      write(new File(gameDir(), "img/a.png"), "png");
      write(new File(gameDir(), "ui.css"), "css");
      write(new File(gameDir(), "dados.bin"), "bin");
      // The query string does not affect the file lookup. Inside the served HTML a script tag for
      // native-shim.js is inserted directly after <head>.
      assertEquals("text/html <html><head><script src=\"native-shim.js\"></script><title>t</title></head></html>",
            answer(w, "index.html?touch=1"));
      assertEquals("text/javascript shim();", answer(w, "native-shim.js"));
      // game-data.js and Main.js do not exist on disk, yet they answer as empty JavaScript.
      // falta.js, further down, answers as empty text/plain instead.
      assertEquals("text/javascript ", answer(w, "game-data.js"));
      assertEquals("text/javascript ", answer(w, "Main.js"));
      // index.html and native-shim.js come from app/, while these paths resolve against the game
      // folder itself. The MIME type follows the extension, and an unknown one gives
      // application/octet-stream.
      assertEquals("image/png png", answer(w, "img/a.png"));
      assertEquals("text/css css", answer(w, "ui.css"));
      assertEquals("application/octet-stream bin", answer(w, "dados.bin"));
      // A path that climbs with .. gets the same empty text/plain answer as a missing file.
      assertEquals("text/plain ", answer(w, "app/../ui.css"));
      assertEquals("text/plain ", answer(w, "falta.js"));
      // For any other host the client returns null, so the WebView loads the request itself.
      assertNull(get(w, "https://outro.example/ui.css"));
   }

   @Test
   public void bridgeReachesTheEngineAndStaysInTheFolder() throws Exception {
      // The interface object is registered under the name MuNative.
      Overlay.Api api = (Overlay.Api) shadowOf(overlay()).getJavascriptInterface("MuNative");
      // Here call answers with a JSON object holding the call name, w, h and the args parsed from
      // their JSON string.
      assertEquals("{\"call\":\"ping\",\"w\":2,\"h\":3,\"args\":{\"a\":1}}", api.call("ping", 2, 3, "{\"a\":1}"));

      // DOM key codes are mapped to Android key codes: KeyC to 31, Digit7 to 14, F10 to 140,
      // ArrowLeft to 21. An unknown name sends nothing, so the last SDL line is unchanged.
      api.key("KeyC", true);
      assertEquals("keyDown 31", lastSdl());
      api.key("Digit7", false);
      assertEquals("keyUp 14", lastSdl());
      api.key("F10", true);
      assertEquals("keyDown 140", lastSdl());
      api.key("ArrowLeft", true);
      assertEquals("keyDown 21", lastSdl());
      api.key("Desconhecida", true);
      assertEquals("keyDown 21", lastSdl());

      // The pointer id is passed through, and move gives action 2. pointercancel is sent as action
      // 1, the up action. The coordinates stay normalized.
      api.touch(2, "pointermove", 0.25f, 0.5f);
      assertEquals("touch 2 2 0.25,0.5", lastSdl());
      api.touch(2, "pointercancel", 0.25f, 0.5f);
      assertEquals("touch 2 1 0.25,0.5", lastSdl());
      // Mouse coordinates are scaled to the 2132x960 buffer: 0.5*2132 = 1066 and 0.25*960 = 240.
      // With button 0 a move is sent as action 7 (hover move), and with button 1 as action 2.
      api.mouse("pointermove", 0.5f, 0.25f, 0);
      assertEquals("mouse 0 7 1066.0,240.0", lastSdl());
      api.mouse("pointermove", 0.5f, 0.25f, 1);
      assertEquals("mouse 1 2 1066.0,240.0", lastSdl());

      // The quote in the file name checks JSON escaping. segredo.txt sits next to the game folder,
      // not inside it.
      write(new File(gameDir(), "app/x/a\"b.txt"), "ab");
      write(new File(gameDir().getParentFile(), "segredo.txt"), "s");
      // A leading slash is read relative to the game folder, and "../" lists nothing.
      assertEquals("[\"a\\\"b.txt\"]", api.readdir("/app/x"));
      assertEquals("[]", api.readdir("../"));
      assertEquals(Base64.encodeToString("ab".getBytes(), Base64.NO_WRAP), api.readFile("app/x/a\"b.txt"));
      // A file outside the folder reads as an empty string.
      assertEquals("", api.readFile("../segredo.txt"));
      // stamp joins the modification times of index.html and native-shim.js with a colon.
      assertEquals(new File(gameDir(), "app/index.html").lastModified() + ":"
            + new File(gameDir(), "app/native-shim.js").lastModified(), api.stamp());
   }

   @Test
   public void exitAndRestartEndTheProcess() throws Exception {
      Overlay.Api api = (Overlay.Api) shadowOf(overlay()).getJavascriptInterface("MuNative");
      // Turns System.exit into an exception that carries the status. checkPermission allows
      // everything else, so the manager can be removed again in finally.
      System.setSecurityManager(new SecurityManager() {
         @Override public void checkPermission(Permission p) { }
         @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
      });
      try {
         // restart first starts SetupActivity with CLEAR_TASK and NEW_TASK, then exits with status
         // 0.
         assertEquals("exit 0", assertThrows(SecurityException.class, api::restart).getMessage());
         Intent again = shadowOf(game.get()).getNextStartedActivity();
         assertEquals(SetupActivity.class.getName(), again.getComponent().getClassName());
         assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, again.getFlags());
         assertEquals("exit 0", assertThrows(SecurityException.class, api::exit).getMessage());
         // exit finishes the activity before it exits with status 0.
         assertTrue(game.get().isFinishing());
      } finally {
         // Removed so that later tests run without the exit trap.
         System.setSecurityManager(null);
      }
   }
}
