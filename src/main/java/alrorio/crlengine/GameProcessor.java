/*
 * Runs the game on a dedicated render thread hosted by this SurfaceView: each frame drains queued
 * input, dispatches it to Game.scenes, updates the animator and scenes, and draws, optionally
 * through a scaled back buffer. UI-thread callbacks for keys, touches, focus and surface changes
 * feed the thread through a lock-guarded pending buffer, which the loop swaps into an active
 * buffer once per frame. messageHandler runs on the looper of the thread that built the view and
 * turns numbered messages into dialogs, redraws or shutdown. Dialogs pause the render thread
 * first, and their buttons resume it and post the chosen option back as a text event. Much state
 * is shared through static Game fields such as dialogShowing, running, scale and deltaTime; the
 * thread is created in the constructor, started once in surfaceCreated and ended by stopThread.
 */
package alrorio.crlengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import alrorio.crystallight.Game;
import alrorio.crystallight.MenuScene;
import alrorio.crystallight.R;
import alrorio.crystallight.Strings;

/**
 * The view owns one RenderThread for its whole life. screenWidth and screenHeight are the logical
 * resolution: they are multiplied by Game.scale to size the back buffer and divided out of touch
 * coordinates.
 */
public class GameProcessor extends SurfaceView implements SurfaceHolder.Callback {   
	// Set until the first key press has been seen; a first DPAD_CENTER press sets the fire flag
	private boolean firstKeyPending = true;
	
	/**
	 * Logical screen size shared by the view and the render thread; touch input, sprite positions
	 * and the HUD use these units, and surfaceChanged derives scaleX and scaleY from them.
	 */
	public static int  screenWidth = 320;        
	public static int  screenHeight = 480;   
	private RenderThread renderThread = null;
	private SurfaceHolder holder = null;
	
