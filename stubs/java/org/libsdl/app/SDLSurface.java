/*
 * Stand-in for SDL's surface (org.libsdl.app). It keeps the buffer size that the holder reports in
 * surfaceChanged and hands each touch to SDLActivity.onNativeTouch, normalised by that buffer size
 * as SDL does.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
   protected float mWidth, mHeight;

   public SDLSurface(Context context) {
      super(context);
      getHolder().addCallback(this);
      setOnTouchListener(this);
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) { }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      mWidth = width;
      mHeight = height;
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) { }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      for (int i = 0; i < event.getPointerCount(); i++)
         SDLActivity.onNativeTouch(event.getDeviceId(), event.getPointerId(i), event.getActionMasked(),
               event.getX(i) / mWidth, event.getY(i) / mHeight, event.getPressure(i));
      return true;
   }
}
