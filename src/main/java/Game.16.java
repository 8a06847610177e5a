import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Positions are kept as pixels shifted left by 8 (fixed point), and the map uses 24-pixel tiles,
 * so tile n starts at n * 24 << 8.
 */
public final class Game extends ScreenBase
{
  public static byte mode = 0;
  private static int gameAreaHeight = ScreenBase.screenHeight - 0;
  private static int[] camera = new int[4];
  private static int elapsedTicks2;
  private static byte[] chaserTileX = new byte[2];
  private static byte[] guardHomeX = new byte[2];
  private static byte[] guardHomeY = new byte[2];
  private static int[] lives = new int[2];
  private static int[] lives2 = new int[2];
  private static final int[] heartFrames = {
      35, 36, 37, 38, 39, 40, 66, 41, 42, 43, 44, 67, 45, 46, 47, 48, 49, 65
  };
  private static final int[] maxLives = {
      ScreenBase.screenHeight - 28 - 24, 
      ScreenBase.screenHeight - (Font.getFont(32, 0, 0)
      .getHeight() + 2)
  };
  public static MenuItem[] livesMenu = new MenuItem[heartFrames.length];
  public static byte[][] tileMap = (byte[][])null;
  public static int hitState;
  private static int closestGuard;
  private static int tick2;
  private static int totalRed;
  private static final int[] facingCap;
  private static int[] facing1;
  private static int[] ticker;
  private static int[] ticker2;
  private static final int[] speedCap;
  private static int[] speeds;
  private static int px;
  private static int py;
  private static boolean chaserActive;
  private static int chaserX;
  private static int chaserY;
  private static int chaserCol;
  private static int chaserRow;
  private static int avoid;
  private static int avoidRow;
  private static int facing;
  private static int goalX;
  private static int goalY;
  private static int animTicker;
  private static boolean chaserIsChasing;
  private static int heartSpawnClock;
  private static int[][] walkingFrames;
  private static int[][] chasingFrames;

  private static void paintActors(Graphics graphics) {
    for(int i = 0; i < 2; ++i) {
      if(speeds[i] >= 0) {
        paintTileSprite(px >> 8, py >> 8, speedCap[speeds[i]], graphics);
      }
    }

    for(int i = 0; i < 8; ++i) {
      if(facing1[i] >= 0) {
        paintTileSprite(ticker[i] >> 8, ticker2[i] >> 8, facingCap[facing1[i]], graphics);
      }
    }

  }

