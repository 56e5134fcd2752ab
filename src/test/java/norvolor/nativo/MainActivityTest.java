/*
 * Robolectric tests of the game screen MainActivity: surface size and touch mapping, window setup
 * on focus, teardown, the loading veil and the shift for the on-screen keyboard. start applies
 * display qualifiers and then builds the activity, keeping its controller in the static field
 * game, which OverlayTest reuses. Input that reaches the engine is read back from ShadowLog
 * entries with tag SDL through lastSdl. wait advances the paused main looper's clock, which is how
 * timed behaviour such as the veil timeouts is driven.
 */
package norvolor.nativo;

import static norvolor.nativo.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   /**
    * Static so OverlayTest can reach the activity and its controller. Each call to start replaces
    * it.
    */
   static ActivityController<MainActivity> game;

   /** The game screen on a display of those qualifiers. */
   static MainActivity start(String qualifiers) {
      // Qualifiers have to be set before the activity is built, because its configuration and
      // display size are read when it is created.
      RuntimeEnvironment.setQualifiers(qualifiers);
      game = Robolectric.buildActivity(MainActivity.class).setup();
      return game.get();
   }

   static MainActivity.ScaledSurface surface(MainActivity a) { return find(a.getWindow().getDecorView(), MainActivity.ScaledSurface.class, null); }

   static TextView veil(MainActivity a) { return find(a.getWindow().getDecorView(), TextView.class, "Carregando o jogo..."); }

   /**
    * Moves the main looper's clock forward and runs every task that falls due within that span.
    */
   static void wait(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

   /** The last input call that reached SDL. */
   static String lastSdl() {
      List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SDL");
      // Returns null when nothing has been logged under SDL yet.
      return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
   }

   @Test
   public void hostsTheSurfaceShrunkOnDenseScreensWithTouchesScaled() {
      // 2400x1080 at density 3: the buffer is 2132x960.
      MainActivity a = start("w800dp-h360dp-xxhdpi");
      MainActivity.ScaledSurface s = surface(a);
      assertEquals(2132f, s.surfaceWidth(), 0);
      assertEquals(960f, s.surfaceHeight(), 0);
      // A touch at half the view's width and a quarter of its height. The log line reads "touch 0
      // 0 x,y", and splitting on spaces and commas gives five tokens. The coordinates come out
      // normalized to the view, so they stay 0.5 and 0.25 whatever the buffer size is.
      s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, s.getWidth() / 2f, s.getHeight() / 4f, 0));
      String[] touch = lastSdl().split("[ ,]");
      assertEquals("touch 0 0", touch[0] + " " + touch[1] + " " + touch[2]);
      assertEquals(0.5f, Float.parseFloat(touch[3]), 1e-4);
      assertEquals(0.25f, Float.parseFloat(touch[4]), 1e-4);

      // Focus triggers the window setup, which is checked next: short-edges cutout mode and hidden
      // status bars.
      game.windowFocusChanged(true);
      assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            a.getWindow().getAttributes().layoutInDisplayCutoutMode);
      // The status bars are only checked after 100 ms of looper time.
      wait(100);
      assertFalse(a.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));

      game.pause().stop().destroy();
      wait(1000);
      // After destroy and a further second, nothing is left scheduled on the main looper. The
      // activity's timed callbacks must therefore be removed on teardown.
      assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

      // At density 1.5 the screen's own height is kept: no fixed size.
      assertEquals(0f, surface(start("w800dp-h360dp-hdpi")).surfaceHeight(), 0);
   }

   @Test
   public void veilCoversUntilTheSurfaceShowsAPixelThatIsNotNearBlack() {
      MainActivity a = start("w800dp-h360dp-xxhdpi");
      TextView v = veil(a);
      ViewGroup layout = (ViewGroup) v.getParent();
      // The veil is the layout's last child, so it is drawn above the surface.
      assertSame(v, layout.getChildAt(layout.getChildCount() - 1));
      // A grey of 24 in every channel still counts as near black, so the veil stays after 3 s. A
      // red channel of 25 in the next step is enough for it to leave within 400 ms.
      surface(a).setBackgroundColor(Color.rgb(24, 24, 24));
      wait(3000);
      assertNotNull(veil(a));
      surface(a).setBackgroundColor(Color.rgb(25, 10, 10));
      wait(400);
      assertNull(veil(a));
   }

   @Test
   public void veilLeavesAfterSixtySecondsWhenNothingDraws() {
      MainActivity a = start("w800dp-h360dp-xxhdpi");
      // At 59 s the veil is still there. By 61 s it has gone, even though nothing drew.
      wait(59000);
      assertNotNull(veil(a));
      wait(2000);
      assertNull(veil(a));
   }

   /** Shows or hides a keyboard 300 px tall at the bottom of the display. */
   static void keyboard(MainActivity a, boolean shown) {
      InsetsController ic = a.getWindow().getDecorView().getViewRootImpl().getInsetsController();
      // Copies the current insets state with its sources, sets the IME source to the bottom 300 px
      // of the display frame, and pushes the result through onStateChanged so the views receive
      // the new insets.
      InsetsState st = new InsetsState(ic.getState(), true);
      Rect display = st.getDisplayFrame();
      st.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
            .setFrame(new Rect(0, display.bottom - 300, display.right, display.bottom)).setVisible(shown);
      ic.onStateChanged(st);
   }

   @Test
   public void keyboardMovesSurfaceAndOverlayUpTogetherAndBack() throws Exception {
      write(new File(gameDir(), "app/index.html"), "<html><head></head></html>");
      write(new File(gameDir(), "app/native-shim.js"), "");
      MainActivity a = start("w800dp-h360dp-xxhdpi");
      MainActivity.ScaledSurface s = surface(a);
      WebView overlay = find(a.getWindow().getDecorView(), WebView.class, null);
      // The text field is at y 700 with height 60, in buffer coordinates where the buffer is 960
      // tall.
      a.showTextInput(100, 700, 400, 60);
      keyboard(a, true);
      wait(300);
      // The field's bottom, 760 buffer px, is scaled to the view height and 28 dp of margin (84 px
      // at density 3) is added. The shift moves that point up to the keyboard's top edge. With a
      // view 1080 px tall: 760*1080/960 = 855, plus 84 gives 939; the keyboard top is 780, so the
      // shift is -159.
      float shift = (s.getHeight() - 300) - ((700 + 60) * s.getHeight() / 960f + 28 * 3);
      // The surface and the overlay get the same translation, so they stay aligned.
      assertEquals(shift, s.getTranslationY(), 0.01);
      assertEquals(shift, overlay.getTranslationY(), 0.01);
      keyboard(a, false);
      wait(300);
      assertEquals(0f, s.getTranslationY(), 0);
      assertEquals(0f, overlay.getTranslationY(), 0);
   }
}
