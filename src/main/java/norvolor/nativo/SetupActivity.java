/*
 * Prepares the device before the game runs: it reads app.json from a base URL taken from the app's
 * metadata, checks the listed files against external storage and app-state.json, and fetches only
 * what is missing before enabling Jogar, which opens MainActivity. sync runs on a worker thread
 * and reports through ui, copy and progress, which share the done, total and lastUi counters. The
 * same manifest can offer a newer APK. updateApp downloads it into the cache and installs it
 * through the system viewer intent, or else through a PackageInstaller session whose result
 * returns via installReceiver and sessionWatch. installMode is set by the install path and read by
 * ui, onPause and onResume, so sync messages cannot overwrite an install in progress; two other
 * buttons copy recent logs or the newest benchmark report to the clipboard.
 */
package norvolor.nativo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tela de preparo: confere e baixa os arquivos do jogo listados em app.json, oferece a
 * atualização do app quando há versão nova e copia log/benchmark para a área de
 * transferência.
 */
public class SetupActivity extends Activity {

    /**
     * Base directory for every downloaded file, for app-state.json and for the logs; underRoot
     * refuses any write that resolves outside it.
     */
    private File   root;
    // 1º = norvolor.url; 2º = norvolor.url2 (usado quando o primeiro falha ao baixar o app.json).
    private String base, baseAlt = "";
    /**
     * lastUi throttles status updates to one per 200 ms in both the checking and downloading
     * phases; total is the byte count sync decided to fetch and done grows as copy writes, so the
     * bar shows done * 1000 / total.
     */
    private long   lastUi, done, total;

    private TextView  status;
    private ProgressBar bar;
    /**
     * play and retry are switched through ui; update stays hidden until checkAppUpdate finds a
     * newer version.
     */
    private Button    play, retry, update, copy, bench;
    private TextView  logView;

    // Instalação do app em andamento, se houver: installMode diz qual caminho está em
    // curso; leftForInstaller marca que a tela saiu para o instalador (conferido em onResume).
    private volatile int     installMode; // 0 ocioso, 1 intent externa, 2 PackageInstaller
    /**
     * Id of the PackageInstaller session created by updateApp; sessionWatch ignores callbacks for
     * any other id, and -1 means no session has been created yet.
     */
    private volatile int     sessionId = -1;
    /**
     * Filled by checkAppUpdate only when the manifest's version is newer; while it is null,
     * updateApp does nothing.
     */
    private volatile String  apkName;
    /**
     * resumed mirrors onResume/onPause and is read by the delayed check that onResume posts for
     * the viewer-intent install path.
     */
    private boolean          resumed, leftForInstaller;

    /**
     * Action of the broadcast PendingIntent handed to Session.commit; installReceiver is
     * registered for it, and the intent is limited to this package.
     */
    private static final String ACTION_INSTALL = "norvolor.nativo.INSTALL_STATUS";

    /**
     * Registered from the UI thread in updateApp and removed in onDestroy; progress p in 0..1 maps
     * onto the 0..1000 bar, so p = 0.42 gives bar 420 and "42%".
     */
    private final PackageInstaller.SessionCallback sessionWatch = new PackageInstaller.SessionCallback() {
        @Override public void onProgressChanged (int id, float p) {
            if (id != sessionId || installMode != 2) return;
            bar.setProgress ((int) (1000 * p));
            status.setText ("Instalando a atualizacao: " + (int) (p * 100)
                + "%. O app vai fechar sozinho ao terminar (e normal).");
        }
        @Override public void onFinished (int id, boolean ok) {
            // Only a failed finish of the current session in mode 2 resets the screen; a
            // successful finish leaves the text as it is.
            if (id != sessionId || ok || installMode != 2) return;
            installIdle ("A atualizacao nao foi concluida. Toque em \"Atualizar app\" para"
                + " tentar de novo, ou em Jogar para entrar nesta versao.");
        }
        // These callbacks are abstract in SessionCallback, so they must be overridden even though
        // nothing happens in them.
        @Override public void onCreated (int id) { }
        @Override public void onBadgingChanged (int id) { }
        @Override public void onActiveChanged (int id, boolean a) { }
    };

