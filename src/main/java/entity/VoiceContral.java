/*
 * Mutable pair of an AnimationDrawable and a playing flag with plain accessors; nothing keeps the
 * flag in step with the animation's actual state.
 */
package entity;

import android.graphics.drawable.AnimationDrawable;

public class VoiceContral {
	private AnimationDrawable ad;
	private boolean isplay;

	public void setIsplay(boolean isplay) {
		this.isplay = isplay;
	}

	public AnimationDrawable getAd() {
		return ad;
	}

	public boolean getIsplay() {
		return isplay;
	}

	public void setAd(AnimationDrawable ad) {
		this.ad = ad;
	}

	
}
