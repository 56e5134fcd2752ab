/*
 * Serves a local web interface from the app's external files folder into a transparent WebView
 * laid over the SDL surface. serve answers requests to a fixed origin from files under root and
 * rewrites index.html to load native-shim.js first; other URLs are left to the WebView. The page
 * calls back through the MuNative interface. Api forwards calls to the native engine, maps key
 * names to Android key codes, and scales pointer positions by the surface buffer for SDL. It also
 * reads bundle files within the limits set by bundleFile, and ends or restarts the process.
 */
package norvolor.nativo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.libsdl.app.SDLActivity;

// A casca web que aparece na tela. O jogo desenha a cena na superfície do SDL;
// esta casca desenha a interface por cima. Cliques e teclas chegam ao jogo via
// ponte JavaScript.
final class Overlay {
   /**
    * Every request under this origin gets a non-null response from serve, so the WebView never
    * fetches it itself.
    */
   private static final String ORIGIN = "https://norvolor.local/";
   private final Activity activity;
   private final File root;
   private final MainActivity.ScaledSurface surface;

   private Overlay(Activity activity, File root, MainActivity.ScaledSurface surface) {
      this.activity = activity; this.root = root; this.surface = surface;
   }

   // Monta a casca sobre o layout do SDL. Devolve o WebView (para o MainActivity
   // poder subi-lo quando o teclado aparece) ou null se não houver bundle.
   static WebView attach(Activity activity, ViewGroup layout, MainActivity.ScaledSurface surface, File root) {
      // Both shell files must exist under app/; otherwise no WebView is created and null is
      // returned.
      if (!new File(root, "app/index.html").isFile() || !new File(root, "app/native-shim.js").isFile())
         return null;
      final Overlay overlay = new Overlay(activity, root, surface);
      WebView webView = new WebView(activity);
      webView.setBackgroundColor(Color.TRANSPARENT);   // enxerga o jogo através dela
      webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
      webView.setVerticalScrollBarEnabled(false);
      webView.setHorizontalScrollBarEnabled(false);
      webView.setFocusable(false); webView.setFocusableInTouchMode(false);   // as teclas vão para o jogo
      WebSettings s = webView.getSettings();
      s.setJavaScriptEnabled(true);
      s.setDomStorageEnabled(true);
      s.setMediaPlaybackRequiresUserGesture(false);
      s.setTextZoom(100);
      // Api methods are called on a WebView thread rather than the UI thread, which is why exit
      // and restart post their work with runOnUiThread.
      webView.addJavascriptInterface(overlay.new Api(), "MuNative");
      webView.setWebViewClient(new WebViewClient() {
         @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return overlay.serve(request.getUrl().toString());
         }
      });
      layout.addView(webView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      webView.loadUrl(ORIGIN + "index.html?touch=1");
      return webView;
   }

   private WebResourceResponse serve(String url) {
      if (!url.startsWith(ORIGIN)) return null;
      String path = url.substring(ORIGIN.length());
      int q = path.indexOf('?');
      // The query string is dropped, so "index.html?touch=1" maps to index.html.
      if (q >= 0) path = path.substring(0, q);
      path = Uri.decode(path);   // "%20" e letras acentuadas voltam ao nome do arquivo
      try {
         // Estes scripts são servidos vazios.
         if (path.equals("game-data.js") || path.equals("game-ui.js") || path.equals("Main.js")) {
            return text("text/javascript", "");
         }
         // Only index.html and native-shim.js come from app/; every other path resolves directly
         // under root, so "img/logo.png" reads root/img/logo.png.
         File file = new File(root, path.equals("index.html") || path.equals("native-shim.js")
               ? "app/" + path : path);
         // A path containing ".." or naming no existing file gets an empty text response instead
         // of null.
         if (path.contains("..") || !file.isFile()) return text("text/plain", "");
         if (path.equals("index.html")) {
            String html = new String(read(file), StandardCharsets.UTF_8);
            // The shim tag goes right after the first "<head>" (6 characters), or in front of the
            // whole page if there is none, so it comes before the page's own scripts.
            int at = html.indexOf("<head>");
            String injected = at >= 0
                  ? html.substring(0, at + 6) + "<script src=\"native-shim.js\"></script>" + html.substring(at + 6)
                  : "<script src=\"native-shim.js\"></script>" + html;
            return text("text/html", injected);
         }
         String type = path.endsWith(".js") ? "text/javascript"
               : path.endsWith(".png") ? "image/png"
               : path.endsWith(".css") ? "text/css" : "application/octet-stream";
         // Text types are declared as UTF-8 and other types leave the encoding null; the open
         // stream is handed to the WebView to read.
         return new WebResourceResponse(type, type.startsWith("text/") ? "utf-8" : null, new FileInputStream(file));
      } catch (Exception e) {
         // Any failure, a read error included, yields an empty text response.
         return text("text/plain", "");
      }
   }