    private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override public void onReceive (Context c, Intent i) {
            // When the extra is absent, -999 matches neither known status and falls into the
            // failure branch.
            int st = i.getIntExtra (PackageInstaller.EXTRA_STATUS, -999);
            if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The system's confirmation screen is carried in EXTRA_INTENT; the install only
                // proceeds after the user accepts it, and the final status arrives in a later
                // broadcast.
                Intent cfg = i.getParcelableExtra (Intent.EXTRA_INTENT);
                if (cfg != null) { cfg.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK); startActivity (cfg); }
            } else if (st == PackageInstaller.STATUS_SUCCESS) {
                // installMode stays 2 here, so later ui calls are still ignored and the buttons
                // stay disabled.
                status.setText ("App atualizado. Abra de novo.");
            } else {
                // Any other status (failure, abort, conflict and so on) returns the screen to idle
                // and shows the system's message text.
                installIdle ("A atualizacao nao foi concluida ("
                    + i.getStringExtra (PackageInstaller.EXTRA_STATUS_MESSAGE)
                    + "). Toque em \"Atualizar app\" para tentar de novo, ou em Jogar"
                    + " para entrar nesta versao.");
            }
        }
    };

    /**
     * Metadata is read first, then the views are built, then the install receiver is registered
     * before any install can commit, log loading starts on its own thread, and the first sync
     * begins.
     */
    @Override protected void onCreate (Bundle b) {
        super.onCreate (b);
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        root = getExternalFilesDir (null);
        base = "";
        try {
            // If the metadata bundle is missing, the call on m throws and the exception is
            // swallowed, leaving base empty (the next line turns it into "/") and baseAlt at its
            // initial "".
            Bundle m = getPackageManager().getApplicationInfo (getPackageName(),
                PackageManager.GET_META_DATA).metaData;
            base     = m.getString ("norvolor.url", "");
            baseAlt  = m.getString ("norvolor.url2", "");
        } catch (Exception ignore) { }
        // A trailing slash lets later code append names directly, for example base + "app.json" or
        // base + a pack name.
        if (!base.endsWith ("/")) base += "/";
        // baseAlt is only normalised when it is set, because an empty baseAlt is what tells
        // getManifest there is no fallback.
        if (baseAlt.length() > 0 && !baseAlt.endsWith ("/")) baseAlt += "/";

        LinearLayout layout = new LinearLayout (this);
        layout.setOrientation (LinearLayout.VERTICAL);
        layout.setBackgroundColor (0xFF0A0A0E);
        int pad = dp (16);
        layout.setPadding (pad, pad, pad, pad);

        TextView title = new TextView (this);
        title.setText (getApplicationInfo().loadLabel (getPackageManager()));
        title.setTextColor (0xFFFFBD19);
        title.setTextSize (22);
        layout.addView (title);

        status = new TextView (this);
        status.setTextColor (0xFFE8E2D0);
        status.setTextSize (15);
        status.setPadding (0, dp (8), 0, dp (8));
        layout.addView (status);

        bar = new ProgressBar (this, null, android.R.attr.progressBarStyleHorizontal);
        // All progress in this screen is per mille: progress, sessionWatch and the APK download
        // each scale to 0..1000.
        bar.setMax (1000);
        layout.addView (bar, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, dp (14)));

        // Botões em quebra de linha: cabem mesmo num celular de tela pequena ou vertical.
        FlowLayout buttons = new FlowLayout (this);
        buttons.setGaps (dp (8), dp (8));
        buttons.setPadding (0, dp (10), 0, dp (10));
        play   = button ("Jogar", v -> startGame());
        retry  = button ("Verificar atualizacoes", v -> startSync());
        // Some até o app.json confirmar que existe uma versão nova.
        update = button ("Atualizar app", v -> updateApp());
        // GONE removes the button from the flow layout entirely, so no gap is left until
        // checkAppUpdate makes it VISIBLE.
        update.setVisibility (View.GONE);
        copy   = button ("Copiar log", v -> copyLog());
        buttons.addView (play);
        buttons.addView (retry);
        buttons.addView (copy); // funciona mesmo sem internet
        // copyBench copia o report.md do benchmark mais recente (bench/runs) para a área
        // de transferência.
        buttons.addView (bench = button ("Copiar benchmark", v -> copyBench()));
        buttons.addView (update);
        layout.addView (buttons);

        logView = new TextView (this);
        logView.setTextColor (0xFFA9A397);
        logView.setTextSize (11);
        logView.setTypeface (Typeface.MONOSPACE);
        ScrollView scroll = new ScrollView (this);
        scroll.addView (logView);
        // Height 0 with weight 1 gives the log scroller all the vertical space left below the
        // buttons.
        layout.addView (scroll, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView (layout);

        // Resultado da instalação do app; no Android 13+ o registro exige a flag de exportação.
        IntentFilter filter = new IntentFilter (ACTION_INSTALL);
        // From Android 13 on, a receiver registered at runtime must state whether it is exported;
        // the PendingIntent's broadcast comes from this same package.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver (installReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver (installReceiver, filter);
        }

        logView.setText ("Carregando o log...");
        // systemLog runs logcat and reads its output until it ends, and lastLog reads up to 400000
        // bytes, so both run off the UI thread and the text is posted back when ready.
        new Thread (() -> {
            String text = lastLog() + systemLog(); // lastLog é a última sessão do jogo
            runOnUiThread (() -> logView.setText (text));
        }).start();

        // Starts the first check immediately; the user can run it again with the retry button.
        startSync();
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.625 gives 42.0 + 0.5, truncated to 42 px.
     */
    private int dp (int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private Button button (String text, View.OnClickListener click) {
        Button b = new Button (this);
        b.setText (text);
        b.setOnClickListener (click);
        b.setAllCaps (false);
        return b;
    }

    /**
     * Posts to the UI thread because sync and updateApp call it from worker threads.
     */
    private void ui (String text, boolean playOk, boolean retryOk) {
        runOnUiThread (() -> {
            // Uma instalação em curso manda na tela: a sync não reabilita os botões por cima dela.
            if (installMode != 0) return;
            status.setText (text);
            play.setEnabled (playOk);
            retry.setEnabled (retryOk);
        });
    }

    /**
     * finish() removes this screen, so Back from the game does not return to it.
     */
    private void startGame() {
        status.setText ("Abrindo o jogo...");
        play.setEnabled (false);
        startActivity (new Intent (this, MainActivity.class));
        finish();
    }

    private void startSync() {
        // Disables Jogar and retry so a second sync cannot be started from the button while this
        // one runs.
        ui ("Verificando arquivos do jogo...", false, false);
        new Thread (this::sync).start();
    }

    /**
     * Two phases: first it plans, checking each pack entry by size and md5 and summing total, then
     * it downloads packs, paks and loose files in that order, saving state after each unit. Any
     * exception ends the whole sync with one error message.
     */
    private void sync() {
        // A missing or unreadable state file yields an empty object, so every file is then checked
        // from scratch.
        JSONObject state = readJson (new File (root, "app-state.json"));
        // Com algum state salvo antes desta sync (não só o "f" vazio), dá para jogar com o que já
        // está no aparelho.
        JSONObject saved = state.optJSONObject ("f");
        // Examples: {} gives 0 > 0, false; {"f":{}} gives 1 > 1, false; {"f":{"a":"x"}} gives 1 >
        // 0, true; {"f":{}, "x.pak":"m"} gives 2 > 1, true. started decides whether Jogar is
        // enabled after a failure.
        boolean started = state.length() > (saved != null && saved.length() == 0 ? 1 : 0);
        try {
            // getManifest may swap base with baseAlt, and every later download in this sync then
            // uses whichever base answered.
            JSONObject manifest = new JSONObject (new String (getManifest(), StandardCharsets.UTF_8));
            // Runs before any file work, so the update button can appear even when the file
            // download fails later.
            checkAppUpdate (manifest);
            // "f" maps each pack entry's name to the md5 last verified or written for it; when "f"
            // already existed this is the same object as saved.
            JSONObject files = state.optJSONObject ("f");
            if (files == null) { files = new JSONObject(); state.put ("f", files); }
            // getJSONArray throws when a key is missing, so the manifest must carry all three
            // arrays, even if some are empty.
            JSONArray packs = manifest.getJSONArray ("packs");
            JSONArray paks  = manifest.getJSONArray ("paks");
            JSONArray loose = manifest.getJSONArray ("files");

            // Monta a lista do que falta sem baixar nada ainda.
            ArrayList<boolean[]> needed = new ArrayList<>(); // por pack: quais arquivos baixar
            long packTotal = 0;
            // packTotal is used only for the percentage shown while existing files are being
            // verified.
            for (int i = 0; i < packs.length(); i++) packTotal += packs.getJSONObject (i).getLong ("size");
            total = 0;
            long checked = 0;
            for (int i = 0; i < packs.length(); i++) {
                JSONObject pack = packs.getJSONObject (i);
                JSONArray  ent = pack.getJSONArray ("files");
                boolean[]  want = new boolean[ent.length()];
                for (int j = 0; j < ent.length(); j++) {
                    // Each entry is [name, start, end, md5?]: [name, 1000, 1500, m] means 500
                    // bytes at pack offsets 1000..1499.
                    String name = ent.getJSONArray (j).getString (0);
                    String md5  = ent.getJSONArray (j).optString (3, "");
                    long   s    = ent.getJSONArray (j).getLong (2) - ent.getJSONArray (j).getLong (1);
                    File   f    = new File (root, name);
                    // checked counts every entry, skipped ones included, so the verify percentage
                    // reaches 100 at the last entry.
                    checked += s;
                    // config.ini já no aparelho não é rebaixado: só o endereço do servidor é
                    // conferido com o do pacote.
                    if (name.equals ("config.ini") && f.exists()) {
                        // Reads only the config.ini bytes out of the pack using the entry's own
                        // offsets.
                        fixServerAddress (base + packs.getJSONObject (i).getString ("name"),
                            ent.getJSONArray (j).getLong (1), ent.getJSONArray (j).getLong (2));
                        continue;
                    }
                    // Já conferido antes (md5 gravado no state) e com o tamanho certo: pula.
                    if (md5.length() > 0 && md5.equals (files.optString (name)) && f.length() == s)
                        continue;
                    // Tamanho certo mas fora do state: confere o md5 (caro), mostrando o
                    // progresso no máximo a cada 200 ms.
                    if (f.isFile() && f.length() == s && md5.length() > 0) {
                        // Shares lastUi with progress; the file is still hashed on every
                        // iteration, and only the status text is throttled.
                        if (System.currentTimeMillis() - lastUi > 200) {
                            lastUi = System.currentTimeMillis();
                            ui (String.format ("Conferindo arquivos ja baixados: %d%%",
                                    (int) (100 * checked / Math.max (1, packTotal))), false, false);
                        }
                        // md5Of returns 16 hex characters, or "" on error, so a match needs the
                        // manifest md5 in that same 16-character form.
                        if (md5.equals (md5Of (f))) {
                            files.put (name, md5); // no lugar certo de verdade mas fora do state
                            continue;
                        }
                    }
                    // want is indexed like the pack's files array, so the download loop can pick
                    // up the same entries.
                    want[j] = true;
                    total   += s;
                }
                needed.add (want);
            }
            // Saved before any download, so the md5s verified above persist even if the download
            // then fails.
            saveState (state);
            for (int i = 0; i < paks.length(); i++) {
                JSONObject p = paks.getJSONObject (i);
                // Paks and loose files are tracked by name at the top level of the state, not
                // under "f", and count in total at their full size.
                if (!p.getString ("md5").equals (state.optString (p.getString ("name")))) total += p.getLong ("size");
            }
            for (int i = 0; i < loose.length(); i++) {
                JSONObject l = loose.getJSONObject (i);
                if (!l.getString ("md5").equals (state.optString (l.getString ("name")))) total += l.getLong ("size");
            }
            done = 0;
            // When nothing is missing, the download phase is skipped entirely and the screen goes
            // straight to ready.
            if (total == 0) { ui ("Arquivos do jogo atualizados. Toque em Jogar.", true, true); return; }

            // Baixa só o que falta, juntando arquivos próximos (até 512 KB de distância) num
            // mesmo pedido com Range.
            for (int i = 0; i < packs.length(); i++) {
                JSONObject pack = packs.getJSONObject (i);
                JSONArray  ent = pack.getJSONArray ("files");
                boolean[]  want = needed.get (i);
                ArrayList<Span> spans = new ArrayList<>();
                Span cur = null;
                for (int j = 0; j < ent.length(); j++) if (want[j]) {
                    long s = ent.getJSONArray (j).getLong (1), e = ent.getJSONArray (j).getLong (2);
                    // Wanted entries [0,100), [200,300) and [900000,900100): the gap 200 - 100 =
                    // 100 is within 524288, so the first two share a span; the third starts a new
                    // one. That makes two requests, 0..300 and 900000..900100, and skip discards
                    // the 100 gap bytes.
                    if (cur == null || s - cur.end > 512 * 1024) { cur = new Span(); cur.start = s; spans.add (cur); }
                    // end follows the last entry added; entries are taken in manifest order, and
                    // offsets are read relative to the previous entry's end.
                    cur.end = e; cur.files.add (j);
                }
                for (Span sp : spans) {
                    // A span whose entries all have zero length has end equal to start, and a
                    // Range request with end - 1 below start would be invalid.
                    if (sp.end > sp.start) {
                        try (InputStream in = new BufferedInputStream (
                                open (base + pack.getString ("name"), sp.start, sp.end), 65536)) {
                            // Cada entry sai exata do offset + tamanho do manifesto.
                            long abs = sp.start;
                            for (int j : sp.files) {
                                JSONArray en = ent.getJSONArray (j);
                                long s = en.getLong (1), e = en.getLong (2);
                                // Discards the bytes between the previous entry's end and this
                                // entry's start, then advances abs past the copied entry.
                                skip (in, s - abs); abs = s;
                                copy (in, new File (root, en.getString (0)), e - s); abs = e;
                                // Recorded only after the entry is fully written; an entry without
                                // an md5 is stored as "".
                                files.put (en.getString (0), en.optString (3, ""));
                            }
                        }
                        // A failure in a later span therefore repeats only that span on the next
                        // sync.
                        saveState (state); // por span, não por entry
                    } else {
                        // span vazio: só cria os arquivos de tamanho 0
                        for (int j : sp.files) writeEmpty (ent.getJSONArray (j), files);
                    }
                }
            }
            for (int i = 0; i < paks.length(); i++) {
                JSONObject p = paks.getJSONObject (i);
                if (p.getString ("md5").equals (state.optString (p.getString ("name")))) continue;
                downloadPak (p);
                // The md5 is recorded only after the whole pak has been extracted, so a pak that
                // was interrupted is fetched in full next time.
                state.put (p.getString ("name"), p.getString ("md5"));
                saveState (state);
            }
            for (int i = 0; i < loose.length(); i++) {
                JSONObject l = loose.getJSONObject (i);
                if (l.getString ("md5").equals (state.optString (l.getString ("name")))) continue;
                // Loose files are fetched whole with no Range header (start -1).
                try (InputStream in = open (base + l.getString ("name"), -1, -1)) {
                    // copy reads exactly the manifest size; a shorter body throws EOFException and
                    // any extra bytes are left unread.
                    copy (in, new File (root, l.getString ("name")), l.getLong ("size"));
                }
                state.put (l.getString ("name"), l.getString ("md5"));
                saveState (state);
            }
            ui ("Pronto! Toque em Jogar.", true, true);
        } catch (Exception e) {
            Log.w ("NorvoLor", "download: " + e);
            // Connection-type failures get the network hint; every other error gets the short
            // prefix. Retry is always re-enabled, and Jogar only when started is true.
            ui ((e instanceof SocketTimeoutException || e instanceof UnknownHostException
                    || e instanceof ConnectException || e instanceof SSLException
                ? "Sem conexao com o servidor de download. Confira a internet, desligue"
                    + " VPN ou DNS privado (ou troque entre Wi-Fi e dados moveis) e toque em"
                    + " Verificar atualizacoes.\nDetalhe: "
                : "Falha ao baixar: ") + e
                + (started ? "\nDa para jogar com os arquivos que ja estao no aparelho." : ""), started, true);
        }
    }

    // Confere ServerIP/ServerPort do config.ini no aparelho com os do config.ini do pack
    // (bytes start..end de path) e corrige se diferirem.
    private void fixServerAddress (String path, long start, long end) {
        // Every error here is only logged, so a bad or unreachable config never stops the rest of
        // the sync.
        try {
            byte[] raw;
            // readN returns exactly end - start bytes or throws; it never returns a shorter array.
            try (InputStream in = open (path, start, end)) { raw = readN (in, (int) (end - start)); }
            String srv      = new String (raw, StandardCharsets.UTF_8);
            String wantIp   = iniValue (srv, "ServerIP");
            String wantPort = iniValue (srv, "ServerPort");
            // If the packaged config lacks either key, or ServerIP is empty, the device file is
            // left untouched.
            if (wantIp == null || wantPort == null || wantIp.length() == 0) return;
            File   config = new File (root, "config.ini");
            String cfgText;
            try (FileInputStream fis = new FileInputStream (config)) {
                cfgText = new String (readN (fis, (int) config.length()), StandardCharsets.UTF_8);
            }
            String curIp = iniValue (cfgText, "ServerIP"), curPort = iniValue (cfgText, "ServerPort");
            // When both values already match, nothing is written.
            if (wantIp.equals (curIp) && wantPort.equals (curPort)) return;

            // Mantém o fim de linha que o arquivo já usa.
            String nl = cfgText.contains ("\r\n") ? "\r\n" : "\n";

            // Config reconhecido ([LOGIN]/[Render]): troca só ServerIP/ServerPort; senão
            // grava o config.ini do pacote inteiro.
            String newText = srv;
            if (cfgText.contains ("[LOGIN]") || cfgText.contains ("[Render]")) {
                if (!cfgText.contains ("[CONNECTION SETTINGS]")) {
                    // With no connection section, one is appended at the end, adding a line break
                    // first if the file does not already end with one.
                    newText = cfgText + (cfgText.endsWith ("\n") ? "" : nl)
                        + "[CONNECTION SETTINGS]" + nl
                        + "ServerIP=" + wantIp + nl
                        + "ServerPort=" + wantPort + nl;
                } else {
                    // Reescreve a própria seção onde está.
                    StringBuilder sb = new StringBuilder();
                    boolean inConn = false;
                    // The -1 limit keeps the trailing empty piece, so "a\n[CONNECTION
                    // SETTINGS]\nServerIP=x\n" ends in "" and yields "a\n[CONNECTION
                    // SETTINGS]\nServerIP=w\nServerPort=p\n" after the final '\n' is cut. With
                    // CRLF files each piece keeps its "\r".
                    for (String line : cfgText.split ("\n", -1)) {
                        String t = line.trim();
                        if (t.startsWith ("[")) {
                            // Every bracketed line starts a new section; only the exact header
                            // turns inConn on, which also ends a previous connection section.
                            inConn = t.equals ("[CONNECTION SETTINGS]");
                            sb.append (line).append ('\n');
                            if (inConn)
                                sb.append ("ServerIP=").append (wantIp).append (nl)
                                  .append ("ServerPort=").append (wantPort).append (nl);
                        } else if (inConn && (t.startsWith ("ServerIP=") || t.startsWith ("ServerPort="))) {
                            // joga fora: reescritos logo acima
                        } else {
                            sb.append (line).append ('\n');
                        }
                    }
                    newText = sb.substring (0, sb.length() - 1);
                }
            }
            // The full text goes to a temporary file that then replaces config.ini by rename, so
            // the file is replaced in one step.
            File tmp = new File (root, "config.ini.tmp");
            try (FileOutputStream fos = new FileOutputStream (tmp)) {
                fos.write (newText.getBytes (StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo (config)) throw new IOException ("nao gravou config.ini");
            Log.w ("NorvoLor", "config.ini: endereco do servidor corrigido ("
                + curIp + ":" + curPort + " -> " + wantIp + ":" + wantPort + ")");
        } catch (Exception ex) {
            Log.w ("NorvoLor", "config.ini: nao conferiu o endereco do servidor: " + ex);
        }
    }

    /** Primeiro valor de "Chave=..." numa linha do ini (a chave pode vir precedida só de espaços). */
    private static String iniValue (String text, String key) {
        // Lines are split on "\n" and trim removes any "\r": "  ServerPort=1234\r" gives "1234". A
        // space before '=' is not matched, and the first matching line wins whatever section it is
        // in.
        for (String line : text.split ("\n")) {
            line = line.trim();
            if (line.startsWith (key + "="))
                return line.substring (key.length() + 1).trim();
        }
        return null;
    }

    /** MD5 do arquivo em hex, só os 16 primeiros caracteres; "" se falhar. */
    private String md5Of (File f) {
        try (InputStream in = new FileInputStream (f)) {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance ("MD5");
            byte[] buf = new byte[65536];
            // Reads 64 KB at a time until read returns -1, so memory stays flat for large files.
            for (int r; (r = in.read (buf)) > 0;) md.update (buf, 0, r);
            StringBuilder sb = new StringBuilder();
            // Masking with 0xFF keeps negative bytes as two lowercase hex digits: byte -1 becomes
            // "ff".
            for (byte b : md.digest()) sb.append (String.format ("%02x", b & 0xFF));
            return sb.substring (0, 16);
        } catch (Exception e) { return ""; }
    }

    private void writeEmpty (JSONArray e, JSONObject files) throws Exception {
        // Goes through underRoot like copy does, so a name that resolves outside root throws
        // before anything is created.
        File f = underRoot (new File (root, e.getString (0)));
        File dir = f.getParentFile();
        if (dir != null) dir.mkdirs();
        // Opening and closing the stream creates the file, or truncates an existing one, to zero
        // bytes.
        new FileOutputStream (f).close();
        files.put (e.getString (0), e.optString (3, ""));
    }

    private JSONObject readJson (File f) {
        try (FileInputStream in = new FileInputStream (f)) {
            // Any failure, whether a missing file or broken JSON, gives an empty object instead of
            // an exception.
            return new JSONObject (new String (readN (in, (int) f.length()), StandardCharsets.UTF_8));
        } catch (Exception e) { return new JSONObject(); }
    }

    private void saveState (JSONObject state) throws java.io.IOException {
        // Written to a temporary file and renamed over app-state.json; a failed rename throws,
        // which aborts sync.
        File tmp = new File (root, "app-state.json.tmp");
        try (FileOutputStream out = new FileOutputStream (tmp)) {
            out.write (state.toString().getBytes (StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo (new File (root, "app-state.json")))
            throw new java.io.IOException ("nao salvou app-state.json");
    }

    /** Baixa um .pak: índice JSON (tamanho em 4 bytes little-endian) seguido dos arquivos,
     *  extraídos em Data/<folder>/. */
    private void downloadPak (JSONObject pak) throws Exception {
        String folder = pak.getString ("folder");
        try (InputStream in = new BufferedInputStream (
                open (base + pak.getString ("name"), -1, -1), 65536)) {
            // Little-endian: bytes 16, 2, 0, 0 give 16 + 2 * 256 = 528 index bytes.
            int idxLen = (readN (in, 1)[0] & 0xFF) | ((readN (in, 1)[0] & 0xFF) << 8)
                       | ((readN (in, 1)[0] & 0xFF) << 16) | ((readN (in, 1)[0] & 0xFF) << 24);
            JSONArray idx = new JSONArray (new String (readN (in, idxLen), StandardCharsets.UTF_8));
            // Header and index bytes count toward done; copy counts the file bytes, and gap bytes
            // passed to skip are not counted.
            progress (4 + idxLen);
            // Entry offsets "o" are measured from the first byte after the index, which is why abs
            // starts at 0 here.
            long abs = 0;
            for (int i = 0; i < idx.length(); i++) {
                JSONObject e = idx.getJSONObject (i);
                long off = e.getLong ("o"), size = e.getLong ("s");
                skip (in, off - abs);
                // copy runs underRoot, so a "p" that resolves outside the game folder throws.
                copy (in, new File (root, "Data/" + folder + "/" + e.getString ("p")), size);
                abs = off + size;
            }
        }
    }

    private InputStream open (String url, long start, long end) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
            new java.net.URL (url).openConnection();
        // 15 s to connect and 60 s between reads; a timeout surfaces as SocketTimeoutException,
        // which sync reports with the network hint.
        c.setConnectTimeout (15000);
        c.setReadTimeout (60000);
        c.setInstanceFollowRedirects (true);
        // The HTTP Range end is inclusive: start 1000 and end 1500 send "bytes=1000-1499".
        if (start >= 0) c.setRequestProperty ("Range", "bytes=" + start + "-" + (end - 1));
        int code = c.getResponseCode();
        // A 200 for a range starting at 0 is accepted, since the body then starts at the right
        // byte and callers read only the length they need.
        if (start > 0 && code == 200) throw new java.io.IOException ("o servidor ignorou o Range em " + url);
        if (code != 200 && code != 206) throw new java.io.IOException ("HTTP " + code + " em " + url);
        return c.getInputStream();
    }

    /** Baixa o app.json: duas tentativas no primeiro endereço, depois duas no segundo (se houver). */
    private byte[] getManifest() throws java.io.IOException {
        // Attempts 0 and 1 use base; at attempt 2, base and baseAlt are swapped and attempts 2 and
        // 3 use the new base. The swap persists, so a later failing sync swaps back. When baseAlt
        // is empty, the loop stops after two failures and last is already set.
        java.io.IOException last = null;
        for (int att = 0; att < 4; att++) {
            if (att == 2) {
                if (baseAlt.length() == 0) break;
                String t = base; base = baseAlt; baseAlt = t;
                Log.w ("NorvoLor", "download: trocou para o segundo endereco (" + last + ")");
            }
            try {
                return get (base + "app.json");
            } catch (java.io.IOException e) {
                last = e;
            }
        }
        throw last;
    }
    private byte[] get (String url) throws java.io.IOException {
        // Reads the whole body into memory, which suits the manifest but not large files.
        try (InputStream in = open (url, -1, -1); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (byte[] b = new byte[65536]; true;) {
                int r = in.read (b);
                if (r <= 0) break;
                out.write (b, 0, r);
            }
            return out.toByteArray();
        }
    }

    /** Estado ocioso depois de uma instalação que não vingou: reabilita os botões. */
    private void installIdle (String msg) {
        // Called only from the UI thread (sessionWatch, installReceiver and the delayed check in
        // onResume), so it touches views directly.
        installMode = 0;
        leftForInstaller = false;
        status.setText (msg);
        update.setEnabled (true);
        retry.setEnabled (true);
        play.setEnabled (true);
    }

    /**
     * Any install activity that covers this screen marks leftForInstaller, which onResume then
     * checks.
     */
    @Override protected void onPause() { resumed = false; if (installMode != 0) leftForInstaller = true; super.onPause(); }

    /** Volta do instalador: no caminho da intent externa, espera um pouco antes de
     * assumir que a instalação não foi concluída. */
    @Override protected void onResume() {
        // In mode 1 the user may return from the installer without the process being replaced.
        // After 1.5 s, if the screen is still resumed and still in mode 1, the install is treated
        // as not done.
        super.onResume(); resumed = true;
        if (!leftForInstaller) return;
        leftForInstaller = false;
        if (installMode == 2) {
            status.setText ("Instalando a atualizacao... o app vai fechar sozinho em"
                + " instantes (e normal). Depois abra de novo.");
        } else if (installMode == 1) {
            status.postDelayed (() -> {
                if (resumed && installMode == 1)
                    installIdle ("A atualizacao nao foi concluida. Toque em \"Atualizar app\""
                        + " para tentar de novo, ou em Jogar para entrar nesta versao.");
            }, 1500);
        }
    }

    /** Compara a versão do app.json com o versionCode instalado e, se for maior, mostra o
     * botão de atualizar; o download só acontece quando o jogador aperta. */
    private void checkAppUpdate (JSONObject manifest) {
        // Runs on the sync thread, so the button change is posted. With installed versionCode 41
        // and manifest version 42, the button reads "Atualizar app (v42)".
        JSONObject apk = manifest.optJSONObject ("apk");
        if (apk == null) return;
        try {
            int mine = getPackageManager().getPackageInfo (getPackageName(), 0).versionCode;
            int theirs = apk.getInt ("version");
            if (theirs <= mine) return;
            apkName = apk.getString ("name");
            runOnUiThread (() -> {
                update.setText ("Atualizar app (v" + theirs + ")");
                update.setVisibility (View.VISIBLE);
            });
        } catch (Exception ignore) { }
    }

    /**
     * Instance fields: a file counts as reusable only within this screen's lifetime, and the
     * viewer intent is tried once per screen.
     */
    private volatile String apkOnDisk; // nome já baixado por inteiro no cache (pula o download de novo)
    private volatile boolean viewTried;

    private void updateApp() {
        // Returns at once unless checkAppUpdate found a newer version.
        if (apkName == null) return;
        // Bloqueia os outros botões enquanto baixa e instala.
        runOnUiThread (() -> {
            play.setEnabled (false);
            retry.setEnabled (false);
            update.setEnabled (false);
            bar.setProgress (0);
            status.setText ("Baixando a nova versao do app...");
        });
        new Thread (() -> {
            try {
                // Fica no cache e reaproveita um update.apk já baixado, se o tamanho bater.
                File apk = new File (getCacheDir(), ApkProvider.FILE);
                long size = 0;
                try {
                    // HEAD only learns the size; any failure leaves size 0, which forces a fresh
                    // download and skips the length checks.
                    HttpURLConnection c = (HttpURLConnection) new java.net.URL (base + apkName).openConnection();
                    c.setRequestMethod ("HEAD");
                    size = c.getContentLengthLong();
                    try { c.disconnect(); } catch (Exception ignore) { }
                } catch (Exception ignore) { }
                // The cached file is reused only when the size is known and matches and the same
                // name was fully downloaded earlier on this screen.
                if (size <= 0 || !apk.isFile() || apk.length() != size || !apkName.equals (apkOnDisk)) {
                    // Cleared before writing, so a download cut short is never treated as
                    // complete.
                    apkOnDisk = null;
                    try (InputStream in = open (base + apkName, -1, -1);
                            OutputStream out = new FileOutputStream (apk)) {
                        byte[] b = new byte[65536];
                        long g = 0, last = 0;
                        while (true) {
                            int r = in.read (b);
                            if (r <= 0) break;
                            out.write (b, 0, r);
                            g += r;
                            if (size > 0 && System.currentTimeMillis() - last > 150) {
                                last = System.currentTimeMillis();
                                // With 30 MB of a 60 MB APK received, pct = 500, so the bar is
                                // half full; the MB figures come from shifting by 20, so 31457280
                                // >> 20 = 30.
                                int pct = (int) (g * 1000 / size);
                                long got = g >> 20;
                                long tot = size >> 20;
                                runOnUiThread (() -> {
                                    bar.setProgress (pct);
                                    status.setText ("Baixando a nova versao do app: "
                                        + got + " de " + tot + " MB");
                                });
                            }
                        }
                    }
                    // A length mismatch is an error only when the size is known; with an unknown
                    // size, whatever arrived is accepted.
                    if (size > 0 && apk.length() != size) throw new java.io.IOException ("download incompleto");
                    apkOnDisk = apkName;
                }
                runOnUiThread (() -> bar.setProgress (1000));

                // 1º (uma vez por sessão): abre o .apk pelo instalador normal, via content://
                // do próprio app. Espera até 3 s a Activity abrir.
                if (!viewTried) {
                    viewTried = true;
                    // Points the system installer at a content URI whose authority is the package
                    // name plus ".apk", granting it read access.
                    android.content.Intent view = new android.content.Intent (android.content.Intent.ACTION_VIEW)
                        .setDataAndType (android.net.Uri.parse (
                                "content://" + getPackageName() + ".apk/" + ApkProvider.FILE),
                            "application/vnd.android.package-archive")
                        .addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // got and lock let the worker wait up to 3 s for the UI runnable. If the
                    // runnable already ran, got[0] is true and the worker does not wait.
                    boolean[] got = { false };
                    Object lock = new Object();
                    runOnUiThread (() -> {
                        try {
                            // Set before startActivity so the onPause it triggers marks
                            // leftForInstaller.
                            installMode = 1;
                            startActivity (view);
                            got[0] = true;
                            status.setText ("Aguardando a instalacao: toque em ATUALIZAR na"
                                + " tela do Android. O app fecha sozinho durante a instalacao"
                                + " (e normal); quando terminar, toque em ABRIR.");
                        } catch (Exception ex) {
                            installMode = 0;
                            Log.w ("NorvoLor", "instalador normal nao abriu: " + ex);
                        }
                        synchronized (lock) { lock.notifyAll(); }
                    });
                    synchronized (lock) { if (!got[0]) lock.wait (3000); }
                    // The viewer opened; whether the install happened is judged later by onResume
                    // or by the process being replaced.
                    if (got[0]) return;
                }

                // 2º: instala por uma sessão do PackageInstaller; o resultado volta por
                // installReceiver e sessionWatch.
                android.content.pm.PackageInstaller pi = getPackageManager().getPackageInstaller();
                int id = pi.createSession (new android.content.pm.PackageInstaller.SessionParams (
                    android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                // Both values are set before the callback is registered, so its id and mode checks
                // pass for this session.
                sessionId = id;
                installMode = 2;
                runOnUiThread (() -> {
                    // Unregistering first keeps a second press from registering the same callback
                    // twice.
                    try { getPackageManager().getPackageInstaller().unregisterSessionCallback (sessionWatch); }
                        catch (Exception ignore) { }
                    getPackageManager().getPackageInstaller().registerSessionCallback (sessionWatch);
                    status.setText ("Preparando a instalacao...");
                });
                PackageInstaller.Session s = pi.openSession (id);
                try (InputStream in = new FileInputStream (apk);
                        java.io.OutputStream out = s.openWrite ("app.apk", 0, apk.length())) {
                    for (byte[] b = new byte[65536]; true;) {
                        int r = in.read (b);
                        if (r <= 0) break;
                        out.write (b, 0, r);
                    }
                    s.fsync (out);
                }
                Intent cb = new Intent (ACTION_INSTALL).setPackage (getPackageName());
                // Android 12 and later require a mutability flag; it is mutable because the
                // installer adds status extras to the intent it sends back.
                int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                    ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                    : PendingIntent.FLAG_UPDATE_CURRENT;
                // Using the session id as request code gives each session its own PendingIntent.
                PendingIntent pe = PendingIntent.getBroadcast (this, id, cb, flags);
                s.commit (pe.getIntentSender());
                s.close();
                runOnUiThread (() -> {
                    // Skipped when installReceiver or sessionWatch has already returned the screen
                    // to idle.
                    if (installMode == 2)
                        status.setText ("Aguardando a instalacao: confirme na tela do Android."
                            + " O app fecha sozinho para instalar (e normal); depois abra de"
                            + " novo pelo icone.");
                });
            } catch (Exception e) {
                // Reset before ui is called, because ui drops its update while installMode is not
                // 0.
                installMode = 0;
                ui ("Falha ao atualizar o app: " + e, true, true);
                // reabilita o botão para tentar de novo
                runOnUiThread (() -> update.setEnabled (true));
            }
        }).start();
    }

    @Override protected void onDestroy() {
        // Each unregister is guarded, so teardown continues even if one of them throws.
        try { unregisterReceiver (installReceiver); } catch (Exception ignore) { }
        try { getPackageManager().getPackageInstaller().unregisterSessionCallback (sessionWatch); }
            catch (Exception ignore) { }
        super.onDestroy();
    }

    /** Confere que o arquivo fica dentro da pasta do jogo (root). */
    private File underRoot (File f) throws java.io.IOException {
        // Canonical paths resolve ".." and symbolic links, so "Data/../../x" ends up outside and
        // throws. Appending the separator stops a sibling such as "filesX" passing as a prefix of
        // "files".
        String dir = (root != null ? root : new File ("")).getCanonicalPath();
        String path = f.getCanonicalPath();
        if (!path.startsWith (dir.endsWith (File.separator) ? dir : dir + File.separator))
            throw new java.io.IOException ("caminho fora da pasta do jogo: " + f);
        return f;
    }

    /**
     * Writes exactly len bytes, reporting each chunk to progress; len 0 just creates or truncates
     * the file.
     */
    private void copy (InputStream in, File out, long len) throws java.io.IOException {
        underRoot (out);
        File parent = out.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new java.io.IOException ("nao criou " + parent);
        byte[] b = new byte[65536];
        try (FileOutputStream fos = new FileOutputStream (out)) {
            while (len > 0) {
                int r = in.read (b, 0, (int) Math.min (b.length, len));
                if (r < 0) throw new java.io.EOFException ("download interrompido");
                fos.write (b, 0, r);
                len -= r;
                progress (r);
            }
        }
    }

    /** Lê e descarta exatamente off bytes do stream (pular até a entry certa). */
    private void skip (InputStream in, long off) throws java.io.IOException {
        byte[] b = new byte[65536];
        // A zero or negative off reads nothing.
        for (long i = off; i > 0;) {
            int r = in.read (b, 0, (int) Math.min (b.length, i));
            if (r < 0) throw new java.io.EOFException ("download interrompido");
            i -= r;
        }
    }

    /** Lê EXATAMENTE len bytes ou aborta — read() solto devolve curto por natureza. */
    private byte[] readN (InputStream in, int len) throws java.io.IOException {
        byte[] b = new byte[len];
        for (int f = 0, r; f < len; f += r) {
            r = in.read (b, f, len - f);
            if (r < 0) throw new java.io.EOFException ("download interrompido");
        }
        return b;
    }

    private void progress (long n) {
        done += n;
        long now = System.currentTimeMillis();
        // Skips the update within 200 ms of the last one unless done has reached total, so the
        // final 100% is always shown; 3 MB done of 12 MB sets the bar to 250.
        if (now - lastUi < 200 && done < total) return;
        lastUi = now;
        int b = total > 0 ? (int) (done * 1000 / total) : 1000;
        String text = String.format ("Baixando arquivos do jogo: %d de %d MB",
            done >> 20, total >> 20);
        runOnUiThread (() -> { bar.setProgress (b); status.setText (text); });
    }

    /**
     * A half-open byte range [start, end) of one pack, plus the indices of the wanted entries it
     * covers.
     */
    private static final class Span { long start, end; final java.util.ArrayList<Integer> files = new java.util.ArrayList<>(); }

    /**
     * Fim do MuError.log: lê no máximo os últimos 400000 bytes, omite as linhas de
     * carregamento de som e mostra até os últimos 6000 caracteres.
     */
    private String lastLog() {
        File log = new File (root, "MuError.log");
        if (!log.exists()) return "(sem log da ultima sessao)";
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile (log, "r")) {
            long len = raf.length();
            // A 1000000-byte log is read from offset 600000, so the first line kept may start
            // mid-line.
            long start = Math.max (0, len - 400000);
            byte[] buf = new byte[(int) (len - start)];
            raf.seek (start);
            raf.readFully (buf);
            StringBuilder b = new StringBuilder();
            int sound = 0;
            for (String l : new String (buf, StandardCharsets.UTF_8).split ("\n")) {
                if (l.contains ("MiniAudioBackend::LoadSound")) { sound++; continue; }
                b.append (l).append ('\n');
            }
            // The size limit applies after the sound lines are removed, so the text shows the most
            // recent lines.
            String text = b.length() > 6000 ? b.substring (b.length() - 6000) : b.toString();
            return "Log da ultima sessao (fim do MuError.log"
                + (sound > 0 ? ", " + sound + " linhas de som omitidas" : "") + "):\n" + text;
        } catch (java.io.IOException e) { return "(nao leu o log: " + e + ")"; }
    }

    /**
     * Logcat recente (SDL, NorvoLor, DEBUG e libc), com as linhas da tag NorvoLor separadas do resto.
     */
    private String systemLog() {
        try {
            // -d dumps the buffer and exits, -t 1500 keeps the last 1500 lines, and "*:S" silences
            // every tag not listed, so the read loop ends.
            Process p = Runtime.getRuntime().exec (new String[]{"logcat", "-d", "-v", "time",
                    "-t", "1500", "SDL:V", "SDL/APP:V", "NorvoLor:V",
                    "DEBUG:V", "libc:V", "*:S"});
            java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
            java.io.InputStream in = p.getInputStream();
            for (byte[] b = new byte[8192]; true;) {
                int r = in.read (b);
                if (r <= 0) break;
                raw.write (b, 0, r);
            }
            p.destroy(); // fecha os streams do processo
            // Separa as linhas com a tag NorvoLor do resto do logcat.
            StringBuilder own = new StringBuilder(), other = new StringBuilder();
            // With "-v time", lines carry "level/tag(", so "/NorvoLor" picks out lines with that
            // tag.
            for (String ln : raw.toString ("UTF-8").split ("\n"))
                (ln.contains ("/NorvoLor") ? own : other).append (ln).append ('\n');
            return "\n\n--- logcat NorvoLor (diagnostico do app) ---\n" + own
                + "\n--- logcat completo (avisos e erros) ---\n" + other;
        } catch (Exception e) { return "\n\n(logcat indisponivel: " + e + ")"; }
    }

    /**
     * Copia o report.md do benchmark mais recente (bench/runs/*) para a área de
     * transferência, até 200000 bytes.
     */
    private void copyBench () {
        File runs = new File (root, "bench/runs");
        File[] dirs = runs.listFiles();
        File newest = null;
        // Picks the run directory with the latest modification time among those that contain
        // report.md; a missing runs folder makes listFiles return null.
        if (dirs != null) for (File d : dirs) {
            if (new File (d, "report.md").isFile() && (newest == null || d.lastModified() > newest.lastModified()))
                newest = d;
        }
        if (newest == null) {
            status.setText ("Nenhum benchmark ainda. No jogo, abra o chat e digite:  $bench run  (leva uns 2 minutos).");
            return;
        }
        try {
            File rep = new File (newest, "report.md");
            byte[] data;
            try (FileInputStream in = new FileInputStream (rep)) {
                // Capped at 200000 bytes, so a longer report is cut and its last character may be
                // split.
                data = readN (in, (int) Math.min (rep.length(), 200000));
            }
            ((ClipboardManager) getSystemService (CLIPBOARD_SERVICE)).setPrimaryClip (
                ClipData.newPlainText ("benchmark", new String (data, StandardCharsets.UTF_8)));
            status.setText ("Benchmark copiado (" + newest.getName() + "). Cole na conversa.");
        } catch (Exception e) {
            status.setText ("Nao leu o benchmark: " + e);
        }
    }

    /**
     * Runs entirely on the UI thread, including the logcat call and the log read.
     */
    private void copyLog () {
        ((ClipboardManager) getSystemService (CLIPBOARD_SERVICE)).setPrimaryClip (
            ClipData.newPlainText ("MuError.log", systemLog() + "\n\n" + lastLog()));
        status.setText ("Log copiado. Cole na conversa.");
    }
}
