/*
 * Hosts the SDL game surface, shrinks its buffer on dense screens and scales touches back to
 * buffer space, then stacks the web overlay and a loading veil above it. Two runnables on one
 * main-thread handler do the rest. One samples the surface until the game draws and then removes
 * the veil. The other re-reads the keyboard height every 150 ms and moves the surface and overlay
 * up together so the text field stays visible. onDestroy removes both runnables.
 */
package norvolor.nativo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class MainActivity extends SDLActivity {
   private WebView overlay;
   private TextView loading;      // véu "Carregando" — sai quando o jogo desenhar algo
   /**
    * Uptime when the veil appeared; loadingTick measures its 60 s limit from this value.
    */
   private long loadingSince;
   // O buffer da superfície pode ter tamanho diferente da view; converte o ponto
   // tocado para o espaço do buffer antes de entregar ao SDL.
   static final class ScaledSurface extends SDLSurface {
      ScaledSurface(Context context) { super(context); }
      float surfaceWidth() { return mWidth; }
      float surfaceHeight() { return mHeight; }

      @Override
      public boolean onTouch(View v, MotionEvent event) {
         // Touches pass through unchanged while the view has no size yet or the buffer already
         // matches it.
         if (getWidth() <= 0 || getHeight() <= 0 || (mWidth == getWidth() && mHeight == getHeight()))
            return super.onTouch(v, event);
         MotionEvent mapped = MotionEvent.obtain(event);
         Matrix matrix = new Matrix();
         // Example: a 2400x1080 view with a 2132x960 buffer scales by about 0.888, so a touch at x
         // 1200 reaches SDL at about 1066.
         matrix.setScale(mWidth / getWidth(), mHeight / getHeight());
         mapped.transform(matrix);
         boolean handled = super.onTouch(v, mapped);
         // The copy comes from obtain, so it is recycled after the superclass uses it; the
         // original event is left untouched.
         mapped.recycle();
         return handled;
      }
   }
   // Verifica periodicamente se o jogo já desenhou; quando sim, tira o véu.
   private final Runnable loadingTick = new Runnable() {
      @Override public void run() {
         if (loading == null) return;
         // Segurança: nunca ficar preso — tira o véu depois de um tempo.
         if (SystemClock.uptimeMillis() - loadingSince > 60000) { hideLoading(); return; }
         // Amostra a superfície com PixelCopy; qualquer pixel que não seja quase
         // preto indica que o jogo já está desenhando.
         try {
            final Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            PixelCopy.request(mSurface, bmp, new PixelCopy.OnPixelCopyFinishedListener() {
               @Override public void onPixelCopyFinished(int result) {
                  boolean game = false;
                  if (result == PixelCopy.SUCCESS) {
                     search: for (int y = 0; y < 16; y++)
                        for (int x = 0; x < 16; x++) {
                           int c = bmp.getPixel(x, y);
                           // A pixel counts as game output when its red, green or blue channel
                           // exceeds 24, so near-black pixels do not.
                           if (((c >> 16) & 255) > 24 || ((c >> 8) & 255) > 24 || (c & 255) > 24) { game = true; break search; }
                        }
                  }
                  bmp.recycle();
                  // The listener runs on kbdHandler's main looper, so both hideLoading and the 300
                  // ms retry stay on the UI thread.
                  if (game) hideLoading(); else kbdHandler.postDelayed(loadingTick, 300);
               }
            }, kbdHandler);
         } catch (Throwable t) { kbdHandler.postDelayed(loadingTick, 300); }
      }
   };

   @Override
   protected String[] getLibraries() { return new String[] { "SDL3", "main" }; }

   // Usa a superfície que converte os toques para o tamanho do buffer.
   @Override
   protected SDLSurface createSDLSurface(Context context) {
      return new ScaledSurface(context);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without an SDL surface, none of the keyboard watch, overlay or veil is set up.
      if (mSurface == null) return;   // sem motor nativo
      watchKeyboard();

      mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getRealMetrics(dm);
      // Width and height are taken as the long and short sides, so the buffer is sized for
      // landscape whatever the current rotation.
      int screenW = Math.max(dm.widthPixels, dm.heightPixels);
      int screenH = Math.min(dm.widthPixels, dm.heightPixels);
      float density = dm.density > 0 ? dm.density : 1;
      // Altura do buffer: altura lógica da tela (no mínimo 480) vezes a densidade
      // limitada a 2x. Só reduz o buffer; a largura segue a proporção da tela (par).
      int surfH = Math.round(Math.max(480f, screenH / density) * Math.min(density, 2f));
      // Example: 2400x1080 at density 3 gives 1080/3=360, raised to 480, times 2 = 960. Since
      // 1080>960 the buffer becomes round(2400*960/1080)=2133, made even as 2132, by 960. At
      // density 1.5 the result is 1080, so no fixed size is set.
      if (screenH > surfH)
         mSurface.getHolder().setFixedSize(Math.round((float) screenW * surfH / screenH) & ~1, surfH);
      if (mSurface instanceof ScaledSurface) {
         // attach returns null when no bundle exists; overlay then stays null and the keyboard
         // shift moves only the surface.
         overlay = Overlay.attach(this, mLayout, (ScaledSurface) mSurface, getExternalFilesDir(null));
      }
      // The veil is added after the overlay, so it covers both the game and the web interface.
      showLoading();
   }

   // Véu de "Carregando" que cobre a tela até o jogo começar a desenhar.
   private void showLoading() {
      loading = new TextView(this);
      loading.setText("Carregando o jogo...");
      loading.setTextColor(Color.rgb(255, 189, 25));
      loading.setTextSize(20f);
      loading.setGravity(Gravity.CENTER);
      loading.setBackgroundColor(Color.rgb(10, 10, 14));
      mLayout.addView(loading, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      loadingSince = SystemClock.uptimeMillis();
      // The first sample waits 500 ms. hideLoading sets loading to null, which makes any tick
      // still pending return at once.
      kbdHandler.postDelayed(loadingTick, 500);
   }

   private void hideLoading() {
      if (loading == null) return;
      mLayout.removeView(loading);
      loading = null;
   }

   // Lê a altura do teclado e levanta a superfície quando o campo digitável
   // ficaria coberto. Uma checagem periódica (~150ms) mantém o recuo atualizado,
   // inclusive ao fechar o teclado.
   private int imeHeight = 0;
   private final Handler kbdHandler = new Handler(Looper.getMainLooper());
   private final Runnable kbdTick = new Runnable() {
      @Override public void run() {
         applyKeyboardShift();
         // Reschedules itself, so it runs every 150 ms until onDestroy removes it.
         kbdHandler.postDelayed(this, 150);
      }
   };

   private void watchKeyboard() {
      // Antes da API 30 não há inset do teclado; estima pela área visível da janela.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
         final View decor = getWindow().getDecorView();
         decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
               Rect r = new Rect();
               decor.getWindowVisibleDisplayFrame(r);
               // The keyboard height is estimated as the part of the root view below the visible
               // frame, floored at zero.
               imeHeight = Math.max(0, decor.getRootView().getHeight() - r.bottom);
               applyKeyboardShift();
            }
         });
      }
      kbdHandler.postDelayed(kbdTick, 150);
   }

   private void applyKeyboardShift() {
      if (mSurface == null) return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         WindowInsets wi = getWindow().getDecorView().getRootWindowInsets();
         // On API 30 and later the IME inset replaces the estimate on every call.
         imeHeight = (wi == null) ? 0 : wi.getInsets(WindowInsets.Type.ime()).bottom;
      }
      float shift = 0;
      if (imeHeight > 0 && mTextEdit != null && mSurface instanceof ScaledSurface) {
         ViewGroup.LayoutParams lp = mTextEdit.getLayoutParams();
         if (lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams te = (RelativeLayout.LayoutParams) lp;
            float gameH = ((ScaledSurface) mSurface).surfaceHeight();   // altura do buffer (espaço do campo de texto)
            // Needs a positive buffer height and a fixed field height; MATCH_PARENT and
            // WRAP_CONTENT are negative, so they skip the shift.
            if (gameH > 1 && te.height > 0) {
               float s = mSurface.getHeight() / gameH;
               // The field position is in buffer units, so it is scaled to view pixels and given a
               // 28 dp margin. Example: a view 1080 tall over a 960 buffer gives s=1.125. At
               // density 3, topMargin 700 and height 60 give 855+84=939. With a 300 px keyboard
               // the visible bottom is 780, so the shift is -159.
               float fieldBottom = (te.topMargin + te.height) * s + 28 * getResources().getDisplayMetrics().density;
               float visibleBottom = mSurface.getHeight() - imeHeight;
               if (fieldBottom > visibleBottom) shift = visibleBottom - fieldBottom;
            }
         }
      }
      // The shift stays zero while the keyboard is closed, which puts the surface back in place.
      // It is written only when it changes, since this runs on every tick.
      if (mSurface.getTranslationY() != shift) mSurface.setTranslationY(shift);
      // A interface (WebView) cobre a mesma coisa que o jogo, então sobe/desce junto.
      if (overlay != null && overlay.getTranslationY() != shift) overlay.setTranslationY(shift);
   }

   private void hideSystemBars() {
      // Hides the status and navigation bars and lets a swipe show them for a moment. On API 28
      // and later the window also extends into short-edge cutouts.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         WindowInsetsController c = getWindow().getInsetsController();
         if (c != null) {
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
         }
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         WindowManager.LayoutParams lp = getWindow().getAttributes();
         lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
         getWindow().setAttributes(lp);
      }
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus) hideSystemBars();
   }

   @Override
   protected void onDestroy() {
      // Both runnables reschedule themselves on this handler, so they are removed before the
      // activity goes away.
      kbdHandler.removeCallbacks(kbdTick);
      kbdHandler.removeCallbacks(loadingTick);
      super.onDestroy();
   }
}
