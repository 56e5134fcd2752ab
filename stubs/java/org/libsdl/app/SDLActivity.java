/*
 * Stand-in for SDL's Java layer (org.libsdl.app), which the real build takes from SDL's sources.
 * It holds only what this app uses. onCreate loads the libraries that getLibraries() names and,
 * when they load, sets the surface from createSDLSurface inside a RelativeLayout as the content
 * view. The static input calls, which the real layer hands to the native engine, leave a line
 * under the log tag SDL instead.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
   private static final String TAG = "SDL";

   protected SDLSurface mSurface;
   protected RelativeLayout mLayout;
   // SDL's text field: null until the engine asks for text input.
   protected View mTextEdit;

   protected String[] getLibraries() { return new String[] { "SDL3", "main" }; }

   protected SDLSurface createSDLSurface(Context context) { return new SDLSurface(context); }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      try {
         for (String lib : getLibraries()) System.loadLibrary(lib);
      } catch (UnsatisfiedLinkError e) {
         Log.e(TAG, "nao carregou o motor nativo: " + e);
         return;
      }
      mSurface = createSDLSurface(this);
      mLayout = new RelativeLayout(this);
      mLayout.addView(mSurface);
      setContentView(mLayout);
   }

   // The engine asks for text input: the field goes at x,y with size w,h, in buffer units.
   public void showTextInput(int x, int y, int w, int h) {
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
      lp.leftMargin = x;
      lp.topMargin = y;
      if (mTextEdit == null) {
         mTextEdit = new EditText(this);
         mLayout.addView(mTextEdit, lp);
      } else {
         mTextEdit.setLayoutParams(lp);
      }
   }

   public static void onNativeKeyDown(int keycode) { Log.v(TAG, "keyDown " + keycode); }

   public static void onNativeKeyUp(int keycode) { Log.v(TAG, "keyUp " + keycode); }

   public static void onNativeTouch(int touchDevId, int pointerFingerId, int action, float x, float y, float p) {
      Log.v(TAG, "touch " + pointerFingerId + " " + action + " " + x + "," + y);
   }

   public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
      Log.v(TAG, "mouse " + button + " " + action + " " + x + "," + y);
   }
}
