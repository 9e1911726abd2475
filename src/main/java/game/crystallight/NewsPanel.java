/*
 * Shows a one-time news panel built from a locally stored news.dat file. loadNews checks and
 * parses the file, builds the sprites, text box and image, and marks the panel visible. update
 * runs the countdown timer and the slide-in motion, and onTouch handles closing or tapping the
 * link. draw renders the panel and, once the countdown after a tap ends, opens the link. The
 * visible flag guards every entry point, because the sprites and text box exist only between a
 * successful loadNews and the next release.
 */
package game.crystallight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;

import alrorio.crlengine.ImageSprite;
import alrorio.crlengine.MotionPath;
import alrorio.crlengine.TextBox;
import alrorio.crlengine.Utils;
import alrorio.crlengine.input.TouchEvent;

public class NewsPanel {

	private ImageSprite newsButton = null;
	private TextBox textBox = null;
	private ImageSprite background = null;
	private Bitmap newsImage = null;
	
	private boolean visible = false; 
	
	private MotionPath motion = new MotionPath();
	
	private String newsText = "";
	private String url = "";
	private int priority = 0;
	
	/**
	 * Countdown in update time units; while it is positive, touches are ignored and the click
	 * action in draw waits.
	 */
	private float timer = 0;
	private boolean clicked = false;
	private Paint paint = new Paint();
	
	
	private int buttonX = 243;
	private int buttonY = 68;
	private int imageX = 8;
	private int imageY = 27;
	private int textX = 10;
	private int textY = 38;
	private int textOffsetX = -1;
	private int panelX = -1;
	private int panelY = -1;
	private int spacing = -1;
	
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	
	/**
	 * Callers clear visible together with this, since draw and update dereference these fields
	 * without null checks.
	 */
	private void releaseResources() {
		newsImage = null;
		if(background != null) {
			background.release();
			background = null;
		}
		if(newsButton != null) {
			newsButton.release();
			newsButton = null;
		}
			
		textBox = null;
	}
	
