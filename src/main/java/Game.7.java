import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends ScreenBase {
    public static byte mode = 0;
    public static byte defaultState = 0;
    private static byte lastState2 = 0;
    public static int animTimer = 0;
    private static int viewHeight = ScreenBase.screenHeight - 0;
    private static boolean redrawPending;
    private static boolean alarmed = false;
    private static int[] cameraOffset = new int[4];
    private static int elapsedTicks2;
    private static byte[] cellX = new byte[2];
    private static boolean[] blinkOn = new boolean[2];
    private static boolean[] activeFlags = new boolean[2];
    private static boolean active2;
    private static final short[][] arrowFrames = {{63, 64, 63, 65}, {60, 61, 60, 62}, {54, 55, 54, 56}, {57, 58, 57, 59}};
    private static byte[] guardIndex = new byte[2];
    private static int[] lives = new int[2];
    private static int[] anchors = {-1, -1};
    private static byte comboIndex;
    private static int[] patrolFrames = {302, 303, 304, 305};
    private static int elapsedTicks;
    public static boolean idle = true;
    public static int[] cursorPos = new int[2];
    public static byte[] cursorState = new byte[2];
    /**
     * frameIndices is static, so reading it through a null-cast reference needs no instance and
     * does not throw.
     */
    public static MenuItem[] cellHandles = new MenuItem[((Game)null).frameIndices.length];
    public static byte[][] tileMap = (byte[][])null;
    private static byte[][] cellFlags;
    private static byte[][] gridAux;
    private static byte mapWidth;
    private static byte mapHeight;
    public static int currentIndex = 33;
    private static byte gameStage;
    private static short[] patternCells;
    private static byte[] overrideX;
    private static byte[] overrideY;
    private static byte[] overrideIds;
    private static int overrideCount;
    private static int hitX;
    private static int hitY;
    private static int tileW;
    private static int tileH;
    private static int halfTileW;
    private static int halfTileH;
    private static int viewRadiusX;
    private static int viewRadiusY;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    private static boolean drawing = false;
    private static int cellCount;
    private static int speed = 20;
    private static byte[] entityStates;
    private static byte[] entityDirs;
    private static int[] cameraXs;
    private static int[] cameraYs;
    private static int[] entityAnim;
    private static int[] entityCounters;
    private static byte[] pathTargetX;
    private static byte[] pathTargetY;
    private static int[] entityAges;
    private static byte[] dirOffsetX = {-6, -14, 0, -10};
    private static byte[] dirOffsetY = {-18, -6, -18, 0};
    private static int iconSet;
    private static final short[] pickSet = {289};
    private static byte[][] alertMap;
    private static byte[][][] customBlocks;
    private static int activeCount;
    private static final short[][] bumpOffsetsX;
    private static final short[][] bumpOffsetsY;
    public static int alertPending;
    private static boolean bossAlert;
    private static boolean extraAlert;
    private static int[] pendingTimers;
    private static int[] pendingStates;
    private static int playerPixelX;
    private static int playerPixelY;

    private static void setState(byte state) {
        if (state == 5) {
            // The chase update runs before mode changes.
            updateChase();
        }

        mode = state;
        // Drops the buffer and collects before the next mode builds its own.
        backgroundImage = null;
        screenGraphics = null;
        alertPending = 1;
        if (lastState2 != state) {
            lastState2 = state;
        }

        System.gc();
        GameFlow.updateMenu();
    }

    private static void enterMode(int index, byte state) {
        pauseGame();
        animTimer = 0;
        // busy is kept when entering or leaving index 32.
        if (index != 32 && currentIndex != 32) {
            GameFlow.busy = false;
        }

        currentIndex = index;
        mode = 0;
        defaultState = state;
        bossAlert = false;
        extraAlert = false;
        Display.post(26, null);
        Display.post(24, null);
    }

    // Integer square root, one result bit per step.
    public static final int sqrt(int value) {
        // The result is the floor of the root. sqrt(10) gives 3, since 3*3 = 9 fits and 4*4 = 16
        // does not. Negative input returns 0, because no trial value is ever below it.
        int result = 0;
        int bit = 32768;
        int shift = 15;

        int currentShift;
        do {
            currentShift = shift;
            shift = shift - 1;
            int trial;
            // The trial is (2*result + bit) * bit, which is how much result squared grows if this
            // bit is set. Keeping value as the remainder avoids squaring. Starting at bit 32768
            // covers every non-negative int.
            if (value >= (trial = (result << 1) + bit << currentShift)) {
                result += bit;
                value -= trial;
            }
        } while ((bit >>= 1) != 0);

        return result;
    }

    // Intersects two segments in 1/32 steps and stores the hit point on the first line.
    private static boolean computeIntersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4,
            int y4) {
        int denom = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2);
        if (denom == 0) {
            return false;
        } else {
            // t and u are fixed point with 32 meaning 1.0, so the hit lies on both segments only
            // when both are in 0..32. Coordinate products are shifted left by 5, so coordinates
            // must stay small enough for that to fit in an int.
            int t = (x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1) << 5) / denom;
            int u = -(x1 * (y3 - y2) + x2 * (y1 - y3) + x3 * (y2 - y1) << 5) / denom;
            // The hit point is written even when the segments miss, giving the crossing of the
            // infinite lines. On parallel lines (denom 0) it keeps its previous value.
            hitX = x1 + (t * (x2 - x1) >> 5);
            hitY = y1 + (t * (y2 - y1) >> 5);
            if (0 <= t && t <= 32 && 0 <= u && u <= 32) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static void createBuffer(int width, int height, int extra1, int extra2, int radiusX,
            int radiusY) {
        tileW = width;
        tileH = height;
        halfTileW = width >> 1;
        halfTileH = height >> 1;
        viewRadiusX = radiusX;
        viewRadiusY = radiusY;
        // Retried once after a collection. If still null, the drawing methods here do nothing.
        backgroundImage = Image.createImage(width, height);
        if (backgroundImage == null) {
            System.gc();
            backgroundImage = Image.createImage(width, height);
        }

        if (backgroundImage != null) {
            screenGraphics = backgroundImage.getGraphics();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, width, height);
        }
    }

    // Draws the wrapping background buffer in four clipped pieces.
    private static void drawTiled(Graphics graphics, int x, int y, int offsetX, int offsetY) {
        if (backgroundImage != null) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Java % keeps the sign, so x and y must be non-negative. The view is the buffer's
            // size, so it always straddles an edge, and the branches pick which corner the wrap
            // falls on.
            int localX = x % tileW;
            int localY = y % tileH;
            int leftEdge = localX - halfTileW;
            int topEdge = localY - halfTileH;
            int rightEdge = localX + halfTileW;
            int bottomEdge = localY + halfTileH;
            if (leftEdge <= 0 && topEdge <= 0) {
                graphics.setClip(-leftEdge + offsetX, -topEdge + offsetY, tileW + leftEdge, tileH + topEdge);
                graphics.drawImage(backgroundImage, -leftEdge + offsetX, -topEdge + offsetY, 0);
                graphics.setClip(offsetX, -topEdge + offsetY, -leftEdge, tileH + topEdge);
                graphics.drawImage(backgroundImage, -tileW - leftEdge + offsetX, -topEdge + offsetY, 0);
                graphics.setClip(offsetX, offsetY, -leftEdge, -topEdge);
                graphics.drawImage(backgroundImage, -tileW - leftEdge + offsetX, -tileH - topEdge + offsetY, 0);
                graphics.setClip(-leftEdge + offsetX, offsetY, tileW + leftEdge, -topEdge);
                graphics.drawImage(backgroundImage, -leftEdge + offsetX, -tileH - topEdge + offsetY, 0);
            } else {
                int overflowX;
                int overflowY;
                if (leftEdge <= 0 && bottomEdge >= tileH) {
                    // In this branch overflowX holds the vertical overflow past the bottom edge.
                    overflowX = bottomEdge - tileH;
                    graphics.setClip(-leftEdge + offsetX, offsetY, tileW + leftEdge, tileH - overflowX);
                    graphics.drawImage(backgroundImage, -leftEdge + offsetX, -overflowX + offsetY, 0);
                    graphics.setClip(offsetX, offsetY, -leftEdge, tileH - overflowX);
                    graphics.drawImage(backgroundImage, -tileW - leftEdge + offsetX, -overflowX + offsetY, 0);
                    graphics.setClip(offsetX, tileH - overflowX + offsetY, -leftEdge, overflowX);
                    graphics.drawImage(backgroundImage, -tileW - leftEdge + offsetX, tileH - overflowX + offsetY, 0);
                    graphics.setClip(-leftEdge + offsetX, tileH - overflowX + offsetY, tileW + leftEdge, overflowX);
                    graphics.drawImage(backgroundImage, -leftEdge + offsetX, tileH - overflowX + offsetY, 0);
                } else if (rightEdge >= tileW && topEdge <= 0) {
                    overflowX = rightEdge - tileW;
                    graphics.setClip(offsetX, -topEdge + offsetY, tileW - overflowX, tileH + topEdge);
                    graphics.drawImage(backgroundImage, -overflowX + offsetX, -topEdge + offsetY, 0);
                    graphics.setClip(tileW - overflowX + offsetX, -topEdge + offsetY, overflowX, tileH + topEdge);
                    graphics.drawImage(backgroundImage, tileW - overflowX + offsetX, -topEdge + offsetY, 0);
                    graphics.setClip(tileW - overflowX + offsetX, offsetY, overflowX, -topEdge);
                    graphics.drawImage(backgroundImage, tileW - overflowX + offsetX, -tileH - topEdge + offsetY, 0);
                    graphics.setClip(offsetX, offsetY, tileW - overflowX, -topEdge);
                    graphics.drawImage(backgroundImage, -overflowX + offsetX, -tileH - topEdge + offsetY, 0);
                } else {
                    overflowX = rightEdge - tileW;
                    overflowY = bottomEdge - tileH;
                    graphics.setClip(offsetX, offsetY, tileW - overflowX, tileH - overflowY);
                    graphics.drawImage(backgroundImage, -overflowX + offsetX, -overflowY + offsetY, 0);
                    graphics.setClip(tileW - overflowX + offsetX, offsetY, overflowX, tileH - overflowY);
                    graphics.drawImage(backgroundImage, tileW - overflowX + offsetX, -overflowY + offsetY, 0);
                    graphics.setClip(tileW - overflowX + offsetX, tileH - overflowY + offsetY, overflowX, overflowY);
                    graphics.drawImage(backgroundImage, tileW - overflowX + offsetX, tileH - overflowY + offsetY, 0);
                    graphics.setClip(offsetX, tileH - overflowY + offsetY, tileW - overflowX, overflowY);
                    graphics.drawImage(backgroundImage, -overflowX + offsetX, tileH - overflowY + offsetY, 0);
                }
            }

            // Restores the caller's clip, which the pieces above overwrote.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public static final void drawState() {
        if (backgroundImage != null) {
            switch (mode) {
                case 1:
                    // Mode 1 repaints the whole view, centred on cameraOffset.
                    redrawRegion(cameraOffset[0] - (ScreenBase.screenWidth >> 1) + 0,
                            cameraOffset[1] - (viewHeight >> 1) + 0, cameraOffset[0] + (ScreenBase.screenWidth >> 1) - 0 - 1,
                            cameraOffset[1] + (viewHeight >> 1) - 0 - 1);
                    return;
                case 4:
                    drawBackground();
                    return;
                // Case 5 falls through to default after updateAlerts.
                case 5:
                    updateAlerts();
                default:
            }
        }
    }

    /**
     * Repaints only the strips uncovered when the view centre moves from old to new. Moving right
     * by 3 with tileW 240 repaints x from old+120 to new+119, three columns. A corner can be
     * painted twice when both axes change.
     */
    private static void dirtyMove(int oldX, int oldY, int newX, int newY) {
        if (newX < oldX) {
            redrawRegion(newX - (tileW >> 1), newY - (tileH >> 1), oldX - (tileW >> 1) - 1, newY + (tileH >> 1) - 1);
        } else if (newX > oldX) {
            redrawRegion(oldX + (tileW >> 1), newY - (tileH >> 1), newX + (tileW >> 1) - 1, newY + (tileH >> 1) - 1);
        }

        if (newY < oldY) {
            redrawRegion(newX - (tileW >> 1), newY - (tileH >> 1), newX + (tileW >> 1) - 1, oldY - (tileH >> 1) - 1);
        } else if (newY > oldY) {
            redrawRegion(newX - (tileW >> 1), oldY + (tileH >> 1), newX + (tileW >> 1) - 1, newY + (tileH >> 1) - 1);
        }

    }

    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    // Repaints the given world rectangle into the wrapping background buffer.
    private static void redrawRegion(int x1, int y1, int x2, int y2) {
        // Index 13 skips all repainting.
        if (currentIndex != 13) {
            if (backgroundImage != null) {
                drawing = true;
                int spriteId = -1;
                updateTileFlags();
                Graphics gfx = screenGraphics;
                // Cells are 24 pixels. Margins of viewRadius cells catch sprites anchored in
                // neighbouring cells that overhang the rectangle.
                int startCol = x1 / 24;
                int startRow = y1 / 24;
                int endCol = x2 / 24;
                int endRow = y2 / 24;
                int colSpan = endCol - startCol + (viewRadiusX << 1);
                int rowSpan = endRow - startRow + (viewRadiusY << 1);

                int borderX;
                // Division truncates toward zero, so x1 = -5 gives column 0 instead of -1. The
                // extra column makes up for it.
                if (x1 < 0) {
                    borderX = -1 - viewRadiusX;
                } else {
                    borderX = -viewRadiusX;
                }

                int borderY;
                if (y1 < 0) {
                    borderY = -1 - viewRadiusY;
                } else {
                    borderY = -viewRadiusY;
                }

                // Pass 0 walks cells in reverse and draws only the pattern layer. Pass 1 walks
                // forward and draws the tile, then an override or flag sprite, so these always
                // cover the pattern.
                for (byte pass = 0; pass < 2; ++pass) {
                    for (int rowOff = borderY; rowOff <= rowSpan; ++rowOff) {
                        for (int colOff = borderX; colOff <= colSpan; ++colOff) {
                            int mapX;
                            int mapY;
                            if (pass > 0) {
                                mapX = startCol + colOff;
                                mapY = startRow + rowOff;
                            } else {
                                mapX = startCol + colSpan - colOff;
                                mapY = startRow + rowSpan - rowOff;
                            }

                            int tileId;
                            int flagTile = -1;
                            byte auxId;
                            if (mapX >= 0 && mapY >= 0 && mapX < mapWidth && mapY < mapHeight) {
                                // Map bytes are read unsigned. Tile values below 8 have no tile
                                // sprite, and a flag of 0 means no mark.
                                tileId = (tileMap[mapY][mapX] & 255) - 8;
                                auxId = gridAux[mapY][mapX];
                                flagTile = (cellFlags[mapY][mapX] & 255) - 1;
                            } else {
                                // Outside the map only the pattern for auxId 0 and any override
                                // matching these coordinates are drawn.
                                tileId = -8;
                                auxId = 0;
                            }

                            for (int layer = 0; layer < 2; ++layer) {
                                if (pass == 0) {
                                    if (layer != 0) {
                                        continue;
                                    }

                                    spriteId = patternCells[auxId];
                                } else if (pass == 1) {
                                    if (layer == 0) {
                                        if (tileId < 0) {
                                            continue;
                                        }

                                        spriteId = tileId;
                                    } else {
                                        // Linear search. The first override at this cell wins over
                                        // the flag sprite.
                                        for (spriteId = 0; spriteId < overrideCount
                                                && (overrideX[spriteId] != mapX
                                                || overrideY[spriteId] != mapY); ++spriteId) {
                                        }

                                        if (spriteId < overrideCount) {
                                            spriteId = overrideIds[spriteId];
                                        } else {
                                            if (flagTile < 0) {
                                                continue;
                                            }

                                            spriteId = flagTile;
                                        }
                                    }
                                }

                                short[] info = ResourceCache.frames[spriteId];
                                short ox = info[4];
                                short oy = info[5];
                                short spriteW = info[2];
                                short spriteH = info[3];
                                // Frame entries hold width and height at [2] and [3] and the
                                // anchor offset at [4] and [5]. The origin is the sprite's
                                // top-left in world pixels.
                                int originX = mapX * 24 - ox;
                                int originY = mapY * 24 - oy;
                                int clipX0;
                                // Clips are in sprite-local pixels and keep only the part inside
                                // x1..x2, both ends inclusive.
                                if ((clipX0 = x1 - originX) < 0) {
                                    clipX0 = 0;
                                }

                                int clipX1;
                                if ((clipX1 = x2 - originX + 1) > spriteW) {
                                    clipX1 = spriteW;
                                }

                                int clipW = clipX1 - clipX0;
                                if (originX + clipX0 + clipW >= x1 && originX + clipX0 <= x2) {
                                    int clipY0;
                                    if ((clipY0 = y1 - originY) < 0) {
                                        clipY0 = 0;
                                    }

                                    int clipY1;
                                    if ((clipY1 = y2 - originY + 1) > spriteH) {
                                        clipY1 = spriteH;
                                    }

                                    int clipH = clipY1 - clipY0;
                                    if (originY + clipY0 + clipH >= y1 && originY + clipY0 <= y2) {
                                        // The buffer wraps every tileW by tileH pixels. Adding
                                        // tileW before % is enough only while originX is not below
                                        // -tileW.
                                        int dstX = (originX + tileW) % tileW;
                                        int dstY = (originY + tileH) % tileH;
                                        setClipRect(gfx, dstX + clipX0, dstY + clipY0, clipW, clipH);
                                        ResourceCache.drawFrame(dstX + ox, dstY + oy, spriteId, gfx);
                                        byte wraps = 0;
                                        // A piece crossing the right edge is drawn again shifted
                                        // left by tileW. If it lies wholly past the edge, only the
                                        // shifted copy lands in the buffer.
                                        if (dstX + clipX0 + clipW >= tileW) {
                                            if (dstX + clipX0 < tileW) {
                                                setClipRect(gfx, 0, dstY + clipY0, dstX + clipX0 + clipW - tileW, clipH);
                                            } else {
                                                setClipRect(gfx, dstX + clipX0 - tileW, dstY + clipY0, clipW, clipH);
                                            }

                                            ResourceCache.drawFrame(dstX - tileW + ox, dstY + oy, spriteId, gfx);
                                            wraps = 1;
                                        }

                                        if (dstY + clipY0 + clipH >= tileH) {
                                            if (dstY + clipY0 < tileH) {
                                                setClipRect(gfx, dstX + clipX0, 0, clipW, dstY + clipY0 + clipH - tileH);
                                            } else {
                                                setClipRect(gfx, dstX + clipX0, dstY + clipY0 - tileH, clipW, clipH);
                                            }

                                            ResourceCache.drawFrame(dstX + ox, dstY - tileH + oy, spriteId, gfx);
                                            wraps++;
                                        }

                                        // A piece crossing both edges needs a third copy for the
                                        // wrapped corner.
                                        if (wraps == 2) {
                                            int wrapW;
                                            int wrapX;
                                            if (dstX + clipX0 < tileW) {
                                                wrapX = 0;
                                                wrapW = dstX + clipX0 + clipW - tileW;
                                            } else {
                                                wrapX = dstX + clipX0 - tileW;
                                                wrapW = clipW;
                                            }

                                            int wrapY;
                                            int wrapH;
                                            if (dstY + clipY0 < tileH) {
                                                wrapY = 0;
                                                wrapH = dstY + clipY0 + clipH - tileH;
                                            } else {
                                                wrapY = dstY + clipY0 - tileH;
                                                wrapH = clipH;
                                            }

                                            setClipRect(gfx, wrapX, wrapY, wrapW, wrapH);
                                            ResourceCache.drawFrame(dstX - tileW + ox, dstY - tileH + oy, spriteId, gfx);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                drawing = false;
            }

        }
    }

    private static int getExtra(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight ? gridAux[y][x] : 0;
    }

    private static final int getTileId(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight ? tileMap[y][x] & 255 : 0;
    }

    private static final int getTileMark(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight ? (cellFlags[y][x] & 255) - 1 : -1;
    }

    /**
     * Reads a count byte, then one x,y byte pair per entity, and returns the position after the
     * block. The count byte is signed, so at most 127 entities are read.
     */
    private static int readEntities(byte[] data, int pos) {
        cellCount = data[pos++];
        entityStates = new byte[cellCount];
        entityDirs = new byte[cellCount];
        pathTargetX = new byte[cellCount];
        pathTargetY = new byte[cellCount];
        cameraXs = new int[cellCount];
        cameraYs = new int[cellCount];
        entityAnim = new int[cellCount];
        entityCounters = new int[cellCount];
        entityAges = new int[cellCount];

        for(int i = 0; i < cellCount; ++i) {
            byte tileX = data[pos++];
            byte tileY = data[pos++];
            pathTargetX[i] = tileX;
            pathTargetY[i] = tileY;
            // Positions are pixels shifted left by 8. Tile (3,2) gives 72<<8 = 18432 and 48<<8 =
            // 12288.
            cameraXs[i] = tileX * 24 << 8;
            cameraYs[i] = tileY * 24 << 8;
            entityStates[i] = 0;
        }

        return pos;
    }

    private static void drawEntities(Graphics graphics) {
        for(int i = 0; i < cellCount; ++i) {
            if (entityStates[i] == 0 || entityStates[i] == 3) {
                drawEntity(graphics, i, false);
            }
        }

    }

    private static void drawEntity(Graphics graphics, int index, boolean flying) {
        int px = cameraXs[index] >> 8;
        int py = cameraYs[index] >> 8;
        int cellCol = px / 24;
        int cellRow = py / 24;
        int screenX = px + (-cameraOffset[0] + (ScreenBase.screenWidth >> 1));
        int screenY = py + (-cameraOffset[1] + (viewHeight >> 1));
        if (!flying) {
            screenY -= 2;
            if (!isOnScreen(screenX, screenY)) {
                return;
            }

            // Entities on a cell that findSlot matches are not drawn.
            if (findSlot(cellCol, cellRow) >= 0) {
                return;
            }
        } else {
            byte dir = entityDirs[index];
            // dir must be 1 to 4; a 0 would index -1.
            int baseX = screenX + dirOffsetX[dir - 1];
            int baseY = screenY + dirOffsetY[dir - 1];
            int horizFlag = 0;
            int vertFlag = 0;
            if (dir == 3) {
                vertFlag = 1;
            } else if (dir == 1) {
                vertFlag = 1;
            } else if (dir == 4) {
                horizFlag = 1;
            } else {
                horizFlag = 1;
            }

            int ageVal;
            int ageSq = (ageVal = entityAges[index]) * ageVal;
            // The offset grows with the square of age. Age 512 gives 512*512>>16 = 4 pixels. The
            // flags are only 0 or 1, so the shift always goes right or down.
            int offX = horizFlag * ageSq >> 16;
            int offY = vertFlag * ageSq >> 16;
            screenX = baseX + offX;
            screenY = baseY + offY;
        }

        int phase;
        // State 3 blinks: the entity is hidden while age/200 is odd, for example ages 200 to 399.
        if (entityStates[index] == 3 && ((phase = entityAges[index] / 200) & 1) == 1) {
            return;
        }

        drawSprite(screenX, screenY, iconSet, graphics);
    }

    private static void updateEntities(int ticks) {
        for(int i = 0; i < cellCount; ++i) {
            if (entityStates[i] == 3) {
                entityAges[i] += ticks;
                // State 3 is a countdown of 1000 ticks, after which the entity returns to its home
                // tile in state 0.
                if (entityAges[i] >= 1000) {
                    entityStates[i] = 0;
                    cameraXs[i] = pathTargetX[i] * 24 << 8;
                    cameraYs[i] = pathTargetY[i] * 24 << 8;
                    if (iconSet != 124) {
                        // >>>1 keeps the random value non-negative before the modulo. With one
                        // entry, pickSet always yields 289.
                        iconSet = pickSet[(nextRandom() >>> 1) % pickSet.length];
                    }

                    alertPending = 1;
                }
            } else if (entityStates[i] == 2) {
                byte dir = entityDirs[i];
                int dx = 0;
                int dy = 0;
                if (dir == 3) {
                    dx = -1;
                } else if (dir == 1) {
                    dx = 1;
                } else if (dir == 4) {
                    dy = -1;
                } else {
                    dy = 1;
                }

                // Caps a step at 3072, which is 12 pixels in fixed point or half a cell, so one
                // long frame cannot skip a cell. At speed 20 the cap is 153 ticks. ticks stays
                // clamped for the entities after this one in the loop, including the ageing of
                // state 3.
                if (ticks > 3072 / speed) {
                    ticks = 3072 / speed;
                }

                int step = speed * ticks;
                entityAges[i] += ticks;
                int newX = cameraXs[i] + dx * step;
                int newY = cameraYs[i] + dy * step;
                int checkX = newX;
                int checkY = newY;
                if (dx == 1) {
                    // 2816 is 11 pixels. When moving in a positive direction, the probe sits at
                    // the entity's far side so the cell ahead is the one tested.
                    checkX = newX + 2816;
                }

                if (dy == 1) {
                    checkY = newY + 2816;
                }

                int tileX = checkX / 24 >> 8;
                int tileY = checkY / 24 >> 8;
                boolean moved = false;
                // Movement stops 4 or more cells from the home tile, or on a cell flagged 64.
                if (Math.abs(tileX - pathTargetX[i]) >= 4
                        || Math.abs(tileY - pathTargetY[i]) >= 4) {
                    moved = true;
                }

                if (hasTileFlag(tileX, tileY, 64)) {
                    entityStates[i] = 0;
                    triggerArea(tileX, tileY, dir, -1, 12);
                    moved = true;
                }

                if (moved) {
                    entityStates[i] = 0;
                    // Snaps from the position before this step, rounding down to the cell.
                    int snapX = cameraXs[i] / 24 >> 8;
                    int snapY = cameraYs[i] / 24 >> 8;
                    cameraXs[i] = snapX * 24 << 8;
                    cameraYs[i] = snapY * 24 << 8;
                    // -128 is the high bit of the signed flag byte.
                    if (hasTileFlag(snapX, snapY, -128)) {
                        entityStates[i] = 3;
                        entityAges[i] = 0;
                    } else if (gameStage == 2 && getTileId(snapX, snapY) < 8
                            && pendingStates[0] < 0) {
                        pendingStates[0] = 0;
                        pendingTimers[0] = 0;
                        playerPixelX = cameraXs[i];
                        playerPixelY = cameraYs[i];
                    }

                    updatePressurePlates();
                    alertPending = 1;
                } else {
                    cameraXs[i] = newX;
                    cameraYs[i] = newY;
                }
            }
        }

    }

    /**
     * Row 2 holds the current value and row 3 the previous one. Row 5 is 1 for non-zero values,
     * and row 7 marks the index as changed.
     */
    private static void pushHistory(int index, byte value) {
        alertMap[3][index] = alertMap[2][index];
        alertMap[2][index] = value;
        if (value == 0) {
            alertMap[5][index] = 0;
        } else {
            alertMap[5][index] = 1;
            // A non-zero value v gets a fresh square block of side 2v-1, so v = 3 gives 5 by 5 and
            // discards the old block.
            customBlocks[index] = new byte[(value << 1) - 1][(value << 1) - 1];
        }

        alertMap[7][index] = 1;
        alarmed = true;
    }

    private static void drawParts(int x, int y, short[] parts, int period, int ticks,
            Graphics graphics, boolean animated) {
        int time = ticks + elapsedTicks;
        // frame counts over bumpOffsetsX.length but indexes bumpOffsetsY. bumpOffsetsY therefore
        // needs at least that many rows, each at least parts.length long. period must be non-zero
        // when animated.
        int frame = animated ? time / period % bumpOffsetsX.length : 0;
        // The base frame alternates each step: 75/76 when the first part is 77, otherwise 82/83.
        if (parts[0] == 77) {
            if (frame % 2 == 1) {
                ResourceCache.drawFrame(x, y, 75, graphics);
            } else {
                ResourceCache.drawFrame(x, y, 76, graphics);
            }
        } else if (frame % 2 == 1) {
            ResourceCache.drawFrame(x, y, 82, graphics);
        } else {
            ResourceCache.drawFrame(x, y, 83, graphics);
        }

        for(int partIndex = 0; partIndex < parts.length; ++partIndex) {
            ResourceCache.drawFrame(x + bumpOffsetsY[frame][partIndex], y, parts[partIndex], graphics);
        }

    }

    private static void drawObjects(Graphics graphics) {
        // Reverse order, so lower indices are drawn last and end up on top.
        for (int i = activeCount - 1; i >= 0; i--) {
            byte flag;
            // Skips flag 1 and the two indices held in guardIndex.
            if ((flag = alertMap[6][i]) != 1 && guardIndex[0] != i && guardIndex[1] != i) {
                // Row 1 is the column and row 0 the row.
                byte tileX = alertMap[1][i];
                byte tileY = alertMap[0][i];
                int screenX = tileX * 24 - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
                int screenY = tileY * 24 - cameraOffset[1] + (viewHeight >> 1);
                if (isOnScreen(screenX, screenY) && findSlot(tileX, tileY) < 0) {
                    drawCell(tileX, tileY, graphics);
                    drawObject(screenX, screenY, i, graphics, true);
                }
            }
        }

        // Leaves the clip as the full play area for later drawing.
        graphics.setClip(0, 0, ScreenBase.screenWidth, viewHeight);
    }

}
