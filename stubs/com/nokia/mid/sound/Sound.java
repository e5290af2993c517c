// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves. The game
// only creates a tone of the given frequency and duration and never plays it.
package com.nokia.mid.sound;

public class Sound {
	private int frequency;
	private long duration;

	/**
	 * Unlike Nokia's Sound, this one cannot play the tone.
	 */
	public Sound(int freq, long duration) {
		this.frequency = freq;
		this.duration = duration;
	}
}
