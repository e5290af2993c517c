/*
 * Loads game resources, plays MIDI music and draws blocking dialogs for a phone canvas. Resources
 * come either from pack files in the JAR or from records in the "down" record store, which
 * unpackResources fills from a source file; openDataStream picks the route, positions a stream at
 * the entry and LZ-decompresses some records first. Tracks 0 to 2 use players prepared at
 * construction, and other tracks share one player that is reloaded when needed. The show methods
 * set menuState, panel geometry and text, then repaint in a loop until handleKey resets menuState,
 * so handleKey must run on a thread other than the one waiting. paint draws whichever dialog
 * menuState selects.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class Engine {
	private Canvas canvas = null;
	public int screenWidth;
	public int screenHeight;
	public int mapWidth;
	public int mapHeight;
	protected Sound sound;
	/**
	 * Number of the track that is playing, or -1 when none; only playTrack and stopTrack change
	 * it.
	 */
	public static int currentTrack;
	/**
	 * Track held by trackPlayer, which serves every track above 2, so playTrack can reuse it
	 * without reloading.
	 */
	public static int loadedTrack;
	static Player trackPlayer = null;
	/**
	 * Players for tracks 0, 1 and 2, created once by loadMusicPlayers; each stays null if its load
	 * failed.
	 */
	static Player fixedPlayer0 = null;
	static Player fixedPlayer1 = null;
	static Player fixedPlayer2 = null;
	public Font font = null;
	public int fontHeight = 0;
	public int keyCode;
	/**
	 * Dialog mode read by paint and handleKey: 0 none, 1 text menu, 2 or 16 text panel, 3
	 * background only, 4 image menu, 22 paged text.
	 */
	public int menuState;
	public Image background = null;
	public Image itemsImage = null;
	public Image highlightImage = null;
	public Image borderTile = null;
	/**
	 * Panel rectangle used by drawFrame and paintText; each show method sets it before painting.
	 */
	public int panelX = 0;
	public int panelY = 0;
	public int panelWidth = 0;
	public int panelHeight = 0;
	public Actor portrait = null;
	/**
	 * Index in message where the last paintText stopped drawing; showMessage returns it, so a
	 * value below the message length means the text did not all fit.
	 */
	public int textEndIndex = 0;
	public String message = null;
	private String[] textLines = null;
	private int menuCount = 0;
	public int selectedIndex = 0;
	/**
	 * When true the right soft key neither cancels the menu nor gets a label; showMenu clears it
	 * after each menu, so it must be set again before every call that needs it.
	 */
	public boolean cancelDisabled = false;
	/**
	 * Makes an up or down key close the menu at once, returning the newly selected index.
	 */
	public boolean closeOnScroll = false;
	/**
	 * Key that closed the last text panel: left soft key, right soft key or down arrow.
	 */
	public int lastKey;
	public String[] pages = null;
	/**
	 * Indexed by bits 16 to 23 of a resource id; a skipCount at or above the entry for that id is
	 * served from the record store, below it from the JAR.
	 */
	public static byte[] packOffsets = new byte[] { 127, 8, 61, 16, 20, 101 };
	/**
	 * Indexed by bits 8 to 15 of a resource id.
	 */
	private final String[] resourcePaths = { "/image.pak", "/data.pak" };
	public final String recordStoreName = "down";
	public final String resourceTag = "rc";
	public int configValue;
	/**
	 * Block read once by the constructor; readIntTable and readStringAt index into it, so they
	 * need the constructor to have finished.
	 */
	private static byte[] dataTable = null;

	public Engine(Canvas inCanvas) {
		canvas = null;
		font = null;
		fontHeight = 0;
		background = null;
		itemsImage = null;
		highlightImage = null;
		borderTile = null;
		panelX = 0;
		panelY = 0;
		panelWidth = 0;
		panelHeight = 0;
		portrait = null;
		textEndIndex = 0;
		message = null;
		textLines = null;
		menuCount = 0;
		selectedIndex = 0;
		cancelDisabled = false;
		closeOnScroll = false;
		pages = null;
		this.configValue = 1;
		this.sound = new Sound(1, 100L);
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.fontHeight = this.font.getHeight();

		this.menuState = 0;
		this.canvas = inCanvas;
		this.screenWidth = this.canvas.getWidth();
		this.screenHeight = this.canvas.getHeight();
		this.borderTile = loadImage(4, 0);
		// Must load before any call to readIntTable or readStringAt, which read only this
		// in-memory copy.
		dataTable = readResourceBlock(259);

		loadMusicPlayers();

		currentTrack = -1;
	}

	/**
	 * Each track is stored as a 2-byte little-endian length followed by MIDI bytes; realize and
	 * prefetch run now so a later start begins without a load delay. Each track has its own try
	 * block, so one failure leaves only that player null and the rest still load.
	 */
	public void loadMusicPlayers() {
		try {
			InputStream stream = this.openDataStream(260, 0);
			int size = this.readLittleEndian(stream, 2);
			byte[] data = new byte[size];
			this.readFully(stream, data, 0, size);
			fixedPlayer0 = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			fixedPlayer0.realize();
			fixedPlayer0.prefetch();
			stream.close();
		} catch (Exception e) {
		}

		try {
			InputStream stream = this.openDataStream(260, 1);
			int size = this.readLittleEndian(stream, 2);
			byte[] data = new byte[size];
			this.readFully(stream, data, 0, size);
			fixedPlayer1 = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			fixedPlayer1.realize();
			fixedPlayer1.prefetch();
			stream.close();
		} catch (Exception e) {
		}

		try {
			InputStream stream = this.openDataStream(260, 2);
			int size = this.readLittleEndian(stream, 2);
			byte[] data = new byte[size];
			this.readFully(stream, data, 0, size);
			fixedPlayer2 = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			fixedPlayer2.realize();
			fixedPlayer2.prefetch();
			stream.close();
		} catch (Exception e) {
		}

	}

	/**
	 * The old player is closed and the heap collected between short pauses before the new data is
	 * allocated. Any failure sets trackPlayer to null, which makes the next playTrack for a
	 * non-fixed track load again.
	 */
	public void loadTrack(int track) {
		try {
			if (trackPlayer != null) {
				trackPlayer.close();
				sleepMs(100);
				System.gc();
				sleepMs(100);
			}

			InputStream stream = this.openDataStream(260, track);
			int size = this.readLittleEndian(stream, 2);
			byte[] data = new byte[size];
			this.readFully(stream, data, 0, size);
			trackPlayer = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			trackPlayer.realize();
			trackPlayer.prefetch();

			// wait until the player reaches PREFETCHED
			while (trackPlayer.getState() != Player.PREFETCHED) {
				;
			}

			stream.close();
		} catch (Exception e) {
			trackPlayer = null;
		}

	}

	/**
	 * Does nothing when the requested track is already current.
	 */
	public void playTrack(int track) {
		if (currentTrack != track) {
			if (currentTrack != -1) {
				this.stopTrack();
			}

			// Short pause after stopping before starting the next player.
			sleepMs(200);

			try {
				Player player;
				// Tracks 0 to 2 stay preloaded for the whole session. Any other track shares the
				// single trackPlayer and is reloaded when it differs from the last one loaded or
				// that load failed.
				switch (track) {
				case 0:
					player = fixedPlayer0;
					break;
				case 1:
					player = fixedPlayer1;
					break;
				case 2:
					player = fixedPlayer2;
					break;
				default:
					if (loadedTrack != track || trackPlayer == null) {
						this.loadTrack(track);
					}

					loadedTrack = track;
					player = trackPlayer;
				}

				// Rewinds, and a loop count of -1 repeats the track until it is stopped.
				player.setMediaTime(0L);
				player.setLoopCount(-1);

				// Each pass shows a notice, which blocks until a key closes it, then checks the
				// state again.
				while (player.getState() != Player.PREFETCHED) {
					this.showNotice("has not prefecthed");
				}

				player.start();

				// wait until the player reaches STARTED
				while (player.getState() != Player.STARTED) {
					;
				}
			} catch (Exception e) {
			}

			// Recorded even when starting threw, so a repeated call with the same track does
			// nothing until stopTrack resets currentTrack.
			currentTrack = track;
		}
	}

	/**
	 * Chooses the player from currentTrack; exceptions from stop are ignored and currentTrack
	 * becomes -1 whenever a track was current.
	 */
	public void stopTrack() {
		if (currentTrack != -1) {
			try {
				switch (currentTrack) {
				case 0:
					fixedPlayer0.stop();
					break;
				case 1:
					fixedPlayer1.stop();
					break;
				case 2:
					fixedPlayer2.stop();
					break;
				default:
					trackPlayer.stop();
				}
			} catch (Exception e) {
			}

			currentTrack = -1;
		}
	}

	/**
	 * An interrupt ends the sleep early without being reported.
	 */
	public static void sleepMs(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}

	}

	/**
	 * Reads the whole resource under "/src/" in 1 KB chunks. A missing resource gives a null
	 * stream, the read throws, and null is returned.
	 */
	public byte[] readSourceFile(String name) {
		byte[] data = null;

		try {
			InputStream stream = this.getClass().getResourceAsStream("/src/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n = stream.read(chunk); n != -1; n = stream.read(chunk)) {
				out.write(chunk, 0, n);
			}
			data = out.toByteArray();
			stream.close();
			stream = null;
		} catch (Exception e) {
			data = null;
		}

		return data;
	}

	/**
	 * Combines numBytes bytes, least significant first: bytes 0x34 then 0x12 give 0x1234, which is
	 * 4660. readFully stops quietly at end of stream, so short input leaves zero bytes in the
	 * result instead of an error.
	 */
	public int readLittleEndian(InputStream stream, int numBytes) {
		byte[] buffer = new byte[numBytes];
		int value = 0;

		try {
			this.readFully(stream, buffer, 0, numBytes);
			value = buffer[0] & 255;

			for (int i = 1; i < numBytes; ++i) {
				value += buffer[i] << i * 8;
			}

			buffer = null;
			return value;
		} catch (Exception e) {
			value = -1;
			return value;
		}
	}

	public String readUtfString(InputStream stream) {
		try {
			DataInputStream dataStream = new DataInputStream(stream);
			return dataStream.readUTF();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Pack layout: a table of 2-byte offsets. It skips skipCount entries of the table, reads that
	 * entry's offset and skips that many further bytes. Example: skipCount 3 skips 6 bytes, reads
	 * the offset at bytes 6 and 7, then skips that many bytes from byte 8, so each offset counts
	 * from just after its own field.
	 */
	public void skipEntries(InputStream stream, int skipCount) {
		try {
			stream.skip(skipCount * 2);

			int offset = this.readLittleEndian(stream, 2);

			stream.skip(offset);
		} catch (Exception e) {
		}

	}

	/**
	 * Layout: a 1-byte entry count, then entries of a 1-byte id, a 2-byte size and that many data
	 * bytes. Stops right after the header of the first entry whose id equals skipCount, leaving
	 * the stream at its data; with no match the stream ends past the last entry.
	 */
	public void seekEntry(InputStream stream, int skipCount) {
		int entryCount = this.readLittleEndian(stream, 1);

		for (int i = 0; i < entryCount; ++i) {
			int entryId = this.readLittleEndian(stream, 1);
			int entrySize = this.readLittleEndian(stream, 2);
			if (skipCount == entryId) {
				return;
			}

			try {
				stream.skip(entrySize);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * The id carries three fields: bits 16 to 23 pick a record number and packOffsets slot, bits 8
	 * to 15 a JAR pack file, bits 0 to 7 an entry in that pack; skipCount then picks a sub-entry.
	 */
	public InputStream openDataStream(int id, int skipCount) {
		InputStream stream = null;
		if (skipCount >= packOffsets[id >> 16 & 255]) {
			// Record-store route: the record number is the id's upper field, and that record holds
			// the sub-entry table directly.
			stream = this.openRecordStore(id >> 16 & 255);
			if (id != 327938) {
				// Record-store sub-entries are numbered after the JAR ones, so the threshold is
				// removed; the id that uses seekEntry keeps skipCount unchanged as the entry id.
				skipCount -= packOffsets[id >> 16];
			}

			if (id == 262401 || id == 327938) {
				// Reads the stored size plus two more bytes; decompressLz takes the first two of
				// these as the unpacked length.
				int size = this.readLittleEndian(stream, 2) + 2;
				byte[] packed = new byte[size];

				try {
					this.readFully(stream, packed, 0, size);
					stream.close();
				} catch (Exception e) {
				}

				byte[] unpacked = this.decompressLz(packed);
				packed = null;
				System.gc();
				stream = new ByteArrayInputStream(unpacked);
				unpacked = null;
				System.gc();
			}
		} else {
			// JAR route: moves to the pack entry, then discards its 2-byte size so the stream sits
			// on that entry's own sub-entry table.
			try {
				stream = this.getClass().getResourceAsStream(this.resourcePaths[id >> 8 & 255]);
			} catch (Exception e) {
			}

			this.skipEntries(stream, id & 255);
			this.readLittleEndian(stream, 2);
		}

		// Both routes end here, so the returned stream is at the start of the chosen sub-entry,
		// which callers read as a 2-byte size followed by data.
		switch (id) {
		case 327938:
			this.seekEntry(stream, skipCount);
			break;
		default:
			this.skipEntries(stream, skipCount);
		}

		return stream;
	}

	/**
	 * Loops because a single read may return fewer bytes than asked. End of stream or an error
	 * returns without notice and leaves the rest of the buffer unchanged.
	 */
	public void readFully(InputStream stream, byte[] buffer, int offset, int length) {
		int total = 0;

		try {
			do {
				int count;
				if ((count = stream.read(buffer, offset + total, length - total)) == -1) {
					return;
				}
				total += count;
			} while (total < length);
		} catch (Exception e) {
		}

	}

	/**
	 * getRecord returns the number of bytes copied, added to offset until the record size is
	 * reached. Any exception, such as a missing record, returns null.
	 */
	public byte[] readRecord(RecordStore store, int id) {
		int offset = 0;
		byte[] data = null;

		try {
			int size = store.getRecordSize(id);
			data = new byte[size];

			do {
				int count;
				if ((count = store.getRecord(id, data, offset)) == -1) {
					return data;
				}
				offset += count;
			} while (offset < size);
		} catch (Exception e) {
			data = null;
		}

		return data;
	}

	/**
	 * For one id, sub-entries below the threshold come from separate GIF files named by their
	 * number instead of from a pack. Other images are read as a 2-byte size plus encoded image
	 * bytes; null is returned if decoding fails.
	 */
	public Image loadImage(int id, int skipCount) {
		Image image = null;
		byte[] data = null;
		int size = 0;

		if (id == 131073 && skipCount < packOffsets[2]) {
			try {
				image = Image.createImage("/object/" + skipCount + ".gif");
			} catch (Exception e) {
			}

			return image;
		} else {
			InputStream stream = this.openDataStream(id, skipCount);
			size = this.readLittleEndian(stream, 2);
			data = new byte[size];

			try {
				this.readFully(stream, data, 0, size);
				image = Image.createImage(data, 0, size);
				stream.close();
				data = null;
			} catch (Exception e) {
			}

			stream = null;
			return image;
		}
	}

	/**
	 * Copies the whole record into memory and closes the store before returning. The store is
	 * created if absent, and a missing record makes data null, so null is returned.
	 */
	public InputStream openRecordStore(int id) {
		ByteArrayInputStream result = null;

		try {
			RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
			byte[] data = this.readRecord(store, id);
			store.closeRecordStore();
			result = new ByteArrayInputStream(data, 0, data.length);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Positions an in-memory block at entry index using the same offset table as the packs.
	 */
	public InputStream openStreamAt(byte[] data, int index) {
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		this.skipEntries(stream, index);
		return stream;
	}

	/**
	 * Reads one size-prefixed entry directly from a JAR pack, with no record-store check and no
	 * sub-entry step.
	 */
	public byte[] readResourceBlock(int id) {
		byte[] data = null;

		try {
			InputStream stream = this.getClass().getResourceAsStream(this.resourcePaths[id >> 8 & 255]);
			this.skipEntries(stream, id & 255);
			int size = this.readLittleEndian(stream, 2);
			data = new byte[size];
			this.readFully(stream, data, 0, size);

			stream.close();
		} catch (Exception e) {
		}

		return data;
	}

	/**
	 * unpackResources writes the version byte as record 6, after records 1 to 5. Fewer than 6
	 * records means nothing was unpacked and gives 0; any error gives -1.
	 */
	protected int readSavedVersion() {
		byte version = 0;

		try {
			RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
			if (store.getNumRecords() < 6) {
				version = 0;
			} else {
				byte[] record = this.readRecord(store, 6);
				version = record[0];
			}

			store.closeRecordStore();
			return version;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns 0 when the stored version already matches or unpacking succeeds, -1 when the source
	 * file is missing, 1 when it is under 5120 bytes, 2 when the record store is full, and minus
	 * ten times the records added for other errors: a failure after 3 records returns -30.
	 */
	public int unpackResources(int version) {
		RecordStore rs = null;
		byte[] data = null;
		if (this.readSavedVersion() == version) {
			return 0;
		} else {
			this.showStatus("正在处理资源包..");
			sleepMs(600);
			this.showStatus("正在打开资源包" + version + ".......");
			sleepMs(1000);
			data = this.readSourceFile(version + ".src4");
			if (data == null) {
				return -1;
			} else if (data.length < 5120) {
				return 1;
			} else {
				this.showStatus("正在解开资源包....");
				int result = 0;
				boolean storeOpen = false;

				try {
					// Creating the store before deleting it means deleteRecordStore always finds
					// one; the new store then hands out record ids from 1 again, so the five
					// records get ids 1 to 5.
					rs = RecordStore.openRecordStore(this.recordStoreName, true);
					rs.closeRecordStore();
					RecordStore.deleteRecordStore(this.recordStoreName);
					rs = RecordStore.openRecordStore(this.recordStoreName, true);
					storeOpen = true;

					for (int i = 0; i < 5; ++i) {
						this.showStatus("正在解开资源包" + i + "/" + 6 + "....");
						// Header of five 2-byte offsets, each counted from just after its own
						// field. Example: for i 0 with bytes 10 and 0, offset is 2 + 10 = 12; the
						// record's length is at bytes 12 and 13 and its data starts at 14.
						int offset = (i + 1) * 2 + (data[i * 2] & 255) + (data[i * 2 + 1] << 8);
						int length = (data[offset] & 255) + (data[offset + 1] << 8);
						offset += 2;
						rs.addRecord(data, offset, length);
						++result;
					}

					this.showStatus("正在解开资源包" + 6 + "/" + 6 + "....");
					// The sixth record is one byte, the low 8 bits of version, which
					// readSavedVersion compares on the next start.
					data[0] = (byte) version;
					rs.addRecord(data, 0, 1);
					rs.closeRecordStore();
					storeOpen = false;
					result = 0;
				} catch (RecordStoreFullException e) {
					result = 2;
				} catch (Exception e) {
					result = -result * 10;
				}

				// Still true only when an exception left the store open.
				if (storeOpen) {
					try {
						rs.closeRecordStore();
					} catch (Exception e) {
					}
				}

				data = null;
				System.gc();
				return result;
			}
		}
	}

	/**
	 * FIRE is folded into the left soft key first, so the cases below test only soft keys, arrows
	 * and 2 or 8. Keys outside states 1, 2, 4 and 22 only update keyCode.
	 */
	public void handleKey(int key) {
		this.keyCode = key;
		// FIRE is mapped to the left soft key so both confirm.
		if (this.canvas.getGameAction(this.keyCode) == Canvas.FIRE) {
			this.keyCode = FullCanvas.KEY_SOFTKEY1;
		}

		switch (this.menuState) {
		case 1:
		case 4:
			switch (this.keyCode) {
			case FullCanvas.KEY_SOFTKEY2:
				// Cancel returns -1 from showMenu; the image menu (state 4) cannot be cancelled.
				if (!this.cancelDisabled && this.menuState != 4) {
					this.menuState = 0;
					this.selectedIndex = -1;
				}
				break;
			case FullCanvas.KEY_SOFTKEY1:
				this.menuState = 0;
				break;
			// Down and up wrap around: with 3 items, down from 2 gives 0 and up from 0 gives 2.
			case FullCanvas.KEY_DOWN_ARROW:
			case Canvas.KEY_NUM8:
				++this.selectedIndex;
				if (this.selectedIndex >= this.menuCount) {
					this.selectedIndex = 0;
				}

				if (this.closeOnScroll) {
					this.menuState = 0;
				}
				break;
			case FullCanvas.KEY_UP_ARROW:
			case Canvas.KEY_NUM2:
				--this.selectedIndex;
				if (this.selectedIndex < 0) {
					this.selectedIndex = this.menuCount - 1;
				}

				if (this.closeOnScroll) {
					this.menuState = 0;
				}
			}
			break;
		case 2:
			if (this.keyCode == FullCanvas.KEY_SOFTKEY1 || this.keyCode == FullCanvas.KEY_DOWN_ARROW
					|| this.keyCode == FullCanvas.KEY_SOFTKEY2) {
				this.menuState = 0;
				this.lastKey = this.keyCode;
			}
			break;
		case 22:
			switch (this.keyCode) {
			case FullCanvas.KEY_SOFTKEY2:
				this.menuState = 0;
				break;
			case FullCanvas.KEY_DOWN_ARROW:
			case Canvas.KEY_NUM8:
				// In paged text selectedIndex is the first line shown, held between 0 and the last
				// line instead of wrapping.
				if (this.selectedIndex < this.pages.length - 1) {
					++this.selectedIndex;
				}
				break;
			case FullCanvas.KEY_UP_ARROW:
			case Canvas.KEY_NUM2:
				if (this.selectedIndex > 0) {
					--this.selectedIndex;
				}
			}
		}

	}

	/**
	 * Draws only the active dialog and nothing when menuState is 0.
	 */
	public void paint(Graphics g) {
		if ((this.menuState != 0)) {
			switch (this.menuState) {
			case 1:
				this.drawFrame(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);

				for (int i = 0; i < this.menuCount; ++i) {
					if (i == this.selectedIndex) {
						g.setColor(255, 255, 0);
					} else {
						g.setColor(255, 255, 255);
					}

					// Items sit 14 pixels apart; the selected one is yellow and the others white.
					g.drawString(this.textLines[i], this.panelX + 8, this.panelY + 8 + i * 14, 0);
				}

				if (this.message != null) {
					this.drawFrame(g, this.screenWidth / 2 - 8, 16, this.screenWidth / 2 + 8,
							this.fontHeight + 16);
					g.setColor(255, 255, 255);
					g.drawString(this.message, this.screenWidth / 2 - 2, 21, 0);
				}

				// Both branches use the same labels; the right label is left out only when cancel
				// is disabled.
				if (!this.cancelDisabled) {
					if (this.closeOnScroll) {
						this.drawSoftKeys(g, "选择", "返回", 16777215);
					} else {
						this.drawSoftKeys(g, "选择", "返回", 16777215);
					}
				} else {
					this.drawSoftKeys(g, "选择", null, 16777215);
				}
				break;
			case 2:
			case 16:
				this.paintText(g);
				break;
			case 3:
				g.drawImage(this.background, 0, 0, 0);
				break;
			case 4:
				// State 4 uses a fixed layout and overwrites the panel fields.
				this.panelX = 44;
				this.panelY = 100;
				this.panelWidth = 80;
				this.panelHeight = 80;
				g.drawImage(this.background, 0, 0, 0);
				g.drawImage(this.itemsImage, 52, 93, 0);
				// The clip limits the highlight image to the 16-pixel row of the selected item, so
				// only that row covers the items image; the clip is then reset to the whole
				// screen.
				g.setClip(52, 93 + this.selectedIndex * 16, 66, 16);
				g.drawImage(this.highlightImage, 52, 93, 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				this.drawSoftKeys(g, "选择", null, 16777215);
				break;
			case 22:
				byte x = 4;
				int y = 4;
				g.setColor(0);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(16776960);

				for (int i = this.selectedIndex; i < this.pages.length; ++i) {
					g.drawString(this.pages[i], x, y, 0);
					y += this.fontHeight + 4;
					// Stops before a line would reach within one font height of the bottom,
					// leaving room for the soft key labels.
					if (y + this.fontHeight >= this.screenHeight - this.fontHeight) {
						break;
					}
				}

				this.drawSoftKeys(g, "上/上翻 下/下翻", "返回", 16777215);
			}

		}
	}

	public void paintText(Graphics g) {

		// Rows that fit in the panel: with panelHeight 40 and a 12-pixel font, (40 - 8) / 16 = 2
		// rows.
		int lineCount = (this.panelHeight - 8) / (this.font.getHeight() + 4);
		int start = 0;
		int length = this.message.length();
		int textX = this.panelX + 5;
		int textY = this.panelY + 5;
		this.drawFrame(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
		if (this.portrait != null) {
			this.portrait.draw(g, this.panelX + 10, this.panelY + this.panelHeight - 10);
			// A portrait moves the text 15 pixels right, which also narrows the wrap width below.
			textX += 15;
		}

		g.setColor(255, 255, 255);
		start = 0;

		for (int line = 0; line < lineCount; ++line) {
			int width = 0;

			int count;
			for (count = 0; start + count < length; ++count) {
				width += this.font.charWidth(this.message.charAt(start + count));
				// This wraps by character width. If one character is already wider than the space,
				// count stays 0 and the rest of the text is never drawn. The right edge keeps the same
				// 5-pixel margin inside the panel as the left.
				if (width >= this.panelX + this.panelWidth - 5 - textX) {
					break;
				}
			}

			g.drawString(this.message.substring(start, start + count), textX, textY, 0);
			start += count;
			textY += this.font.getHeight() + 4;
		}

		// Read by showMessage once the dialog closes; it reflects the last paint.
		this.textEndIndex = start;
	}

	/**
	 * Draws edge lines between the corner tiles, two inner outlines and a filled interior, then
	 * the corner tile at each corner. It needs borderTile, loaded by the constructor, and leaves
	 * the clip set to the full screen, not to whatever clip was set before.
	 */
	public void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.setColor(15179264);
		int tileWidth = this.borderTile.getWidth();
		int tileHeight = this.borderTile.getHeight();
		g.drawLine(x + tileWidth, y, x + w - tileWidth - 1, y);
		g.drawLine(x + tileWidth, y + h - 1, x + w - tileWidth - 1, y + h - 1);
		g.drawLine(x, y + tileHeight, x, y + h - tileHeight - 1);
		g.drawLine(x + w - 1, y + tileHeight, x + w - 1, y + h - tileHeight - 1);
		g.setColor(16776408);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.drawRect(x + 3, y + 3, w - 7, h - 7);
		g.setColor(7554824);
		g.fillRect(x + 4, y + 4, w - 8, h - 8);
		// corner tiles, mirrored/rotated for each corner
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawImage(this.borderTile, x, y, 0, 0);
		dg.drawImage(this.borderTile, x + w - tileWidth, y, 0, DirectGraphics.FLIP_HORIZONTAL);
		dg.drawImage(this.borderTile, x, y + h - tileHeight, 0, DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(this.borderTile, x + w - tileWidth, y + h - tileHeight, 0,
				DirectGraphics.ROTATE_180);
		dg = null;
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	public void drawSoftKeys(Graphics g, String left, String right, int color) {
		g.setColor(color);
		if (left != null) {
			// Both labels sit 3 pixels above one font height from the bottom; the right one is
			// right-aligned 2 pixels from the edge.
			g.drawString(left, 2, this.screenHeight - this.fontHeight - 3, 0);
		}

		if (right != null) {
			g.drawString(right,
					this.screenWidth - this.font.stringWidth(right) - 2,
					this.screenHeight - this.fontHeight - 3, 0);
		}
	}

	/**
	 * Blocks until handleKey closes the panel, then returns how many characters of msg were drawn.
	 */
	public int showMessage(String msg, int x, int y, int w, int h, Actor sprite) {
		this.message = msg;
		this.panelX = x;
		this.panelY = y;
		this.panelWidth = w;
		this.panelHeight = h;
		this.portrait = sprite;
		this.menuState = 2;

		while (this.menuState == 2) {
			this.canvas.repaint();
			this.canvas.serviceRepaints();
			sleepMs(30);
		}

		this.message = null;
		this.keyCode = 0;
		return this.textEndIndex;
	}

	public int showNotice(String msg) {
		// Example on a 176 by 208 screen with a 12-pixel font: x 11, y 104 - 17 = 87, width 154,
		// height 60.
		this.showMessage(msg, this.screenWidth / 16,
				this.screenHeight / 2 - this.screenHeight / 12, this.screenWidth * 7 / 8,
				(this.font.getHeight() + 8) * 3, null);
		return 0;
	}

	public int showToast(String msg) {
		// Fixed 106-pixel panel centred horizontally: on a 176-pixel screen x is 35.
		byte width = 106;
		this.showMessage(msg, this.screenWidth / 2 - width / 2,
				this.screenHeight / 2 - this.screenHeight / 12, width, this.font.getHeight() + 12, null);
		return 0;
	}

	public int showMenu(String[] lines, int x, int y, int w, int h) {
		this.textLines = lines;
		this.menuCount = this.textLines.length;
		this.selectedIndex = 0;
		this.panelX = x;
		this.panelY = y;
		this.panelWidth = w;
		this.panelHeight = h;
		// Repaints once before setting state 1, so what is behind the menu is painted without it.
		this.canvas.repaint();
		this.canvas.serviceRepaints();
		this.menuState = 1;

		while (this.menuState == 1) {
			this.canvas.repaint();
			this.canvas.serviceRepaints();
			sleepMs(30);
		}

		this.textLines = null;
		this.message = null;
		this.cancelDisabled = false;
		this.keyCode = 0;
		// The chosen index, or -1 after cancel.
		return this.selectedIndex;
	}

	public int showImageMenu(String[] lines, Image bg, Image items, Image highlight) {
		this.textLines = lines;
		this.menuCount = this.textLines.length;
		this.selectedIndex = 0;
		this.background = bg;
		this.itemsImage = items;
		this.highlightImage = highlight;
		// State 3 paints the background alone for one frame before the menu appears in state 4.
		this.menuState = 3;
		this.canvas.repaint();
		this.canvas.serviceRepaints();
		this.menuState = 4;

		while (this.menuState == 4) {
			this.canvas.repaint();
			this.canvas.serviceRepaints();
			sleepMs(30);
		}

		this.background = null;
		this.itemsImage = null;
		this.highlightImage = null;
		this.keyCode = 0;
		this.textLines = null;
		return this.selectedIndex;
	}

	/**
	 * Does not block: it paints once in state 16 and clears the state at once. serviceRepaints
	 * finishes the paint before returning, so the text stays visible until the next repaint, which
	 * suits progress updates during unpacking.
	 */
	public void showStatus(String msg) {
		this.menuState = 16;
		this.message = msg;
		this.panelX = this.screenWidth / 10;
		this.panelY = this.screenHeight / 2 - this.fontHeight / 2;
		this.panelWidth = this.screenWidth * 4 / 5;
		this.panelHeight = this.fontHeight + 12;
		this.portrait = null;
		this.canvas.repaint();
		this.canvas.serviceRepaints();
		this.menuState = 0;
		this.keyCode = 0;
		this.message = null;
	}

	public int showTextPage(String[] lines) {
		this.pages = lines;
		this.selectedIndex = 0;
		this.menuState = 22;

		while (this.menuState == 22) {
			this.canvas.repaint();
			this.canvas.serviceRepaints();
			sleepMs(30);
		}

		this.pages = null;
		this.keyCode = 0;
		// Returns the first line shown when the page was closed.
		return this.selectedIndex;
	}

	public int[] isoToScreen(int[] point) {
		int[] result = new int[2];
		// Maps a pixel position to tile coordinates with 24 by 12 pixel tiles. mapWidth offsets
		// the first axis so its values stay non-negative.
		result[0] = ((point[1] << 1) - point[0] + this.mapWidth * 24) / 24;
		result[1] = ((point[1] << 1) + point[0]) / 24;
		return result;
	}

	/**
	 * Same formula as isoToScreen, written into out so no array is allocated.
	 */
	public void isoToScreenInto(int x, int y, int[] out) {
		out[0] = ((y << 1) - x + this.mapWidth * 24) / 24;
		out[1] = ((y << 1) + x) / 24;
	}

	/**
	 * Inverse of isoToScreen: with mapWidth 10, (10, 2) gives 12 * 2 = 24 and 6 * 2 = 12, back to
	 * (24, 12).
	 */
	public int[] screenToIso(int[] point) {
		int[] result = new int[2];
		result[0] = 12 * (this.mapWidth + point[1] - point[0]);
		result[1] = 6 * (point[0] + point[1] - this.mapWidth);
		return result;
	}

	protected void fillPattern(Graphics g, int x, int y,
			int width, int height, int color, int alpha) {
		short[] pixels = new short[width];

		int i;
		for (i = 0; i < width; ++i) {
			// Packs 4-bit alpha into the top nibble and keeps the low 12 bits of color, so color
			// must already be 4 bits per channel: color 0xF00 with alpha 8 gives 0x8F00.
			pixels[i] = (short) ((alpha << 12) + (color & 4095));
		}

		// Draws the same one-row buffer once per row, so one row of memory serves the whole
		// rectangle.
		for (i = 0; i < height; ++i) {
			DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, width, x, i + y,
					width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}

		pixels = null;
	}

	/**
	 * Skips entry id's 2-byte size, then row * rowSize bytes, and reads rowSize / valueSize values
	 * of valueSize bytes each. Example: row 3, rowSize 6, valueSize 2 skips 18 bytes and reads 3
	 * two-byte values.
	 */
	public int[] readIntTable(int id, int row, int rowSize, int valueSize) {
		int[] values = null;
		InputStream stream = this.openStreamAt(dataTable, id);
		this.readLittleEndian(stream, 2);

		try {
			values = new int[rowSize / valueSize];
			stream.skip(row * rowSize);

			for (int i = 0; i < rowSize / valueSize; ++i) {
				values[i] = this.readLittleEndian(stream, valueSize);
			}

			stream.close();
			return values;
		} catch (Exception e) {
			return values;
		}
	}

	/**
	 * The entry holds consecutive strings in DataInputStream UTF form, whose 2-byte length is
	 * big-endian unlike the sizes elsewhere; the first index strings are read and discarded.
	 */
	public String readStringAt(int id, int index) {
		String text = null;
		InputStream stream = this.openStreamAt(dataTable, id);
		this.readLittleEndian(stream, 2);

		try {
			for (int i = 0; i < index; ++i) {
				this.readUtfString(stream);
			}

			text = this.readUtfString(stream);
			stream.close();
			return text;
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * position holds the byte index and the bit index 0 to 7, updated in place so calls continue
	 * where the last ended. Bits are taken from the low end of each byte and placed from bit 0 up:
	 * byte 0b00000110 read from bit 1 for 2 bits gives 3.
	 */
	protected int readBits(byte[] data, int[] position, int count) {
		int value = 0;

		for (int i = 0; i < count; ++i) {
			byte bit = (byte) (data[position[0]] >> position[1] & 1);
			value |= bit << i;
			++position[1];
			if (position[1] >= 8) {
				++position[0];
				position[1] = 0;
			}
		}

		return value;
	}

	/**
	 * Layout: 2-byte little-endian output length, then a bit stream. Flag 0 is an 8-bit literal;
	 * flag 1 is a 4-bit length plus 2, giving 2 to 17, and a 12-bit offset.
	 */
	protected byte[] decompressLz(byte[] packed) {
		byte[] output = null;
		int[] position = new int[2];
		int outPos = 0;
		char windowSize = 4095;
		int length = packed[0] & 255 | packed[1] << 8;
		// 32 spare bytes let a final match run past length without leaving the array; the returned
		// array keeps them.
		output = new byte[length + 32];
		position[0] += 2;

		while (outPos < length) {
			int flag = this.readBits(packed, position, 1);
			if (flag == 0) {
				output[outPos] = (byte) this.readBits(packed, position, 8);
				++outPos;
			} else {
				int matchLength = this.readBits(packed, position, 4) + 2;
				int matchOffset = this.readBits(packed, position, 12);
				// Until 4095 bytes are written the offset is an absolute index; after that it
				// counts from outPos - 4095, so at outPos 5000 an offset of 100 copies from 1005.
				if (outPos <= windowSize) {
					System.arraycopy(output, matchOffset, output, outPos, matchLength);
				} else {
					System.arraycopy(output, outPos - windowSize + matchOffset, output, outPos, matchLength);
				}

				outPos += matchLength;
			}
		}

		position = null;
		return output;
	}
}
