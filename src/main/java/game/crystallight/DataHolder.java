/*
 * Keeps the player's profile, the run parameters and the level scene's saved state in one object,
 * written whole with Java serialization to a file in the app's files folder. load reads it back,
 * or starts fresh when the file is absent or cannot be read, and then sets the transient file path
 * that save writes to.
 */
package game.crystallight;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import alrorio.crlengine.Scene;

/** The player's data, kept with Java serialization in the app's files folder. */
public class DataHolder implements Serializable {
	/**
	 * A fixed serial version lets a saved file still be read after compatible changes to this
	 * class's fields.
	 */
	private static final long serialVersionUID = 1L;
	public static final String FILE = "crystallight.dat";

	public static class SaveDataProfile implements Serializable {
		private static final long serialVersionUID = 1L;
		public int level = 1;
		public int gameflags = 0;
		public int[] abilStars = new int[5];
		public int statTowers, statMines, statCrystals, statGamesPlayed, statKills;
		public int lastDp = 0;
		public int[] score = new int[40];
		public int[] passTimes = new int[40];
		public int skillPoints = 0;
		public int campScore = 0;
		public int survScore = 0;
	}

	public static class Params implements Serializable {
		private static final long serialVersionUID = 1L;
		/** 0 campaign, 1 tutorial, 2 battle */
		public int gameMode = 0;
		public int curBattleHardness = 0;
		/** False when the level was left with SAVE AND EXIT, so the next start resumes it. */
		public boolean userExit = true;
	}

	private final SaveDataProfile profile = new SaveDataProfile();
	private final Params params = new Params();
	/** What the level scene's saveState() gave at the last save. */
	public Object levelState = null;
	/**
	 * Being transient, the path is not written to the file, so load sets it after reading.
	 */
	private transient File file;

	public SaveDataProfile getProfile() {
		return profile;
	}

	public Params getParams() {
		return params;
	}

	public Params getSession() {
		return params;
	}

	public static DataHolder load(Context context) {
		File file = new File(context.getFilesDir(), FILE);
		DataHolder data = null;
		if(file.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try {
					data = (DataHolder) in.readObject();
				} finally {
					in.close();
				}
			} catch(Exception e) {
				Scene.logError(e);
			}
		}
		// A missing file or any read or cast failure leaves data null here, so a holder with
		// default values is used.
		if(data == null) data = new DataHolder();
		data.file = file;
		return data;
	}

	public synchronized void save() {
		try {
			// Rewrites the whole file on each save; a failure is only logged.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(this);
			} finally {
				out.close();
			}
		} catch(Exception e) {
			Scene.logError(e);
		}
	}
}
