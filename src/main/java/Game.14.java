import javax.microedition.lcdui.Graphics;

public final class Game extends ScreenBase {
   public static byte mode = 0;
   private static int viewHeight = ScreenBase.screenHeight - 0;
	private static boolean alarmed = false;
	private static int[] cameraOffset = new int[4];
	private static boolean stateFlag;
   private static boolean firstFrame = true;
   private static byte[] cellX = new byte[2];
   private static byte[] cellY = new byte[2];
   private static int[] guardX = new int[2];
   private static int[] guardY = new int[2];
   private static int[] angle = new int[2];
   private static int[] guardTileY = new int[2];
   private static byte[] guardHomeX = new byte[2];
   private static byte[] guardHomeY = new byte[2];
   private static boolean[] blinkOn = new boolean[2];
   private static boolean[] activeFlags = new boolean[2];
   private static byte[] guardIndex = new byte[2];
   private static byte[] guardTarget = new byte[2];
   private static int[] shotCounts = new int[2];
   private static int[] spawnCounts = new int[2];
   private static int[] patrolFrames = new int[]{302, 303, 304, 305};
   private static int[] sparkleIds = new int[]{306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320};
   private static int frameTick;
   /**
    * frameIndices is static, so reading it through a null-typed cast resolves by type and never
    * dereferences null.
    */
   public static MenuItem[] cellHandles = new MenuItem[((Game)null).frameIndices.length];
   private static byte[] tileFlags;
   public static byte difficulty2;
   private static int cellCount;
   private static byte[] entityStates;
   private static byte[] entityDirs;
   private static int[] cameraXs;
   private static int[] cameraYs;
   private static byte[] pathTargetX;
   private static byte[] pathTargetY;
   private static int[] entityAges;
   private static int iconSet;
   private static byte[][] alertMap;
   public static int alertPending;
   private static int activePlayer;
   private static int hitTimer;
   private static int hitFrames;
   private static int fullIconCount;
   private static int hunterMax;
   private static boolean cameraLowered;
   private static boolean clearFlag;
   private static boolean playerActive;
   // Positions are in pixels with 8 fractional bits; tiles are 24 pixels wide.
   private static int cursorX;
   private static int cursorY;
   private static int playerTileY;
   private static int playerTileX;
   private static int targetTileX;
   private static int homeTileX;
   private static byte currentKeyByte;
   private static int stateTimer;
   private static int lastHitTick;
   private static int playerLives;
   private static boolean caught;
   private static int caughtTimer;
   private static boolean firing;
   private static int shoutTimer;
   private static int cooldown;
   private static boolean projectileActive;
   private static int chaseX;
   private static int chaseY;
   private static int chaseDir;
   private static int chaseTimer;
   private static int chaseFrame;
   private static int chaseSprite;
   private static int chaseTileX;
   private static int chaseTileY;
   private static int chaseNextTile;
   private static int animFrame;
   private static int animTimer2;
   private static short[][] animSprites;
   private static int flickerFrame;
   private static int flickerTimer;
   private static short[] flickerSprites;
   private static boolean blinkFlag;
   private static int blinkTimer;
   private static int transitionFrame;
   private static int transitionTimer;
   private static final short[] alarmSprites;
   private static int catLives;
   private static boolean catActive;
   private static byte catState;
   private static byte catAlertState;
   private static byte catTarget;
   private static int catX;
   private static int catY;
   private static int mouseX;
   private static int mouseY;
   private static int catTimer;
   private static int catStateTimer;
   private static int spawnCooldown;
   private static int[] effectX;
   private static int[] effectY;
   private static int[] effectTimer;
   private static final short[] effectSprites;
   private static boolean catalystFlag;
   // Pairs of x/y values, one pair picked at random.
   private static final byte[] spawnPoints;
   private static int catPathX;
   private static int catPathY;
   private static int savedCatX;
   private static int savedCatY;
   private static short[][] exitFrames;
   private static short[][] enterFrames;
   private static short[] dropSprites;
   private static short[] dropSpritesAlt;
   private static short[] moveFramesRight;
   private static short[] moveFramesLeft;
   private static boolean facingLeft;
   public static int[] itemType;
   public static int[] itemX;
   public static int[] itemY;
   public static int itemCount;

