/*
 * Places children left to right and wraps to a new row when the next one would pass the inner
 * width. onMeasure and onLayout use the same wrapping rule, so the measured height matches where
 * the children end up.
 */
package norvolor.nativo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

// Coloca os filhos lado a lado e quebra a linha quando não cabem.
public class FlowLayout extends ViewGroup {
   private int hGap = 0, vGap = 0;

   public FlowLayout(Context c) { super(c); }

   public void setGaps(int h, int v) { hGap = h; vGap = v; }

   @Override protected void onMeasure(int wSpec, int hSpec) {
      int maxW = MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
      int x = 0, y = 0, line = 0;
      for (int i = 0; i < getChildCount(); i++) {
         View c = getChildAt(i);
         if (c.getVisibility() == GONE) continue;
         measureChild(c, wSpec, hSpec);
         int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
         // A child that starts a row never wraps, even if it is wider than maxW. Example with maxW
         // 100, widths 60 and 50 and no gaps: after the first child x is 60, and 60+50>100 moves
         // the second child to a new row.
         if (x > 0 && x + w > maxW) { x = 0; y += line + vGap; line = 0; }
         x += w + hGap;
         line = Math.max(line, h);
      }
      int height = y + line + getPaddingTop() + getPaddingBottom();
      // Width always takes the spec size, whatever its mode; only the height is resolved against
      // the parent's limits.
      setMeasuredDimension(MeasureSpec.getSize(wSpec), resolveSizeAndState(height, hSpec, 0));
   }

   @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int maxW = r - l - getPaddingLeft() - getPaddingRight();
      int x = getPaddingLeft(), y = getPaddingTop(), line = 0;
      for (int i = 0; i < getChildCount(); i++) {
         View c = getChildAt(i);
         if (c.getVisibility() == GONE) continue;
         int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
         if (x > getPaddingLeft() && x - getPaddingLeft() + w > maxW) {
            x = getPaddingLeft(); y += line + vGap; line = 0;
         }
         c.layout(x, y, x + w, y + h);
         x += w + hGap;
         line = Math.max(line, h);
      }
   }
}
