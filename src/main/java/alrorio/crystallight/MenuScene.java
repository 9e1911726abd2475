package alrorio.crystallight;

import alrorio.crlengine.Input;
import alrorio.crlengine.Scene;
import alrorio.crlengine.TextLabel;

/** The menu: the campaign, the tutorial and the two battles. */
public class MenuScene extends Scene {

	/** Shows the campaign level the next game starts at. */
	public void refresh() {
		TextLabel level = (TextLabel) findElement("leveltext");
		if(level != null) level.setText("Level " + Scene.data.getProfile().level);
	}

	@Override
	public void init() {
		refresh();
	}

	@Override
	public boolean onInput(Input.Event ev) {
		return ev.type == Input.Event.BUTTON;
	}
}