	private static void updateChase(int elapsed) {
		 if (caught) {
			  caughtTimer += elapsed;
			  if (caughtTimer >= 1000) {
					playerActive = false;
					cameraLowered = false;
					// One second after the last life is lost, the player is deactivated and type-2
					// tiles are removed.
					removeTilesOfType(2);
			  }
		 } else {
			  int i;
			  for(i = 0; i < 2; ++i) {
					int dx = (cursorX >> 8) - (guardX[i] >> 8);
					int dy = (cursorY >> 8) - (guardY[i] >> 8);
					// Squared deltas under 144 mean within 11 pixels on both axes. The frameTick
					// check allows at most one such hit per 1000 ticks across both guards.
					if (dx * dx < 144 && dy * dy < 144 && frameTick - lastHitTick > 1000) {
						 lastHitTick = frameTick;
						 --shotCounts[i];
						 activePlayer = i;
						 hitTimer = 0;
						 hitFrames = 7;
						 spawnCounts[i] = 0;
						 alertPending = 1;
					}
			  }

			  // A life is lost only in states 1 and 3. The switch to 4 then plays the animation
			  // back to state 0.
			  if (getExtra(playerTileX, playerTileY) >= 4 && (currentKeyByte == 1 || currentKeyByte == 3)) {
					--playerLives;
					fullIconCount = playerLives;
					currentKeyByte = 4;
					transitionTimer = 0;
					transitionFrame = 2;
					if (alertMap[5][guardIndex[0]] > -1) {
						 alertMap[5][guardIndex[0]] = 0;
						 alertMap[7][guardIndex[0]] = 1;
						 alarmed = true;
					}

					emitBurst(6, 40, cursorX >> 8, cursorY >> 8, 20, 12, 180, 180, 800, 400);
					if (playerLives <= 0) {
						 caught = true;
						 caughtTimer = 0;
						 // Returning skips movement and animation on the frame of capture. After
						 // that, only caughtTimer advances.
						 return;
					}
			  }

			  // Only from states 0, 2 or 4, an entity in state 2 with dir 2 on the player's tile
			  // is consumed and starts the switch toward post 1.
			  for(i = 0; i < cellCount; ++i) {
					int tx = cameraXs[i] / 24 >> 8;
					int ty = cameraYs[i] / 24 >> 8;
					if (entityStates[i] == 2 && entityDirs[i] == 2 && tx == playerTileX && ty == playerTileY && (currentKeyByte == 0 || currentKeyByte == 2 || currentKeyByte == 4)) {
						 currentKeyByte = 5;
						 entityStates[i] = 0;
						 transitionTimer = 0;
						 transitionFrame = 0;
					}
			  }

			  stateTimer += elapsed;
			  // 0 walks to post 0 and 2 fires downward from it. 1 walks to post 1 and 3 fires
			  // upward. 4 and 5 are 1200 ms animations ending in 0 and 1. States 1 and 3 fall back
			  // to 4 after 7000 ms.
			  switch(currentKeyByte) {
			  case 0:
					homeTileX = guardHomeX[0];
					if (playerTileX == guardHomeX[0]) {
						 currentKeyByte = 2;
						 // The char literal is 1500 (0x05DC), so on the lowest difficulty the
						 // first shot from this post comes after 1500 ms, otherwise after 800 ms.
						 cooldown = difficulty2 < 1 ? '\u05dc' : 800;
					}
					break;
			  case 1:
					if (stateTimer >= 7000) {
						 currentKeyByte = 4;
						 transitionTimer = 0;
						 transitionFrame = 2;
					}

					homeTileX = guardHomeX[1];
					if (playerTileX == guardHomeX[1]) {
						 currentKeyByte = 3;
						 cooldown = difficulty2 < 1 ? '\u05dc' : 800;
					}
					break;
			  case 2:
					if (playerTileX != guardHomeX[0]) {
						 currentKeyByte = 0;
						 break;
					}

					cooldown -= elapsed;
					if (cooldown <= 0 && !projectileActive) {
						 cooldown = 1500;
						 firing = true;
						 shoutTimer = 0;
						 projectileActive = true;
						 chaseDir = 1;
						 chaseTimer = 0;
						 chaseFrame = 0;
						 chaseSprite = 266;
						 chaseTileX = playerTileX;
						 chaseTileY = playerTileY;
						 chaseNextTile = chaseTileY + 1;
						 chaseX = playerTileX * 24 << 8;
						 chaseY = playerTileY * 24 << 8;
						 emitBurst(1, 10, cursorX >> 8, (cursorY >> 8) + 10, 15, 12, 360, 90, 400, 200);
					}
					break;
			  case 3:
					if (stateTimer >= 7000) {
						 currentKeyByte = 4;
						 transitionTimer = 0;
						 transitionFrame = 2;
					}

					if (playerTileX != guardHomeX[1]) {
						 currentKeyByte = 1;
						 break;
					}

					cooldown -= elapsed;
					if (cooldown <= 0 && !projectileActive) {
						 cooldown = 1500;
						 firing = true;
						 shoutTimer = 0;
						 projectileActive = true;
						 chaseDir = -1;
						 chaseTimer = 0;
						 chaseFrame = 0;
						 chaseSprite = 266;
						 chaseTileX = playerTileX;
						 chaseTileY = playerTileY;
						 chaseNextTile = chaseTileY - 1;
						 chaseX = playerTileX * 24 << 8;
						 chaseY = playerTileY * 24 << 8;
					}
					break;
			  case 4:
					transitionTimer += elapsed;
					if (transitionTimer >= 400) {
						 transitionTimer -= 400;
						 --transitionFrame;
						 if (transitionFrame < 0) {
							  currentKeyByte = 0;
							  stateTimer = 0;
						 }
					}
					break;
			  case 5:
					transitionTimer += elapsed;
					if (transitionTimer >= 400) {
						 transitionTimer -= 400;
						 ++transitionFrame;
						 if (transitionFrame >= 3) {
							  currentKeyByte = 1;
							  stateTimer = 0;
						 }
					}
			  }

			  int targetX;
			  // The player walks toward homeTileX one tile at a time and picks a new tile only
			  // after the last one is reached. A blocked neighbour leaves targetTileX unchanged,
			  // so the player waits.
			  if (playerTileX == targetTileX && playerTileX != homeTileX) {
					if (playerTileX < homeTileX && !isBlockedCell(playerTileX + 1, playerTileY)) {
						 targetTileX = playerTileX + 1;
					} else if (playerTileX > homeTileX && !isBlockedCell(playerTileX - 1, playerTileY)) {
						 targetTileX = playerTileX - 1;
					}
			  }

			  if (playerTileX != targetTileX) {
					// One tile takes 1600 ms on the lowest difficulty, otherwise 1200 ms. For
					// example, 40 ms elapsed moves 6144 * 40 / 1600 = 153 units, about 0.6 px.
					targetX = ((targetTileX - playerTileX) * 24 << 8) * elapsed / (difficulty2 < 1 ? 1600 : 1200);
					cursorX += targetX;
					int targetPx = targetTileX * 24 << 8;
					// The tile index switches once the cursor reaches or passes the target pixel.
					// cursorX is not clamped, so any overshoot carries into the next step.
					if (playerTileX < targetTileX && targetPx <= cursorX || playerTileX > targetTileX && targetPx >= cursorX) {
						 playerTileX = targetTileX;
					}
			  }

			  if (projectileActive) {
					chaseTimer += elapsed;
					if (chaseTimer >= 2000) {
						 projectileActive = false;
					}

					if (hasTileFlag(chaseTileX, chaseTileY, 64)) {
						 projectileActive = false;
					}

					chaseFrame += elapsed;
					if (chaseFrame >= 300) {
						 chaseSprite = chaseSprite == 266 ? 267 : 266;
						 chaseFrame -= 300;
					}

					// The shot covers one tile per 200 ms. For example, 50 ms gives 6144 * 50 /
					// 200 = 1536 units, which is 6 px.
					targetX = 6144 * elapsed / 200;
					chaseY += targetX * chaseDir;
					int targetPx = chaseNextTile * 24 << 8;
					// Once the shot crosses into its next tile, it either aims one tile further or
					// stops when that tile has flag 64.
					if (chaseTileY < chaseNextTile && targetPx <= chaseY || chaseTileY > chaseNextTile && targetPx >= chaseY) {
						 chaseTileY = chaseNextTile;
						 if (!hasTileFlag(chaseTileX, chaseTileY + chaseDir, 64)) {
							  chaseNextTile += chaseDir;
						 } else {
							  projectileActive = false;
						 }
					}

					for(i = 0; i < 2; ++i) {
						 if (chaseTileX == guardHomeX[i] && chaseTileY == guardHomeY[i]) {
							  projectileActive = false;
							  --shotCounts[i];
							  activePlayer = i;
							  hitTimer = 0;
							  hitFrames = 7;
							  spawnCounts[i] = 0;
							  alertPending = 1;
							  emitBurst(1, 30, chaseX >> 8, chaseY >> 8, 20, 12, i == 0 ? 360 : 180, 180, 600, 200);
						 }
					}
			  }

			  animTimer2 += elapsed;
			  if (animTimer2 >= 250) {
					++animFrame;
					animTimer2 -= 250;
					if (animFrame >= 4) {
						 animFrame = 0;
					}
			  }

			  flickerTimer += elapsed;
			  if (flickerTimer >= 250) {
					++flickerFrame;
					flickerTimer -= 250;
					if (flickerFrame >= 5) {
						 flickerFrame = 0;
					}
			  }

			  if (firing) {
					shoutTimer += elapsed;
					if (shoutTimer >= 200) {
						 firing = false;
					}
			  }

			  blinkTimer += elapsed;
			  if (blinkTimer >= 700) {
					blinkTimer -= 700;
					blinkFlag = !blinkFlag;
			  }

		 }
	}

