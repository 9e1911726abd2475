/*
 * Plays short res/raw sounds through one SoundPool. play loads a resource on first use, and the
 * load listener starts it once loading ends; later calls start the cached sample. Started stream
 * ids are remembered so stopAll can stop them.
 */
package alrorio.crlengine;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;

/** Short sounds from res/raw on a SoundPool; each is loaded the first time it is played. */
public class Sound {
	private final Context context;
	private final SoundPool pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
	private final HashMap<Integer, Integer> loaded = new HashMap<Integer, Integer>();
	private final ArrayList<Integer> streams = new ArrayList<Integer>();

	public Sound(Context context) {
		this.context = context;
		pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Status 0 means the load succeeded, so the first play request sounds once its
				// loading ends.
				if(status == 0) start(sampleId);
			}
		});
	}

	public synchronized void play(int resId) {
		Integer sample = loaded.get(resId);
		if(sample == null) {
			try {
				loaded.put(resId, pool.load(context, resId, 1));
			} catch(Exception e) {
				Scene.logError(e);
			}
			return;
		}
		start(sample);
	}

	private synchronized void start(int sample) {
		int stream = pool.play(sample, 1, 1, 1, 0, 1);
		if(stream != 0) streams.add(stream);
		// Keeps only the 16 newest stream ids; older ones are forgotten and stopAll no longer
		// reaches them.
		if(streams.size() > 16) streams.remove(0);
	}

	public synchronized void stopAll() {
		for(int stream : streams) pool.stop(stream);
		streams.clear();
	}

	public synchronized void release() {
		pool.release();
		loaded.clear();
		streams.clear();
	}
}
