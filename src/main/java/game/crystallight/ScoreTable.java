/*
 * Displays an online score table as a scrolling list backed by a 100-slot ring buffer. open and
 * loadRows mark slots as loading and send a request through Game.scoreClient. update calls poll
 * every frame, which copies replies into the slots, tracks the player's rank and retries requests
 * that were not accepted. Dragging calls scrollBy, which turns pixel offsets into whole-row moves
 * and, near either end of the buffer, calls scrollRows to rotate the ring and fetch the next
 * block. formatRows writes every slot into a fixed-width char buffer that draw prints column by
 * column.
 */
package game.crystallight;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import alrorio.crlengine.ImageSprite;
import alrorio.crlengine.TextLabel;
import alrorio.crlengine.Utils;
import alrorio.crlengine.input.TouchEvent;

public class ScoreTable {

	private final static int[] columnOffsets = {
		39, 54, 306 
	};
	
	private final static String[] rowImagePaths = { 
		"img/sctab/title.jpg",
		"img/sctab/row.jpg",
		"img/sctab/rowhl.jpg",
		
		"img/sctab/loading_stripe.png"
	};
	
	
	private ImageSprite[] sprites = new ImageSprite[rowImagePaths.length];

	Paint fillPaint = new Paint();
	
	Paint textPaint = new Paint();
	
	private final static String[] messages = {
		"Can't connect to online\nScore Table.\nTry again later.",
		
		"\nYou can scroll Score Table\nand see the top scores\nor your position if your\nscore is more than zero", 
		
		"In free trial version\nyou're not rated in\nonline score tables.\nIf you like this game,\nyou can purchase full version." 
	};
	
	TextLabel messageText = null;
	/**
	 * 100 means no message; any other value indexes messages and makes draw show the backdrop.
	 */
	private int state = 100;
	private boolean loaded = false;
	
	
	private boolean requested = true;
	
	public class ScoreEntry {
		int rank = 0;
		String name;
		int score = 0;
	}
	
	/**
	 * Slot (i + rowStart) % 100 holds buffer position i; rank -1 marks a slot awaiting data and -2
	 * a slot with none, which formatRows leaves blank.
	 */
	ScoreEntry[] entries = new ScoreEntry[100];
	
	// 100 rows of 49 chars each: rank (12), name (25), score (12)
	private char[] textBuffer = new char[4900];
	
	private int scrollRow = 0;
	private int visibleRows = 0;			
	private int highlightRank = -1;

	
	private int left = 6;
	private int top = 0;
	
	private int rowHeight = 0;
	
	private int scrollOffset = 0;
	
	private int rowStart = 0;
	
	/**
	 * Rank offset of buffer position 0: position i shows rank serverOffset + i + 1.
	 */
	private int serverOffset = 0;
	
	/**
	 * Example with 40-pixel rows: scrollOffset -30 and a drag of -20 give offset -50, so i = 50/40
	 * = 1 row, and if accepted offset becomes -10 and scrollRow grows by one.
	 */
	private void scrollBy(int i) {
		int h = sprites[1].getHeight();
		
		int offset = scrollOffset + i;
		
		if(offset < -h || offset > 0) {
			
			// Integer division keeps the leftover under one row in offset; a positive offset with
			// rows above takes one extra row up so the offset turns negative again.
			i = -offset/h;
			if(offset > 0 && (scrollRow > 0 || serverOffset > 0)) {
				i--;
			} 
			
			// i num rows
					
			int j = scrollRow + i;
			
			int loadedRows = i;
			if(j < 0) {
				loadedRows = -scrollRows(j);
			}
			if(j + visibleRows > 100) {
				loadedRows = scrollRows(visibleRows+j-100);
			}
			
			
			int k = (rowStart + scrollRow + i + visibleRows/2)%100;
			
			// The move is cancelled when no rows could be shifted, the middle visible row is still
			// loading, or moving down would pass totalCount.
			if(loadedRows == 0 || entries[k].rank == -1 || (i > 0 && (serverOffset + j + visibleRows > totalCount) )) {
				offset = scrollOffset;
				i = 0;
			}

			offset += i * h;
			
			scrollRow = scrollRow + i;
		}
		
		scrollOffset = offset > 0 ? 0 : offset;
	}

