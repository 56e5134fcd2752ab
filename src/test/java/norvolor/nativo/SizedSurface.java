package norvolor.nativo;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A surface's holder as on a device: a fixed size reaches the callbacks as the buffer's new size. */
@Implements(SurfaceView.class)
public class SizedSurface extends ShadowSurfaceView {
   private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
      @Override public void setFixedSize(int width, int height) { emitSurfaceChanged(PixelFormat.RGBX_8888, width, height); }
   };

   @Implementation
   @Override
   protected SurfaceHolder getHolder() { return holder; }
}
