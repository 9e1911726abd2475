package alrorio.crlengine;

import alrorio.crystallight.Game;

/** A sprite whose frames play in turn; Game.animator advances them. */
public class AnimatedSprite extends Sprite {

	public class Animation {
		private float fps = 0;
		private float time = 0;
		private int loops = 0;
		private int step = 1;
		private boolean finished = true;

		public boolean isFinished() {
			return finished;
		}

		/** Moves the animation on by delta seconds; false once it has ended. */
		boolean advance(float delta) {
			if(finished) return false;
			time += delta;
			int played = (int) (time * fps) * step;
			if(played >= frameCount * loops) {
				finished = true;
				setFrame(frameCount - 1);
				return false;
			}
			setFrame(played % frameCount);
			return true;
		}
	}

	public final Animation anim = new Animation();

	public AnimatedSprite(String name, String assetPath, int frames) {
		super(name, assetPath, frames);
	}

	/** Plays the frames at fps, loops times over, step frames at a time. */
	public void play(float fps, int loops, int step) {
		anim.fps = fps;
		anim.loops = Math.max(1, loops);
		anim.step = Math.max(1, step);
		anim.time = 0;
		anim.finished = false;
		setFrame(0);
		Game.animator.add(this);
	}
}
