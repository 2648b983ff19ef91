/*
 * Drives a single MediaRecorder that records the microphone as AMR-NB to the given path. start
 * does nothing while a recorder exists. If prepare or start fails, the recorder is released and
 * the field is cleared, so a later start can try again.
 */
package widget;

import android.media.MediaRecorder;

import java.io.IOException;

import utils.L;

/**
 * Records the microphone to an AMR file and reports the current loudness.
 */
public class SoundMeter {

	private MediaRecorder mRecorder = null;

	public void start(String path) {
		if (mRecorder != null) {
			return;
		}
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(path);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			L.e("SoundMeter", "start: " + e);
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				// An exception from stop is only logged; the recorder is still released and
				// cleared below.
				mRecorder.stop();
			} catch (RuntimeException e) {
				L.e("SoundMeter", "stop: " + e);
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	/** The loudness since the last call, from 0 to about 12. */
	public double getAmplitude() {
		if (mRecorder != null) {
			// getMaxAmplitude gives the peak since the previous call, at most 32767, so dividing
			// by 2700 yields roughly 0 to 12.
			return mRecorder.getMaxAmplitude() / 2700.0;
		}
		return 0;
	}
}
