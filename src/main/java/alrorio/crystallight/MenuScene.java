package alrorio.crystallight;

import alrorio.crlengine.Input;
import alrorio.crlengine.Scene;
import alrorio.crlengine.TextLabel;
import game.crystallight.Balance;
import game.crystallight.DataHolder;
import game.crystallight.DefGame;
import game.crystallight.TipPanel;

/** The menu: the campaign, the tutorial and the two battles. */
public class MenuScene extends Scene {
	public static final int CAMPAIGN = 1, TUTORIAL = 2, BATTLE = 3, BATTLE_HARD = 4;

	public DefGame game = null;
	public Balance balance = new Balance();
	public TipPanel tipPanel = null;
	private boolean started = false;

	/** Shows the campaign level the next game starts at. */
	public void refresh() {
		TextLabel level = (TextLabel) findElement("leveltext");
		if(level != null) level.setText("Level " + Scene.data.getProfile().level);
	}

	/** On start, a level left with SAVE AND EXIT goes on where it was. */
	@Override
	public void init() {
		refresh();
		if(started) return;
		started = true;
		if(!Scene.data.getParams().userExit && Scene.data.levelState != null) {
			game.restoreState(Scene.data.levelState);
			Game.navigator.go("game");
		}
	}

	@Override
	public boolean onInput(Input.Event ev) {
		if(ev.type != Input.Event.BUTTON) return false;
		switch(ev.id) {
		case CAMPAIGN:
			play(0, 0);
			break;
		case TUTORIAL:
			play(1, 0);
			break;
		case BATTLE:
			play(2, 0);
			break;
		case BATTLE_HARD:
			play(2, 1);
			break;
		}
		return true;
	}

	private void play(int mode, int hardness) {
		DataHolder.Params params = Scene.data.getParams();
		params.gameMode = mode;
		params.curBattleHardness = hardness;
		balance.monsterData = null;
		game.restoreState(null);
		Game.navigator.go("game");
	}

	/** Back from a finished level: a campaign win moves on to the next level, up to 40. */
	public void endLevel(boolean win) {
		DataHolder.SaveDataProfile profile = Scene.data.getProfile();
		if(win && Scene.data.getParams().gameMode == 0 && profile.level < 40) profile.level++;
		Scene.data.getParams().userExit = true;
		Scene.data.levelState = null;
		Scene.data.save();
		refresh();
		Game.navigator.go("menu");
	}
}
