/*
 * Full-screen trial notice shown over the menu: activate records a menu index and blocks touches
 * for one time unit, and a later tap either offers a video or closes the trial screen through
 * Game.closeTrial.
 */
package game.crystallight;

import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;

import alrorio.crlengine.ImageSprite;
import alrorio.crlengine.Network;
import alrorio.crlengine.Utils;
import alrorio.crlengine.input.TouchEvent;
import alrorio.crystallight_free.R;

public class TrialScreen {

	private ImageSprite background = null;
	private boolean active = false;
	private int pendingIndex = -1;
	private float timer = 1;
	
	public TrialScreen() {
		background = new ImageSprite("bg", "img/menu/trial.jpg");
	}

	public void deactivate() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public void activate(int menuScreenIndex) {
		active = true;
		pendingIndex = menuScreenIndex;
		timer = 1;
	}
	
	public void draw(Canvas canvas) {
		if(!active)
			return;
		
		background.draw(canvas);
	}

	public void update(float dt) {
		if(timer > 0)
			timer -= dt;
	}

	public void onTap(int x, int y) {
		Game.sound.play(R.raw.menu_btnclick);
		
		// A video is tried only for a pending index from 0 to 39 and a tap in the band y 364 to
		// 480; if findVideo(2) finds none, one is loaded and a retry message shown.
		if(pendingIndex >= 0 && pendingIndex < 40) {
			if(y >= 364 && y <= 480) {
				deactivate();
				if(Network.getInstance().findVideo(2)!=-1){
					Network.getInstance().showVideo(pendingIndex);
					Network.getInstance().consumeVideo(2);
				}
				else{
					Network.getInstance().loadVideo();
					Utils.showMessage("Video is not loaded yet, please retry!",-1);
				}
				
				return;
			}
		}
		
		this.activate(Menu.indexOf(1));
		Game.closeTrial();
	}

	public void openMarket(String appName) {
	
	    try {
	    	String marketURL = "market://details?id=";
	    	marketURL += appName;
	        Intent marketIntent = new Intent("android.intent.action.VIEW");
	        marketIntent.setData(Uri.parse(marketURL));
	        Game.activity.startActivity(marketIntent);
	    } 
	    catch (Exception ex) { }
		    
	}

	public void onTouch(TouchEvent e) {
		if(timer > 0) {
			return;
		}
		
		if(!active)
			return;
		
		if(e.action == 3) {
			onTap(e.x, e.y);
			// Clearing active after onTap overrides the activate call in its fallback path, so the
			// screen closes after every handled tap.
			active = false;
		}
	}
}
