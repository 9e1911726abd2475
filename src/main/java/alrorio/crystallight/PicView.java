/*
 * A View that holds a picture id and a requested size, and draws by filling its whole canvas with
 * black.
 */
package alrorio.crystallight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

public class PicView extends View { 
	private int picture_id=0;
	private int Width=0;
	private int Height=0;
   public PicView(Context context, int PictureId) { 
	   super(context);
	   picture_id=PictureId;  
   } 
   
   public void setDimentions(int width,int height){
	   // Minimum sizes let layout measure this view at least width by height.
	   this.setMinimumHeight(height);
	   this.setMinimumWidth(width);
	   Width=width;
	   Height=height;
   }
   
   @Override 
   protected void onDraw(Canvas canvas) { 
	   canvas.drawColor(Color.BLACK);
   } 
}
