package alrorio.crlengine;

/** Number formatting into char buffers, without new strings each frame. */
public class Text {
	/** Writes value in decimal into buffer from offset on; returns the number of chars written. */
	public static int formatInt(int value, char[] buffer, int offset) {
		long v = value;
		int pos = offset;
		if(v < 0) {
			buffer[pos++] = '-';
			v = -v;
		}
		int start = pos;
		do {
			buffer[pos++] = (char) ('0' + v % 10);
			v /= 10;
		} while(v > 0);
		for(int i = start, j = pos - 1;i < j;i++, j--) {
			char c = buffer[i];
			buffer[i] = buffer[j];
			buffer[j] = c;
		}
		return pos - offset;
	}
}