	private static void paintView(Graphics graphics) {
		 // World pixels become screen pixels by subtracting the camera centre and adding half the
		 // view.
		 int screenX = (cursorX >> 8) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
		 int screenY = (cursorY >> 8) - cameraOffset[1] + (viewHeight >> 1);
		 if (projectileActive) {
			  ResourceCache.drawFrame((chaseX >> 8) - cameraOffset[0] + (ScreenBase.screenWidth >> 1), (chaseY >> 8) - cameraOffset[1] + (viewHeight >> 1), chaseSprite, graphics);
		 }

		 for(int i = 0; i < 6; ++i) {
			  ResourceCache.drawFrame(screenX, screenY, animSprites[animFrame][i], graphics);
		 }

		 ResourceCache.drawFrame(screenX, screenY, 235, graphics);
		 ResourceCache.drawFrame(screenX, screenY, 236, graphics);
		 ResourceCache.drawFrame(screenX, screenY, 237, graphics);
		 ResourceCache.drawFrame(screenX, screenY, flickerSprites[flickerFrame], graphics);
		 switch(currentKeyByte) {
		 case 0:
		 case 2:
			  if (firing) {
					ResourceCache.drawFrame(screenX, screenY, 257, graphics);
			  } else {
					ResourceCache.drawFrame(screenX, screenY, 256, graphics);
					if (blinkFlag) {
						 ResourceCache.drawFrame(screenX, screenY, 258, graphics);
					}
			  }
			  break;
		 case 1:
		 case 3:
			  ResourceCache.drawFrame(screenX, screenY, 262, graphics);
			  break;
		 case 4:
		 case 5:
			  // State 4 counts transitionFrame down from 2 and state 5 up from 0, and both leave
			  // their state in the same update that pushes the value out of 0..2, so the index
			  // painted here stays within 0..2.
			  ResourceCache.drawFrame(screenX, screenY, alarmSprites[transitionFrame], graphics);
		 }

		 for(int i = 0; i <= itemCount; ++i) {
			  if (itemType[i] == 1) {
					graphics.setColor(10667067);
					// Item coordinates carry 14 fractional bits, not 8 like the other positions.
					int px = (itemX[i] >> 14) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
					int py = (itemY[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
					graphics.drawLine(px, py, px, py);
			  } else if (itemType[i] == 6) {
					graphics.setColor(9002213);
					int px = (itemX[i] >> 14) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
					int py = (itemY[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
					graphics.drawLine(px, py, px, py);
			  }
		 }

		 int iconWidth = ResourceCache.getFrameValue(239, 4);
		 int barWidth = 5 * ResourceCache.getFrameValue(239, 2);
		 int iconHeight = ResourceCache.getFrameValue(240, 3);
		 int left = screenX - iconWidth;
		 int top;
		 // The clipped redraw runs only when the top of the icon is above the view's bottom edge,
		 // and the clip is cut off there.
		 if ((top = screenY - iconHeight) < viewHeight) {
			  int clipHeight = 2 * iconHeight + 4;
			  if (top + clipHeight >= viewHeight) {
					clipHeight = viewHeight - top;
			  }

			  // Redraw the surrounding cells over the player so they stay in front.
			  graphics.setClip(left - 2, top - 4, barWidth + 9, clipHeight + 4);
			  int tileX = playerTileX;
			  int tileY = playerTileY;
			  drawTileCell(tileX - 1, tileY, graphics);
			  drawTileCell(tileX + 1, tileY, graphics);
			  drawTileCell(tileX - 2, tileY, graphics);
			  drawTileCell(tileX + 2, tileY, graphics);
			  drawTileCell(tileX - 1, tileY + 1, graphics);
			  drawTileCell(tileX, tileY + 1, graphics);
			  drawTileCell(tileX + 1, tileY + 1, graphics);
			  drawTileCell(tileX - 2, tileY + 1, graphics);
			  drawTileCell(tileX + 2, tileY + 1, graphics);
			  drawTileCell(tileX + 3, tileY + 1, graphics);
			  drawTileCell(tileX - 1, tileY + 2, graphics);
			  drawTileCell(tileX, tileY + 2, graphics);
			  drawTileCell(tileX + 1, tileY + 2, graphics);
			  drawTileCell(tileX - 2, tileY + 2, graphics);
			  drawTileCell(tileX + 2, tileY + 2, graphics);
			  drawTileCell(tileX + 3, tileY + 2, graphics);
		 }

	}

	private static void resetPlayer(int tileX, int tileY) {
		 playerTileX = tileX;
		 playerTileY = tileY;
		 // The cursor sits exactly on the tile and that tile is the walk target, so no step is in
		 // progress.
		 cursorX = playerTileX * 24 << 8;
		 cursorY = playerTileY * 24 << 8;
		 targetTileX = playerTileX;
		 currentKeyByte = 0;
		 playerActive = true;
		 caught = false;
		 playerLives = 3;
		 fullIconCount = playerLives;
		 hunterMax = 3;
		 cameraLowered = true;
		 clearFlag = false;
		 layoutSlider();
	}

	private static void resetCat(int tileX, int tileY) {
		 catX = tileX * 24 << 8;
		 catY = tileY * 24 << 8;
		 catTimer = 0;
		 catState = 3;
		 catAlertState = 0;
		 catStateTimer = 0;
		 catTarget = 2;
		 catActive = true;
		 spawnCooldown = 0;

		 for(int i = 0; i < 16; ++i) {
			  // A negative timer marks a free effect slot, and spawnEffect fills the first one.
			  effectTimer[i] = -1;
		 }

		 iconSet = 289;
		 catLives = 4;
		 fullIconCount = catLives;
		 hunterMax = 4;
		 cameraLowered = true;
		 clearFlag = false;
		 layoutSlider();
	}

	private static void updateCat(int elapsed) {
		 catTimer += elapsed;
		 catStateTimer += elapsed;
		 spawnCooldown += elapsed;

		 int index;
		 // Timers keep falling below zero, which frees each slot 666 ms after it was filled.
		 for(index = 0; index < 16; ++index) {
			  effectTimer[index] -= elapsed;
		 }

		 switch(catState) {
		 case 0:
		 case 1:
		 case 2:
			  // Subtracting the period keeps the remainder, so effects come every 150 ms in states
			  // 0 to 2 and every 300 ms in state 3.
			  if (spawnCooldown > 150) {
					spawnCooldown -= 150;
					spawnEffect(catX >> 8, catY >> 8);
			  }
			  break;
		 case 3:
			  if (spawnCooldown > 300) {
					spawnCooldown -= 300;
					spawnEffect(catX >> 8, catY >> 8);
			  }
		 }

		 switch(catState) {
		 case 0:
			  if (catTimer > 1000) {
					catTimer = 0;
					catalystFlag = false;
					catState = 1;
			  }
			  break;
		 case 1:
			  if (catTarget == 1 && entityStates[0] != 3 && catX == cameraXs[0] && catY == cameraYs[0]) {
					entityStates[0] = 3;
					entityAges[0] = 0;
					guardTarget[0] = -1;
					guardTarget[1] = -1;
					// The >>> 1 keeps the random value non-negative before the modulo. The pair
					// index is doubled to reach its x entry; for example, 3 pairs and a remainder
					// of 2 read entries 4 and 5.
					index = (Game.srand() >>> 1) % (spawnPoints.length >> 1);
					index <<= 1;
					pathTargetX[0] = spawnPoints[index];
					pathTargetY[0] = spawnPoints[index + 1];
			  }

			  int px;
			  int py;
			  if (!catalystFlag) {
					px = catX >> 8;
					py = catY >> 8;

					// catalystFlag limits the cat to one hit per visit to state 1. It is cleared
					// when state 0 hands over.
					for(index = 0; index < 2; ++index) {
						 if (Math.abs(angle[index] - px) < 4 && Math.abs(guardTileY[index] - py) < 4) {
							  --shotCounts[index];
							  activePlayer = index;
							  hitTimer = 0;
							  hitFrames = 7;
							  spawnCounts[index] = 0;
							  alertPending = 1;
							  catalystFlag = true;
						 }
					}
			  }

			  if (catAlertState == 0 && getTileId((catX >> 8) / 24, (catY >> 8) / 24) - 8 == 109) {
					px = (catX >> 8) / 24;
					py = (catY >> 8) / 24;
					int nx = 0;
					int ny = 0;

					// Look for a free cell near the cat.
					int attempt;
					for(attempt = 0; attempt < 20; ++attempt) {
						 // Unlike the spawn-point pick, srand() is not shifted here. If it can
						 // return negative values, the offset spans -2..2; otherwise it spans
						 // 0..2.
						 nx = px + Game.srand() % 3;
						 ny = py + Game.srand() % 3;
						 if (getTileId(nx, ny) < 8) {
							  break;
						 }
					}

					// After 20 failed tries, catAlertState stays 0, so the search repeats next
					// frame. The burst is emitted either way.
					if (attempt < 20) {
						 mouseX = nx * 24 << 8;
						 mouseY = ny * 24 << 8;
						 catStateTimer = 0;
						 catAlertState = 1;
						 catPathX = guardX[1];
						 catPathY = guardY[1];
						 catTarget = 3;
						 catTimer = 0;
						 catState = 2;
					}

					emitBurst(2, 50, catX >> 8, catY >> 8, 20, 12, 0, 360, 800, 300);
			  }

			  // After 700 ms the cat moves to state 2. A trip toward catPathX/Y (target 3) is
			  // marked 4, so state 2 brings the cat back to savedCatX/Y.
			  if (catTimer > 700) {
					catTimer = 0;
					catState = 2;
					if (catTarget == 3) {
						 catTarget = 4;
					} else {
						 catTarget = 0;
					}
			  }
			  break;
		 case 2:
			  if (catTimer > 1000) {
					catTimer = 0;
					if (catLives <= 0) {
						 catState = 4;
					} else {
						 catState = 3;
						 // With difficulty 0, a target-3 trip skips the jump and catTarget is
						 // reset to 0.
						 if (catTarget == 3 && difficulty2 != 0) {
							  savedCatX = catX;
							  savedCatY = catY;
							  // 43008 and 49152 are 168 and 192 pixels, the corner of tile (7, 8).
							  // Setting catTimer to -2000 holds the cat still in state 3 for two
							  // seconds before it moves.
							  catX = 43008;
							  catY = 49152;
							  catTimer = -2000;
						 } else if (catTarget == 4) {
							  catX = savedCatX;
							  catY = savedCatY;
						 } else {
							  catTarget = 0;
						 }
					}
			  }
			  break;
		 case 3:
			  if (catTimer < 0) {
					break;
			  }

			  if (catLives <= 0) {
					catState = 4;
					catTimer = 0;
					break;
			  }

			  if (catTarget != 3 && catTimer > 2000) {
					catTimer = 0;
					px = (cameraXs[0] >> 8) / 24;
					py = (cameraYs[0] >> 8) / 24;
					int ctx = (catX >> 8) / 24;
					int cty = (catY >> 8) / 24;
					int code = getTileId(px, py) - 8;
					int dx = ctx - px;
					int dy = cty - py;
					// The code >= 0 check keeps the tileFlags index in range for ids under 8.
					// guardX[0] becomes the target when the entity's tile has flag bit 1 or the
					// entity is 8 or more tiles away (squared distance 64).
					if (code >= 0 && (tileFlags[code] & 1) != 0 || dx * dx + dy * dy >= 64) {
						 catTarget = 2;
					} else {
						 catTarget = 1;
					}
			  }

			  int targetX = -1;
			  int targetY = -1;
			  switch (catTarget){
			  case 1:
					targetX = cameraXs[0];
					targetY = cameraYs[0];
					break;
			  case 2:
					targetX = guardX[0];
					targetY = guardY[0];
					break;
			  case 3:
					targetX = catPathX;
					targetY = catPathY;
			  }

			  // -1 means no target, which is the case for catTarget 0 and 4. The cat then stands
			  // still until state 3 picks a new target after 2000 ms. This works only while real
			  // positions are non-negative.
			  if (targetX >= 0) {
					int stepX = 0;
					if (targetX > catX) {
						 stepX = 1;
					} else if (targetX < catX) {
						 stepX = -1;
					}

					int stepY = 0;
					if (targetY > catY) {
						 stepY = 1;
					} else if (targetY < catY) {
						 stepY = -1;
					}

					// Speed is 2 fixed-point units per millisecond, so one tile (24 << 8 = 6144)
					// takes 3072 ms.
					int nextX = catX + stepX * elapsed * 2;
					int nextY = catY + stepY * elapsed * 2;
					if (targetX >= catX) {
						 facingLeft = false;
					} else {
						 facingLeft = true;
					}

					// Arrival needs both axes to reach or pass the target in one step. An axis
					// already on target has step 0 and counts as reached, so the cat can finish
					// one axis first and keep walking the other.
					if ((catX <= targetX && nextX >= targetX || catX >= targetX && nextX <= targetX) && (catY <= targetY && nextY >= targetY || catY >= targetY && nextY <= targetY)) {
						 catX = targetX;
						 catY = targetY;
						 catState = 0;
						 catTimer = 0;
						 break;
					}

					catX = nextX;
					catY = nextY;
			  }
			  break;
		 case 4:
			  if (catTimer > 2000) {
					removeTilesOfType(9);
					catTimer = 0;
			  }
		 }

		 // 1 plays the enter frames for 1000 ms. 4 waits up to 5000 ms for a nonzero tile under
		 // the mouse position, which costs a cat life. 3 plays the exit frames for 1000 ms, and 2
		 // restarts the exit.
		 switch(catAlertState) {
		 case 0:
			  return;
		 case 1:
			  if (catStateTimer > 1000) {
					catStateTimer = 0;
					catAlertState = 4;
					return;
			  }
			  break;
		 case 2:
			  catStateTimer = 0;
			  catAlertState = 3;
			  break;
		 case 3:
			  if (catStateTimer > 1000) {
					catStateTimer = 0;
					catAlertState = 0;
					return;
			  }
			  break;
		 case 4:
			  boolean hit = false;
			  if (getTileId((mouseX >> 8) / 24, (mouseY >> 8) / 24) > 0) {
					hit = true;
					--catLives;
					fullIconCount = catLives;
					emitBurst(2, 50, mouseX >> 8, mouseY >> 8, 20, 12, 0, 360, 800, 300);
			  }

			  if (hit || catStateTimer > 5000) {
					catStateTimer = 0;
					catAlertState = 3;
					return;
			  }
		 }
	}

	private static void spawnEffect(int baseX, int baseY) {
		 baseX += Game.srand() % 12;
		 baseY += Game.srand() % 12;
		 // Adding 12, half a tile, tests the tile under the effect's centre. Effects are dropped
		 // on tiles with id 8 or more, and also when all 16 slots are busy.
		 if (getTileId((baseX + 12) / 24, (baseY + 12) / 24) >= 8) {
			  return;
		 }

		 for(int i = 0; i < 16; ++i) {
			  if (effectTimer[i] < 0) {
					effectX[i] = baseX;
					effectY[i] = baseY;
					effectTimer[i] = 666;
					return;
			  }
		 }

	}

	// slot >= 0 paints one effect, -1 the drop at the mouse position, -2 the cat.
	private static void paintEffect(Graphics graphics, int slot) {
		 int screenX;
		 int screenY;
		 if (slot >= 0) {
			  if (effectTimer[slot] < 0) {
					return;
			  }

			  int frame;
			  // Frames run backwards as the timer counts down. With 4 sprites each lasts 666 / 4 =
			  // 166 ms, and a fresh timer of 666 gives 4, clamped to 3.
			  if ((frame = effectTimer[slot] / (666 / effectSprites.length)) > effectSprites.length - 1) {
					frame = effectSprites.length - 1;
			  }

			  drawSprite(effectSprites[frame], effectX[slot], effectY[slot], 0, 0, graphics);
		 } else if (slot == -1) {
			  if (catAlertState == 0) {
					return;
			  }

			  screenX = (mouseX >> 8) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
			  screenY = (mouseY >> 8) - cameraOffset[1] + (viewHeight >> 1);
			  int dropIndex;
			  int altIndex;
			  if (catAlertState != 3 && catAlertState != 1) {
					dropIndex = catStateTimer / 100 % dropSprites.length;
					ResourceCache.drawFrame(screenX, screenY, dropSprites[dropIndex], graphics);
					ResourceCache.drawFrame(screenX, screenY, 268, graphics);
					altIndex = catStateTimer / 130 % dropSpritesAlt.length;
					ResourceCache.drawFrame(screenX, screenY, dropSpritesAlt[altIndex], graphics);
			  } else {
					short[][] frames;
					label103: {
						 frames = exitFrames;
						 if (catAlertState != 1) {
							  break label103;
						 }

						 frames = enterFrames;
					}

					// The frames are spread evenly over the 1000 ms of alert states 1 and 3,
					// clamped at both ends.
					if ((altIndex = catStateTimer * frames.length / 1000) > frames.length - 1) {
						 altIndex = frames.length - 1;
					} else if (altIndex < 0) {
						 altIndex = 0;
					}

					for(dropIndex = 0; dropIndex < frames[altIndex].length; ++dropIndex) {
						 ResourceCache.drawFrame(screenX, screenY, frames[altIndex][dropIndex], graphics);
					}
			  }

			  drawTileBlob((mouseX >> 8) / 24, (mouseY >> 8) / 24, graphics);
		 } else if (slot == -2) {
			  if (catState == 3 || catState == 4) {
					return;
			  }

			  short spriteId = 279;
			  int barWidth = ResourceCache.getFrameValue(279, 3);
			  int width = 0;
			  if (catState == 0) {
					// The bar empties over the 1000 ms of state 0 and fills over the 1000 ms of
					// state 2. State 1 shows walking frames spread over its 700 ms instead.
					width = barWidth * (1000 - catTimer) / 1000;
			  } else if (catState == 2) {
					width = barWidth * catTimer / 1000;
			  } else {
					short[] sprites = moveFramesLeft;
					if (!facingLeft) {
						 sprites = moveFramesRight;
					}

					int idx;
					if ((idx = catTimer * sprites.length / 700) > sprites.length - 1) {
						 idx = sprites.length - 1;
					} else if (idx < 0) {
						 idx = 0;
					}

					spriteId = sprites[idx];
			  }

			  screenX = catX >> 8;
			  screenY = catY >> 8;
			  drawSprite(spriteId, screenX, screenY, width, 3, graphics);
		 }
	}
}