	/**
	 * Rotates the ring by 50 to 100 rows and reloads the freed slots, returning the rows shifted
	 * or 0. Example: at serverOffset 0, scrolling down shifts 50, and loadRows(50, 100, 50) sets
	 * serverOffset 50 and asks for ranks 101 to 150.
	 */
	private int scrollRows(int i) {
			
		if(Game.scoreClient.getState() == 1)
			return 0;
		
		int toEraseOffset = 0;
		int toEraseRows = 0;
		
		int newOffset = 0;
		int totalRows = 0;
		
		
		if(i > 0) {
			// shifting down
			
			newOffset = serverOffset + 100;
			
			if( i < 50)
				i = 50;
			if(i > 100) {
				i = 100;
			}
			
			
			if(newOffset+i > totalCount) {
				i = totalCount-newOffset;
			}
				
			toEraseOffset = 100 -  i;
			toEraseRows = i;
			
			totalRows = i;
		} else {

			i = -i;
			
			if( i < 50)
				i = 50;
			if(i > 100) {
				i = 100;
			}
			
			
			newOffset = serverOffset-i;
			if(newOffset < 0) {
				i = serverOffset;
				newOffset = 0;
			}
					
			toEraseOffset = 0;
			toEraseRows = i;
			
			totalRows = -i;
		}

		if(i==0)
			return 0;
		
		// scrollRow moves against the rotation so the same rows stay on screen.
		scrollRow -= totalRows;
		
		rowStart = (rowStart+totalRows)%100;

		if(rowStart < 0)
			rowStart += 100;
		
		
		loadRows(toEraseOffset, newOffset, toEraseRows);
		
		return i;
	}

	private void setState(int newState) {
		state = newState;
		if(state != 100) {
			messageText.setText(messages[state]);
		}
	}

	public void init(String fontPath) {
		
		for(int i=0;i<sprites.length;i++) {
			sprites[i] = new ImageSprite("sp_"+i, rowImagePaths[i]);
		}
		
		rowHeight = sprites[0].getHeight();
		
		
		for(int i=0;i<100;i++) {
			entries[i] = new ScoreEntry();
			entries[i].score = -1;
		}
		formatRows();
		Typeface tf  = Typeface.createFromAsset(Game.activity.getAssets(), fontPath);
		
		textPaint.setSubpixelText(true);
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setARGB(255, 255, 255, 255);
		textPaint.setTypeface(tf);
		textPaint.setTextSize(20*Game.scale);
		
		messageText = new TextLabel("txtRec", "abc");
		messageText.getPaint().setSubpixelText(true);
		messageText.getPaint().setAntiAlias(true);
		messageText.getPaint().setDither(true);
		messageText.getPaint().setTextAlign(Paint.Align.CENTER);
		messageText.setColor(1, 1, 1, 1);
		messageText.setTextSize(20f);
		
		messageText.setFont(fontPath);
		messageText.getPaint().setTextAlign(Paint.Align.CENTER);
		
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(0xFFFFFFFF);
		
		float y = top + rowHeight + scrollOffset;
		
		int h = sprites[1].getHeight();
		
		sprites[3].setPosition(left,y + h * visibleRows);
	}

	/**
	 * Each row takes 49 chars: the rank ends before column 12 (rank 123 gives k = 2 and starts at
	 * 8), the name starts at 12, and the score ends the row (4500 gives l = 5 and starts at 44).
	 */
	private void formatRows() {
		
		for(int i = 0;i < textBuffer.length;i++)
			textBuffer[i] = ' ';
		
		for(int i=0;i<100;i++) {
			
			int j = (i + rowStart)%100; 
			
			int indicator = entries[j].rank;
			
			switch(indicator) {
			case -2: continue;
			case -1:
				Utils.writeString("...loading...", textBuffer , j*49 + 12 );
				break;
			default:
				int k = 1;
				
				k = (int) Math.log10(entries[j].rank+1);
				
				
				int l = 12;
				
				Utils.writeNumber(entries[j].rank, textBuffer,  j*49 + l-(k+2));
				if(entries[j].name!=null)
					Utils.writeString(entries[j].name, textBuffer,  j*49 + l);
				
				l = 2;
				if(entries[j].score > 0) {
					l += (int)Math.log10(entries[j].score);	
				}
				
				
				int score = entries[j].score;
				
				Utils.writeNumber( score, textBuffer,  j*49 + 12 + 25 + 12-l);
				break;
			};
		}
		
	}

