/*
 * Keeps the sprites with playing animations and advances them on each update until each finishes.
 */
package alrorio.crlengine;

import java.util.ArrayList;

/** Advances every playing AnimatedSprite animation. */
public class Animator {
	private final ArrayList<AnimatedSprite> playing = new ArrayList<AnimatedSprite>();

	public synchronized void add(AnimatedSprite sprite) {
		if(!playing.contains(sprite)) playing.add(sprite);
	}

	public synchronized void update(float delta) {
		// Walks backwards so remove(i) never shifts a sprite not yet visited.
		for(int i = playing.size() - 1;i >= 0;i--) {
			if(!playing.get(i).anim.advance(delta)) playing.remove(i);
		}
	}
}
