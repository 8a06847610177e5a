import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends ScreenBase {

	public static byte mode = 0;
	public static byte defaultState = 0;
	public static int keyState = 0;
	private static int viewHeight = ScreenBase.screenHeight - 0;
	private static boolean markersChanged = false;
	private static int cameraOffset[] = new int[4];
	private static int tickCounter;
	public static int activePlayer = 0;
	private static byte[] playerStates = new byte[2];
	private static byte[] playerModes = new byte[2];
	private static int[] playerX = new int[2];
	private static int[] playerY = new int[2];
	private static int[] savedValues = new int[2];
	private static int[] savedTimes = new int[2];
	private static boolean[] blinkOn = new boolean[2];
	private static boolean[] activeFlags = new boolean[2];
	private static boolean[] dirty = new boolean[2];
	private static final short[][] attackGroupCodes = new short[][] {
		{ 63, 64, 63, 65 },
		{ 60, 61, 60, 62 },
		{ 54, 55, 54, 56 },
		{ 57, 58, 57, 59 }
	};
	private static int[] attackTimer = new int[2];
	private static final int spikeDelays[] = new int[] { 1600, 800, 800 };
	private static final int spikeIntervals[] = new int[] { 2000 * 2, 1000 * 2, 1000 * 2 };
	private static byte phase;
	private static boolean dialogLock;
	private static int elapsedTicks;
	public static boolean needsRedraw = true;
	private static int jumpTimer;
	private static byte jumpMode;
	public static int[] playerScores = new int[2];
	public static byte[] playerLives = new byte[2];
	public static MenuItem[] cellHandles = new MenuItem[SCORE_ICONS.length];
	private static byte mapWidth;
	private static byte mapHeight;
	private static byte countB;
	private static byte countC;
	public static int currentIndex = 33;
	public static int levelIndex = -1;
	public static Image backgroundImage;
	private static boolean cameraLocked;
	public static int resumeState;
	private static int jumpHeight;
	private static boolean cameraRaised;
	private static MenuItem[] menuItems;
	private static int messageScroll;
	public static MenuItem[][] messageQueue;
	public static byte[] messageArgs;
	public static byte[] messageKinds;
	public static int messageCount;
	public static boolean dialogOpen;
	private static byte pendingAction;
	public static int killCount;
	private static int[] bonusX;
	private static int[] bonusY;
	private static byte[] unitTargetX;
	private static byte[] unitTargetY;
	private static byte[] unitFromX;
	private static byte[] unitFromY;
	// 0 = free slot, 1 = idle, 2 = moving, 3 = dying, 4 = choosing next action
	private static byte[] bonusActive;
	private static byte[] bonusDir;
	private static final short[] attackFrames;
	private static int[] bonusLifeTimer;
	private static int[] bonusAnimTime;
	private static int[] bonusTimer;
	private static final short[][] panicFrames;
	private static final short[][] walkFrames;
	public static int lastKeyCode;
	private static int lastSelected;
	private static int prevY;
	public static int lastSequenceKey;
	public static boolean resetFlag;
	private static int[][] actionTable;
	private static final short[] frames0;
	private static final short[] frames1;
	private static final short[] frames2;
	private static final short[] frames3;
	private static int markerCount;
	private static byte[] markerX;
	private static byte[] markerY;
	private static byte cameraMode;
	private static byte cameraFocus;
	private static boolean cameraFree;
	private static int focusX;
	private static int focusY;
	private static int cameraTrackX;
	private static int cameraTrackY;
	private static int cameraHoldTimer;
	private static boolean cameraTracking;
	private static boolean[] flagArray;
	private static boolean extraMessagePending;

	public static final void closeMessage() {
		if (messageCount > 0) {
			int index = 0;
			if (menuItems.length > 1) {
				// A choice is handled only when the open panel has more than one item.
				handleMessageChoice(messageArgs[messageScroll], messageKinds[0]);
			}
			// shift the queue down by one message (two argument bytes per message)
			for (; index < messageCount - 1; index++) {
				messageQueue[index] = messageQueue[index + 1];
				messageArgs[index << 1] = messageArgs[index + 1 << 1];
				messageArgs[(index << 1) + 1] = messageArgs[(index + 1 << 1) + 1];
				messageKinds[index] = messageKinds[index + 1];
			}
			// Slots past the new end are nulled so closed panels are not kept.
			for (; index < messageQueue.length; index++) {
				messageQueue[index] = null;
			}
			messageCount--;
			// The next queued message opens immediately, and the game state is restored only after
			// the queue is empty.
			if (messageCount > 0) {
				showMessage();
				return;
			}
			dialogOpen = false;
			dialogLock = false;
			resumeState = 1;
			Controls.reset();
			needsRedraw = true;
			// pendingAction 0 changes state to 5 and 1 resumes the game; either way it is reset to
			// -1.
			if (pendingAction == 0) {
				changeState((byte) 5);
			}
			if (pendingAction == 1) {
				resumeGame();
			}
			pendingAction = -1;
		}
	}

	private static void showMessage() {
		if (messageCount > 0) {
			int height = 0;
			for (int i = 0; i < messageQueue[0].length; i++) {
				height += messageQueue[0][i].height + 2;
			}
			height -= 2;
			height += 2;
			// Mode 1 keeps a 4-pixel margin above and below; mode 3 with an overlay frame leaves
			// 92 pixels free.
			if (mode == 1) {
				if (height > viewHeight - 4 - 4) {
					height = viewHeight - 4 - 4;
				}
			} else if (mode == 3 && lastSelected >= 0) {
				if (height > ScreenBase.screenHeight - 80 - 12) {
					height = ScreenBase.screenHeight - 80 - 12;
				}
			} else if (height > ScreenBase.screenHeight) {
				height = ScreenBase.screenHeight;
			}
			messageScroll = 0;
			openPanel(messageQueue[0], height);
			dialogOpen = true;
			dialogLock = true;
			// Clearing keyState stops a key held when the dialog opened from acting on it.
			keyState = 0;
		}
	}

	private static void addMessage(int textId, String[] params, int style) {
		String text;
		if (params == null) {
			text = ResourceCache.getString(textId);
		} else {
			text = ResourceCache.format(textId, params);
		}
		MenuItem[] items = new MenuItem[1];
		if (style >= 0) {
			items[0] = new MenuItem(text, ScreenBase.screenWidth - 16, 2, style);
		} else {
			items[0] = new MenuItem(text, ScreenBase.screenWidth - 16, 2);
		}
		messageQueue[messageCount] = items;
		// At most length - 1 messages are counted; any later message overwrites the last slot,
		// which lies beyond the count.
		if (messageCount < messageQueue.length - 1) {
			messageCount++;
		}
	}

	/**
	 * Direction codes are 1 right, 2 down, 3 left and 4 up. If all 16 slots are busy nothing is
	 * spawned.
	 */
	private static void spawnMonster(byte startX, byte startY, byte type, byte steps) {
		int slot = 0;

		while (true) {
			if (slot < 16) {
				if (bonusActive[slot] == 0) {
					break;
				}

				++slot;
				continue;
			}

			slot = -1;
			break;
		}

		if (slot != -1) {
			bonusDir[slot] = type;
			// Positions are 8.8 fixed-point pixels; cell 3 becomes 72 pixels, stored as 18432.
			bonusX[slot] = startX * 24 << 8;
			bonusY[slot] = startY * 24 << 8;
			bonusAnimTime[slot] = 0;
			bonusLifeTimer[slot] = 1000;
			// With steps above zero the unit walks straight that many cells; otherwise state 4
			// makes it choose on the next update.
			if (steps > 0) {
				bonusActive[slot] = 2;
				unitFromX[slot] = startX;
				unitFromY[slot] = startY;
				int stepX = 0;
				int stepY = 0;
				if (type == 3) {
					stepX = -1;
				} else if (type == 1) {
					stepX = 1;
				} else if (type == 4) {
					stepY = -1;
				} else if (type == 2) {
					stepY = 1;
				}

				unitTargetX[slot] = (byte) (startX + stepX * steps);
				unitTargetY[slot] = (byte) (startY + stepY * steps);
			} else {
				bonusActive[slot] = 4;
			}

		}
	}

	private static void clearMonsters() {
		for (int i = 0; i < 16; ++i) {
			bonusActive[i] = 0;
		}

	}

	private static void drawMonster(Graphics g, int value) {
		int extra = getExtra((bonusX[value] >> 8) / 24, (bonusY[value] >> 8) / 24);
		short frame = -1;
		if (bonusActive[value] == 3) {
			if (extra > 0) {
				int frameIndex;
				// The dying animation advances every 200 ms and stays on its last frame. It is
				// drawn only while the cell's extra value is above zero.
				if ((frameIndex = bonusTimer[value] / 200) > attackFrames.length - 1) {
					frameIndex = attackFrames.length - 1;
				}

				frame = attackFrames[frameIndex];
			}
		} else if (extra == 0) {
			// bonusDir 1 to 4 selects the row; walking frames change every 300 ms, panic frames
			// every 200 ms.
			short[] frames = walkFrames[bonusDir[value] - 1];
			frame = frames[bonusAnimTime[value] / 300 % frames.length];
		} else {
			short[] frames = panicFrames[bonusDir[value] - 1];
			frame = frames[bonusAnimTime[value] / 200 % frames.length];
		}

		if (frame >= 0) {
			// World pixels become screen pixels relative to the camera centre.
			ResourceCache.drawFrame((bonusX[value] >> 8) - cameraOffset[0] + (ScreenBase.screenWidth >> 1), (bonusY[value] >> 8) - cameraOffset[1] + (viewHeight >> 1), frame, g);
		}

	}

	private static void updateMonsters(int delta) {
		for (int slot = 0; slot < 16; ++slot) {
			byte state;
			if ((state = bonusActive[slot]) != 0) {
				// A unit standing on a cell whose extra value is above zero loses life time;
				// leaving such a cell refills it to 1000 ms.
				int extra = getExtra((bonusX[slot] >> 8) / 24, (bonusY[slot] >> 8) / 24);
				if (state != 3) {
					if (extra > 0) {
						bonusLifeTimer[slot] -= delta;
						if (bonusLifeTimer[slot] <= 0) {
							bonusActive[slot] = 3;
							bonusTimer[slot] = 0;
							++killCount;
							state = 3;
							emitBurst(0, 80, bonusX[slot] >> 8, bonusY[slot] >> 8, 15, 12, 0, 360, 600, 200);
						}
					} else {
						bonusLifeTimer[slot] = 1000;
					}
				}

				// Idle or undecided units on such a cell try to step away at once.
				if ((state == 1 || state == 4) && extra > 0) {
					chooseUnitMove(slot);
				}

				if (bonusActive[slot] == 4) {
					// Two separate rolls decide the next action: 10% vanish, 70% of the other 90%
					// (63% overall) idle for 1500 to 2999 ms, and the remaining 27% try to move.
					if ((nextRandom() >>> 1) % 100 < 10) {
						bonusActive[slot] = 0;
					} else if ((nextRandom() >>> 1) % 100 < 70) {
						bonusActive[slot] = 1;
						bonusTimer[slot] = (nextRandom() >>> 1) % 1500 + 1500;
					} else {
						chooseUnitMove(slot);
					}
				}

				bonusAnimTime[slot] += delta;
				switch (bonusActive[slot]) {
					case 1:
						bonusTimer[slot] -= delta;
						if (bonusTimer[slot] <= 0) {
							bonusActive[slot] = 4;
						}

						break;
					case 2:
						int stepX = 0;
						int stepY = 0;
						// The direction is rederived every tick from source and target, and
						// horizontal movement is checked first.
						if (unitTargetX[slot] > unitFromX[slot]) {
							bonusDir[slot] = 1;
							stepX = 1;
						} else if (unitTargetX[slot] < unitFromX[slot]) {
							bonusDir[slot] = 3;
							stepX = -1;
						} else if (unitTargetY[slot] > unitFromY[slot]) {
							bonusDir[slot] = 2;
							stepY = 1;
						} else if (unitTargetY[slot] < unitFromY[slot]) {
							bonusDir[slot] = 4;
							stepY = -1;
						}

						// A moving unit crosses one 24-pixel cell per 200 ms in 8.8 fixed point;
						// with delta 50 that is (24 << 8) * 50 / 200 = 1536, which is 6 pixels.
						int moveX = (stepX * 24 << 8) * delta / 200;
						int moveY = (stepY * 24 << 8) * delta / 200;
						int nextX = bonusX[slot] + moveX;
						int nextY = bonusY[slot] + moveY;
						int targetX = unitTargetX[slot] * 24 << 8;
						int targetY = unitTargetY[slot] * 24 << 8;
						// snap to the target cell once this step would reach or pass it
						if ((bonusX[slot] > targetX || nextX < targetX) && (bonusX[slot] < targetX || nextX > targetX)
									|| (bonusY[slot] > targetY || nextY < targetY) && (bonusY[slot] < targetY || nextY > targetY)) {
							bonusX[slot] += moveX;
							bonusY[slot] += moveY;
						} else {
							bonusX[slot] = targetX;
							bonusY[slot] = targetY;
							bonusActive[slot] = 4;
						}
						break;
					case 3:
						bonusTimer[slot] += delta;
						if (bonusTimer[slot] >= 1000) {
							bonusActive[slot] = 0;
						}
						break;
					default:
						break;
				}
			}
		}

		// once per second, try to place a new monster on a random free cell
		if (elapsedTicks / 1000 != (elapsedTicks - delta) / 1000 && currentIndex != 13 && (nextRandom() >>> 1) % 40 < 40) {
			byte cellX = (byte) ((nextRandom() >>> 1) % mapWidth);
			byte cellY = (byte) ((nextRandom() >>> 1) % mapHeight);
			// New units appear only on cells with extra 0, a tile id below 8 and no unit already
			// there.
			if (getExtra(cellX, cellY) == 0 && getTileId((int) cellX, (int) cellY) < 8 && findSlot(cellX, cellY) < 0) {
				spawnMonster(cellX, cellY, (byte) ((nextRandom() >>> 1) % 4 + 1), (byte) 0);
			}
		}

	}

	private static void chooseUnitMove(int slot) {
		byte cellX = (byte) ((bonusX[slot] >> 8) / 24);
		byte cellY = (byte) ((bonusY[slot] >> 8) / 24);
		int start = nextRandom() >>> 1;
		int bestX = 0;
		int bestY = 0;
		int bestExtra = 10;

		for (int i = 0; i < 4; ++i) {
			int dir = (start + i) % 4 + 1;
			int stepX = 0;
			int stepY = 0;
			if (dir == 3) {
				stepX = -1;
			} else if (dir == 1) {
				stepX = 1;
			} else if (dir == 4) {
				stepY = -1;
			} else if (dir == 2) {
				stepY = 1;
			}

			byte nextX = (byte) (cellX + stepX);
			byte nextY = (byte) (cellY + stepY);
			int extra;
			// The free neighbour with the lowest extra value wins. Ties keep the first one in the
			// random rotation, and 10 acts as a ceiling that is never chosen.
			if (!isBlockedCell((int) nextX, (int) nextY) && findUnitAt(nextX, nextY) < 0 && (extra = getExtra(nextX, nextY)) < bestExtra) {
				bestX = stepX;
				bestY = stepY;
				bestExtra = extra;
			}
		}

		// If no neighbour qualifies the state is left unchanged, so a unit in state 4 tries again
		// next update.
		if (bestExtra < 10) {
			bonusActive[slot] = 2;
			unitTargetX[slot] = (byte) (cellX + bestX);
			unitTargetY[slot] = (byte) (cellY + bestY);
			unitFromX[slot] = cellX;
			unitFromY[slot] = cellY;
		}
	}

	/**
	 * A unit claims both the cell it left and the cell it is heading to, so two units never aim at
	 * the same cell.
	 */
	private static int findUnitAt(int x, int y) {
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			int slot = 0;

			while (true) {
				while (slot < 16) {
					if (bonusActive[slot] != 0) {
						if (unitTargetX[slot] != x || unitTargetY[slot] != y) {
							if (unitFromX[slot] != x || unitFromY[slot] != y) {
								++slot;
								continue;
							}

							return slot;
						}

						return slot;
					}

					++slot;
				}

				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * lastKeyCode holds the tutorial step and prevY the sub-step within it. Nothing advances while
	 * a message is queued.
	 */
	private static void advanceTutorial(int delta) {
		if (messageCount > 0) {
			return;
		} else {
			int textId = -1;
			boolean advance = false;
			if (lastKeyCode == 8) {
				if (prevY == 0) {
					textId = 189;
				} else if (prevY == 1) {
					// These countB and countC thresholds must match those in drawTutorialOverlay,
					// which picks the overlay frames.
					if (countB < 2) {
						textId = 195;
					} else if (countB < 3) {
						textId = 194;
					} else if (countB < 4) {
						textId = 197;
					} else {
						textId = 193;
					}

					lastSelected = 400;
				} else {
					advance = true;
				}
			}

			if (lastKeyCode == 9) {
				if (prevY == 0) {
					if (countC < 8) {
						textId = 203;
					} else if (countC < 15) {
						textId = 191;
					} else if (countC < 20) {
						textId = 192;
					} else {
						textId = 190;
					}

					lastSelected = 405;
				} else {
					advance = true;
				}
			}

			if (lastKeyCode == 10) {
				if (prevY == 0) {
					textId = 198;
					lastSelected = 422;
				} else {
					advance = true;
				}
			}

			// Finishing steps 8 to 10 moves on to the next step and restarts its sub-steps.
			if (lastKeyCode >= 8 && advance) {
				resetFlag = false;
				lastSelected = -1;
				++lastKeyCode;
				prevY = 0;
				enterMode(32, (byte) 3);
			} else {
				if (lastKeyCode == 11) {
					if (prevY == 0) {
						textId = 199;
						lastSelected = 427;
					} else if (prevY == 1) {
						textId = 200;
						lastSelected = 427;
					} else if (prevY == 2) {
						textId = 201;
						lastSelected = 427;
					} else if (prevY == 3) {
						lastSelected = -1;
						addMessage(202, null, -1);
						addMessage(196, null, -1);
					} else if (prevY == 4) {
						showTimeStats();
						if (extraMessagePending) {
							addMessage(96, null, -1);
						}
					} else {
						Controls.busy = false;
						currentIndex = 33;
						mode = 0;
						defaultState = 4;
						levelIndex = -1;
						ScreenManager.open(26, null);
						ScreenManager.open(13, null);
					}
				}

				if (lastKeyCode >= 8) {
					if (textId >= 0) {
						addMessage(textId, null, -1);
					}

					++prevY;
				}

				if (lastKeyCode < 8) {
					// pairs of (overlay frame, text id) for the current tutorial step
					int[] steps = actionTable[lastKeyCode];
					if (messageCount <= 0) {
						// Once every pair is used, the stored sequence starts and is cleared.
						if (prevY << 1 == steps.length) {
							enterMode(lastSequenceKey, (byte) 1);
							lastSequenceKey = -1;
						} else {
							while (prevY << 1 < steps.length) {
								lastSelected = steps[prevY << 1];
								// Pairs with no frame and a text of one character or fewer are
								// skipped.
								if (lastSelected >= 0 || ResourceCache.getString(steps[(prevY << 1) + 1]).length() > 1) {
									textId = steps[(prevY << 1) + 1];
									++prevY;
									break;
								}

								textId = -1;
								++prevY;
							}

							if (textId >= 0) {
								addMessage(textId, null, -1);
							}

						}
					}
				}
			}
		}
	}

	private static void drawTutorialOverlay(Graphics g) {
		g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
		// The whole screen is cleared even when no overlay frame is set.
		if (resetFlag && lastSelected >= 0) {
			ResourceCache.drawFrame(ScreenBase.screenWidth / 2, 0, lastSelected, g);
			int frame = 0;
			if (lastSelected == 400) {
				if (countB < 2) {
					frame = 401;
				} else if (countB < 3) {
					frame = 402;
				} else if (countB < 4) {
					frame = 403;
				} else {
					frame = 404;
				}
				ResourceCache.drawFrame(ScreenBase.screenWidth / 2, 0, frame, g);
			} else if (lastSelected == 405) {
				if (countC < 8) {
					drawFrames(frames0, g);
				} else if (countC < 15) {
					drawFrames(frames1, g);
				} else if (countC < 20) {
					drawFrames(frames2, g);
				} else {
					drawFrames(frames3, g);
				}
			}

		}
	}

	private static void drawFrames(short[] arr, Graphics g) {
		for (int i = 0; i < arr.length; i++) {
			ResourceCache.drawFrame(ScreenBase.screenWidth / 2, 0, arr[i], g);
		}
	}

	private static void addMarker(int x, int y) {
		// Markers beyond capacity are dropped, and coordinates are truncated to bytes.
		if (markerCount == markerX.length) {
			return;
		}
		markerX[markerCount] = (byte) x;
		markerY[markerCount++] = (byte) y;
		markersChanged = true;
	}

	// Moves the camera towards its target; returns true if the view position changed.
	private static boolean updateCamera(int delta) {
		if (cameraLocked) {
			return false;
		}
		// Long frames are capped at 200 ms so the glide does not jump across the map after a
		// pause.
		if (delta > 200) {
			delta = 200;
		}
		// The previous offsets in slots 2 and 3 are used only for the change test at the end.
		cameraOffset[2] = cameraOffset[0];
		cameraOffset[3] = cameraOffset[1];
		int halfWidth = ScreenBase.screenWidth - 0 >> 1;
		int halfHeight = viewHeight - 0 >> 1;
		int targetX;
		int targetY;
		if (cameraFree) {
			targetX = cameraOffset[0];
			targetY = cameraOffset[1];
			// Free camera moves one cell per call; left wins over right and up over down.
			if ((keyState & 4) != 0) {
				targetX -= 24;
			} else if ((keyState & 8) != 0) {
				targetX += 24;
			}
			if ((keyState & 1) != 0) {
				targetY -= 24;
			} else if ((keyState & 2) != 0) {
				targetY += 24;
			}
		} else {
			if (cameraFocus == 0) {
				targetX = playerX[0];
				// Subtracting 12 aims half a cell above the player.
				targetY = playerY[0] - 12;
			} else if (cameraFocus == 1) {
				targetX = playerX[1];
				targetY = playerY[1] - 12;
			} else if (cameraFocus == 3) {
				targetX = playerX[activePlayer];
				targetY = playerY[activePlayer] - 12;
			} else {
				targetX = focusX;
				targetY = focusY;
			}
			if (jumpTimer != 0 && jumpMode == 0) {
				targetY -= jumpHeight >> 1;
			}
			if (cameraRaised) {
				targetY -= 24;
			}
		}
		// The target is clamped so the view never passes the right or bottom map edge. A half-cell
		// (12 pixel) margin is allowed on the left and top.
		if (targetX < halfWidth - 12) {
			targetX = halfWidth - 12;
		} else if (targetX > mapWidth * 24 - halfWidth) {
			targetX = mapWidth * 24 - halfWidth;
		}
		if (targetY < halfHeight - 12) {
			targetY = halfHeight - 12;
		} else if (targetY > mapHeight * 24 - halfHeight) {
			targetY = mapHeight * 24 - halfHeight;
		}
		boolean follow = false;
		if (cameraFree) {
			follow = true;
		} else {
			if (cameraMode == 0) {
				follow = true;
			}
			if (cameraMode == 2) {
				if (!cameraTracking) {
					follow = true;
				} else {
					// In mode 2, once the track point sits on the target, the camera holds still
					// and the 5000 ms hold timer is refilled.
					if (targetX == cameraTrackX >> 8 && targetY == cameraTrackY >> 8) {
						cameraHoldTimer = 5000;
						return false;
					}
					cameraHoldTimer -= delta;
					if (cameraHoldTimer <= 0) {
						cameraTracking = false;
						follow = true;
					} else {
						// The hold ends early when the active player is more than 40 pixels (1600
						// = 40 squared) from the track point.
						int dx = (cameraTrackX >> 8) - playerX[activePlayer];
						int dy = (cameraTrackY >> 8) - playerY[activePlayer];
						if (dx * dx + dy * dy > 1600) {
							cameraTracking = false;
							follow = true;
						}
					}
				}
				if (!follow) {
					return false;
				}
			}
		}
		if (follow) {
			// glide the 8.8 fixed-point track position towards the target without overshooting
			int trackX = cameraTrackX;
			int trackY = cameraTrackY;
			// The offsets are scaled by 16 before isqrt so the distance keeps some precision. The
			// step is delta * 40 in 8.8 units along the unit direction, so delta 100 moves about
			// 4000 / 256, roughly 15 pixels.
			int dx = targetX - (trackX >> 8) << 4;
			int dy = targetY - (trackY >> 8) << 4;
			int distance;
			if ((distance = isqrt(dx * dx + dy * dy)) < 1) {
				distance = 1;
			}
			int nextX = dx * delta * 40 / distance + trackX;
			int nextY = dy * delta * 40 / distance + trackY;
			if (dx < 0 && nextX >> 8 < targetX) {
				nextX = targetX << 8;
			} else if (dx > 0 && nextX >> 8 > targetX) {
				nextX = targetX << 8;
			}
			if (dy < 0 && nextY >> 8 < targetY) {
				nextY = targetY << 8;
			} else if (dy > 0 && nextY >> 8 > targetY) {
				nextY = targetY << 8;
			}
			// This compares the track point from before this step, so tracking begins on the
			// update after the target is reached.
			if (targetX == cameraTrackX >> 8 && targetY == cameraTrackY >> 8) {
				cameraTracking = true;
				cameraHoldTimer = 5000;
			}
			cameraTrackX = nextX;
			cameraTrackY = nextY;
			targetX = nextX >> 8;
			targetY = nextY >> 8;
		}
		// A map smaller than the view is centred instead of following the target.
		if (mapWidth * 24 < halfWidth << 1) {
			cameraOffset[0] = mapWidth * 24 >> 1;
		} else {
			cameraOffset[0] = targetX;
		}
		if (mapHeight * 24 < halfHeight << 1) {
			cameraOffset[1] = mapHeight * 24 >> 1;
		} else {
			cameraOffset[1] = targetY;
		}
		if (cameraOffset[0] == cameraOffset[2] && cameraOffset[1] == cameraOffset[3]) {
			return false;
		}
		return true;
	}

	private static boolean isOnScreen(int x, int y) {
		// A 20-pixel margin keeps sprites that are partly on screen drawn.
		if (x >= -20 && y >= -20 && x <= ScreenBase.screenWidth - 0 + 20 && y <= viewHeight + 20) {
			return true;
		}
		return false;
	}

	// A negative index sets every flag.
	private static void setFlag(int index, boolean value) {
		if (index < 0) {
			for (int i = 0; i < flagArray.length; i++) {
				flagArray[i] = value;
			}
		} else {
			flagArray[index] = value;
		}
	}

	private static void fillBounds(int x, int y, byte[][] shapes, Graphics g) {
		byte minX = 0;
		byte maxX = 0;
		byte minY = 0;
		byte maxY = 0;

		for (int i = 0; i < shapes.length; i++) {
			// Only polylines count toward the box. Because the bounds start at 0 the box always
			// includes the shape origin.
			if (shapes[i][0] == 0) {
				byte[] points = shapes[i];

				for (int j = 1; j < points.length; j += 2) {
					if (minX > points[j]) {
						minX = points[j];
					}

					if (maxX < points[j]) {
						maxX = points[j];
					}

					if (minY > points[j + 1]) {
						minY = points[j + 1];
					}

					if (maxY < points[j + 1]) {
						maxY = points[j + 1];
					}
				}
			}
		}

		// Shapes are scaled by 190/256; a coordinate of 100 becomes 74.
		int left = minX * 190 >> 8;
		int right = maxX * 190 >> 8;
		int top = minY * 190 >> 8;
		int bottom = maxY * 190 >> 8;
		g.setColor(0);
		g.fillRect(x + left, y + top, right - left, bottom - top);
	}

	// Shape type 0 is a polyline of point pairs, type 1 a circle (centre x, centre y, radius).
	private static void drawOutline(int x, int y, byte[][] shapes, Graphics g) {
		g.setColor(16777215);

		for (int i = 0; i < shapes.length; ++i) {
			byte[] points = shapes[i];
			byte type;
			int first;
			int second;
			int third;
			if ((type = shapes[i][0]) == 0) {
				// The loop stops two entries early so points[first + 3] stays in range.
				for (first = 1; first < points.length - 0 - 2; first += 2) {
					second = points[first + 0] * 190 >> 8;
					third = points[first + 1] * 190 >> 8;
					g.drawLine(x + second, y + third, x + (points[first + 2] * 190 >> 8), y + (points[first + 3] * 190 >> 8));
				}
			} else if (type == 1) {
				first = points[1] * 190 >> 8;
				second = points[2] * 190 >> 8;
				third = points[3] * 190 >> 8;
				// The arc's box is the centre minus the radius, with width and height twice the
				// radius.
				g.drawArc(x + first - third, y + second - third, third << 1, third << 1, 0, 360);
			}
		}

	}

}
