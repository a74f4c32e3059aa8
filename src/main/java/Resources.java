/*
 * Shared game state: font metrics, the display, the localized UI string table, the team choice, a
 * sound player and settings kept as one 12-byte record in the "prefs" record store. The
 * constructor picks a language from the device locale and then lets a saved record override it and
 * the defaults; savePrefs writes the same byte layout back. Static helpers wrap text, recolour PNG
 * palettes, load string groups and scale sizes.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class Resources {

	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	public int baseline = font.getBaselinePosition();
	/**
	 * Half the space below the baseline; height 14 and baseline 11 give 1.
	 */
	public int centerOffset;
	public int lineHeight = font.getHeight();
	public Display display;

	public String[] strings;
	public byte languageIndex;
	public boolean languageSet;

	public byte level;
	public boolean soundOn;
	public boolean musicOn;
	public byte bestScore;
	public byte bestLevels;
	public boolean tutorialWon;

	public boolean[] teamUnlocked = new boolean[4];

	private byte team = 1;
	private byte opponent;

	public SoundPlayer sound;

	public Resources() {
		centerOffset = (lineHeight - baseline) >> 1;

		level = 2;
		soundOn = true;
		musicOn = true;
		bestScore = 0;
		bestLevels = 0;
		tutorialWon = false;
		teamUnlocked[0] = false;
		teamUnlocked[1] = false;
		teamUnlocked[2] = false;
		teamUnlocked[3] = false;

		// A prefix match picks the string file "/s" + index; languageSet stays false when the
		// locale is missing or unsupported.
		String locale = System.getProperty("microedition.locale");
		languageSet = true;
		if (locale == null) {
			languageIndex = 0;
			languageSet = false;
		} else if (locale.startsWith("en"))
			languageIndex = 0;
		else if (locale.startsWith("de"))
			languageIndex = 1;
		else if (locale.startsWith("fr"))
			languageIndex = 2;
		else if (locale.startsWith("it"))
			languageIndex = 3;
		else if (locale.startsWith("es"))
			languageIndex = 4;
		else {
			languageSet = false;
			languageIndex = 0;
		}

		try {
			// Opening with create set to false throws when no prefs exist, and the catch then
			// keeps the defaults above.
			RecordStore store = RecordStore.openRecordStore("prefs", false);
			if (store != null) {
				byte[] data = store.getRecord(1);
				// The byte order must match savePrefs.
				languageSet = readFlag(data[0]);
				languageIndex = data[1];
				level = data[2];
				soundOn = readFlag(data[3]);
				musicOn = readFlag(data[4]);
				bestScore = data[5];
				bestLevels = data[6];
				tutorialWon = readFlag(data[7]);
				teamUnlocked[0] = readFlag(data[8]);
				teamUnlocked[1] = readFlag(data[9]);
				teamUnlocked[2] = readFlag(data[10]);
				teamUnlocked[3] = readFlag(data[11]);
				store.closeRecordStore();
			}
		} catch (Exception _e) {
		}

		try {
			// If the SoundPlayer constructor throws, strings is also left null.
			sound = new SoundPlayer(this);
			strings = loadStrings(4);
		} catch (Exception _e) {
		}
	}

	public void setLanguage(int code) {
		languageSet = true;

		// Marks the language as chosen even when it is unchanged; strings are reloaded only on a
		// change.
		if (languageIndex == (byte) code)
			return;

		languageIndex = (byte) code;
		try {
			strings = loadStrings(4);
		} catch (Exception _e) {
		}
	}

	public void savePrefs() {
		try {
			RecordStore store = RecordStore.openRecordStore("prefs", true);
			if (store != null) {
				byte[] data = new byte[12];
				data[0] = writeFlag(languageSet);
				data[1] = languageIndex;
				data[2] = level;
				data[3] = writeFlag(soundOn);
				data[4] = writeFlag(musicOn);
				data[5] = bestScore;
				data[6] = bestLevels;
				data[7] = writeFlag(tutorialWon);
				data[8] = writeFlag(teamUnlocked[0]);
				data[9] = writeFlag(teamUnlocked[1]);
				data[10] = writeFlag(teamUnlocked[2]);
				data[11] = writeFlag(teamUnlocked[3]);
				// In a new store, addRecord creates record 1, the ID the constructor reads.
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
				store.closeRecordStore();
			}
		} catch (Exception _e) {
		}
	}

	private boolean readFlag(byte b) {
		return b != 0;
	}

	private byte writeFlag(boolean b) {
		return (byte) (b ? 1 : 0);
	}

	public byte getTeam() {
		return team;
	}

	public byte getOpponent() {
		return opponent;
	}

	public void setTeams(int team, int opponent) {
		this.team = (byte) team;
		this.opponent = (byte) opponent;
	}

	/**
	 * Splits text into lines no wider than the given width; '|' forces a
	 * line break.
	 */
	public static String[] wrapText(String text, int width, Font fnt) {
		Vector strings = new Vector();

		int len = text.length();
		int lineStart = 0;
		int wordEnd = 0;
		char hyphenChar = '-';
		// Break candidates are spaces, '|', hyphens and the last character; text between them is
		// treated as a word.
		for (int i = 0; i < len; ++i) {
			char ch = text.charAt(i);
			boolean last = i + 1 == len || ch == hyphenChar;
			if (ch != ' ' && !last && ch != '|')
				continue;
			// At a hyphen or at the end, the tested span includes the character; at a space or '|'
			// it stops before it.
			if (fnt.substringWidth(text, lineStart, last ? i + 1 - lineStart
					: i - lineStart) < width) {
				// The span fits, so this candidate becomes the last safe break; only '|' forces a
				// line out here.
				wordEnd = i;
				if (ch != '|')
					continue;
			}

			// A single word wider than the width is cut at i, or at the end of the text, rather than
			// emitted as an empty line.
			if (wordEnd == lineStart)
				wordEnd = i + 1 < len ? i : len;
			char next = wordEnd < len ? text.charAt(wordEnd) : '\0';
			strings.addElement(text.substring(lineStart,
					next == hyphenChar ? wordEnd + 1 : wordEnd));
			i = wordEnd + 1;
			// Skips spaces and breaks after the line, and each further '|' adds an empty line. For
			// example, "ab cd" too wide for both words gives "ab", then "cd" after the loop.
			while (i < len) {
				next = text.charAt(i);
				if (next != ' ' && next != '|')
					break;
				if (next == '|') {
					strings.addElement(new String());
				}
				i++;
			}
			lineStart = i;
			wordEnd = i;
		}

		if (lineStart < len)
			strings.addElement(text.substring(lineStart, len));

		String[] array = new String[strings.size()];
		for (int i = 0; i < strings.size(); ++i)
			array[i] = (String) strings.elementAt(i);
		return array;
	}

	/**
	 * About 0.9x: shrink(100) = 89.
	 */
	public static int shrink(int x) {
		return (x * 230) >> 8;
	}

	/**
	 * About 1.09x plus 2: grow(100) = 111.
	 */
	public static int grow(int y) {
		return (y * 280 >> 8) + 2;
	}

	public static String replaceFirst(String str, String old, String repl) {
		int start = str.indexOf(old);
		if (start == -1)
			return str;
		return new StringBuffer().append(str.substring(0, start)).append(repl)
				.append(str.substring(start + old.length())).toString();
	}

	/**
	 * Loads a PNG once per image, replacing the pure blue palette entry with
	 * the given colour and recomputing the palette chunk's CRC.
	 */
	public static void loadImages(Image[] images, String filename,
			int[] colours) throws Exception {
		// Standard CRC-32 table, the checksum that PNG chunks carry.
		long[] crcTable = new long[256];
		for (int i = 0; i < 256; i++) {
			long c = i;
			for (int j = 0; j < 8; j++)
				if ((c & 1L) != 0L)
					c = 0xEDB88320L ^ (c >> 1);
				else
					c >>= 1;
			crcTable[i] = c;
		}
		InputStream stream = Class.forName("Resources").getResourceAsStream(filename);
		byte[] data = new byte[2710];
		int totalRead = 0;
		int read;
		// Reads to the end of the stream; the whole file must fit in the buffer, less one byte.
		do {
			read = stream.read(data, totalRead, data.length - 1 - totalRead);
			if (read > 0)
				totalRead += read;
		} while (read >= 0);
		stream.close();
		int transparentIndex = -1;
		for (int img = 0; img < images.length; img++) {
			// Offset 8 skips the PNG signature; each chunk is length, type, data, then 4 CRC
			// bytes.
			int pos = 8;
			while (pos < totalRead) {
				int chunkLength = (int) readUInt32(data, pos);
				pos += 4;
				int chunkType = (int) readUInt32(data, pos);
				pos += 4;
				if (chunkType == 0x504C5445) {
					int c = colours[img];
					// Searched only once, because after the first image the entry no longer holds
					// pure blue; the same buffer is patched again for each colour.
					if (transparentIndex == -1)
						for (int i = 0; i < chunkLength; i += 3)
							if (data[pos + i] == 0 && data[pos + i + 1] == 0
									&& data[pos + i + 2] == -1)
								transparentIndex = i;
					// The colour is 0xRRGGBB, written over the three palette bytes.
					data[pos + transparentIndex] = (byte) ((c >> 16) & 255);
					data[pos + transparentIndex + 1] = (byte) ((c >> 8) & 255);
					data[pos + transparentIndex + 2] = (byte) (c & 255);
					// The CRC covers type and data, starting 4 bytes before pos.
					writeCrc(crcTable, data, pos - 4, chunkLength + 4);
				}
				pos += chunkLength + 4;
			}

			// Each image decodes the buffer as patched for its own colour.
			images[img] = Image.createImage(data, 0, totalRead);
		}
	}

	/** Reads a big-endian unsigned 32-bit value. */
	private static long readUInt32(byte[] data, int pos) {
		// Adds 256 to negative bytes to get 0..255 before shifting.
		long value = ((data[pos] < 0 ? (long) 256 + data[pos] : data[pos]) << 24)
				| ((data[pos + 1] < 0 ? (long) 256 + data[pos + 1]
						: data[pos + 1]) << 16)
				| ((data[pos + 2] < 0 ? (long) 256 + data[pos + 2]
						: data[pos + 2]) << 8)
				| (data[pos + 3] < 0 ? (long) 256 + data[pos + 3]
						: data[pos + 3]);
		return value;
	}

	private static void writeCrc(long[] crcTable, byte[] data, int start,
			int length) {
		long crc = 0xFFFFFFFFL;
		for (int i = 0; i < length; ++i)
			crc = crcTable[(int) ((crc ^ data[i + start]) & 255)] ^ (crc >> 8);
		crc ^= 0xFFFFFFFFL;
		data[start + length] = (byte) ((crc >> 24) & 255);
		data[start + length + 1] = (byte) ((crc >> 16) & 255);
		data[start + length + 2] = (byte) ((crc >> 8) & 255);
		data[start + length + 3] = (byte) (crc & 255);
	}

	public String[] loadStrings(int index) throws Exception {
		// File layout: group count, the byte size of each group, then the groups, each holding a
		// string count and UTF strings.
		DataInputStream in = new DataInputStream(this.getClass()
				.getResourceAsStream("/s" + languageIndex));
		int stringGroups = in.readInt();
		int[] groupSizes = new int[stringGroups];
		int skipCount = 0;
		for (int i = 0; i < stringGroups; i++) {
			groupSizes[i] = in.readInt();
			// Sums the sizes of groups before index; sizes 100 and 40 skip 140 bytes to reach
			// group 2.
			if (i < index)
				skipCount += groupSizes[i];
		}
		in.skipBytes(skipCount);
		int numStrings = in.readInt();
		String[] strings = new String[numStrings];
		for (int i = 0; i < numStrings; i++)
			strings[i] = in.readUTF();
		in.close();
		return strings;
	}

	public static void drawRegion(Graphics g, int dx, int dy, Image img,
			int sx, int sy, int sw, int sh) {
		// Takes the destination first, then the source rectangle, and draws it untransformed with
		// a top-left anchor.
		g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_NONE, dx, dy,
				Graphics.TOP | Graphics.LEFT);
	}

}