  /**
   * Takes x and y in whole pixels. It draws the frame, then redraws the two tile rows below its
   * tile, three columns wide, so that those tiles overlap it.
   */
  private static void paintTileSprite(int x, int y, int frame, Graphics graphics) {
    int tileX = x / 24;
    int tileY = y / 24;
    int screenX = x - (camera[0] - (ScreenBase.screenWidth >> 1));
    int screenY = y - (camera[1] - (gameAreaHeight >> 1));
    ResourceCache.drawFrame(screenX, screenY, frame, graphics);
    int offsetX = (int)ResourceCache.frames[frame][4];
    int offsetY = (int)ResourceCache.frames[frame][5];
    short frameWidth = ResourceCache.frames[frame][2];
    short frameHeight = ResourceCache.frames[frame][3];
    int left = screenX - offsetX;
    int top = screenY - offsetY;
    // A sprite whose top is at or below the game area gets no overdraw. The clip is cut so the
    // redraw never spills past the bottom.
    if(top < gameAreaHeight) {
      int clipHeight = (int)frameHeight + 4;
      if(top + clipHeight >= gameAreaHeight) {
        clipHeight = gameAreaHeight - top;
      }

      int oldClipX = graphics.getClipX();
      int oldClipY = graphics.getClipY();
      int oldClipWidth = graphics.getClipWidth();
      int oldClipHeight = graphics.getClipHeight();
      // Redraw the tiles below the sprite so that they overlap it.
      graphics.setClip(left - (int)frameWidth, top, 3 * frameWidth, clipHeight);
      drawTileCell(tileX - 1, tileY + 1, graphics);
      drawTileCell(tileX, tileY + 1, graphics);
      drawTileCell(tileX + 1, tileY + 1, graphics);
      drawTileCell(tileX - 1, tileY + 2, graphics);
      drawTileCell(tileX, tileY + 2, graphics);
      drawTileCell(tileX + 1, tileY + 2, graphics);
      // Restores the caller's clip, which the tile redraw would otherwise leave narrowed.
      graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
  }

  /**
   * Only the first player is pursued. The second player is only hit when adjacent, and the hit
   * timer is shared by both players.
   */
  private static void updateChaser(int elapsed) {
    heartSpawnClock -= elapsed;
    // Standing on a blocked cell removes the chaser with a burst. The rest of the update still
    // runs.
    if(isBlockedCell(chaserCol, chaserRow)) {
      showCaughtEffect();
    }

    // A new step is only chosen on arrival. Between tiles the else branch moves the chaser.
    if(chaserCol == goalX && chaserRow == goalY) {
      // The chaser stands on its target tile: choose the next step.
      avoid = chaserCol;
      avoidRow = chaserRow;
      int dx0 = guardHomeX[0] - chaserCol;
      int dy0 = guardHomeY[0] - chaserRow;
      boolean nearFirst = false;
      // This is true for the same cell or an orthogonal neighbour, never a diagonal one.
      if(Math.abs(dx0) <= 1 && dy0 == 0 || Math.abs(dy0) <= 1 && dx0 == 0) {
        nearFirst = true;
        // This only runs while the chaser is parked, so the chase animation keeps playing in
        // place.
        animTicker += elapsed;
      }

      int dx1 = guardHomeX[1] - chaserCol;
      int dy1 = guardHomeY[1] - chaserRow;
      boolean nearSecond = false;
      if(Math.abs(dx1) <= 1 && dy1 == 0 || Math.abs(dy1) <= 1 && dx1 == 0) {
        nearSecond = true;
      }

      boolean moved = false;
      // A random choice of which axis to try first. The loop tries each axis once and moves at
      // most one cell.
      int axis = (Game.nextRandom() >>> 1) % 2;

      for(int i = 0; i < 2; ++i) {
        if(axis == 0) {
          if(dx0 > 0 && !moved) {
            if(!isBlockedCell(chaserCol + 1, chaserRow)) {
              goalX += 1;
              moved = true;
            }
          } else if(dx0 < 0 && !moved && !isBlockedCell(chaserCol - 1, chaserRow)) {
            goalX -= 1;
            moved = true;
          }
        } else if(dy0 > 0 && !moved) {
          if(!isBlockedCell(chaserCol, chaserRow + 1)) {
            goalY += 1;
            moved = true;
          }
        } else if(dy0 < 0 && !moved && !isBlockedCell(chaserCol, chaserRow - 1)) {
          goalY -= 1;
          moved = true;
        }

        axis = (axis + 1) % 2;
      }

      if(!moved) {
        // No direct step toward the first player: try a few random steps.
        int attempts = 0;
        int dx = 0;
        int dy = 0;

        while(true) {
          if((Game.nextRandom() >>> 1) % 2 == 0) {
            dy = (Game.nextRandom() >>> 1) % 2 == 0?-1:1;
          } else {
            dx = (Game.nextRandom() >>> 1) % 2 == 0?-1:1;
          }

          if(!isBlockedCell(chaserCol + dx, chaserRow + dy)) {
            goalX += dx;
            goalY += dy;
            break;
          }

          // Gives up after four blocked tries (attempts 0 to 3) and removes the chaser.
          if(attempts >= 3) {
            showCaughtEffect();
            break;
          }

          ++attempts;
          dy = dx = 0;
        }
      }

      if(goalX > chaserCol) {
        facing = 1;
      }

      if(goalX < chaserCol) {
        facing = 3;
      }

      if(goalY > chaserRow) {
        facing = 2;
      }

      if(goalY < chaserRow) {
        facing = 4;
      }

      // Next to the first player the goal resets to the current cell, so the chaser stays put.
      if(nearFirst) {
        goalX = chaserCol;
        goalY = chaserRow;
        chaserIsChasing = true;
        if(heartSpawnClock <= 0) {
          lives[0] -= 1;
          closestGuard = 0;
          tick2 = 0;
          totalRed = 7;
          lives2[0] = 0;
          hitState = 1;
          // Another hit needs 1500 elapsed units to pass. placeChaser starts the timer at 0, so
          // the first contact hits at once.
          heartSpawnClock = 1500;
        }
      } else {
        chaserIsChasing = false;
      }

      if(nearSecond && heartSpawnClock <= 0) {
        lives[1] -= 1;
        closestGuard = 1;
        tick2 = 0;
        totalRed = 7;
        lives2[1] = 0;
        hitState = 1;
        heartSpawnClock = 1500;
      }
    } else {
      // * binds before <<, so this is (goalX * 24) << 8.
      int targetX = goalX * 24 << 8;
      int targetY = goalY * 24 << 8;
      int startX = avoid * 24 << 8;
      int startY = avoidRow * 24 << 8;
      int deltaX = targetX - startX;
      int deltaY = targetY - startY;
      // Covers a whole tile in 1000 elapsed units. For example, 6144 * 50 / 1000 = 307, about 1.2
      // pixels per 50 units.
      int nextX = chaserX + deltaX * elapsed / 1000;
      int nextY = chaserY + deltaY * elapsed / 1000;
      // Snaps to the target once the step reaches or passes it. The axis that is not moving always
      // passes this test.
      if(chaserX <= targetX && nextX >= targetX || chaserX >= targetX && nextX <= targetX) {
        if(chaserY <= targetY && nextY >= targetY || chaserY >= targetY && nextY <= targetY) {
          chaserX = targetX;
          chaserY = targetY;
          // Cast to byte, so column and row stay correct only below 128.
          chaserCol = (byte)((chaserX >> 8) / 24);
          chaserRow = (byte)((chaserY >> 8) / 24);
          // Together with the += below, this resets the animation to 0 on arrival.
          animTicker = -elapsed;
        } else {
          chaserX = nextX;
          chaserY = nextY;
        }
      } else {
        chaserX = nextX;
        chaserY = nextY;
      }

      animTicker += elapsed;
    }
  }

  private static void paintChaser(Graphics graphics) {
    int screenX = (chaserX >> 8) - camera[0] + (ScreenBase.screenWidth >> 1);
    int screenY = (chaserY >> 8) - camera[1] + (gameAreaHeight >> 1);
    ResourceCache.drawFrame(screenX, screenY, 94, graphics);
    int extraX = 0;
    int extraY = 0;
    // Each frame lasts 150 units. For example, 460 / 150 = 3, and 3 % 4 = 3. The chasing rows need
    // at least as many entries as walkingFrames[0].
    int step = animTicker / 150 % walkingFrames[0].length;
    int frame;
    if(chaserIsChasing) {
      frame = chasingFrames[facing - 1][step];
    } else {
      frame = walkingFrames[facing - 1][step];
    }

    if(frame >= 0) {
      ResourceCache.drawFrame(screenX, screenY, frame, graphics);
    }

    int offsetX = (int)ResourceCache.frames[frame][4];
    int offsetY = (int)ResourceCache.frames[frame][5];
    short frameWidth = ResourceCache.frames[frame][2];
    short frameHeight = ResourceCache.frames[frame][3];
    int left = screenX - offsetX;
    int top = screenY - offsetY;
    if(top < gameAreaHeight) {
      int clipHeight = (int)frameHeight + 4;
      if(top + clipHeight >= gameAreaHeight) {
        clipHeight = gameAreaHeight - top;
      }

      graphics.setClip(left - 2, top, frameWidth + 7, clipHeight);
      int col = chaserCol;
      int row = chaserRow;
      int tile;
      // Reads the tile byte unsigned. The chaser's own cell is redrawn over it only for these four
      // values.
      if((tile = (tileMap[row][col] & 255) - 8) == 125 || tile == 126 || tile == 108 || tile == 120) {
        drawTileCell(col, row, graphics);
      }

      drawTileBlob(col, row, graphics);
    }
  }

  private static void showCaughtEffect() {
    chaserActive = false;
    emitBurst(0, 80, chaserX >> 8, chaserY >> 8, 15, 12, 0, 360, 600, 200);
  }

  private static void placeChaser(int col, int row) {
    chaserActive = true;
    chaserIsChasing = false;
    heartSpawnClock = 0;
    chaserRow = row;
    chaserCol = col;
    goalX = col;
    goalY = row;
    // With the start equal to the goal, the motion delta is zero until the next step is chosen.
    avoid = col;
    avoidRow = row;
    chaserX = chaserCol * 24 << 8;
    chaserY = chaserRow * 24 << 8;
    facing = 2;
  }
}
