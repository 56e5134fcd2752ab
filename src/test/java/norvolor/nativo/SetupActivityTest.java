/*
 * Robolectric tests for SetupActivity, the launcher screen that syncs game files from a download
 * server and offers play, app update, log copy and benchmark copy. Each test points the
 * norvolor.url meta-data either at a local DownloadServer, filled by serveGame or by hand, or at a
 * closed port. open launches the screen through the launcher intent, and the screen starts a sync
 * by itself. The "Verificar atualizacoes" button is disabled while a sync runs, so synced and
 * retry wait until it is enabled again. The server's request log shows which files and byte ranges
 * were fetched, and app-state.json in the game folder records the md5 tags of what is already in
 * place.
 */
package norvolor.nativo;

import static norvolor.nativo.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
   /**
    * Some tests replace it during the run. Only the last one is closed in stop.
    */
   private DownloadServer srv;
   private ActivityController<SetupActivity> screen;

   @After public void stop() throws Exception { if (srv != null) srv.close(); }

   /** SetupActivity as the launcher opens it. */
   private SetupActivity open() throws Exception {
      // Goes through the launcher intent, so the test also checks that the manifest's launcher
      // activity is SetupActivity or a subclass of it.
      Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("norvolor.nativo");
      screen = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(SetupActivity.class), launch);
      return screen.setup().get();
   }

   private static Button button(SetupActivity a, String text) { return find(a.getWindow().getDecorView(), Button.class, text); }

   private static TextView status(SetupActivity a) {
      // The content root's first child is a group whose child 0 is the title and child 1 the
      // status line.
      return (TextView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
   }

   /** Opens the screen and waits for the sync that it starts by itself. */
   private SetupActivity synced() throws Exception {
      SetupActivity a = open();
      // The button is disabled while a sync runs, so it being enabled again marks the end of the
      // sync.
      until(() -> button(a, "Verificar atualizacoes").isEnabled());
      return a;
   }

   private static void retry(SetupActivity a) throws Exception {
      button(a, "Verificar atualizacoes").performClick();
      until(() -> button(a, "Verificar atualizacoes").isEnabled());
   }

   private static int closedPort() throws Exception {
      // The socket is closed before the port is returned, so nothing listens there and connections
      // to it fail.
      try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
   }

   /** Points norvolor.url at a port where nothing answers. */
   private static void offline() throws Exception { setting("norvolor.url", "http://localhost:" + closedPort() + "/"); }

   private static String clipboard(SetupActivity a) {
      return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
   }

   private static JSONArray entry(String name, long start, byte[] data) throws Exception {
      // An entry is [path, start, end, md5] with end exclusive. For example "dois" at 5 gives
      // [Data/b.txt, 5, 9, md5].
      return new JSONArray().put(name).put(start).put(start + data.length).put(md5(data));
   }

   /**
    * Serves a game: a pack with two near entries, one more than 512 KB away and a far zero-size
    * one; a .pak of two files; a loose file.
    */
   private JSONObject serveGame() throws Exception {
      srv = new DownloadServer();
      setting("norvolor.url", srv.url());
      // Layout of the 600004-byte pack: "hello" at 0, "dois" at 5, "tres" at 600000. vazio.txt is
      // listed at 1300000 with size 0, past the end of the pack.
      byte[] pack = new byte[600004];
      System.arraycopy("hello".getBytes(), 0, pack, 0, 5);
      System.arraycopy("dois".getBytes(), 0, pack, 5, 4);
      System.arraycopy("tres".getBytes(), 0, pack, 600000, 4);
      srv.put("game.pack", pack);
      JSONArray ent = new JSONArray().put(entry("Data/a.txt", 0, "hello".getBytes()))
            .put(entry("Data/b.txt", 5, "dois".getBytes()))
            .put(entry("Data/c.txt", 600000, "tres".getBytes()))
            .put(entry("Data/vazio.txt", 1300000, new byte[0]));
      // The pak layout is a 4-byte little-endian index length (here it fits in the first byte),
      // then a JSON index of path, offset and size, then the data. um.txt is "abc" at offset 0 and
      // dois.txt is "de" at offset 5, after the two filler dashes.
      byte[] idx = "[{\"p\":\"x/um.txt\",\"o\":0,\"s\":3},{\"p\":\"dois.txt\",\"o\":5,\"s\":2}]".getBytes();
      ByteArrayOutputStream pak = new ByteArrayOutputStream();
      pak.write(new byte[] { (byte) idx.length, 0, 0, 0 });
      pak.write(idx);
      pak.write("abc--de".getBytes());
      srv.put("ui.pak", pak.toByteArray());
      srv.put("Main.dat", "main".getBytes());
      // The paks and loose files carry tags such as "pak1" and "solto1" in place of real digests.
      // They are later found in the state exactly as given, so they are compared as plain strings.
      JSONObject app = new JSONObject()
            .put("packs", new JSONArray().put(new JSONObject().put("name", "game.pack").put("size", pack.length).put("files", ent)))
            .put("paks", new JSONArray().put(new JSONObject().put("name", "ui.pak").put("folder", "UI")
                  .put("size", pak.size()).put("md5", "pak1")))
            .put("files", new JSONArray().put(new JSONObject().put("name", "Main.dat").put("size", 4).put("md5", "solto1")));
      srv.put("app.json", app.toString().getBytes());
      return app;
   }

   @Test
   public void opensFromLauncherWithButtonsAndLog() throws Exception {
      offline();
      // The MiniAudioBackend::LoadSound line is left out of the shown log and counted in the
      // header as one sound line omitted.
      write(new File(gameDir(), "MuError.log"), "inicio\nMiniAudioBackend::LoadSound a.wav\nfim da sessao\n");
      SetupActivity a = open();
      assertEquals("NorvoLor", ((TextView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content))
            .getChildAt(0)).getChildAt(0)).getText().toString());
      // The four main buttons are visible and sit in the FlowLayout. "Atualizar app" stays hidden
      // until a newer APK is offered.
      for (String b : new String[] { "Jogar", "Verificar atualizacoes", "Copiar log", "Copiar benchmark" }) {
         assertEquals(View.VISIBLE, button(a, b).getVisibility());
         assertTrue(button(a, b).getParent() instanceof FlowLayout);
      }
      assertEquals(View.GONE, button(a, "Atualizar app").getVisibility());
      // On this narrow screen the row wraps, and the measured height holds the last row.
      FlowLayout flow = (FlowLayout) button(a, "Jogar").getParent();
      Button last = button(a, "Copiar benchmark");
      // Copiar benchmark wraps onto a lower row than Jogar.
      assertTrue(last.getTop() > button(a, "Jogar").getTop());
      // The layout's measured height reaches down to the bottom of the last row plus the bottom
      // padding.
      assertEquals(last.getBottom() + flow.getPaddingBottom(), flow.getMeasuredHeight());
      until(() -> find(a.getWindow().getDecorView(), TextView.class, "Log da ultima sessao") != null);
      String log = find(a.getWindow().getDecorView(), TextView.class, "Log da ultima sessao").getText().toString();
      assertTrue(log, log.startsWith("Log da ultima sessao (fim do MuError.log, 1 linhas de som omitidas):\ninicio\nfim da sessao\n"));
      // Below the game log comes the app's own logcat section.
      assertTrue(log, log.contains("--- logcat NorvoLor (diagnostico do app) ---"));
      // Waits for the automatic sync to finish, so no background work is still running when the
      // test ends.
      until(() -> button(a, "Verificar atualizacoes").isEnabled());
   }

   @Test
   public void syncFetchesPacksByRangePaksAndLooseFiles() throws Exception {
      serveGame();
      SetupActivity a = synced();
      // Status after a complete first sync.
      assertEquals("Pronto! Toque em Jogar.", status(a).getText().toString());
      assertTrue(button(a, "Jogar").isEnabled());
      File root = gameDir();
      assertEquals("hello", read(new File(root, "Data/a.txt")));
      // a (0-5) and b (5-9) are adjacent, so a single request, bytes=0-8, covers both; HTTP ranges
      // are inclusive, hence 8 and not 9. c starts 599991 bytes after b ends, more than 512 KB
      // (524288), so it gets a range of its own.
      assertEquals("dois", read(new File(root, "Data/b.txt")));
      assertEquals("tres", read(new File(root, "Data/c.txt")));
      // The zero-size entry becomes an empty file without any request.
      assertTrue(new File(root, "Data/vazio.txt").isFile());
      assertEquals(0, new File(root, "Data/vazio.txt").length());
      // Files from the pak are extracted under Data/ plus the pak's folder.
      assertEquals("abc", read(new File(root, "Data/UI/x/um.txt")));
      assertEquals("de", read(new File(root, "Data/UI/dois.txt")));
      assertEquals("main", read(new File(root, "Main.dat")));
      // Near entries share one request, the far one has its own, the zero-size one none.
      assertEquals("[GET /app.json, GET /game.pack bytes=0-8, GET /game.pack bytes=600000-600003, GET /ui.pak, GET /Main.dat]",
            srv.requests.toString());
      JSONObject state = new JSONObject(read(new File(root, "app-state.json")));
      // The state's "f" object maps each pack entry path to its md5 and holds all four entries,
      // the empty file included. Paks and loose files are stored at the top level under their
      // names, with their tags.
      assertEquals(md5("tres".getBytes()), state.getJSONObject("f").getString("Data/c.txt"));
      assertEquals(4, state.getJSONObject("f").length());
      assertEquals("pak1", state.getString("ui.pak"));
      assertEquals("solto1", state.getString("Main.dat"));
   }

   @Test
   public void retrySkipsKnownFilesAndChecksTheRestByMd5() throws Exception {
      serveGame();
      SetupActivity a = synced();
      File root = gameDir();
      // a: right size, not in the state, right md5. b: in the state, so not read again.
      // c: right size, not in the state, wrong md5.
      JSONObject state = new JSONObject(read(new File(root, "app-state.json")));
      // The paks and Main.dat keep their tags in the state, which is why they are not requested
      // again below.
      state.getJSONObject("f").remove("Data/a.txt");
      state.getJSONObject("f").remove("Data/c.txt");
      write(new File(root, "app-state.json"), state.toString());
      write(new File(root, "Data/b.txt"), "DOIS");
      write(new File(root, "Data/c.txt"), "TRES");
      srv.requests.clear();
      retry(a);
      // Only c's range is fetched. a is checked on disk and found correct, and b is skipped
      // because it is in the state.
      assertEquals("[GET /app.json, GET /game.pack bytes=600000-600003]", srv.requests.toString());
      assertEquals("tres", read(new File(root, "Data/c.txt")));
      assertEquals("DOIS", read(new File(root, "Data/b.txt")));
      // a's md5 is written back into the state after the disk check, with no download.
      assertEquals(md5("hello".getBytes()),
            new JSONObject(read(new File(root, "app-state.json"))).getJSONObject("f").getString("Data/a.txt"));
      assertEquals("Pronto! Toque em Jogar.", status(a).getText().toString());
      // A further sync finds everything current and reports a different message from the sync that
      // fetched c.
      retry(a);
      assertEquals("Arquivos do jogo atualizados. Toque em Jogar.", status(a).getText().toString());
   }

   @Test
   public void refusesAPathOutsideTheGameFolder() throws Exception {
      srv = new DownloadServer();
      setting("norvolor.url", srv.url());
      srv.put("p.pack", "fora".getBytes());
      // A pack entry whose path leads up out of the game folder.
      srv.put("app.json", new JSONObject().put("packs", new JSONArray().put(new JSONObject().put("name", "p.pack")
            .put("size", 4).put("files", new JSONArray().put(entry("../fora.txt", 0, "fora".getBytes())))))
            .put("paks", new JSONArray()).put("files", new JSONArray()).toString().getBytes());
      SetupActivity a = synced();
      // The sync stops with an IOException naming the path, and no file is written next to the
      // game folder.
      assertTrue(status(a).getText().toString(),
            status(a).getText().toString().startsWith("Falha ao baixar: java.io.IOException: caminho fora da pasta do jogo"));
      assertFalse(new File(gameDir().getParentFile(), "fora.txt").exists());
   }

   @Test
   public void switchesToTheSecondAddressAfterTwoFailures() throws Exception {
      serveGame();
      // The primary address points at a path that does not exist. The second address is only used
      // after two failed requests there.
      setting("norvolor.url", srv.url() + "nada");
      setting("norvolor.url2", srv.url());
      SetupActivity a = synced();
      assertEquals("Pronto! Toque em Jogar.", status(a).getText().toString());
      assertEquals("[GET /nada/app.json, GET /nada/app.json, GET /app.json]", srv.requests.subList(0, 3).toString());
   }

   @Test
   public void tellsANetworkFailureFromOtherFailures() throws Exception {
      offline();
      SetupActivity a = synced();
      // A connection failure gets its own message. With no saved state, Jogar stays disabled.
      assertTrue(status(a).getText().toString().startsWith("Sem conexao com o servidor de download."));
      assertFalse(button(a, "Jogar").isEnabled());

      // First sync: the pack ends before its far entry, so the download fails partway.
      serveGame();
      // The pack is cut to 9 bytes, so the range 600000-600003 lies beyond its end and the server
      // answers 416.
      srv.put("game.pack", "hellodois".getBytes());
      SetupActivity c = synced();
      assertTrue(status(c).getText().toString().startsWith("Falha ao baixar: java.io.IOException: HTTP 416"));
      assertFalse(button(c, "Jogar").isEnabled());
      // Closed before the field is replaced, so that stop only has to close the last server.
      srv.close();

      // app.json missing on the server, with a state saved by an earlier sync: Jogar stays usable.
      srv = new DownloadServer();
      setting("norvolor.url", srv.url());
      // A state saved earlier is what keeps Jogar enabled after this failure.
      write(new File(gameDir(), "app-state.json"), "{\"f\":{\"Data/a.txt\":\"" + md5("hello".getBytes()) + "\"}}");
      SetupActivity b = synced();
      String text = status(b).getText().toString();
      assertTrue(text, text.startsWith("Falha ao baixar: java.io.IOException: HTTP 404"));
      assertTrue(text, text.endsWith("Da para jogar com os arquivos que ja estao no aparelho."));
      assertTrue(button(b, "Jogar").isEnabled());
   }

   @Test
   public void keepsConfigIniServerAddress() throws Exception {
      srv = new DownloadServer();
      setting("norvolor.url", srv.url());
      byte[] ini = "[CONNECTION SETTINGS]\nServerIP=jogo.example\nServerPort=44405\n".getBytes();
      srv.put("c.pack", ini);
      srv.put("app.json", new JSONObject().put("packs", new JSONArray().put(new JSONObject().put("name", "c.pack")
            .put("size", ini.length).put("files", new JSONArray().put(entry("config.ini", 0, ini)))))
            .put("paks", new JSONArray()).put("files", new JSONArray()).toString().getBytes());
      File config = new File(gameDir(), "config.ini");
      // The existing file uses CRLF. Only ServerIP and ServerPort inside [CONNECTION SETTINGS]
      // take the server's values, and the other sections and the CRLF line ends stay as they were.
      write(config, "[LOGIN]\r\nUser=x\r\n[CONNECTION SETTINGS]\r\nServerIP=velho\r\nServerPort=1\r\n[Render]\r\nW=1\r\n");
      SetupActivity a = synced();
      assertEquals("[LOGIN]\r\nUser=x\r\n[CONNECTION SETTINGS]\r\nServerIP=jogo.example\r\nServerPort=44405\r\n"
            + "[Render]\r\nW=1\r\n", read(config));
      assertEquals("[GET /app.json, GET /c.pack bytes=0-" + (ini.length - 1) + "]", srv.requests.toString());

      // If the section is absent, it is appended at the end with LF line ends, and a newline is
      // added after the last line.
      write(config, "[Render]\nW=1");
      retry(a);
      assertEquals("[Render]\nW=1\n[CONNECTION SETTINGS]\nServerIP=jogo.example\nServerPort=44405\n", read(config));

      // A file with no sections at all is replaced by the server's copy.
      write(config, "lixo");
      retry(a);
      assertEquals(new String(ini, StandardCharsets.UTF_8), read(config));
   }

   @Test
   public void offersTheUpdateOnlyAboveTheInstalledVersion() throws Exception {
      JSONObject app = serveGame();
      // Version 1 leaves the update button hidden. Version 2, on retry, shows it with the version
      // in its label.
      srv.put("app.json", app.put("apk", new JSONObject().put("version", 1).put("name", "novo.apk")).toString().getBytes());
      SetupActivity a = synced();
      assertEquals(View.GONE, button(a, "Atualizar app").getVisibility());
      srv.put("app.json", app.put("apk", new JSONObject().put("version", 2).put("name", "novo.apk")).toString().getBytes());
      retry(a);
      assertEquals(View.VISIBLE, button(a, "Atualizar app").getVisibility());
      assertEquals("Atualizar app (v2)", button(a, "Atualizar app").getText().toString());
   }

   @Test
   public void updateOpensTheInstallerThenInstallsThroughASession() throws Exception {
      JSONObject app = serveGame();
      byte[] apk = "PK nova versao".getBytes();
      srv.put("novo.apk", apk);
      srv.put("app.json", app.put("apk", new JSONObject().put("version", 2).put("name", "novo.apk")).toString().getBytes());
      SetupActivity a = synced();
      Button update = button(a, "Atualizar app");
      srv.requests.clear();
      // The first click downloads the APK into the cache as update.apk and opens it with
      // ACTION_VIEW through the provider's URI, granting read access.
      update.performClick();
      until(() -> status(a).getText().toString().startsWith("Aguardando a instalacao: toque em ATUALIZAR"));
      assertArrayEquals(apk, Files.readAllBytes(new File(a.getCacheDir(), "update.apk").toPath()));
      Intent view = shadowOf(a).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("content://norvolor.nativo.apk/update.apk", view.getDataString());
      assertEquals("application/vnd.android.package-archive", view.getType());
      assertNotEquals(0, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

      // Back from the installer with nothing installed: idle again after a moment.
      screen.pause().resume();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
      assertTrue(status(a).getText().toString().startsWith("A atualizacao nao foi concluida."));
      assertTrue(update.isEnabled() && button(a, "Jogar").isEnabled());

      // The next try reuses the whole download and writes it into a PackageInstaller session.
      update.performClick();
      until(() -> status(a).getText().toString().startsWith("Aguardando a instalacao: confirme"));
      // HEAD and GET come from the first click. The second click sends only a HEAD before it
      // reuses the cached file.
      assertEquals("[HEAD /novo.apk, GET /novo.apk, HEAD /novo.apk]", srv.requests.toString());
      PackageInstaller pi = a.getPackageManager().getPackageInstaller();
      int id = pi.getAllSessions().get(0).getSessionId();
      // Session progress of 0.5 is shown as 50%.
      shadowOf(pi).setSessionProgress(id, 0.5f);
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(status(a).getText().toString().startsWith("Instalando a atualizacao: 50%"));

      // FLAG_NO_CREATE only finds the PendingIntent the screen registered itself, using the
      // session id as request code and the INSTALL_STATUS action on this package. If it had not
      // been registered, this would be null and send would fail.
      PendingIntent result = PendingIntent.getBroadcast(a, id, new Intent("norvolor.nativo.INSTALL_STATUS")
            .setPackage("norvolor.nativo"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
      Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
      // Pending user action makes the screen start the confirm intent carried in EXTRA_INTENT,
      // with NEW_TASK added.
      result.send(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
      shadowOf(Looper.getMainLooper()).idle();
      Intent shown = shadowOf(a).getNextStartedActivity();
      assertEquals(confirm.getAction(), shown.getAction());
      assertNotEquals(0, shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
      result.send(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("App atualizado. Abra de novo.", status(a).getText().toString());

      // A session failure reported through the installer's session callback returns the screen to
      // idle with both buttons enabled.
      shadowOf(pi).setSessionFails(id);
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(status(a).getText().toString().startsWith("A atualizacao nao foi concluida."));
      assertTrue(update.isEnabled() && button(a, "Verificar atualizacoes").isEnabled());
   }

   @Test
   public void copyLogTakesDeviceLogAndMuErrorLog() throws Exception {
      offline();
      write(new File(gameDir(), "MuError.log"), "erro do jogo\n");
      SetupActivity a = synced();
      button(a, "Copiar log").performClick();
      String clip = clipboard(a);
      // The clip holds the app's own logcat section, then the full logcat, then the tail of
      // MuError.log last. The failed offline sync has logged a warning under the NorvoLor tag.
      String own = clip.substring(clip.indexOf("--- logcat NorvoLor"), clip.indexOf("--- logcat completo"));
      assertTrue(clip, own.contains("W/NorvoLor: download: java.net.ConnectException"));
      assertTrue(clip, clip.endsWith("Log da ultima sessao (fim do MuError.log):\nerro do jogo\n"));
      assertEquals("Log copiado. Cole na conversa.", status(a).getText().toString());
   }

   @Test
   public void copyBenchmarkTakesTheNewestReport() throws Exception {
      offline();
      SetupActivity a = synced();
      button(a, "Copiar benchmark").performClick();
      assertTrue(status(a).getText().toString().startsWith("Nenhum benchmark ainda."));
      // Reports live in bench/runs/<run>/report.md. r3 is the newest folder but has no report, so
      // r2 is the one copied.
      File runs = new File(gameDir(), "bench/runs");
      write(new File(runs, "r1/report.md"), "velho");
      write(new File(runs, "r2/report.md"), "novo");
      new File(runs, "r3").mkdirs(); // sem report.md
      new File(runs, "r1").setLastModified(1000000000000L);
      new File(runs, "r2").setLastModified(1100000000000L);
      new File(runs, "r3").setLastModified(1200000000000L);
      button(a, "Copiar benchmark").performClick();
      assertEquals("novo", clipboard(a));
      assertEquals("Benchmark copiado (r2). Cole na conversa.", status(a).getText().toString());
   }

   @Test
   public void playStartsTheGameAndCloses() throws Exception {
      offline();
      SetupActivity a = synced();
      button(a, "Jogar").performClick();
      Intent next = shadowOf(a).getNextStartedActivity();
      // Jogar starts MainActivity and finishes the setup screen.
      assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
      assertTrue(a.isFinishing());
   }
}