	private void poll() {
		
		idleTimer += Game.frameTime;
		
		int netState = Game.scoreClient.getState();
		
		if(netState == 1)
			return;
		
		if(netState == 2) {
			if(state == 100)
				setState(0);
		}
		else if(netState == 11) {
			idleTimer = 0;
			if(state == 0)
				setState(100);
				
			// Slots from dataOffset receive the reply; positions past the returned count become
			// -2, and a short reply fixes totalCount so scrolling stops at the last rank.
			int num = Game.scoreClient.readScores(scores, names);
			
			for(int i=0;i<count;i++) {
				int k = (i+rowStart+dataOffset)%100;
				entries[k].rank = rankBase+i+1;
				entries[k].score = scores[i];
				if(names[i] != null)
					entries[k].name = names[i];
				else
					entries[k].name = "???";
			}
			
			for(int i=num;i<count;i++) {
				int k = (i+rowStart+this.dataOffset)%100;
				entries[k].rank = -2;
			}
			
			
			if(num < count) {
				totalCount = rankBase+num;
			}
			count = num;
			
			updateHighlight();
			
			formatRows();
		}
		else if(netState == 14) {
			// If this zero-based rank fits the loaded window the view jumps to it; otherwise the
			// buffer reloads from 25 ranks above and scrollRow centres position 25 (scrollRow 21
			// for 8 visible rows).
			highlightRank = Game.scoreClient.getPlayerRank();
			
			if(highlightRank >= serverOffset && highlightRank <= serverOffset + 100 - visibleRows) {
				scrollRow = highlightRank - serverOffset;
			}
			else {
				rowStart = 0;
				scrollRow = 25-visibleRows/2;
				scrollOffset = 0;
				loadRows(0, Math.max(highlightRank - 25, 0), 100);
			}
			
		}
		
		// A request the client did not accept is retried on every poll with the last rankBase and
		// count.
		if(!requested) {
			requested = Game.scoreClient.requestScores(gameId, rankBase, count);
		}
	}
	
	private int gameId = -1;
	private int totalCount = 100;
	
	public void open(int num, int gameId) {
		
		
		rowStart = 0;
		scrollRow = 0;
		
		visibleRows = num;
		this.gameId = gameId;
		
		// Set large so the end checks in scrollBy and scrollRows do not stop scrolling until a
		// short reply sets the real count.
		totalCount = 1000000;
		
		scrollOffset = 0;
		highlightRank = -1;
		
		requested = false;
		
		loadRows(0, 0, 100 );
		
		
		// The scroll hint, message 1, appears only on the first open of this instance.
		if(!loaded) {
			setState(1);
			loaded = true;
		}
	}

	public void setHighlight(int highlightRank) {
		this.highlightRank = highlightRank;
	}

	public boolean onLoadResult(boolean trial) {
		this.scrollOffset = 0;
		if(!trial) {
			rowStart = 0;
			scrollRow = 0;
			
			
			loadRows(0, 0, 100);
			return true;
		}
		Game.profiles.getCurrentProfile();
		setState(2);
		return false;
	}
	
	private void drawBackdrop(Canvas canvas) {
		fillPaint.setColor(0xD0000000);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(40*Game.scale, 100*Game.scale, 280*Game.scale, 260*Game.scale, fillPaint);
		fillPaint.setColor(0xD0FFFFD0);
		fillPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(40*Game.scale, 100*Game.scale, 280*Game.scale, 260*Game.scale, fillPaint);
		
		messageText.setPosition(160,132);
		messageText.draw(canvas);
	}

	float time = 0;
	
	public void update(float dt) {
		time += dt;
		if(time > 10000)
			time = 0;
		
		
		poll();
		
		// While the client reports state 1, the loading stripe scrolls 100 pixels per unit of dt,
		// wrapping at the row width; the clip moves right as the sprite moves left, so the drawn
		// part stays put while its texture slides.
		if(Game.scoreClient.getState() == 1) {
			
			int w = sprites[1].getWidth();
			scrollSpeed += dt*100;
			if(scrollSpeed > w) {
				scrollSpeed -= w;
			}
			
			sprites[3].setClip((int)scrollSpeed + 0, 0, w + (int)scrollSpeed,2);
			sprites[3].setPosition(left-scrollSpeed,358);
		}
	}

	private int lastTouchY = 0;
	
	private float scrollSpeed = 0;

	private int rankBase = 0;
	private int count = 0;
	

