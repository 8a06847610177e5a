/*
 * Loads numbered resources described by the index "/h", caches them in objectCache, and draws
 * sprite frames from loaded images. Id 0 is a string table with six selectable variants, ids 1 to
 * 56 are frame sheets that fill the shared frames table and yield an Image, and higher ids are
 * kept as raw bytes. The single-id calls place the id in the scratch row from getFrameRow and then
 * run the row-based loadObjects or releaseObjects. initTables must run before any load or release,
 * because objectCache and frames are allocated only there.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceCache {
	private static Object[] headerCache;
	private static Object[] objectCache;
	/**
	 * Each row has seven shorts: source x and y in the sheet image, width, height, the two anchor
	 * offsets that drawFrame subtracts, and the id of the sheet that owns the row.
	 */
	public static short[][] frames;
	private static short[][] defaultFrames;
	private static int variant = 0;
	/**
	 * When both are -1, the string table is read in full. Otherwise, only strings from
	 * pendingStart to pendingEnd are stored. Both values are reset after each string load.
	 */
	private static int pendingStart = -1;
	private static int pendingEnd = -1;

	private ResourceCache() {
	}

	public static final void initTables() {
		objectCache = new Object[97];
		frames = new short[430][];
	}

	/**
	 * Reads the 97 records (offset, file name, size) once and returns the cached arrays on every
	 * later call.
	 */
	private static synchronized Object[] loadIndex() {
		if (headerCache != null)
			return headerCache;
		Object[] headerData = new Object[3];
		String resourceNames[] = new String[97];
		int offsets[] = new int[97];
		int sizes[] = new int[97];
		try {
			DataInputStream dataInputStream = new DataInputStream(
					((Object) (Display.instance)).getClass().getResourceAsStream("/h"));
			for (int i = 0; i < 97; i++) {
				offsets[i] = dataInputStream.readInt();
				resourceNames[i] = dataInputStream.readUTF();
				sizes[i] = dataInputStream.readInt();
			}

			dataInputStream.close();
		} catch (IOException ioexception) {
		}
		headerData[0] = offsets;
		headerData[1] = resourceNames;
		headerData[2] = sizes;
		headerCache = headerData;
		return headerData;
	}

	/**
	 * Only row 0 exists: a one-element scratch row through which loadObject and releaseObject pass a
	 * single id. Any other id throws.
	 */
	public static final synchronized short[] getFrameRow(int id) {
		if (defaultFrames == null) {
			defaultFrames = new short[1][];
			defaultFrames[0] = new short[1];
		}
		return defaultFrames[id];
	}

	public static final void setVariant(int i) {
		variant = i;
	}

	private static void skipFully(DataInputStream dataInputStream, int i) throws IOException {
		int j;
		// skipBytes may skip fewer bytes than asked, so the loop repeats until i bytes are passed.
		for (int k = 0; k < i; k += j)
			j = dataInputStream.skipBytes(i - k);
	}

	private static byte[] readFully(DataInputStream dataInputStream, byte buffer[], int i) throws IOException {
		int j;
		for (int k = 0; k < i; k += j)
			j = dataInputStream.read(buffer, k, i - k);

		return buffer;
	}

	public static final synchronized Object loadObject(int i) {
		getFrameRow(0)[0] = (short) i;
		return loadObjects(0);
	}

	public static final synchronized Object[] loadObjects(int i) {
		Object headerData[] = loadIndex();
		String resourceNames[] = (String[]) headerData[1];
		int offsets[] = (int[]) headerData[0];
		int sizes[] = (int[]) headerData[2];
		short referenceNumbers[] = getFrameRow(i);
		Object resourceData[] = new Object[referenceNumbers.length];
		String path[] = new String[referenceNumbers.length];
		try {
			// byteOffset is the position within the open file. The stream only moves forward, so
			// ids that share a file must come in increasing offset order.
			int byteOffset = 0;
			String previousResourceForObject = "";
			DataInputStream dataInputStream = null;

			for (int j = 0; j < referenceNumbers.length; j++) {
				int referenceNumber = referenceNumbers[j];
				if (referenceNumber < 0 || referenceNumber > 97)
					continue;
				// Id 0 is never served from the cache, so each load rereads the string table using
				// the current variant and pending range.
				if (objectCache[referenceNumber] != null && referenceNumber != 0) {
					resourceData[j] = objectCache[referenceNumber];
					continue;
				}
				if (!resourceNames[referenceNumber].equals(previousResourceForObject)) {
					if (dataInputStream != null)
						dataInputStream.close();
					dataInputStream = new DataInputStream(((Object) (Display.instance)).getClass()
							.getResourceAsStream("/" + resourceNames[referenceNumber]));
					byteOffset = 0;
				}
				int skipCount = offsets[referenceNumber] - byteOffset;
				skipFully(dataInputStream, skipCount);
				byteOffset += skipCount;
				path[j] = readEntry(dataInputStream, referenceNumber, sizes[referenceNumber]);
				// A null from readEntry means the entry was stored in objectCache, so that cached
				// value is returned.
				if (path[j] == null)
					resourceData[j] = objectCache[referenceNumber];
				byteOffset += sizes[referenceNumber];
				previousResourceForObject = resourceNames[referenceNumber];
			}

			if (dataInputStream != null)
				dataInputStream.close();
			// Sheets that name an external image are created here, after the data stream is
			// closed, and then cached under their id.
			for (int k = 0; k < path.length; k++)
				if (path[k] != null) {
					resourceData[k] = Image.createImage("/" + path[k]);
					objectCache[referenceNumbers[k]] = resourceData[k];
				}

		} catch (IOException ioexception) {
		}
		return resourceData;
	}

	private static String readEntry(DataInputStream dataInputStream, int i, int j) throws IOException {
		// Entry 0 starts with six pairs of a string and an int, followed by the string tables of
		// the variants.
		if (i < 1) {
			String resourceText[] = new String[6];
			int variantOffsets[] = new int[6];
			for (int k = 0; k < 6; k++) {
				resourceText[k] = dataInputStream.readUTF();
				variantOffsets[k] = dataInputStream.readInt();
			}

			// Each header int is the offset of a variant's strings. Skipping the selected one reaches
			// them, so variant must be 0 to 5.
			skipFully(dataInputStream, variantOffsets[variant]);
			if (objectCache[0] == null)
				objectCache[0] = new String[205];
			String strings[] = (String[]) objectCache[0];
			for (int l = 0; l < 205; l++) {
				// A string outside the pending range is still read so that the stream advances.
				// The loop stops once it passes pendingEnd.
				if (pendingStart == -1 || l >= pendingStart && l <= pendingEnd)
					strings[l] = dataInputStream.readUTF();
				else
					dataInputStream.readUTF();
				if (pendingEnd != -1 && l > pendingEnd)
					break;
			}

			pendingStart = -1;
			pendingEnd = -1;
			return null;
		}
		if (i < 57) {
			int headerSize = 0;
			int frameStart = dataInputStream.readShort();
			int frameEnd = dataInputStream.readShort();
			headerSize += 2;
			headerSize += 2;
			// Example: frames 10 to 13 give 2 + 2 + 3*12 header bytes, plus the 8 name bytes
			// below, for 48 in total. An entry size of 1048 then leaves 1000 image bytes.
			headerSize += (frameEnd - frameStart) * 12;
			for (int frameIndex = frameStart; frameIndex < frameEnd; frameIndex++) {
				short frame[] = new short[7];
				for (int valueIndex = 0; valueIndex < 6; valueIndex++) {
					frame[valueIndex] = dataInputStream.readShort();
				}

				frame[6] = (short) i;
				frames[frameIndex] = frame;
			}

			byte rest[] = new byte[8];
			String fileName = "";
			for (int n = 0; n < 8; n++) {
				rest[n] = dataInputStream.readByte();
				if (rest[n] != 0)
					fileName = fileName + (char) rest[n];
			}

			headerSize += 8;
			// A non-empty name means the image is a separate resource, so the embedded bytes are
			// skipped and the name is returned to loadObjects.
			if (!fileName.equals("")) {
				skipFully(dataInputStream, j - headerSize);
				return fileName;
			}
			byte rawImageData[] = new byte[j - headerSize];
			rawImageData = readFully(dataInputStream, rawImageData, rawImageData.length);
			objectCache[i] = Image.createImage(rawImageData, 0, rawImageData.length);
		} else {
			byte rawData[] = readFully(dataInputStream, new byte[j], j);
			objectCache[i] = rawData;
		}
		return null;
	}

	/**
	 * Releases the single id i.
	 */
	public static final synchronized void releaseObject(int i) {
		getFrameRow(0)[0] = (short) i;
		releaseObjects(0);
	}

	public static final synchronized void releaseObjects(int i) {
		short referenceNumbers[] = getFrameRow(i);
		for (int j = 0; j < referenceNumbers.length; j++) {
			int referenceNumber = referenceNumbers[j];
			// A sheet's frame rows are cleared along with its image, because drawFrame looks up
			// the image through frame[6].
			if (referenceNumber < 57 && referenceNumber > 0) {
				for (int k = 0; k < frames.length; k++) {
					short frame[] = frames[k];
					if (frame != null && frame[6] == referenceNumber)
						frames[k] = null;
				}

				objectCache[referenceNumber] = null;
				continue;
			}
			objectCache[referenceNumber] = null;
		}

		System.gc();
	}

	public static final Object getObject(int i) {
		return objectCache[i];
	}

	public static final String getString(int i) {
		// Requires id 0 to have been loaded first.
		return ((String[]) getObject(0))[i];
	}

	// 参数化格式化：%1 → params[0]，%2 → params[1]，...
	public static final String format(int textCode, String[] params) {
		String text = getString(textCode);
		String formattedText = "";
		int i = 0;
		for (;; i += 2) {
			int nextIdx = text.indexOf('%', i);
			if (nextIdx == -1)
				break;
			formattedText += text.substring(i, nextIdx);
			// The digit after '%' minus '1' picks the parameter. Example: "Lv %1 of %2" with
			// {"3","9"} gives "Lv 3 of 9". Placeholders therefore run from %1 to %9.
			formattedText += params[text.charAt(nextIdx + 1) - 49];
			i = nextIdx;
		}
		formattedText += text.substring(i, text.length());
		return formattedText;
	}

	public static final synchronized String[] loadStrings() {
		String strings[] = new String[6];
		Object headerData[] = loadIndex();
		// Reads only the six header strings of entry 0 and discards their offsets. It does not
		// touch the string table or the cache.
		String resourceName = ((String[]) headerData[1])[0];
		int offset = ((int[]) headerData[0])[0];
		try {
			DataInputStream dataInputStream = new DataInputStream(
					((Object) (Display.instance)).getClass().getResourceAsStream("/" + resourceName));
			skipFully(dataInputStream, offset);
			for (int i = 0; i < 6; i++) {
				strings[i] = dataInputStream.readUTF();
				dataInputStream.readInt();
			}
			dataInputStream.close();
		} catch (IOException ioexception) {
		}
		return strings;
	}

	public static final int getFrameValue(int frameIndex, int valueIndex) {
		return frames[frameIndex][valueIndex];
	}

	public static final void drawFrame(int drawX, int drawY, int frameIndex, Graphics graphics) {
		short frame[] = frames[frameIndex];
		// Subtracting the anchor offsets turns the given point into the frame's top-left corner.
		drawX -= frame[4];
		drawY -= frame[5];
		int originalDrawX = drawX;
		int originalDrawY = drawY;
		int originalClipX = graphics.getClipX();
		int originalClipY = graphics.getClipY();
		int originalClipWidth = graphics.getClipWidth();
		int originalClipHeight = graphics.getClipHeight();
		int width = frame[2];
		int height = frame[3];
		// 裁剪绘制区域
		if (drawX < originalClipX) {
			width -= originalClipX - drawX;
			drawX = originalClipX;
		}
		if (drawY < originalClipY) {
			height -= originalClipY - drawY;
			drawY = originalClipY;
		}
		if (drawX + width > originalClipX + originalClipWidth)
			width = originalClipX + originalClipWidth - drawX;
		if (drawY + height > originalClipY + originalClipHeight)
			height = originalClipY + originalClipHeight - drawY;
		if (width > 0 && height > 0) {
			graphics.setClip(drawX, drawY, width, height);
			// The whole sheet is drawn offset by the source position, so only the frame's region
			// shows through the clip. Anchor 20 is TOP|LEFT.
			graphics.drawImage((Image) objectCache[frame[6]], originalDrawX - frame[0], originalDrawY - frame[1], 20);
			graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
		}
	}
}
