package alrorio.crlengine;

/** A sprite the scene manager reports presses of (input type 9 with the button's index). */
public class Button extends Sprite {
	public int state = 0;
	/** Shows frame 1 while a finger holds the button. */
	public boolean pressable = true;

	public Button(String name, String assetPath, int frames) {
		super(name, assetPath, frames);
	}
}