	/**
	 * Does nothing while both client and request state are 1; otherwise rankBase, count and
	 * dataOffset record where poll must place the reply.
	 */
	private void loadRows(int indexOfRow, int rankFrom, int numRows) {
		
		
		
		if(Game.scoreClient.getState() == 1)
			if(Game.scoreClient.getRequestState() == 1) {
				return;
			}
		
		
		serverOffset = rankFrom - indexOfRow;
		
		if(numRows > 100)
			numRows = 100;
		
		
		rankBase = rankFrom;
		count = numRows;
		dataOffset = indexOfRow;
		
		
		for(int i=0;i<count;i++) {
			int k = (i + rowStart + indexOfRow)%100;
			entries[k].rank = -1;
		}

		formatRows();
		
		if(Game.scoreClient.getState() == 1)
			return;
		
		requested = Game.scoreClient.requestScores(gameId, rankBase, count);
	}
	

	private int dataOffset = 0;

	private float idleTimer = 0;
	
	
	private String[] names = new String[100];
	private int[] scores = new int[100];
	
	/**
	 * Scans slots in array order, not ring order, stopping at a null name or the current profile's
	 * name; highlightRank is stored zero-based, so draw matches rank highlightRank + 1.
	 */
	private void updateHighlight() {
		
		int i=0;
		while(i<entries.length) {
			if(entries[i].name == null || entries[i].name.equals(Game.profiles.getCurrentProfile().name))
				break;
			i++;
		}
		
		if(i<entries.length  && entries[i].rank >= 0) {
			highlightRank = entries[i].rank -1;
		}
		else {
			highlightRank = -1;
		}		
	}

	public void draw(Canvas canvas) {
		// scrollOffset is never positive, so the first row can sit partly under the title, which
		// is drawn after the rows and covers it.
		float y = top + rowHeight + scrollOffset;

		
		int h = sprites[1].getHeight();
		
		for(int i=0;i<visibleRows;i++) {
			
			sprites[1].setPosition(left, y + h*i);
			sprites[1].draw(canvas);
			
			
			
			int k = (i+scrollRow+rowStart) % 100;
			
			
				
			if(highlightRank>=0 && entries[k].rank == highlightRank+1) {
				sprites[2].setPosition(left, y + h*i);
				// Pulses the first color channel between 0.4 and 1.0.
				double scaleX = 0.70 + 0.30 * Math.sin(time*20);
				sprites[2].setColor((float)scaleX, 1, 1, 1);
				sprites[2].draw(canvas);
			}
			
			float x = 0;
			
			float offsetBase = y+h*i+25;
			
			x = left + columnOffsets[TXT_RANK];
			textPaint.setTextAlign(Paint.Align.RIGHT);
			
			// Ranks above 999 and above 9999 are drawn narrower to fit; the scale is reset before
			// the other columns.
			if(entries[k].rank > 999)
				textPaint.setTextScaleX(0.80f);
			
			if(entries[k].rank > 9999)
				textPaint.setTextScaleX(0.68f);
		
			
			canvas.drawText(textBuffer, k*49, 12, x*Game.scale, offsetBase*Game.scale, textPaint);
			
			textPaint.setTextScaleX(1f);
			
			x = left + columnOffsets[TXT_NAME];
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(textBuffer, k*49 + 12, 25, x*Game.scale, offsetBase*Game.scale, textPaint);
			
			x = left + columnOffsets[TXT_SCORE];
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(textBuffer, k*49 + 12 + 25, 12, x*Game.scale, offsetBase*Game.scale, textPaint);
		}
		
		sprites[0].setPosition(left, top);
		sprites[0].draw(canvas);
		
		if(state != 100)
			drawBackdrop(canvas);
		
		sprites[3].draw(canvas);
	}

	final static int TXT_RANK = 0;
	final static int TXT_NAME = 1;
	final static int TXT_SCORE = 2;

	public boolean onTouch(TouchEvent e) {
		
		int code = e.action;
		
		// Action code 4 records the start y and dismisses any message; code 5 scrolls by the y
		// change since the last event.
		if(code == 4) {
			lastTouchY = e.y;
			if(state != 100) {
				setState(100);
				idleTimer = 0;
				return true;
			}
			return true;
		}
		else if(code == 5) {
			
			int y = e.y;
			
			int dy = y - lastTouchY;
			
			scrollBy(dy);
			
			lastTouchY = y;
			return true;
		}
		
		return false;
	}
}