	/**
	 * Fields are reset first so a missing or rejected file leaves no stale text, url or priority;
	 * a file is shown only once it is at least 8*60*60*1000 = 28,800,000 ms old.
	 */
	public void loadNews() {
		newsText = "";
		url = "";
		priority = 0;
		File f = new File(Game.activity.getFilesDir(), "news.dat");
		
		if(f.exists() && System.currentTimeMillis()-f.lastModified() >= 8*60*60*1000) {
			
			byte[] arr = Utils.readFile("news.dat");
			
			
			if(arr != null && arr.length != 0) {
				
				// the last 4 bytes hold the checksum of the rest of the file
				if(Utils.crc(arr, 0, arr.length-4)==Utils.readInt(arr, arr.length-4)) {
					// Layout after the first 5 skipped bytes: one priority byte, three strings
					// each stored as a 2-byte length plus 2 bytes per char, then a 4-byte image
					// length and the image bytes.
					int i = 5;
					
					priority = arr[i++];
					
					
					int len = Utils.readShort(arr, i);
					i += 2;
					char[] chrs = new char[len];
					for(int j=0;j<len;j++) {
						chrs[j] = Utils.readChar(arr, i);
						i += 2;
					}
					
					if(len > 0)
						newsText = new String(chrs);

					len = Utils.readShort(arr, i);
					i += 2;
					chrs = new char[len];
					for(int j=0;j<len;j++) {
						chrs[j] = Utils.readChar(arr, i);
						i += 2;
					}
					if(len > 0)
						url = new String(chrs);
					
					
					len = Utils.readShort(arr, i);
					i += 2;
					
					chrs = new char[len];
					for(int j=0;j<len;j++) {
						chrs[j] = Utils.readChar(arr, i);
						i += 2;
					}
					if(len > 0) {
						// Read only to move the index past it; the value is not kept.
						String id = new String(chrs);
					}
					
					
					len = Utils.readInt(arr, i);
					
					i += 4;
					
					byte[] imgBuf = new byte[len];
					System.arraycopy(arr, i, imgBuf, 0, len);
					
					// A failed decode leaves newsImage null and the panel still shows its text.
					try{
						newsImage = BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length);
					}
					catch(Exception ex) {
						newsImage = null;
					}
					
					visible = true;
					
					textBox = new TextBox();
	    			textBox.setTextSize(14f);
	    			textBox.setAlignment(0);
	    			textBox.setText(newsText.replaceAll("\\r", ""));
	    			
	    			background = new ImageSprite("bg", "img/common/news_bg.png");
	    			
	    			newsButton = new ImageSprite("button", "img/common/btn_news.png", 1, 2, false, true);
	    			
	    			// With a 300x100 background this gives panelX 10, panelY 377 and spacing 110,
	    			// so the panel starts at y 487, below a 480-high layout, and slides up.
	    			panelX = (320-background.getWidth())/2;
	    			panelY = 480-background.getHeight()-3;
	    			
	    			spacing = background.getHeight() + 10;
	    			background.setPosition(panelX, panelY+spacing);
	    			background.moveTo(panelX, panelY, 1);
	    			background.setVisible(true);
	    			
	    			// Only priority 0 shows the button; onTouch accepts button and image taps only
	    			// for priority 0, so other priorities can only be closed.
	    			if(priority == 0) {
	    				newsButton.setVisible(true);
	    				newsButton.setPosition(panelX + buttonX, panelY + buttonY+spacing);
	    				newsButton.moveTo(panelX + buttonX, panelY + buttonY, 1);
	    			}
	    			else {
	    				newsButton.setVisible(false);
	    			}
	    			
	    			textOffsetX = 0;
	    			if(newsImage != null)
	    				textOffsetX = newsImage.getWidth() + imageX;
	    			
	    			// Text and image follow this path rather than the background sprite, so both
	    			// keys match the background's start and end positions.
	    			motion.setKey(0, panelX, panelY+spacing);
					motion.setKey(1, panelX, panelY);
					
					timer = 3.0f;
	    			clicked = false;
					
				}
				else {
					Game.log("News system: crc check error");
				}
			}
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void draw(Canvas canvas) {
		if(!visible)
			return;
		background.draw(canvas);
		newsButton.draw(canvas);
		
		textBox.x = (int)motion.position[0] + textX + textOffsetX;
		textBox.y = (int)motion.position[1] + textY;
		textBox.draw(canvas);
		
		
		if(newsImage != null) {
			srcRect.top = 0;
			srcRect.left = 0;
			srcRect.bottom = newsImage.getHeight();
			srcRect.right = newsImage.getWidth();
			
			
			dstRect.top = (int)(motion.position[1] + imageY)*Game.scale;
			dstRect.left = (int)(motion.position[0] + imageX)*Game.scale ;
			
			dstRect.bottom = (int)(motion.position[1] + imageY + newsImage.getHeight())*Game.scale ;
			dstRect.right = (int)(motion.position[0] + imageX + newsImage.getWidth())*Game.scale ;
			
			canvas.drawBitmap(newsImage, srcRect, dstRect, paint);
		}
		
		// The click action runs on the first draw after the 0.3 countdown set by a tap expires:
		// the panel is released and hidden, the file is deleted so loadNews will not show it
		// again, and the url opens in a VIEW intent.
		if(timer > 0)
			return;
		
		if(clicked) {
			releaseResources();
			visible = false;
			Game.profiles.getSettings().userExit = false;
			Game.profiles.save();
			
			try {
				Game.activity.deleteFile("news.dat");
			}
			catch(Exception ex) {
				
			}
			try {
			    Intent betaWeb = new Intent("android.intent.action.VIEW");
			    betaWeb.setData(Uri.parse(url));
			    Game.activity.startActivity(betaWeb);
			} catch (Exception ex) { }
		}	
	}

	public void onTouch(TouchEvent e) {
		if(!visible)
			return;
		
		if(timer > 0) {
			return;
		}
		
		if(!clicked && e.action == 3) {
			// close button in the panel's top right corner
			if(e.x >= panelX + 272 && e.x <= panelX + 272 + 44)
				if(e.y >= panelY - 5 && e.y <= panelY - 5 + 44) {
					// With news.dat gone, the next loadNews finds no file and shows nothing.
					try {
						Game.activity.deleteFile("news.dat");
					}
					catch(Exception ex) {
					}
					
					releaseResources();
					
					visible = false;
					return;
				}
				
			if(priority == 0) {
				if(newsButton != null) {
					if(e.x >= panelX + buttonX && e.x <= panelX + buttonX + newsButton.getWidth()) {
						if(e.y >= panelY + buttonY && e.y <= panelY + buttonY + newsButton.getHeight()) {
							clicked = true;
							timer = 0.3f;
							newsButton.setFrame(1);
						}
					}
					
					// The image is tested only inside the newsButton null check, and tapping it
					// acts exactly like tapping the button.
					if(newsImage != null) {
						if(e.x >= panelX + imageX && e.x <= panelX + imageX + newsImage.getWidth()) {
							if(e.y >= panelY + imageY && e.y <= panelY + imageY + newsImage.getHeight()) {
								clicked = true;
								newsButton.setFrame(1);
								timer = 0.3f;
							}
						}
					}
				}
			}	
		}
	}

	/**
	 * The timer counts down only while visible; loadNews sets it afresh.
	 */
	public void update(float dt) {
		if(!visible)
			return;
		if(timer > 0) {
			timer -= dt;
		}
		newsButton.update(dt);
		background.update(dt);
		motion.update(dt);
	}
}
