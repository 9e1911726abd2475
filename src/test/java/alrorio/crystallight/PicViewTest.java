/*
 * Checks that the size given to PicView's setDimentions holds even under UNSPECIFIED measure specs
 * of 0, and that drawing paints its whole area black.
 */
package alrorio.crystallight;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicViewTest {
	@Test
	public void fillsItsAreaBlackAndKeepsTheMinimumSize() {
		PicView view = new PicView(RuntimeEnvironment.getApplication(), 0);
		view.setDimentions(40, 30);
		// Both specs ask for nothing, so 40 by 30 can only come from setDimentions.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(40, view.getMeasuredWidth());
		assertEquals(30, view.getMeasuredHeight());
		view.layout(0, 0, 40, 30);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// The bitmap starts white, so any pixel the view leaves unpainted fails the loop below.
		bitmap.eraseColor(Color.WHITE);
		view.draw(new Canvas(bitmap));
		for(int x = 0;x < 40;x++) {
			for(int y = 0;y < 30;y++) assertEquals(Color.BLACK, bitmap.getPixel(x, y));
		}
	}
}