	// Handles UI requests (dialogs, redraws, shutdown) posted from the game thread
	public Handler messageHandler = new Handler() {
		public void handleMessage(Message message) {
			// Each branch tests arg1 separately, so a message runs only the branch for its own
			// value; 5000 hands control to Game.handleTimer on this thread.
			if(message.arg1 == 5000) {
				Game.handleTimer();
			}
			// 2000 marks the session as a user exit, writes everything and shuts the game down
			// without asking.
			if(message.arg1 == 2000) {
				Game.saveData.getSession().userExit = true;
				Game.saveAll();
				Game.saveData.save();
				Game.dialogShowing = false;
				Game.shutdown();
			}
			// 2002 only asks the three panel views to redraw; any of them that is null is skipped.
			if(message.arg1 == 2002) {
				if(Game.headerView != null) Game.headerView.invalidate();
				if(Game.panelView != null) Game.panelView.invalidate();
				if(Game.footerView != null) Game.footerView.invalidate();
			}
			// 1000 carries a DialogRequest. The render thread is paused before the dialog is
			// built, so the loop stops dispatching and updating while the dialog is up.
			if(message.arg1 == 1000 && message.obj != null && message.obj instanceof DialogRequest) {
				if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().pause();
				DialogRequest request = (DialogRequest) message.obj;
				int type = request.type;
				AlertDialog.Builder builder;
				// Type 6 takes its own path below; other types go through the switch, and an
				// unknown type leaves builder null so nothing is shown.
				if(type != 6) {
					switch(type) {
						// Two-button question: each button resumes rendering and posts its own
						// option number as a text event with no string, which the loop delivers to
						// the scenes on its next running pass.
						case 0: {
							builder = new AlertDialog.Builder(Game.activity);
							builder.setIcon(R.drawable.alert_dialog_icon);
							builder.setTitle("Crystallight");
							builder.setMessage(request.message);
							final int yesOption = request.option;
							final int noOption = request.altOption;
							builder.setCancelable(false);
							builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The posted option waits in the pending buffer until the loop
									// leaves the paused state, which resumeRender brings about.
									if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().resumeRender();
									if(Game.view.getRenderThread() != null) Game.view.getRenderThread().postTextEvent(yesOption, null);
									Game.dialogShowing = false;
								}
							});
							builder.setNegativeButton("", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().resumeRender();
									if(Game.view.getRenderThread() != null) Game.view.getRenderThread().postTextEvent(noOption, null);
									Game.dialogShowing = false;
								}
							});
							break;
						}
						// Single-button notice; dismissing it posts request.option.
						case 1: {
							builder = new AlertDialog.Builder(Game.activity);
							builder.setIcon(R.drawable.alert_dialog_icon);
							builder.setTitle("Crystallight");
							builder.setMessage(request.message);
							builder.setCancelable(false);
							final int okOption = request.option;
							builder.setNeutralButton("", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().resumeRender();
									if(Game.view.getRenderThread() != null) Game.view.getRenderThread().postTextEvent(okOption, null);
									Game.dialogShowing = false;
								}
							});
							break;
						}
						// Text-entry dialog seeded with request.input; the positive button posts
						// request.option together with the edited text, which the game reads back
						// through getText.
						case 2: {
							builder = new AlertDialog.Builder(Game.activity);
							LayoutInflater inflater = LayoutInflater.from(Game.activity);
							View view;
							try {
								view = inflater.inflate(R.layout.alert_dialog_text_entry, null);
							} catch(Exception e) {
								Game.logError(e);
								view = null;
							}
							TextView label = (TextView) view.findViewById(R.id.profilename_view);
							final EditText edit = (EditText) view.findViewById(R.id.profilename_edit);
							// Profile name: at most 10 letters, digits or underscores
							edit.addTextChangedListener(new TextWatcher() {
								public void afterTextChanged(Editable editable) {
									// Truncates to 10 characters first, then deletes each
									// disallowed character in place; typing "ab-c" leaves "abc".
									if(editable.toString().length() > 10) editable.replace(10, editable.toString().length(), "");
									for(int i = 0;i < editable.toString().length();i++) {
										char ch = editable.charAt(i);
										if(!Character.isLetter(ch) && !Character.isDigit(ch) && ch != '_') editable.replace(i, i + 1, "");
									}
								}
								
								public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
								
								public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
							});
							label.setText(request.message);
							edit.setText(request.input);
							builder.setView(view);
							builder.setIcon(R.drawable.alert_dialog_icon);
							builder.setTitle("Crystallight");
							builder.setCancelable(false);
							final int okOption = request.option;
							final int cancelOption = request.altOption;
							builder.setPositiveButton("", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().resumeRender();
									// The text is copied out of the EditText at click time and
									// stored in pendingText, with param set to 1.
									if(Game.view.getRenderThread() != null) Game.view.getRenderThread().postTextEvent(okOption, edit.getText().toString());
									Game.dialogShowing = false;
								}
							});
							// A cancel button is added only when the request asks for more than
							// one button; it posts altOption without text.
							if(request.buttonCount > 1) {
								builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().resumeRender();
										if(Game.view.getRenderThread() != null) Game.view.getRenderThread().postTextEvent(cancelOption, null);
										Game.dialogShowing = false;
									}
								});
							}
							break;
						}
						// Code-entry dialog: unlike the other types it posts no event but hands
						// the text straight to Game.session.applyCode on the UI thread.
						case 3: {
							builder = new AlertDialog.Builder(Game.activity);
							LayoutInflater inflater = LayoutInflater.from(Game.activity);
							View view;
							try {
								view = inflater.inflate(R.layout.alert_dialog_text_entry, null);
							} catch(Exception e) {
								Game.logError(e);
								view = null;
							}
							TextView label = (TextView) view.findViewById(R.id.profilename_view);
							final EditText edit = (EditText) view.findViewById(R.id.profilename_edit);
							// Code entry: at most 16 characters, upper case letters and digits 1-9
							edit.addTextChangedListener(new TextWatcher() {
								public void afterTextChanged(Editable editable) {
									// Caps the length at 16, upper-cases letters and removes
									// anything outside A-Z and 1-9, so "ab9" becomes "AB9" and the
									// digit 0 is never accepted.
									if(editable.toString().length() > 16) editable.delete(16, editable.toString().length());
									for(int i = 0;i < editable.toString().length();i++) {
										char ch = editable.charAt(i);
										if(ch >= 'a' && ch <= 'z') editable.replace(i, i + 1, "" + Character.toUpperCase(ch));
										else if((ch < 'A' || ch > 'Z') && (ch < '1' || ch > '9')) editable.replace(i, i + 1, "");
									}
								}
								
								public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
								
								public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
							});
							label.setText(request.message);
							edit.setText(request.input);
							builder.setView(view);
							builder.setIcon(R.drawable.alert_dialog_icon);
							builder.setTitle("Crystallight Defense");
							builder.setCancelable(false);
							builder.setPositiveButton("", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().resumeRender();
									Game.dialogShowing = false;
									Game.session.applyCode(edit.getText().toString());
								}
							});
							break;
						}
						// With option 0 the game is torn down while the dialog is still being
						// built (save, stop the render thread, release), so its single button only
						// finishes the activity. Any other option offers Exit, which does the same
						// teardown on click, or Retry.
						case 4: {
							builder = new AlertDialog.Builder(Game.activity);
							builder.setIcon(R.drawable.alert_dialog_icon);
							builder.setTitle("Crystallight Defense");
							builder.setMessage(request.message);
							builder.setCancelable(false);
							if(request.option == 0) {
								// userExit is set only when a navigator exists; the save is
								// written either way.
								if(Game.navigator != null) Game.saveData.getSession().userExit = true;
								Game.saveData.save();
								// stopThread joins the render thread, so this blocks the UI thread
								// until the loop sees Game.running false and finishes its current
								// pass.
								if(Game.view != null) Game.view.stopThread();
								Game.release();
								builder.setNeutralButton("", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if(Game.activity != null) Game.activity.finish();
										Game.dialogShowing = false;
									}
								});
								break;
							}
							builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if(Game.navigator != null) Game.saveData.getSession().userExit = true;
									Game.saveData.save();
									if(Game.view != null) Game.view.stopThread();
									Game.release();
									if(Game.activity != null) Game.activity.finish();
									Game.dialogShowing = false;
								}
							});
							builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().resumeRender();
									// Retry resumes rendering and sets the session's retry timer
									// to 31 and its retrying flag; what follows is left to code
									// that reads these session fields.
									Game.session.retryTimer = 31.0f;
									Game.session.retrying = true;
									Game.dialogShowing = false;
								}
							});
							break;
						}
						default:
							builder = null;
							break;
					}
				} else {
					// Option 10 shows nothing: it undoes the pause taken above and returns early,
					// clearing message.obj just as the normal path does.
					if(request.option == 10) {
						if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().resumeRender();
						Game.dialogShowing = false;
						message.obj = null;
						return;
					}
					builder = new AlertDialog.Builder(Game.activity);
					builder.setIcon(R.drawable.alert_dialog_icon);
					builder.setTitle("Crystallight");
					builder.setCancelable(false);
					// For type 6 the message field carries a package name rather than display
					// text.
					final String packageName = request.message;
					// Options 0 and 2 shut the game down at once. The single button then tries to
					// start a VIEW intent for that package, ignores any failure to start it, and
					// finishes the activity.
					if(request.option == 0 || request.option == 2) {
						if(request.option == 0) builder.setMessage(Strings.get(9));
						else builder.setMessage(Strings.get(15));
						if(Game.navigator != null) Game.saveData.getSession().userExit = true;
						Game.saveData.save();
						if(Game.view != null) Game.view.stopThread();
						Game.release();
						builder.setNeutralButton(Strings.get(10), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Game.dialogShowing = false;
								try {
									String link = "market://details?id=" + packageName;
									Intent intent = new Intent("android.intent.action.VIEW");
									intent.setData(Uri.parse(link));
									Game.activity.startActivity(intent);
								} catch(Exception e) {}
								if(Game.activity != null) Game.activity.finish();
							}
						});
					}
					// Options 1 and 3 offer a choice: the positive button saves and exits as
					// above, while the negative one resumes rendering, sets Game.checkState to 0
					// and gives the scene manager a delay of -4.5.
					if(request.option == 1 || request.option == 3) {
						if(request.option == 1) builder.setMessage(Strings.get(12));
						else builder.setMessage(Strings.get(16));
						builder.setPositiveButton(Strings.get(13), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if(Game.navigator != null) Game.saveData.getSession().userExit = true;
								Game.saveData.save();
								if(Game.view != null) Game.view.stopThread();
								Game.release();
								if(Game.activity != null) Game.activity.finish();
								Game.dialogShowing = false;
							}
						});
						builder.setNegativeButton(Strings.get(14), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().resumeRender();
								Game.checkState = 0;
								if(Game.scenes != null) Game.scenes.setDelay(-4.5f);
								Game.dialogShowing = false;
							}
						});
					}
				}
				// dialogShowing is raised just before show(). Every button listener above lowers
				// it again, and the touch and back-key paths test it to keep input away from the
				// game while a dialog is open.
				if(builder != null) {
					Game.dialogShowing = true;
					builder.show();
				}
				// The request is dropped from the message once it has been handled.
				message.obj = null;
			}
		}
	};
	
	public boolean surfaceStarted = false;
	/**
	 * Gates the two-pointer branch of handleTouch.
	 */
	private boolean multiTouchEnabled = true;
	
	/**
	 * One slot of the event buffers. What x and y hold depends on type: logical coordinates for
	 * motion events, key code and modifier flags for key events, and the option number for text
	 * and command events.
	 */
	public static class InputEvent {
		public static final int IE_NONE = 0;
		public static final int IE_KEY_UP = 1;
		public static final int IE_KEY_DOWN = 2;
		public static final int IE_MOTION_UP = 3;
		public static final int IE_MOTION_DOWN = 4;
		public static final int IE_MOTION_MOVE = 5;
		public static final int IE_MOTION_CANCEL = 6;
		public static final int IE_TEXT = 7;
		public static final int IE_CMD = 12;
		
		public int type = 0;
		public int param = 0; // 1 when a text string is attached		
		public int x = 0;
		public int y = 0;
	}
	
	// Request for a dialog, posted to the handler
	public static class DialogRequest {
		public String message = "";
		public String input = "";
		/**
		 * option and altOption are the numbers posted back for the positive and negative choice;
		 * for types 4 and 6, option also picks which variant of the dialog is built.
		 */
		public int option = 0;
		public int altOption = 0;
		/**
		 * Only type 2 reads this: a value above one adds a cancel button.
		 */
		public int buttonCount = 0;
		public int type = 0;
	}
	  
 /**
  * Game loop thread. State 4 means running and 5 means paused by a dialog. hasFocus and paused,
  * both set by the view, gate the whole loop: unless it has focus and is not paused, the loop only
  * sleeps in 100 ms steps.
  */
 public static class RenderThread extends Thread {		 
	
	 	// Events
	 	private Lock eventLock = new ReentrantLock();
	 	/**
	 	 * stateLock serialises pause and resumeRender calls from the UI thread; eventLock guards
	 	 * both event buffers, their counts and pendingText.
	 	 */
	 	private Lock stateLock = new ReentrantLock();
		/**
		 * 0 until run starts, then 4 (running) or 5 (paused).
		 */
		private int state = 0;
		private boolean hasFocus = false;
		private boolean paused = false;		
		public boolean ready = false;
		
		// Canvas & render surface
		private SurfaceHolder surfaceHolder = null;
		/**
		 * Indexed by key code; 129 entries, so codes 0 to 128 fit, and handleKeyDown and
		 * handleKeyUp reject anything outside that range.
		 */
		private boolean[] keysDown;	
		
		// Maintain 2 event buffers
		private InputEvent[] pendingEvents = null;				
		/**
		 * The pending buffer is written by UI-thread handlers under eventLock. The active buffer
		 * is filled from it once per frame and then read only by the render thread, so dispatch
		 * runs without holding the lock.
		 */
		private InputEvent[] activeEvents = null;		
			
		// Number of pending and active events	  
		private int pendingCount  = 0;		
		/**
		 * Each buffer holds 100 preallocated events; once pendingCount reaches 100, further events
		 * are dropped until the next frame drains the buffer.
		 */
		private int activeCount  = 0;

		// HUD paint
		private Paint paint;
		
		private Sprite pauseSprite = null;
		private Sprite orientSprite = null;
		private Sprite soundBackground = null;
		private Sprite volumeIcon = null;
		private Sprite volumeOffIcon = null;
		private Sprite progressBar = null;
		
		/**
		 * Seconds during which key and motion input is refused. cancelInput sets it to 1 and the
		 * loop counts it down by deltaTime; since deltaTime is capped at 0.1, the block lasts at
		 * least ten frames.
		 */
		private float transitionTime = 0.0f;
		/**
		 * Seconds left before Game.session.reset() is called while Game.timerEnabled is set; it is
		 * re-armed to 120 after it expires.
		 */
		private float idleTimer = 0.0f;
		/**
		 * Text of the last text event that carried one; a newer text event overwrites it even if
		 * the previous one has not been read yet.
		 */
		private String pendingText = "";
		
		/**
		 * Preallocates every event object so enqueue never allocates. Also clears
		 * Game.dialogShowing, scales the HUD paint by Game.scale, and loads and places the sprites
		 * in logical coordinates.
		 */
		public RenderThread(SurfaceHolder holder,Context context) {
			activeEvents = new InputEvent[100];
			pendingEvents = new InputEvent[100];
			for(int i = 0;i < 100;i++) {
				activeEvents[i] = new InputEvent();
				pendingEvents[i] = new InputEvent();
			}
			
			// Set the surface
			surfaceHolder = holder; 
			
			// Create key arrays
			keysDown = new boolean[129];
			for(int i = 0;i < keysDown.length;i++) keysDown[i] = false;
			
			// Reset dialog flag
			Game.dialogShowing = false;
							
			// Create paint			
			paint = new Paint();
			paint.setSubpixelText(true);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(5 * Game.scale);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setTextSize(10 * Game.scale);
			paint.setTypeface(Typeface.create(Typeface.MONOSPACE,Typeface.NORMAL));
			paint.setColor(Color.GREEN);
			
			// Create and position sprites
			pauseSprite = new Sprite("pause","img/common/pause.png");
			orientSprite = new Sprite("pause","img/common/orient.png");			
			orientSprite.setPosition(167,81);
			// Centred using the bitmap size; the paused branch of run recentres it each frame from
			// getWidth and getHeight.
			pauseSprite.setPosition((screenWidth - pauseSprite.getBitmap().getWidth()) / 2,(screenHeight - pauseSprite.getBitmap().getHeight()) / 2);			
			
			// Create background
			soundBackground = new Sprite("","img/common/snd_bg.png");
			volumeIcon = new Sprite("","img/common/ic_volume.png");
			volumeOffIcon = new Sprite("","img/common/ic_volume_off.png");
			progressBar = new Sprite("","img/common/progress.png");
			// Hidden from the start, so drawControls only updates the sound-panel sprites until
			// soundBackground is made visible.
			soundBackground.setVisible(false);
			
			// Set positions
			volumeIcon.setPosition(135,50);
			volumeOffIcon.setPosition(135,50);
			soundBackground.setPosition(22,23);
			progressBar.setPosition(53,114);
			
			// Set dither
			soundBackground.getPaint().setDither(true);
			volumeIcon.getPaint().setDither(true);
			volumeOffIcon.getPaint().setDither(true);
			progressBar.getPaint().setDither(true);
		}
		 
	 	/**
	 	 * Read under eventLock because postTextEvent writes pendingText from the UI thread.
	 	 */
	 	public String getText() {
	 		String result = "";
			eventLock.lock();
			try {
				result = pendingText;
			} finally {
				eventLock.unlock();
			}
			return result;
		}
		
		/**
		 * The caller must hold eventLock. Reuses the preallocated slot at pendingCount; with all
		 * 100 slots used, the event is silently discarded.
		 */
		private void enqueue(int type,int x,int y,int param) {
			if(pendingCount > pendingEvents.length - 1) return;
			pendingEvents[pendingCount].type = type;
			pendingEvents[pendingCount].x = x;
			pendingEvents[pendingCount].y = y;
			pendingEvents[pendingCount].param = param;
			pendingCount = pendingCount + 1;
		}
		
		private void clearPending() {
			pendingCount = 0;
		}
		
		/**
		 * Discards all queued events except text events and blocks input for one second
		 */
		public void cancelInput() {
			eventLock.lock();
			try {
				// Clear all pending events
				for(int i = 0;i < pendingCount;i++) {
					// Cancelled slots are marked IE_NONE rather than removed; copyPending and the
					// dispatch loop skip them, while dialog answers (IE_TEXT) still arrive.
					if(pendingEvents[i].type == InputEvent.IE_TEXT) continue;
					pendingEvents[i].type = InputEvent.IE_NONE;
				}
				for(int i = 0;i < activeCount;i++) {
					if(activeEvents[i].type == InputEvent.IE_TEXT) continue;
					activeEvents[i].type = InputEvent.IE_NONE;
				}
				// Starts the one-second input block checked by handleMotion, handleKeyDown and
				// handleKeyUp.
				transitionTime = 1;
			} finally {
				eventLock.unlock();
			}
		}
		
		private void clearActive() {
			activeCount = 0;
		}
		
		/**
		 * Compacts pending into active and drops IE_NONE slots, so activeCount can be lower than
		 * pendingCount: 5 pending with 2 cancelled gives 3 active. run calls it under eventLock,
		 * followed by clearPending.
		 */
		private void copyPending() {
			activeCount = 0;			
			for(int i = 0;i < pendingCount;i++) {
				if(pendingEvents[i].type == InputEvent.IE_NONE) continue;
				activeEvents[activeCount].type = pendingEvents[i].type;
				activeEvents[activeCount].x = pendingEvents[i].x;
				activeEvents[activeCount].y = pendingEvents[i].y;
				activeEvents[activeCount].param = pendingEvents[i].param;
				activeCount++;								
			}		
		}
		 
		/**
		 * Called from surfaceChanged. The back buffer is always the logical size times Game.scale
		 * in RGB_565, and srcRect to dstRect stretches it over the whole surface with filtering:
		 * with scale 2 and a 720x1280 surface, the 640x960 buffer is drawn scaled by 1.125 and
		 * about 1.333.
		 */
		public void setSurfaceSize(int width,int height) {
			srcRect = new Rect(0,0,screenWidth * Game.scale,screenHeight * Game.scale);
			dstRect.set(0,0,width,height);
			backBuffer = Bitmap.createBitmap(screenWidth * Game.scale,screenHeight * Game.scale,Bitmap.Config.RGB_565);
			backCanvas = new Canvas(backBuffer);
			bitmapPaint = new Paint();
			bitmapPaint.setFilterBitmap(true);
		}
		
		public Bitmap backBuffer = null;
		public Canvas backCanvas = null;
		public Paint bitmapPaint = null;
		public Rect srcRect = new Rect(0,0,0,0);
		public Rect dstRect = new Rect(0,0,0,0); 
		
		/**
		 * Maps raw surface pixels into logical coordinates by removing Game.offsetX/Y and dividing
		 * by scaleX/scaleY: with zero offset and scaleX 1.5 (a 480 px wide surface at scale 1), a
		 * touch at x 240 becomes 160. Actions other than up, down, move and cancel are still
		 * enqueued, as IE_NONE, and later skipped.
		 */
		public boolean handleMotion(MotionEvent event) {
			if(transitionTime > 0) return false;
			eventLock.lock();
			try {
				int type = InputEvent.IE_NONE;
				switch(event.getAction()) {
					case MotionEvent.ACTION_UP:
						type = InputEvent.IE_MOTION_UP;
						break;
					case MotionEvent.ACTION_DOWN:
						type = InputEvent.IE_MOTION_DOWN;
						break;
					case MotionEvent.ACTION_MOVE:
						type = InputEvent.IE_MOTION_MOVE;
						break;
					case MotionEvent.ACTION_CANCEL:
						type = InputEvent.IE_MOTION_CANCEL;
						break;
					default:
						break;
				}
				enqueue(type,(int) ((event.getX() - Game.offsetX) / Game.scaleX),(int) ((event.getY() - Game.offsetY) / Game.scaleY), 0);				
			} finally {
				eventLock.unlock();
			}
			return true;
		}
		
		/**
		 * Records the key in keysDown and enqueues it with the key code in x and the modifier
		 * bitmask in y; Alt+Shift gives 3. Returns false, leaving the key to the system, while
		 * input is blocked or the code is out of range.
		 */
		public boolean handleKeyDown(int keyCode,KeyEvent event)
		{
			if(transitionTime > 0) return false;
			if(keyCode < 0 || keyCode > 128) return false;
			eventLock.lock();
			try {
				keysDown[keyCode] = true;
				int enqueueFlags = 0;
				if(event.isAltPressed()) enqueueFlags |= KEY_ALT;
				if(event.isShiftPressed()) enqueueFlags |= KEY_SHIFT;
				if(event.isSymPressed()) enqueueFlags |= KEY_SYSTEM;
				enqueue(InputEvent.IE_KEY_DOWN,keyCode,enqueueFlags,0);				
			} finally {
				eventLock.unlock();
			}
			return true;
		}
		
		/**
		 * Called from dialog buttons on the UI thread; param tells the receiver whether getText
		 * holds a string for this event. It is not gated by transitionTime, so dialog answers
		 * always queue.
		 */
		public void postTextEvent(int option,String text) {
			eventLock.lock();
			try {
				if(text != null) {
					pendingText = text;
					enqueue(InputEvent.IE_TEXT,option, 0,1);
				}
				else enqueue(InputEvent.IE_TEXT,option, 0,0);
			} finally {
				eventLock.unlock();
			}
		}
		
		/**
		 * Mirrors handleKeyDown: clears the key in keysDown and queues an IE_KEY_UP with the same
		 * x and y layout.
		 */
		public boolean handleKeyUp(int keyCode,KeyEvent event)
		{
			if(transitionTime > 0) return false;
			if(keyCode < 0 || keyCode > 128) return false;
			eventLock.lock();
			try {
				keysDown[keyCode] = false;			
				int enqueueFlags = 0;
				if(event.isAltPressed()) enqueueFlags |= KEY_ALT;
				if(event.isShiftPressed()) enqueueFlags |= KEY_SHIFT;
				if(event.isSymPressed()) enqueueFlags |= KEY_SYSTEM;
				enqueue(InputEvent.IE_KEY_UP,keyCode,enqueueFlags,0);				
			} finally {
				eventLock.unlock();
			}
			return true;
		}
		
		/**
		 * Queues a command number in x; like text events, it ignores the input block.
		 */
		public boolean postCommand(int cmd)
		{
			eventLock.lock();
			try {
				enqueue(InputEvent.IE_CMD,cmd,0,0);				
			} finally {
				eventLock.unlock();
			}
			return true;
		}
		
		/**
		 * The controls are updated even while hidden and drawn only when soundBackground is
		 * visible.
		 */
		private void drawControls(Canvas canvas)
		{
			if(soundBackground == null) return;
			updateControls(Game.deltaTime);			
			if(!soundBackground.isVisible()) return;
			soundBackground.draw(canvas);
			volumeOffIcon.draw(canvas);
			volumeIcon.draw(canvas);
			progressBar.draw(canvas);
		}		
		
		private void updateControls(float delta) 
		{			
			if(soundBackground == null) return;		
			soundBackground.update(delta);
			volumeOffIcon.update(delta);
			volumeIcon.update(delta);
			progressBar.update(delta);			
		}
		
		/**
		 * Fixed buffers reused on each refresh, so the HUD line is built without allocating
		 * strings; copyOf pads them with '\0'. The prefixes are 5 and 6 characters long, which is
		 * why digits are written from index 5 and from index 6.
		 */
		private char fpsText[] = Arrays.copyOf("FPS: ".toCharArray(), 20);
		private char statusText[] = Arrays.copyOf("  ".toCharArray(), 40);
		private char freeMemText[] = Arrays.copyOf(" free:".toCharArray(), 20);
		private char totalMemText[] = Arrays.copyOf(" tot.:".toCharArray(), 20);
		private char buffer[] = new char[20];
		private char sub[] = new char[20];
		private char hudText[] = new char[200];
		/**
		 * Number of hudText characters that drawText renders; stays 0 until the first one-second
		 * refresh.
		 */
		private int  hudLength = 0;
		
		/**
		 * Draws the current scene. When Game.showFps is set, it then draws a translucent strip
		 * with a text line that is rebuilt at most once per second. The sound controls are drawn
		 * last, on top.
		 */
		private void drawFrame(Canvas canvas)
		{
			if(canvas == null) return;			
			if(Game.scenes == null) return;				
			
			Game.scenes.draw(canvas);
			
			frameCount++;			
			if(Game.showFps) {
				if(Game.now - lastFpsTime >= 1000) {
					int fps = 0;
					// Computes hundredths of frames per second: 60 frames over 1000 ms gives 6000,
					// which the code below prints as "60.00"; a zero delta leaves 0.
					if(Game.deltaTime > 0) fps = (int) (100000.0f * ((float) frameCount / (Game.now - lastFpsTime)));					
					int len = Text.formatInt(fps,buffer,0);	
					int fpsSize = 0;
					// Inserts a decimal point before the last two digits. For 6000 (len 4),
					// positions 5-6 get "60", position 7 gets '.', positions 8-9 get "00" and
					// fpsSize is 10. A value with fewer than three digits is shown as "FPS: 0".
					if(len >= 3) {
						for(int i = 5;i < 5 + len - 2;i++) fpsText[i] = buffer[i - 5];						
						fpsText[5 + len - 2] = '.';
						fpsText[5 + len - 1] = buffer[len - 2];
						fpsText[5 + len] = buffer[len - 1];
						fpsSize = 5 + len + 1;
					}
					else {
						fpsText[5] = '0';
						fpsSize = 6;
					}
					// Status part: two spaces, the profile level, '/', the first character
					// formatted from 0, '|', then 'R' if the session is marked as a user exit or
					// 'H' otherwise, '|', then the sum of the profile's first 40 scores. Level 7
					// with a sum of 1234 gives "  7/0|R|1234", 12 characters.
					int levelLen = Text.formatInt(Game.saveData.getProfile().level,buffer,0);
					Text.formatInt(0,sub,0);
					for(int i = 2;i < 2 + levelLen;i++) statusText[i] = buffer[i - 2];
					statusText[2 + levelLen] = '/';
					statusText[2 + levelLen + 1] = sub[0];
					statusText[2 + levelLen + 2] = '|';
					if(Game.saveData.getSession().userExit) statusText[2 + levelLen + 3] = 'R';
					else statusText[2 + levelLen + 3] = 'H';
					statusText[2 + levelLen + 3 + 1] = '|';										
					int sum = 0;
					for(int i = 0;i < 40;i++) sum = sum + Game.saveData.getProfile().score[i];
					len = Text.formatInt(sum,buffer,0);					
					for(int i = 0;i < len;i++) statusText[2 + levelLen + 4 + i + 1] = buffer[i]; 
					int statusSize = 2 + levelLen + 5 + len;
					// Free and total heap bytes from Runtime are cast to int and appended after
					// the " free:" and " tot.:" prefixes.
					len = Text.formatInt((int) Runtime.getRuntime().freeMemory(),buffer,0);
					for(int i = 6;i < 6 + len;i++) freeMemText[i] = buffer[i - 6];
					int freeSize = 6 + len;
					len = Text.formatInt((int) Runtime.getRuntime().totalMemory(),buffer,0);
					for(int i = 6;i < 6 + len;i++) totalMemText[i] = buffer[i - 6];
					int totalSize = 6 + len;
					
					// Concatenates the four parts into hudText; their total has to fit in its 200
					// characters.
					int lastSize = 0;
					for(int i = 0;i < fpsSize;i++) hudText[i] = fpsText[i];
					lastSize += fpsSize;
					for(int i = 0;i < statusSize;i++) hudText[i + lastSize] = statusText[i];
					lastSize += statusSize;
					for(int i = 0;i < freeSize;i++) hudText[i + lastSize] = freeMemText[i];
					lastSize += freeSize;
					for(int i = 0;i < totalSize;i++) hudText[i + lastSize] = totalMemText[i];
					lastSize += totalSize;
					hudLength = lastSize;
					
					// Restarts the one-second window and the frame count.
					lastFpsTime = Game.now;
					frameCount = 0;					
				}
				fpsTotal += Game.deltaTime;
				paint.setColor(Color.argb(128,0,0,0));
				paint.setStyle(Paint.Style.FILL);
				// The strip is 12 logical units high and the text is centred at x 160, half the
				// logical width.
				canvas.drawRect(0,0,screenWidth * Game.scale,12 * Game.scale, paint);												
				paint.setColor(Color.GREEN);				
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(hudText,0,hudLength,160 * Game.scale,10 * Game.scale, paint);				
			}						
			drawControls(canvas);
		}
		
		/**
		 * Advances the animator before the scenes, both by the smoothed deltaTime.
		 */
		private void updateGame()
		{
			Game.animator.update(Game.deltaTime);			
			Game.scenes.update(Game.deltaTime);				
		}
		
		/**
		 * This is the main thread's loop, it controls events, rendering and other operations
		 */
		public void run() {            			
			// Set work delta
			Game.deltaTime = 0;
			// Starting lastTime at the current time makes the first smoothed delta close to zero
			// instead of the time since the epoch.
			Game.lastTime = System.currentTimeMillis();			
			Game.now = Game.lastTime;
			
			// Set delay
			int delay = -1;
			// Frame budget in milliseconds, e.g. a target of 30 fps gives 33; -1 turns limiting
			// off.
			if(Game.targetFps > 0) delay = (int) (1000.0f / Game.targetFps);
			
			// Set type
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
					
			// Prepare navigator
			if(!Game.navigator.isReady()) Game.navigator.load();
	
			// Basic state								
			state = 4;							
			
			// If ready, work!
			while(Game.running) {											
				// hasFocus follows the view's focus and surface callbacks and paused follows
				// pauseRender; unless the thread has focus and is not paused, the loop neither
				// locks the canvas nor touches game state.
				if(hasFocus && !paused) {
					// Get times
					Game.now = System.currentTimeMillis();
					// Exponential smoothing of frame time: with smoothing 0.9, a previous delta of
					// 0.016 s and a 50 ms frame, delta becomes 0.0144 + 0.005 = 0.0194 s. The
					// result is then clamped to 0..0.1 s, so a long stall advances the game at
					// most 100 ms.
					Game.deltaTime = Game.deltaTime * Game.smoothing + ((Game.now - Game.lastTime) / 1000.0f) * (1 - Game.smoothing); 								
					if(Game.deltaTime < 0) Game.deltaTime = 0;
					if(Game.deltaTime > 0.1f) Game.deltaTime = 0.1f;
					Game.lastTime = Game.now;
							
					// Update transition
					if(transitionTime > 0) {
						transitionTime -= Game.deltaTime;
						if(transitionTime < 0) transitionTime = 0;
					}
					
					// Update idle timer
					if(Game.timerEnabled && idleTimer > 0) {
						idleTimer -= Game.deltaTime;
						if(idleTimer <= 0) {
							idleTimer = 0;
							Game.session.reset();
						}
					}
					if(Game.timerEnabled && idleTimer <= 0) idleTimer = 2 * 60;
						
					// Paused (state 5): input and updates are skipped. The last scene is redrawn
					// under a 50% black layer with the pause sprite, and the 50 ms sleep before
					// posting limits this branch to about 20 redraws per second.
					if(state == 5) {			
						// Get canvas
						Canvas canvas = null;
						try {
							canvas = surfaceHolder.lockCanvas(null);
						} catch(Exception e) {
							Game.logError(e);
							canvas = null;							
						}					
						if(canvas != null) {															
							// Lock							
							synchronized(surfaceHolder) {										
								// Draw scene
								if(Game.suspended) {
									paint.setColor(Color.argb(255,0,0,0));
									paint.setStyle(Paint.Style.FILL);
									canvas.drawRect(0, 0, screenHeight * Game.scale,screenHeight * Game.scale, paint);
									orientSprite.draw(canvas);												
								} else {
									Canvas target = canvas;
									// With a scaled surface the frame goes to backCanvas and is
									// then stretched onto the real canvas.
									if(Game.useBackBuffer) target = backCanvas;
									drawFrame(target);	
									paint.setColor(Color.argb(128,0,0,0));
									paint.setStyle(Paint.Style.FILL);
									target.drawRect(0,0,screenWidth * Game.scale,screenHeight * Game.scale, paint);			
									pauseSprite.setPosition((screenWidth - pauseSprite.getWidth()) / 2,(screenHeight - pauseSprite.getHeight()) / 2);
									pauseSprite.draw(target);
									if(Game.useBackBuffer) canvas.drawBitmap(backBuffer,srcRect,dstRect, bitmapPaint);
								}
								
								try {
									Thread.sleep(50);
								} catch(Exception e) {} 
								// Release
							}																	
							surfaceHolder.unlockCanvasAndPost(canvas);																	
						}
						// Skips the event, update and frame-limit steps below.
						continue;
					}							
				
					// Get current events
					eventLock.lock();
					try {
						if(pendingCount > 0) {
							copyPending();
							clearPending();
						}
					} finally {
						eventLock.unlock();
					}
	
					// Handle events
					if(activeCount != 0) {						
						// Events are handed to the scene manager in arrival order, and flush is
						// called once after the whole batch.
						for(int i = 0;i < activeCount;i++) {														
							if(activeEvents[i].type == InputEvent.IE_NONE) continue;
							Game.scenes.dispatch(activeEvents[i]);								
						}
						clearActive();	
						Game.scenes.flush();							
					}										
					
					// Do updates
					updateGame();	
				
					// Get canvas
					Canvas canvas = null;
					try {
						canvas = surfaceHolder.lockCanvas(null);
					} catch(Exception e) {
						Game.logError(e);
						canvas = null;
					}												
					if(canvas != null) {									
						// Lock							
						synchronized(surfaceHolder) {
														
							// Draw scene
							if(Game.suspended) {															
								paint.setColor(Color.argb(255,0,0,0));
								paint.setStyle(Paint.Style.FILL);
								canvas.drawRect(0, 0, screenHeight * Game.scale,screenHeight * Game.scale, paint);
								orientSprite.draw(canvas);										
							} else {
								// Draws directly when the surface matches the logical size times
								// scale; otherwise it draws through the back buffer set up by
								// setSurfaceSize.
								if(Game.surfaceHeight == screenHeight * Game.scale && Game.surfaceWidth == screenWidth * Game.scale) {
									drawFrame(canvas);
								}else {
									drawFrame(backCanvas);
									canvas.drawBitmap(backBuffer,srcRect,dstRect, bitmapPaint);										
								}
							}												
						}																
						surfaceHolder.unlockCanvasAndPost(canvas);							
					}										
					
					// Limit frame rate
					if(delay != -1) {							
						// Sleeps out the rest of the budget, measured from the frame's start time
						// Game.now: with delay 33 and 10 ms used, it sleeps 23 ms. Frames that
						// overrun are not made up for.
						if(System.currentTimeMillis() - Game.now < delay) {
							long usedTime = (System.currentTimeMillis() - Game.now);
							if(usedTime < 0) usedTime = 0;
							try {
								Thread.sleep(delay - usedTime);
							} catch(InterruptedException e) {}							
						}							
					}
				} else {		
					// Idles while the thread has no focus or is paused by the view.
					try {
						Thread.sleep(100);
					} catch(InterruptedException e) {}				 		
				}	
			}							
		} 
	    
	    /**
	     * Leaves the paused state and restarts timing, so the first frame afterwards does not
	     * count the whole pause as its delta. Does nothing unless state is 5.
	     */
	    public void resumeRender() {			
	    	stateLock.lock();
			try {
 				if(state == 5) {
					state = 4;					
					Game.lastTime = System.currentTimeMillis();
					Game.now = Game.lastTime;
					Game.deltaTime = 0;
				}
			} finally {
				stateLock.unlock();
			}			
		} 	    
		
		/**
		 * True only in state 5; the view uses it to refuse key and touch input and to route the
		 * back key.
		 */
		public boolean isPaused() {
			return (state == 5);
		}
	    	    	    
	    /**
	     * Only a running thread (state 4) becomes paused, so a call before run has set state 4
	     * leaves state unchanged; deltaTime is zeroed either way.
	     */
	    public void pause() {
	    	stateLock.lock();
			try {				
				if(state == 4) {											
					state = 5;
				}
				Game.deltaTime = 0;
			} finally {
				stateLock.unlock();
			}	
		} 	    
	      
	    // Key handling
	    public final static int KEY_ALT =  	 0x01;
	    public final static int KEY_SHIFT =  0x02;
	    public final static int KEY_SYSTEM = 0x04;
	    
	    // FPS support
	    private long lastFpsTime = 0;  
	    private int frameCount = 0;      
	    private float fpsTotal = 0;
  }
 				
  /**
   * Sets Game.running before creating the thread so its loop runs once started; the thread itself
   * is started only in surfaceCreated. Requesting focus lets the view receive key events.
   */
  public GameProcessor(Context context) {
		  super(context);  						
			   
		  // Set focus
		  setFocusable(true);
		  setFocusableInTouchMode(true);
		  requestFocus();
		   		  
		  // Retrieve surface holder
		  holder = getHolder();
		  
		  holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);		  		  		  		 
		  holder.addCallback(this);
		  
		  Game.running = true;
		  renderThread = new RenderThread(holder,Game.activity); 
		  renderThread.paused = false;			  	   		   
	}
  	
	/**
	 * Sets the flag that makes the loop idle in 100 ms sleeps; this is separate from the dialog
	 * pause state.
	 */
	public void pauseRender()
	{
		renderThread.paused = true;
	}
	
	public RenderThread getRenderThread()
	{
		return renderThread;
	}
  
	/**
	 * The loop runs only while hasFocus is set, so losing window focus stops updates and drawing.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
	    super.onWindowFocusChanged(hasWindowFocus);
	    
	    if(renderThread != null) {
		    if(!hasWindowFocus) {
		    	renderThread.hasFocus = false;		    				    	
		    }
		    else {
		    	renderThread.hasFocus = true;
		    }	    
	    }
	}
	
	/**
	 * Recomputes the touch scale factors and whether a back buffer is needed: with scale 1 and a
	 * 480x720 surface, scaleX = scaleY = 1.5 and useBackBuffer is true.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Game.surfaceWidth = width;
		Game.surfaceHeight = height;
		Game.scaleX = (float) width / (screenWidth * Game.scale);
		Game.scaleY = (float) height / (screenHeight * Game.scale);
		Game.useBackBuffer = width != screenWidth * Game.scale || height != screenHeight * Game.scale;
		if(renderThread != null) renderThread.setSurfaceSize(width, height);
	}

	/**
	 * Starts the thread only on the first surface creation, because a Thread can be started once;
	 * on later creations hasFocus is left to onWindowFocusChanged.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {	
		if(renderThread != null && !surfaceStarted) {			
			renderThread.hasFocus = true;			
			try {
				renderThread.start(); 
				surfaceStarted = true;
			} catch(Exception e) {
				Game.logError(e);
			}			
		}
	}

	/**
	 * Clearing hasFocus keeps the loop from locking a canvas on a destroyed surface; the thread
	 * itself keeps running.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(renderThread != null) {				
			renderThread.hasFocus = false;						
		}
	}

	
	/**
	 * Ends the loop by clearing Game.running, then waits for the thread and repeats the join if
	 * interrupted; afterwards renderThread is null and the key and touch handlers return false. It
	 * must not be called from the render thread itself, since joining the current thread never
	 * returns.
	 */
	public void stopThread() {
		if(renderThread == null) return;
		Game.running = false;
        boolean retry = true;
        while(retry) {
                try {
                        renderThread.join();
                        retry = false;
                } catch (InterruptedException e) {
                    // we will try it again and again...
                } catch(Exception e) {
                	Game.logError(e);
                	break;
                }
        }	
        renderThread = null;
	}
	
	/**
	 * Each key press first blocks the UI thread for 10 ms.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Game.logError(e);
		}
		// First key press: a DPAD_CENTER press sets the fire flag
		if(firstKeyPending) {
			firstKeyPending = false;
			if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
				Game.fireHeld = true;
		}
		
		// Call key is ignored, menu and back are consumed
		if((keyCode == KeyEvent.KEYCODE_CALL) || 
		   (keyCode == KeyEvent.KEYCODE_MENU) ||
		   (keyCode == KeyEvent.KEYCODE_BACK)) {
			// Menu and back are consumed here by returning true and are acted on in onKeyUp; call
			// returns false so the system handles it.
			return (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK);
		}						
		// Volume keys go to the system, and keys are not queued while a dialog pauses the thread.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) return false;		
		if(renderThread == null) return false;
		if(renderThread != null && renderThread.isPaused()) return false;		
		return renderThread.handleKeyDown(keyCode,event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event) {	
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Game.logError(e);
		}
		// Release of DPAD_CENTER clears the fire flag
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) Game.fireHeld = false;

		// Handle key events
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu opens the activity's options menu when released.
			Game.activity.openOptionsMenu(); return true;
		}
		if(keyCode == KeyEvent.KEYCODE_CALL) return false;
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {				
			return false;
		}	
		
		if(renderThread == null) return false;
		
		// Back is handled entirely here and never reaches the render thread. With no dialog or
		// transition, a paused thread passes it to Game.onBackPressed; a running one closes the
		// map view, asks to quit from the menu scene, or offers return, save or cancel in other
		// scenes.
		if(keyCode == KeyEvent.KEYCODE_BACK ) {										
			if(!Game.dialogShowing && !Game.transitioning && renderThread != null && renderThread.isPaused()) {
				Game.onBackPressed();
				if(Game.hud != null) Game.hud.hide();
				return true;
			}
			if(!Game.dialogShowing && !Game.transitioning && renderThread != null && !renderThread.isPaused()) {
				if(Game.activity == null) return true;
				// An open map in the map scene is closed before any quit dialog is considered.
				if(Game.mapView.isShowing() && Game.scenes.currentName().equals("map")) {
					Game.mapView.hide();	
					return true;
				}				
				if(Game.scenes.currentName().equals("menu")) {	
					if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().pause();	
					AlertDialog.Builder builder = new AlertDialog.Builder(Game.activity);
					builder.setIcon(R.drawable.saveandexit);
					builder.setTitle("Crystallight");
					builder.setMessage("Quit application?");
					builder.setCancelable(false);
					builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {	        			
			            public void onClick(DialogInterface dialog, int id) {  		
			            	// Quitting from the menu marks a user exit and saves everything before
			            	// shutting down, as message 2000 does.
			            	Game.saveData.getSession().userExit = true;
			            	Game.saveAll();
		            		Game.saveData.save();
			            	Game.dialogShowing = false;
			            	Game.shutdown(); 
			            }
					});
					builder.setNegativeButton("", new DialogInterface.OnClickListener() {	        			
			            public void onClick(DialogInterface dialog, int id) { 
			            	if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().resumeRender();
			            	Game.dialogShowing = false;
			            }			            
					});
					Game.dialogShowing = true;
					builder.show();
				}
				else {																										
					// The in-game dialog is offered only if a menu scene is registered and the
					// current scene is neither loading nor unnamed.
					if(Game.scenes.find("menu") != null && !Game.scenes.currentName().equals("loading") && Game.scenes.currentName().length() != 0) {	
								
						if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().pause();	
						AlertDialog.Builder builder = new AlertDialog.Builder(Game.activity);
						builder.setIcon(R.drawable.saveandexit);
						builder.setTitle("Crystallight");
						builder.setCancelable(false);
						builder.setMessage(" ");
						builder.setPositiveButton("RETURN TO MENU", new DialogInterface.OnClickListener() {	        			
				            public void onClick(DialogInterface dialog, int id) {  
				            	if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().resumeRender();
			            		Game.dialogShowing = false;
			            		// Return to menu marks the session as user-exited and saves, then
			            		// resets the HUD, refreshes the menu scene and navigates to it.
			            		Game.saveData.getSession().userExit = true;
			            		Game.saveData.save();
				            	Game.hud.reset();
				            	if(Game.scenes.find("menu") != null) {
				            		((MenuScene) Game.scenes.find("menu")).refresh();
				            		Game.navigator.go("menu");
				            	}
				            	
				            }
						});
						builder.setNeutralButton("SAVE AND EXIT", new DialogInterface.OnClickListener() {	        			
				            public void onClick(DialogInterface dialog, int id) {  	
				            	Game.dialogShowing = false;	
				            	if(Game.saveData != null) {
				            		// Save and exit sets userExit to false, unlike the other exit
				            		// paths, before saving everything and shutting down.
				            		Game.saveData.getSession().userExit = false;
				            		Game.saveAll();
				            		Game.saveData.save();
				            		Game.shutdown();
				            	}						            	 
				            }
						});
						builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {	        			
				            public void onClick(DialogInterface dialog, int id) { 
				            	if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().resumeRender();
				            	Game.dialogShowing = false;	
				            }			            
						});
						Game.dialogShowing = true;
						builder.show();
					}
				}
				return true;
			}
			else { Game.dialogShowing = false; return true; }
		}
		else {		
			// All other keys are queued as key-up events.
			return renderThread.handleKeyUp(keyCode, event);			
		}
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent touchEvent) {	
		try {
			// Touches wait Game.touchDelay ms on the UI thread. They are then dropped, returning
			// false, while the game is suspended or transitioning, a dialog is shown or the thread
			// is paused.
			Thread.sleep(Game.touchDelay);
		} catch (InterruptedException e) {
			Game.logError(e);
		}
		
		if(renderThread == null) return false;		
		if(Game.suspended) return false;
		if(Game.transitioning) return false;
		if(Game.dialogShowing) return false;
		if(renderThread != null && renderThread.isPaused()) return false;

		return handleTouch(touchEvent);
	}
	 
	/**
	 * Only single-pointer down, up and move reach handleMotion, which reads the action from the
	 * event again; the local action value serves only as a filter.
	 */
	private boolean handleTouch(MotionEvent touchEvent) {					
		// Extract info
		int ptrCount = touchEvent.getPointerCount();
		int idx = touchEvent.getActionIndex();
		int pointerId = touchEvent.getPointerId(idx);
		int newX = (int) touchEvent.getX(idx);
		int newY = (int) touchEvent.getY(idx);
		int action = 1;
		
		switch(ptrCount) {
			case 1:												
				// Only down, up and move are passed to the render thread
				switch(touchEvent.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_UP:
						action = 2;
						break;
					case MotionEvent.ACTION_MOVE:
						action = 3;
						break;
					default:
						action = 0;
						break;
				}
				if(action != 0) return renderThread.handleMotion(touchEvent);
				break;
			case 2: {
				
				// Two-pointer events are examined only when multiTouchEnabled is set.
				if(!multiTouchEnabled) break;
				
				// Pinch event
				int type2 = touchEvent.getActionMasked();
				
				// Get the ID of both
				int id1 = touchEvent.getPointerId(0);
				int x1 = (int) touchEvent.getX(0);
				int y1 = (int) touchEvent.getY(0);
				
				int id2 = touchEvent.getPointerId(1);
				int x2 = (int) touchEvent.getX(1);
				int y2 = (int) touchEvent.getY(1);				
				
				if(type2 != MotionEvent.ACTION_POINTER_UP) break;
				int zoom = Game.pinchZoom;
				break;
			}
			default:
				break;
		}	
		// Every path that does not reach handleMotion reports the event as not consumed.
		return false;
	 }
}
