// Stand-in for the phone's speaker: a silent MIDI synthesizer, registered through javax.sound.midi's
// provider interface, that takes every message and discards it. It is the default synthesizer that
// MicroEmulator's MIDI Players open and connect their sequencer to, so that they need no sound card.
package speaker;

import java.util.Collections;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

public class SilentMidiProvider extends MidiDeviceProvider {
	static final MidiDevice.Info INFO = new MidiDevice.Info("Phone speaker", "stubs", "Silent MIDI output", "1.0") {
	};
	static final Device DEVICE = new Device();

	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	public MidiDevice getDevice(MidiDevice.Info info) {
		if (info != INFO) {
			throw new IllegalArgumentException("no such device");
		}
		return DEVICE;
	}

	static class Device implements Synthesizer, Receiver {
		private boolean open;

		public MidiDevice.Info getDeviceInfo() {
			return INFO;
		}

		public synchronized void open() {
			open = true;
		}

		public synchronized void close() {
			open = false;
		}

		public synchronized boolean isOpen() {
			return open;
		}

		public long getMicrosecondPosition() {
			return -1;
		}

		public int getMaxReceivers() {
			return -1;
		}

		public int getMaxTransmitters() {
			return 0;
		}

		public Receiver getReceiver() {
			// This opens the device as it hands itself out, unlike MidiDevice.getReceiver in
			// javax.sound.midi, which leaves opening to the caller.
			open();
			return this;
		}

		public List<Receiver> getReceivers() {
			return Collections.<Receiver>singletonList(this);
		}

		public Transmitter getTransmitter() throws javax.sound.midi.MidiUnavailableException {
			throw new javax.sound.midi.MidiUnavailableException("the speaker has no output");
		}

		public List<Transmitter> getTransmitters() {
			return Collections.<Transmitter>emptyList();
		}

		public void send(MidiMessage message, long timeStamp) {
		}

		public int getMaxPolyphony() {
			return 0;
		}

		public long getLatency() {
			return 0;
		}

		public MidiChannel[] getChannels() {
			// All 16 slots are null, so no channel can be driven, whereas a sounding synthesizer
			// gives a MidiChannel object for each channel it controls.
			return new MidiChannel[16];
		}

		public VoiceStatus[] getVoiceStatus() {
			return new VoiceStatus[0];
		}

		public boolean isSoundbankSupported(Soundbank soundbank) {
			return false;
		}

		public boolean loadInstrument(Instrument instrument) {
			return false;
		}

		public void unloadInstrument(Instrument instrument) {
		}

		public boolean remapInstrument(Instrument from, Instrument to) {
			return false;
		}

		public Soundbank getDefaultSoundbank() {
			return null;
		}

		public Instrument[] getAvailableInstruments() {
			return new Instrument[0];
		}

		public Instrument[] getLoadedInstruments() {
			return new Instrument[0];
		}

		public boolean loadAllInstruments(Soundbank soundbank) {
			return false;
		}

		public void unloadAllInstruments(Soundbank soundbank) {
		}

		public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) {
			return false;
		}

		public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {
		}
	}
}
