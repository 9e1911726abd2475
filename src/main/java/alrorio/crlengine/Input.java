package alrorio.crlengine;

public class Input {
	/** Types keep GameProcessor.InputEvent's numbers; 9 is a button press with the element's index in id. */
	public static class Event {
		public static final int BUTTON = 9;

		public int type = 0;
		public int x = 0;
		public int y = 0;
		public int id = 0;

		public Event(int type, int x, int y, int id) {
			this.type = type;
			this.x = x;
			this.y = y;
			this.id = id;
		}
	}
}