   // Resolve um caminho pedido pela página dentro da pasta do bundle; null se sair dela.
   private File bundleFile(String path) {
      try {
         // A null root falls back to the current directory as the base. Both sides are canonical,
         // so ".." and symlinks are resolved before the comparison.
         File base = (root == null ? new File("") : root).getCanonicalFile();
         File file = new File(root, path.startsWith("/") ? path.substring(1) : path).getCanonicalFile();
         String b = base.getPath();
         // The trailing separator keeps a sibling such as "files2" from counting as inside
         // "files".
         String prefix = b.endsWith(File.separator) ? b : b + File.separator;
         // The base itself is accepted, so "" or "/" refers to the bundle root.
         if (file.equals(base) || file.getPath().startsWith(prefix)) return file;
      } catch (IOException e) {
         return null;
      }
      return null;
   }

   private static WebResourceResponse text(String type, String body) {
      return new WebResourceResponse(type, "utf-8",
            new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
   }

   private static byte[] read(File f) throws Exception {
      try (InputStream in = new FileInputStream(f)) {
         // The buffer is sized from the length at open time and filled until full or end of
         // stream; if fewer bytes arrive, the rest stay zero.
         byte[] bytes = new byte[(int) f.length()];
         int done = 0;
         while (done < bytes.length) {
            int n = in.read(bytes, done, bytes.length - done);
            if (n < 0) break;
            done += n;
         }
         return bytes;
      }
   }

   private static int keyCode(String code) {
      // Relies on KEYCODE_A..Z and KEYCODE_0..9 being consecutive: "KeyC" gives KEYCODE_A+2 and
      // "Digit7" gives KEYCODE_0+7.
      if (code.length() == 4 && code.startsWith("Key")) return code.charAt(3) - 'A' + KeyEvent.KEYCODE_A;
      if (code.length() == 6 && code.startsWith("Digit")) return code.charAt(5) - '0' + KeyEvent.KEYCODE_0;
      // "F10" gives KEYCODE_F1+9. A non-numeric suffix falls through to the table below, and any
      // unmatched name returns 0.
      if (code.startsWith("F") && code.length() <= 3) try {
         return KeyEvent.KEYCODE_F1 + Integer.parseInt(code.substring(1)) - 1;
      } catch (Exception ignored) { }
      switch (code) {
         case "Enter": return KeyEvent.KEYCODE_ENTER;
         case "Escape": return KeyEvent.KEYCODE_ESCAPE;
         case "Backspace": return KeyEvent.KEYCODE_DEL;
         case "Tab": return KeyEvent.KEYCODE_TAB;
         case "Space": return KeyEvent.KEYCODE_SPACE;
         case "ShiftLeft": return KeyEvent.KEYCODE_SHIFT_LEFT;
         case "ControlLeft": return KeyEvent.KEYCODE_CTRL_LEFT;
         case "AltLeft": return KeyEvent.KEYCODE_ALT_LEFT;
         case "ArrowUp": return KeyEvent.KEYCODE_DPAD_UP;
         case "ArrowDown": return KeyEvent.KEYCODE_DPAD_DOWN;
         case "ArrowLeft": return KeyEvent.KEYCODE_DPAD_LEFT;
         case "ArrowRight": return KeyEvent.KEYCODE_DPAD_RIGHT;
         case "Home": return KeyEvent.KEYCODE_MOVE_HOME;
         case "End": return KeyEvent.KEYCODE_MOVE_END;
         default: return 0;
      }
   }

   // Ponte até o motor nativo.
   static native byte[] nativeCall(String name, int w, int h, String json);

   final class Api {
      private long lastMouseLog = 0;

      @JavascriptInterface
      public String call(String name, int w, int h, String json) {
         // Null from the native side passes through as null; any other result is decoded as UTF-8.
         byte[] r = nativeCall(name, w, h, json);
         return r == null ? null : new String(r, StandardCharsets.UTF_8);
      }

      @JavascriptInterface
      public void key(String code, boolean down) {
         int kc = keyCode(code);
         // Unknown codes map to 0 and are dropped instead of being sent.
         if (kc == 0) return;
         if (down) SDLActivity.onNativeKeyDown(kc);
         else SDLActivity.onNativeKeyUp(kc);
      }

      // Toque vindo da UI, com coordenadas normalizadas (0..1); cada id é um dedo.
      @JavascriptInterface
      public void touch(int id, String type, float fx, float fy) {
         // Any type other than pointerdown or pointermove is treated as a release.
         int action = type.equals("pointerdown") ? MotionEvent.ACTION_DOWN
               : type.equals("pointermove") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
         // Coordinates stay normalized here, unlike in mouse, which scales them to the buffer.
         SDLActivity.onNativeTouch(1, id, action, fx, fy, 1f);
      }

      // fx/fy chegam normalizados (0..1) e são convertidos para o espaço do
      // buffer do jogo (surfaceWidth/Height).
      @JavascriptInterface
      public void mouse(String type, float fx, float fy, int button) {
         int action = type.equals("pointerdown") ? MotionEvent.ACTION_DOWN
               : type.equals("pointerup") ? MotionEvent.ACTION_UP
               : button != 0 ? MotionEvent.ACTION_MOVE   // mover com botão = arraste
               : MotionEvent.ACTION_HOVER_MOVE;          // mover sem botão = passar por cima
         long now = SystemClock.uptimeMillis();
         // Logs at most once every 500 ms, and only while a button is held.
         if (button != 0 && now - lastMouseLog > 500) {
            lastMouseLog = now;
            Log.w("NorvoLor", "alavanca " + type + " frac=" + fx + "," + fy
                  + " jogo=" + surface.surfaceWidth() + "x" + surface.surfaceHeight()
                  + " view=" + surface.getWidth() + "x" + surface.getHeight());
         }
         // Example: fx 0.5 with a buffer 2132 wide sends x 1066.
         SDLActivity.onNativeMouse(button, action, fx * surface.surfaceWidth(),
               fy * surface.surfaceHeight(), false);
      }

      @JavascriptInterface
      public String readdir(String path) {
         // Listagem de uma pasta do bundle, como array JSON de nomes.
         File dir = bundleFile(path);
         // A path outside the bundle, or one that is not a directory, yields "[]".
         String[] entries = dir == null ? null : dir.list();
         StringBuilder json = new StringBuilder("[");
         if (entries != null) for (int i = 0; i < entries.length; i++) {
            // Only backslash and double quote are escaped in each name, so a"b becomes a\"b.
            json.append(i > 0 ? "," : "").append('"')
                  .append(entries[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
         }
         return json.append("]").toString();
      }

      @JavascriptInterface
      public String readFile(String path) {
         // Qualquer arquivo do bundle, em base64.
         try {
            File file = bundleFile(path);
            if (file == null) return "";
            // NO_WRAP keeps the base64 on one line; "" means the path was outside the bundle or
            // the read failed.
            return Base64.encodeToString(read(file), Base64.NO_WRAP);
         } catch (Exception e) {
            return "";
         }
      }

      @JavascriptInterface
      public void exit() {
         // Fecha as activities do app; System.exit garante que os threads nativos
         // do jogo não fiquem rodando.
         activity.runOnUiThread(new Runnable() { public void run() {
            activity.finishAffinity();
            System.exit(0);
         } });
      }

      @JavascriptInterface
      public void restart() {
         // Reabre pela tela de preparo numa tarefa nova e encerra o processo atual.
         activity.runOnUiThread(new Runnable() { public void run() {
            Intent again = new Intent(activity, SetupActivity.class);
            // CLEAR_TASK with NEW_TASK discards the current task's activities and starts
            // SetupActivity as the root of a fresh task before the process exits.
            again.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(again);
            System.exit(0);
         } });
      }

      @JavascriptInterface
      public String stamp() {
         // Carimbo da casca instalada, para a página saber quando ela mudou.
         return new File(root, "app/index.html").lastModified() + ":"
               + new File(root, "app/native-shim.js").lastModified();
      }
   }
}
