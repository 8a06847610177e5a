public final class Game extends ScreenBase {
	public static byte mode = 0;
	public static int animTimer = 0;
	private static boolean dirty;
	private static boolean blankScreen = false;
	public static boolean debugMode = false;
	public static int activeSlot = 0;
	private static boolean refreshNeeded = false;
	private static byte[] cellX = new byte[2];
	private static byte[] cellY = new byte[2];
	private static int[] guardX = new int[2];
	private static int[] guardY = new int[2];
	private static int[] angle = new int[2];
	private static int[] guardTileY = new int[2];
	private static byte[] guardHomeX = new byte[2];
	private static byte[] guardHomeY = new byte[2];
	private static int[] savedValuesA = new int[2];
	private static int[] savedValuesB = new int[2];
	private static int[] savedTimesA = new int[2];
	private static int[] markerDelays = new int[2];
	private static byte[] dirIndex = new byte[2];
	private static boolean[] blinkOn = new boolean[2];
	private static byte[] markerStates = new byte[2];
	private static int maxTicks;
	private static int bestScore;
	public static boolean[] flags = new boolean[2];
	private static boolean[] visible = new boolean[2];
	private static boolean[] guardAlerted = new boolean[2];
	private static byte[] kindA = new byte[2];
	private static byte[] kindB = new byte[2];
	private static byte[] guardIndex = new byte[2];
	private static byte[] guardTarget = new byte[2];
	private static int[] lives = new int[2];
	public static boolean idle = true;
	private static boolean switchOn = false;
	private static byte fillMode;
	private static final byte[] itemIndexMap = new byte[]{0, 1, 2, 3, 4, 5, 30, 6, 7, 8, 9, 31, 10, 11, 12, 13, 14, 29};
	private static final byte[] itemIndexMapB = new byte[]{15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};
	public static int[] cursorPos = new int[2];
	public static int[] cursorPixel = new int[2];
	public static int[] cursorTarget = new int[2];
	public static byte[] cursorState = new byte[2];
	private static int speedFactor = 13;
	private static int[] counts = new int[2];
	private static int maxItemHeight = -1;
	public static byte activeSide = 0;
	public static MenuItem currentPage = null;
	public static int lineCount = 0;
	public static byte[][] tileMap = null;
	private static byte mapWidth;
	private static byte mapHeight;
	public static byte difficulty;
	private static int lastDrawTicks;
	private static byte[] flags2 = new byte[34];
	private static int[] lastItemIdx = new int[2];
	public static int currentIndex = 33;
	private static byte[] overrideX;
	private static byte[] overrideY;
	private static int overrideCount;
	private static int cellCount;
	private static byte[] entityStates;
	private static byte[] entityDirs;
	private static int[] cameraXs;
	private static int[] cameraYs;
	private static int[] entityAnim;
	private static int[] entityCounters;
	private static byte[] pathTargetX;
	private static byte[] pathTargetY;
	private static int iconSet;
	private static byte[][] alertMap;
	private static byte[][][] customBlocks;
	private static int activeCount;
	private static boolean cameraLowered;
	private static boolean clearFlag;
	private static boolean bossAlert;
	private static boolean alertRaised;
	private static int nextStage;
	private static int[] cellCountsX;
	private static int[] cellCountsY;
	private static boolean alertHandled;
	private static byte[][] program;
	private static int recordCount;
	private static boolean[] branchFlags;
	private static int elapsedCounter;
	private static byte[] slotKinds;
	private static byte[] slotXs;
	private static short[] slotValues;
	private static byte[] slotYs;
	private static int extraCount;
	private static byte[] extraData;
	public static MenuItem[][] slotsA;
	public static byte[] itemTable;
	public static byte[] itemKinds;
	public static int idleTicks;
	public static MenuItem[][] pageListSaved;
	public static boolean resumed;
	private static byte resumeMode;
	public static int bonusCount;
	public static int flashing;
	private static byte aiState;
	private static boolean cameraFree;
	private static int cameraTrackX;
	private static int cameraTrackY;
	private static boolean[] savedFlags;
	private static boolean hintShown;
	private static boolean gateOpened;
	private static boolean exitOpened;
	private static boolean bonusTaken;
	private static boolean finaleReached;

	// Restores the game from record "W"; the record is removed once it has been read.
	private static boolean loadState2() {
		if (!hasSaveRecord("W")) return false;

		try {
			byte[] data = Display.readRecord("W");
			int pos = 0;
			if (data[pos++] != currentIndex) {
				return false;
			}

			int i;
			for (i = 0; i < 2; ++i) {
				guardHomeX[i] = data[pos++];
				guardHomeY[i] = data[pos++];
				cellX[i] = guardHomeX[i];
				cellY[i] = guardHomeY[i];
				savedValuesA[i] = data[pos++];
				savedValuesB[i] = data[pos++];
				savedTimesA[i] = data[pos++];
				markerDelays[i] = data[pos++];
				lives[i] = data[pos++];
				guardIndex[i] = data[pos++];
				guardTarget[i] = data[pos++];
				dirIndex[i] = data[pos++];
				kindB[i] = data[pos++];
				kindA[i] = data[pos++];
				markerStates[i] = data[pos++];
				guardX[i] = readInt(data, pos);
				pos += 4;
				guardY[i] = readInt(data, pos);
				pos += 4;
				angle[i] = readInt(data, pos);
				pos += 4;
				guardTileY[i] = readInt(data, pos);
				pos += 4;
				if (data[pos++] == 1) {
					visible[i] = true;
				} else {
					visible[i] = false;
				}

				if (data[pos++] == 1) {
					blinkOn[i] = true;
				} else {
					blinkOn[i] = false;
				}

				if (data[pos++] == 1) {
					guardAlerted[i] = true;
				} else {
					guardAlerted[i] = false;
				}

				if (data[pos++] == 1) {
					flags[i] = true;
				} else {
					flags[i] = false;
				}
			}

			maxTicks = readInt(data, pos);
			pos += 4;
			bonusCount = readInt(data, pos);
			pos += 4;
			bestScore = readInt(data, pos);
			pos += 4;
			activeSlot = data[pos++];
			aiState = data[pos++];
			if (data[pos++] == 1) {
				switchOn = true;
			} else {
				switchOn = false;
			}

			fillMode = data[pos++];
			cameraFree = data[pos++] == 1;
			if (data[pos++] == 1) {
				bossAlert = true;
			} else {
				bossAlert = false;
			}

			if (data[pos++] == 1) {
				alertRaised = true;
			} else {
				alertRaised = false;
			}

			if (data[pos++] == 1) {
				alertHandled = true;
			} else {
				alertHandled = false;
			}

			if (data[pos++] == 1) {
				blankScreen = true;
			} else {
				blankScreen = false;
			}

			for (i = 0; i < cellCountsX.length; ++i) {
				cellCountsX[i] = readInt(data, pos);
				pos += 4;
			}

			for (i = 0; i < cellCountsY.length; ++i) {
				cellCountsY[i] = readInt(data, pos);
				pos += 4;
			}

			nextStage = readInt(data, pos);
			pos += 4;
			cameraTrackX = readInt(data, pos);
			pos += 4;
			cameraTrackY = readInt(data, pos);
			pos += 4;

			for (i = 0; i < branchFlags.length; ++i) {
				if (data[pos++] == 1) {
					branchFlags[i] = true;
				} else {
					branchFlags[i] = false;
				}
			}

			for (i = 0; i < recordCount; ++i) {
				program[i][4] = data[pos++];
			}

			// Only some record kinds carry extra saved fields.
			byte kind;
			for (i = 0; i < recordCount; ++i) {
				kind = program[i][7];
				if (kind != 10 && kind != 26) {
					if (kind == 12) {
						program[i][9] = data[pos++];
					} else if (kind == 16) {
						program[i][10] = data[pos++];
						program[i][11] = data[pos++];
					}
				} else {
					program[i][10] = data[pos++];
				}
			}

			elapsedCounter = readInt(data, pos);
			pos += 4;

			for (i = 0; i < slotKinds.length; ++i) {
				slotKinds[i] = data[pos++];
				slotXs[i] = data[pos++];
				slotYs[i] = data[pos++];
				slotValues[i] = (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
				pos += 2;
			}

			int j;
			byte size;
			for (i = 0; i < activeCount; ++i) {
				for (j = 0; j < 8; ++j) {
					alertMap[j][i] = data[pos++];
				}

				size = alertMap[2][i];
				customBlocks[i] = null;
				if (size > 0) {
					customBlocks[i] = new byte[(size << 1) - 1][(size << 1) - 1];
				}
			}

			for (i = 0; i < overrideCount; ++i) {
				overrideX[i] = data[pos++];
				overrideY[i] = data[pos++];
			}

			for (i = 0; i < cellCount; ++i) {
				entityStates[i] = data[pos++];
				entityDirs[i] = data[pos++];
				pathTargetX[i] = data[pos++];
				pathTargetY[i] = data[pos++];
				cameraXs[i] = readInt(data, pos);
				pos += 4;
				cameraYs[i] = readInt(data, pos);
				pos += 4;
				entityAnim[i] = readInt(data, pos);
				pos += 4;
				entityCounters[i] = readInt(data, pos);
				pos += 4;
			}

			iconSet = readInt(data, pos);
			pos += 4;
			if (data[pos++] == 1) {
				hintShown = true;
			} else {
				hintShown = false;
			}

			for (i = 0; i < savedFlags.length; ++i) {
				if (data[pos++] == 1) {
					savedFlags[i] = true;
				} else {
					savedFlags[i] = false;
				}
			}

			if (data[pos++] == 1) {
				cameraLowered = true;
			} else {
				cameraLowered = false;
			}

			if (data[pos++] == 1) {
				clearFlag = true;
			} else {
				clearFlag = false;
			}

			if (data[pos++] == 1) {
				gateOpened = true;
			} else {
				gateOpened = false;
			}

			if (data[pos++] == 1) {
				exitOpened = true;
			} else {
				exitOpened = false;
			}

			if (data[pos++] == 1) {
				bonusTaken = true;
			} else {
				bonusTaken = false;
			}

			if (data[pos++] == 1) {
				finaleReached = true;
			} else {
				finaleReached = false;
			}

			extraCount = toUnsigned(data[pos]) << 8 | toUnsigned(data[pos + 1]);
			pos += 2;

			for (j = 0; j < extraCount; ++j) {
				extraData[j] = data[pos++];
			}

			for (i = 0; i < mapHeight; ++i) {
				for (j = 0; j < mapWidth; ++j) {
					tileMap[i][j] = data[pos++];
				}
			}

			for (i = 0; i < itemTable.length; ++i) {
				itemTable[i] = data[pos++];
			}

			for (i = 0; i < itemKinds.length; ++i) {
				itemKinds[i] = data[pos++];
			}

			idleTicks = readInt(data, pos);
			pos += 4;
			resumed = data[pos++] == 1;
			resumeMode = data[pos];
			if (idleTicks > 0) {
				idle = false;
			} else {
				idle = true;
			}

			for (i = 0; i < slotsA.length; ++i) {
				slotsA[i] = pageListSaved[i];
			}
		} catch (Exception e) {
		}

		Display.deleteRecord("W");
		return true;
	}

	// Writes the game to record "W" in the layout read by loadState2.
	public static final void saveState2() {
		byte[] data = new byte[1792];
		int pos = 0;
		data[pos++] = (byte) currentIndex;

		int i;
		for (i = 0; i < 2; ++i) {
			data[pos++] = guardHomeX[i];
			data[pos++] = guardHomeY[i];
			data[pos++] = (byte) savedValuesA[i];
			data[pos++] = (byte) savedValuesB[i];
			data[pos++] = (byte) savedTimesA[i];
			data[pos++] = (byte) markerDelays[i];
			data[pos++] = (byte) lives[i];
			data[pos++] = guardIndex[i];
			data[pos++] = guardTarget[i];
			data[pos++] = dirIndex[i];
			data[pos++] = kindB[i];
			data[pos++] = kindA[i];
			data[pos++] = markerStates[i];
			pos = writeInt(data, pos, guardX[i]);
			pos = writeInt(data, pos, guardY[i]);
			pos = writeInt(data, pos, angle[i]);
			pos = writeInt(data, pos, guardTileY[i]);
			if (visible[i]) {
				data[pos++] = 1;
			} else {
				data[pos++] = 0;
			}

			if (blinkOn[i]) {
				data[pos++] = 1;
			} else {
				data[pos++] = 0;
			}

			if (guardAlerted[i]) {
				data[pos++] = 1;
			} else {
				data[pos++] = 0;
			}

			if (flags[i]) {
				data[pos++] = 1;
			} else {
				data[pos++] = 0;
			}
		}

		pos = writeInt(data, pos, maxTicks);
		pos = writeInt(data, pos, bonusCount);
		pos = writeInt(data, pos, bestScore);
		data[pos++] = (byte) activeSlot;
		data[pos++] = aiState;
		if (switchOn) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		data[pos++] = fillMode;
		data[pos++] = cameraFree ? (byte) 1 : (byte) 0;
		if (bossAlert) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (alertRaised) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (alertHandled) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (blankScreen) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		for (i = 0; i < cellCountsX.length; ++i) {
			pos = writeInt(data, pos, cellCountsX[i]);
		}

		for (i = 0; i < cellCountsY.length; ++i) {
			pos = writeInt(data, pos, cellCountsY[i]);
		}

		pos = writeInt(data, pos, nextStage);
		pos = writeInt(data, pos, cameraTrackX);
		pos = writeInt(data, pos, cameraTrackY);

		for (i = 0; i < branchFlags.length; ++i) {
			if (branchFlags[i]) {
				data[pos++] = 1;
			} else {
				data[pos++] = 0;
			}
		}

		int j;
		for (i = 0; i < recordCount; ++i) {
			data[pos++] = program[i][4];
		}

		for (i = 0; i < recordCount; ++i) {
			j = program[i][7];
			if (j != 10 && j != 26) {
				if (j == 12) {
					data[pos++] = program[i][9];
				} else if (j == 16) {
					data[pos++] = program[i][10];
					data[pos++] = program[i][11];
				}
			} else {
				data[pos++] = program[i][10];
			}
		}

		pos = writeInt(data, pos, elapsedCounter);

		for (i = 0; i < slotKinds.length; ++i) {
			data[pos++] = slotKinds[i];
			data[pos++] = slotXs[i];
			data[pos++] = slotYs[i];
			data[pos++] = (byte) (slotValues[i] >> 8 & 255);
			data[pos++] = (byte) (slotValues[i] & 255);
		}

		for (i = 0; i < activeCount; ++i) {
			for (j = 0; j < 8; ++j) {
				data[pos++] = alertMap[j][i];
			}
		}

		for (i = 0; i < overrideCount; ++i) {
			data[pos++] = overrideX[i];
			data[pos++] = overrideY[i];
		}

		for (i = 0; i < cellCount; ++i) {
			data[pos++] = entityStates[i];
			data[pos++] = entityDirs[i];
			data[pos++] = pathTargetX[i];
			data[pos++] = pathTargetY[i];
			pos = writeInt(data, pos, cameraXs[i]);
			pos = writeInt(data, pos, cameraYs[i]);
			pos = writeInt(data, pos, entityAnim[i]);
			pos = writeInt(data, pos, entityCounters[i]);
		}

		pos = writeInt(data, pos, iconSet);
		if (hintShown) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		for (i = 0; i < savedFlags.length; ++i) {
			if (savedFlags[i]) {
				data[pos++] = 1;
			} else {
				data[pos++] = 0;
			}
		}

		if (cameraLowered) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (clearFlag) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (gateOpened) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (exitOpened) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (bonusTaken) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (finaleReached) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		data[pos++] = (byte) (extraCount >> 8 & 255);
		data[pos++] = (byte) (extraCount & 255);

		for (i = 0; i < extraCount; ++i) {
			data[pos++] = extraData[i];
		}

		for (i = 0; i < mapHeight; ++i) {
			for (j = 0; j < mapWidth; ++j) {
				data[pos++] = tileMap[i][j];
			}
		}

		for (i = 0; i < itemTable.length; ++i) {
			data[pos++] = itemTable[i];
		}

		for (i = 0; i < itemKinds.length; ++i) {
			data[pos++] = itemKinds[i];
		}

		pos = writeInt(data, pos, idleTicks);
		data[pos++] = resumed ? (byte) 1 : (byte) 0;
		data[pos] = resumeMode;

		for (i = 0; i < slotsA.length; ++i) {
			pageListSaved[i] = slotsA[i];
		}

		try {
			Display.writeRecord(data, "W");
		} catch (Exception e) {
		}

	}

	// Big-endian int helpers for the save record.
	private static int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value >> 24 & 255);
		buffer[offset++] = (byte) (value >> 16 & 255);
		buffer[offset++] = (byte) (value >> 8 & 255);
		buffer[offset++] = (byte) (value & 255);
		return offset;
	}

	private static int readInt(byte[] buffer, int offset) {
		return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
	}

	private static void advanceSelection(int elapsed) {
		if (maxItemHeight < 0) return;
		idle = false;
		byte[] order = itemIndexMap;
		if (activeSide == 1) {
			order = itemIndexMapB;
		}

		switch (cursorState[activeSide]) {
			case 0:
				boolean moved = false;
				if ((animTimer & 1) != 0) {
					if (currentPage != null && cursorPos[activeSide] == 0 && lineCount > 0) {
						lineCount -= elapsed * speedFactor;
						if (lineCount < 0) {
							lineCount = 0;
						}
					} else {
						--cursorPos[activeSide];
						if (cursorPos[activeSide] < 0) {
							cursorPos[activeSide] = 0;
						} else {
							moved = true;
						}
					}
				} else if ((animTimer & 2) != 0) {
					if (currentPage != null && lineCount < currentPage.rowCount + 2 << 8) {
						lineCount += elapsed * speedFactor;
						if (lineCount > currentPage.rowCount + 2 << 8) {
							lineCount = currentPage.rowCount + 2 << 8;
						}
					} else {
						++cursorPos[activeSide];
						if (cursorPos[activeSide] >= order.length) {
							cursorPos[activeSide] = order.length - 1;
						} else {
							moved = true;
						}
					}
				} else if ((animTimer & 16) != 0) {
					if (activeSide == 1 && difficulty == 1 || activeSide == 1 && flashing >= 0) {
						addMessage(0x1c, null, -1);
					} else {
						if ((flags2[order[cursorPos[activeSide]]] & ~0x7f) != 0 && (activeSide == 0 || difficulty == 0)) {
							lastDrawTicks = -1;
							idle = true;
							if (activeSide == 1) {
								debugMode = true;
							} else {
								debugMode = false;
							}

							enterMode(order[cursorPos[activeSide]], (byte) 0x01);
						}
					}

					animTimer = 0;
				}

				if (moved) {
					cursorTarget[activeSide] = cursorPos[activeSide] * maxItemHeight << 8;
					cursorState[activeSide] = 2;
				}
				break;
			case 1:
				if (lastItemIdx[activeSide] >= order.length || (flags2[order[lastItemIdx[activeSide]]] & ~0x7f) != 0) {
					cursorState[activeSide] = 0;
					return;
				}

				// Staying on a locked entry long enough unlocks it.
				cursorTarget[activeSide] = lastItemIdx[activeSide] * maxItemHeight << 8;
				counts[activeSide] += elapsed;
				if (counts[activeSide] >= 3000) {
					flags2[order[lastItemIdx[activeSide]]] |= 0xffffff80;
					cursorState[activeSide] = 2;
					cursorPos[activeSide] = lastItemIdx[activeSide];
					saveState();
				}
				break;
			case 2:
				int direction = 1;
				if (cursorTarget[activeSide] < cursorPixel[activeSide]) {
					direction = -1;
				}

				cursorPixel[activeSide] += direction * elapsed * speedFactor;
				if (direction <= 0 || cursorPixel[activeSide] < cursorTarget[activeSide]) {
					if (direction >= 0 || cursorPixel[activeSide] > cursorTarget[activeSide]) {
						break;
					}
				}

				cursorState[activeSide] = 0;
				cursorPixel[activeSide] = cursorTarget[activeSide];
				break;
			default:
				break;
		}

	}

}
