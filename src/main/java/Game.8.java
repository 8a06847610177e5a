import javax.microedition.lcdui.Graphics;

public final class Game extends ScreenBase {


    public static byte mode = 0;
    private static int viewHeight = screenHeight - 0;
    private static boolean fullRedraw;
    private static boolean changed = false;
    private static int[] cameraOffset = new int[4];
    private static int[] scratch = new int[15];
    public static int activeSlot = 0;
    private static boolean cancelled = false;
    private static byte[] cellX = new byte[2];
    private static byte[] cellY = new byte[2];
    private static byte[] dirIndex = new byte[2];
    private static boolean[] activeFlags = new boolean[2];
    /**
     * Each row is a four-step cycle that returns to its first frame on every other step.
     */
    private static final short[][] arrowFrames = {
        {63, 64, 63, 65},
        {60, 61, 60, 62},
        {54, 55, 54, 56},
        {57, 58, 57, 59}
    };
    private static byte[] guardIndex = new byte[2];
    public static MenuItem currentPage = null;
    public static byte[][] tileMap = (byte[][])null;
    private static byte[][] gridAux;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte[] tileFlags;
    private static byte[] holeX;
    private static byte[] holeY;
    private static byte[] holeTile;
    private static int holeCount;

    /**
     * Each group of four is a half-cell offset for the target row, the target column, the source
     * row and the source column. This table uses the same corner at both ends.
     */
    private static final int[] dirOffsetsA = {
        0, 0,  0, 0,  1, 0,  1, 0,
        1, 1,  1, 1,  0, 1,  0, 1
    };
    /**
     * Used by the directional modes, where the source corner is always the opposite corner of the
     * target.
     */
    private static final int[] dirOffsetsB = {
        0, 0,  1, 1,  1, 0,  0, 1,
        1, 1,  0, 0,  0, 1,  1, 0
    };

    /**
     * Shared scratch space that accumulates ray gains for the mask being built. A mask is 2 *
     * radius - 1 cells wide, so it fits here only while the radius is at most 9.
     */
    private static short[][] weights = new short[17][17];
    private static boolean rebuilt = false;

    private static byte[][] pieces;
    private static byte[][][] pieceMasks;
    private static int dirtyTop;
    private static int dirtyLeft;
    private static int dirtyBottom;
    private static int dirtyRight;
    private static int pieceCount;

    private static final short[] spriteA;
    private static final short[] spriteB;
    private static final short[] spriteC;
    private static final short[] spriteD;

    private static boolean built;

    private static final short[] altA;
    private static final short[] altB;
    private static final short[] altIds;
    public static int linked;

    private static int markerCount;
    private static byte[] markerX;
    private static byte[] markerY;


    private static void drawOverlay(int x, int y, int index, Graphics g, boolean clipBelow) {

        byte type = pieces[5][index];
        // pieces[4] must be at least 1 wherever spriteA or spriteB is indexed.
        int dir = pieces[4][index] - 1;
        byte lnk = pieces[6][index];
        short clusterId = -1;
        short[] overlay = null;
        int overlayOffset = 0;
        if (type == 0) {
            switch (lnk) {
            case 0:
                clusterId = 70;
                break;
            case 2:
                clusterId = 71;
                break;
            case 3:
                clusterId = 72;
                break;
            case 4:
                clusterId = spriteB[dir];
            }
        } else {
            switch (lnk) {
            case 0:
                clusterId = spriteA[dir];
                break;
            case 2:
                clusterId = 71;
                overlay = (short[])spriteC;
                overlayOffset = 100;
                break;
            case 3:
                clusterId = 72;
                overlay = (short[])spriteD;
                overlayOffset = 100;
                break;
            case 4:
                clusterId = spriteB[dir];
            }
        }
        if (clusterId >= 0) {
            ResourceCache.drawFrame(x, y, clusterId, g);
            if (overlay != null) {
                drawSprite(x, y, overlay, overlayOffset, (int)(index * 100),
                           g, clipBelow);
            }
        }
    }

    /**
     * Reads one count byte followed by four bytes per piece and returns the offset just past them;
     * two pieces use nine bytes. Bit 7 of the third byte is the lit flag and its low four bits are
     * the kind. The fourth byte holds the radius in its low four bits and the mode in its top
     * three bits.
     */
    private static int readPieces(byte[] data, int offset) {
        pieceCount = (int)data[offset++];
        pieceMasks = new byte[pieceCount][][];
        pieces = new byte[9][pieceCount];
        for (int i = 0; i < pieceCount; ++i) {
            pieces[1][i] = data[offset++];
            pieces[0][i] = data[offset++];
            byte len = data[offset++];
            int packed = (int)len & 255;
            pieces[6][i] = (byte)(packed & 15);
            pieces[5][i] = (byte)(packed >> 7);
            packed = (int)data[offset++] & 255;
            byte radius = (byte)(packed & 15);
            pieces[2][i] = radius;
            pieces[3][i] = radius;
            pieces[4][i] = (byte)(packed >> 5);
            pieceMasks[i] = null;

            if (radius > 0) {
                // A radius of 0 leaves the mask null. Only buildPiece and propagateLink guard
                // against that.
                pieceMasks[i] = new byte[2 * radius - 1][2 * radius - 1];
            }

        }
        return offset;
    }

    /**
     * The first match wins, and -1 for lnk matches any kind.
     */
    private static byte findPiece(int x, int y, int lnk) {
        for (byte i = 0; i < pieceCount; ++i) {
            if ((lnk == -1 || lnk == pieces[6][i]) && pieces[1][i] == x &&
                pieces[0][i] == y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Links the first unguarded piece of kind 0, 3 or 4 at the cell into the active slot. Kind 3
     * is never switched on here, and only kinds 0 and 4 take the slot's direction. linked is set
     * but never cleared.
     */
    private static void linkPiece(int x, int y, byte excluded) {
        for (int i = 0; i < pieceCount; ++i) {
            if (guardIndex[1] != i && guardIndex[0] != i) {
                byte lnk = pieces[6][i];
                if (pieces[0][i] == (int)y && pieces[1][i] == (int)x &&
                    i != excluded &&
                    (lnk == 3 || lnk == 4 || lnk == 0)) {
                    guardIndex[activeSlot] = (byte)i;
                    linked = 1;
                    if (pieces[5][i] == 0 && lnk != 3) {
                        pieces[5][i] = 1;
                        pieces[7][i] = 1;
                        changed = true;
                    }
                    if (pieces[4][i] != dirIndex[activeSlot] &&
                        (lnk == 0 || lnk == 4)) {
                        pieces[4][i] = dirIndex[activeSlot];
                        pieces[7][i] = 1;
                        changed = true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Lights every kind-4 piece whose cell has a positive value in this piece's mask. A piece lit
     * this way passes light on only one more level, because reverse stops further recursion.
     */
    private static void propagateLink(int index, boolean reverse) {
        byte radius = pieces[2][index];
        byte px = pieces[1][index];
        byte py = pieces[0][index];
        int left = px - radius + 1;
        int top = py - radius + 1;
        int right = px + radius - 1;
        int bottom = py + radius - 1;

        for (int i = 0; i < pieceCount; ++i) {
            if (pieces[6][i] == 4 && i != index) {
                byte dx = pieces[1][i];
                byte dy = pieces[0][i];
                // With radius 0 the bounds are empty, so the test fails before the null mask is
                // read.
                if (dy >= top &&
                    dy <= bottom &&
                    dx >= left &&
                    dx <= right &&
                    pieceMasks[index][dy - top][dx - left] > 0) {
                    // Rebuilds the mask first when the piece was unlit both now and before,
                    // because its mask may be stale.
                    if (pieces[8][i] == 0 && pieces[5][i] == 0) {
                        buildPiece(i);
                    }
                    pieces[5][i] = 1;
                    if (!reverse) {
                        propagateLink(i, true);
                    }
                }
            }
        }

    }

    /**
     * With fullRedraw set, every piece that has a radius is rebuilt. Otherwise only pieces marked
     * in row 7, or whose square contains a marker, are rebuilt. Lighting is then propagated again
     * from scratch.
     */
    private static void rebuildPieces(){
        rebuilt = true;
        int i;
        if (fullRedraw) {
            for (i = 0; i < pieceCount; ++i) {
                if (pieces[2][i] > 0) {
                    buildPiece(i);
                }
            }
        } else {
            for (i = 0; i < pieceCount; ++i) {
                int cnt = 0;
                if (pieces[7][i] == 0) {
                    byte px = pieces[1][i];
                    byte py = pieces[0][i];
                    byte radius = pieces[2][i];
                    for (int j = 0; j < markerCount; ++j) {
                        byte mx = markerX[j];
                        byte my = markerY[j];
                        if (mx <= px + radius - 1 &&
                            mx >= px - radius + 1 &&
                            my <= py + radius - 1 &&
                            my >= py - radius + 1) {
                            cnt = 1;
                        }
                    }
                }
                if (cnt == 1 || pieces[7][i] == 1) {
                    buildPiece(i);
                }
            }
        }
        // The lit state of kind-4 pieces must be saved into row 8 and cleared before propagation,
        // or a piece could never go dark again.
        for (i = 0; i < pieceCount; ++i) {
            if (pieces[6][i] == 4) {
                pieces[8][i] = pieces[5][i];
                pieces[5][i] = 0;
            }
        }
        for (i = 0; i < pieceCount; ++i) {
            if (pieces[5][i] == 1) {
                propagateLink(i, false);
            }
        }
        // Kind-4 pieces that were lit but are no longer lit are marked so that their old area is
        // repainted.
        for (i = 0; i < pieceCount; ++i) {
            if (pieces[6][i] == 4 && pieces[8][i] == 1 && pieces[5][i] == 0){
                pieces[7][i] = 1;
            }
        }
        recomputeDirty();
        built = true;
        cancelled = true;
    }

    /**
     * Unions the squares of pieces marked in row 7, widens the result by one cell, zeroes gridAux
     * there, and re-adds the mask of every lit piece. It then writes the light levels into the
     * map. If nothing is touched, dirtyTop stays above dirtyBottom.
     */
    private static void recomputeDirty() {
        dirtyTop = 99;
        dirtyLeft = 99;
        dirtyBottom = 0;
        dirtyRight = 0;
        int right = 0;
        int bottom = 0;
        int left = mapWidth;
        int top = mapHeight;
        for (int pass = 0; pass < 2; ++pass) {
            for (int piece = 0; piece < pieceCount; ++piece) {
                if ((pass == 0 && pieces[7][piece] != 0) ||
                    (pass == 1 && pieces[5][piece] != 0)) {
                    byte radius = pieces[2][piece];
                    byte radius2;
                    // Uses the larger of the current radius and row 3, so the area of a piece that
                    // shrank is still cleared.
                    if (pass == 0 && (radius2 = pieces[3][piece]) > radius) {
                        radius = radius2;
                    }
                    int x0 = pieces[1][piece] - radius + 1;
                    int y0 = pieces[0][piece] - radius + 1;
                    // The end is exclusive. With x = 5 and radius 3 the span is 3 to 7, which is 2
                    // * radius - 1 cells.
                    int x1 = pieces[1][piece] + radius;
                    int y1 = pieces[0][piece] + radius;
                    int baseX = x0;
                    int baseY = y0;
                    if (pass == 0) {
                        if (x0 < 0) x0 = 0;
                        if (y0 < 0) y0 = 0;
                        if (x1 > mapWidth) x1 = mapWidth;
                        if (y1 > mapHeight) y1 = mapHeight;
                        if (x0 < left) left = x0;
                        if (y0 < top) top = y0;
                        if (x1 > right) right = x1;
                        if (y1 > bottom) bottom = y1;
                        pieces[7][piece] = 0;
                    } else {
                        // Only the part of each lit piece inside the cleared box is added, so
                        // light outside the box stays as it was.
                        if (x0 > right || x1 < left || y0 > bottom ||
                            y1 < top) {
                            continue;
                        }
                        if (x0 < left) x0 = left;
                        if (y0 < top) y0 = top;
                        if (x1 > right) x1 = right;
                        if (y1 > bottom) y1 = bottom;
                        byte[][] mask = pieceMasks[piece];
                        for (int cy = y0; cy < y1; ++cy) {
                            for (int cx = x0; cx < x1; ++cx) {
                                gridAux[cy][cx] += mask[cy - baseY][cx - baseX];
                            }
                        }
                    }
                }
            }
            // The extra border means cells next to a changed square are recomputed as well.
            if (pass == 0) {
                if (left > 0) {
                    --left;
                }
                if (top > 0) {
                    --top;
                }
                if (right < mapWidth - 1) {
                    ++right;
                }
                if (bottom < mapHeight - 1) {
                    ++bottom;
                }
                for (int y = top; y < bottom; ++y) {
                    for (int x = left; x < right; ++x) {
                        gridAux[y][x] = 0;
                    }
                }
            }
        }
        for (int y = top; y < bottom; ++y) {
            for (int x = left; x < right; ++x) {
                byte aux;
                if ((aux = gridAux[y][x]) > 7) {
                    aux = 7;
                    gridAux[y][x] = aux;
                }
                int tile;
                // Ids 8 and above are objects indexed into tileFlags as id - 8. Ids below 8 store
                // the light level directly and are rewritten only when the level changes.
                if ((tile = (int)tileMap[y][x] & 255) > 7) {
                    if ((tileFlags[tile - 8] & 16) != 0) {
                        int cnt = -1;
                        for (int i = 0; i < altIds.length; ++i) {
                            if (altIds[i] == tile) {
                                // altIds holds two ids per entry, so i >> 1 is the entry. Unlit
                                // cells take altA and lit cells take altB.
                                cnt = (int)(i >> 1);
                            }
                        }
                        if (cnt >= 0) {
                            if (gridAux[y][x] == 0) {
                                tileMap[y][x] = (byte)altA[(int)cnt];
                            } else {
                                tileMap[y][x] = (byte)altB[(int)cnt];
                            }
                        }
                    }
                    if (y < dirtyTop) {
                        dirtyTop = y;
                    } else if (y > dirtyBottom) {
                        dirtyBottom = y;
                    }
                    if (x < dirtyLeft) {
                        dirtyLeft = x;
                    } else if (x > dirtyRight) {
                        dirtyRight = x;
                    }
                } else if ((int)aux != tile) {
                    tileMap[y][x] = aux;
                    if (y < dirtyTop) {
                        dirtyTop = y;
                    } else if (y > dirtyBottom) {
                        dirtyBottom = y;
                    }
                    if (x < dirtyLeft) {
                        dirtyLeft = x;
                    } else if (x > dirtyRight) {
                        dirtyRight = x;
                    }
                }
            }
        }
        // Markers always widen the dirty rectangle, even when no tile changed.
        for (int i = 0; i < markerCount; ++i) {
            byte my = markerY[i];
            byte mx = markerX[i];
            if (my < dirtyTop) {
                dirtyTop = my;
            }
            if (my > dirtyBottom) {
                dirtyBottom = my;
            }
            if (mx < dirtyLeft) {
                dirtyLeft = mx;
            }
            if (mx > dirtyRight) {
                dirtyRight = mx;
            }
        }
    }

    /**
     * Walks from (x2, y2) toward (x1, y1) for max(dx, dy) steps, so the far end is never tested.
     * Points more than radius away on either axis fail at once.
     */
    private static boolean lineClear(int x1, int y1, int x2, int y2, int radius) {

        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }

        if (dx > radius || dy > radius) {
            return false;
        }
        int stepX = 0;
        int stepY = 0;
        if (x1 > x2) {
            stepX = 1;
        } else if (x1 < x2) {
            stepX = -1;
        }
        if (y1 > y2) {
            stepY = 1;
        } else if (y1 < y2) {
            stepY = -1;
        }
        int steps = dy;
        if (dx > dy) {
            steps = dx;
        }
        for (int i = 0; i < steps; ++i) {
            int px;
            int py;
            if (dx > dy) {
                px = x2 + i * stepX;
                // The minor axis uses 6 fractional bits. With dx = 4 and dy = 1 the slope is 16,
                // and the offsets for i = 0 to 3 are all 0.
                py = y2 + stepY * (i * ((dy << 6) / dx) >> 6);
            } else if (dx < dy) {
                px = x2 + stepX * (i * ((dx << 6) / dy) >> 6);
                py = y2 + i * stepY;
            } else {
                px = x2 + i * stepX;
                py = y2 + i * stepY;
            }
            for (int kind = 0; kind < 2; ++kind) {
                int tile;
                if (kind == 0) {
                    // Map ids below 8 give negative indexes and never block.
                    tile = getTileId(px, py) - 8;
                } else {
                    if ((tile = findSlot(px, py)) < 0) {
                        continue;
                    }
                    tile = holeTile[tile] & 255;
                }
                if (tile < 0) {
                    continue;
                } else if ((tileFlags[tile] & 1) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds the mask of one piece by casting four rays per border cell from the centre, in
     * half-cell units. Afterwards each mask cell holds an averaged strength from 0 to 7. Setting
     * row 7 marks the piece so that recomputeDirty repaints its area.
     */
    private static void buildPiece(int index){
        byte x = pieces[1][index];
        byte y = pieces[0][index];
        byte radius = pieces[2][index];
        byte mode = pieces[4][index];
        byte lnk = pieces[6][index];
        if (radius <= 0) {
            return;
        }
        pieces[7][index] = 1;
        int left = x - radius + 1;
        int right = x + radius - 1;
        int top = y - radius + 1;
        int bottom = y + radius - 1;

        int[] offsets = dirOffsetsA;

        if (mode != 0) {
            offsets = dirOffsetsB;
        }
        int x2 = x << 1;
        int y2 = y << 1;
        int r2 = radius << 1;
        int i;
        int j;
        byte[][] mask = pieceMasks[index];
        for (i = 0; i < mask.length; ++i) {
            for (j = 0; j < mask[0].length; ++j) {
                mask[i][j] = 0;
            }
        }
        for (i = left; i <= right; ++i) {
            // Top
            for (j = 0; j < 16; j += 4) {
                accumulateRay((top << 1) + offsets[j + 0],
                              (i    << 1) + offsets[j + 1],
                              y2          + offsets[j + 2],
                              x2          + offsets[j + 3],
                              mode, r2, (int)lnk, mask);
            }
            // Bottom
            for (j = 0; j < 16; j += 4) {
                accumulateRay((bottom << 1) + offsets[j + 0],
                              (i      << 1) + offsets[j + 1],
                              y2            + offsets[j + 2],
                              x2            + offsets[j + 3],
                              mode, r2, (int)lnk, mask);
            }

        }

        for (i = top + 1; i < bottom; ++i) {
            // Left
            for (j = 0; j < 16; j += 4) {
                accumulateRay((i    << 1) + offsets[j + 0],
                              (left << 1) + offsets[j + 1],
                              y2          + offsets[j + 2],
                              x2          + offsets[j + 3],
                              mode, r2, (int)lnk, mask);
            }
            // Right
            for (j = 0; j < 16; j += 4) {
                accumulateRay((i     << 1) + offsets[j + 0],
                              (right << 1) + offsets[j + 1],
                              y2           + offsets[j + 2],
                              x2           + offsets[j + 3],
                              mode, r2, (int)lnk, mask);
            }
        }

        // Each cell's weight is divided by its hit count, and any count below 3 is raised to 3, so
        // sparsely reached cells come out dim. For example, a weight of 14 from two rays becomes
        // 14 / 3 = 4, not 7. Every cell that gains weight also gains a hit, so clearing the
        // weights only where the mask is nonzero leaves the whole table at zero for the next
        // piece.
        for (i = 0; i < mask.length; ++i) {
            for (j = 0; j < mask[0].length; ++j) {
                if (mask[i][j] != 0) {
                    int weight;
                    if ((weight = (int)mask[i][j] & 255) < 3) {
                        weight = 3;
                    }
                    mask[i][j] = (byte)((int)weights[i][j] / weight);
                    weights[i][j] = 0;
                }
            }
        }
        // The mask centre is radius - 1; with radius 3 the mask is 5x5 and the centre is 2. In
        // mode 0 the centre gets the full strength 2 * radius. Any other mode blanks the two
        // diagonal cells behind its facing, and mode 2 and any unlisted value share the last
        // branch.
        int center = (int)(r2 >> 1) - 1;
        if (mode == 0) {
            mask[center][center] = (byte)r2;
        } else if (mode == 1) {
            mask[center - 1][center + 1] = 0;
            mask[center + 1][center + 1] = 0;
        } else if (mode == 3) {
            mask[center - 1][center - 1] = 0;
            mask[center + 1][center - 1] = 0;
        } else if (mode == 4) {
            mask[center - 1][center - 1] = 0;
            mask[center - 1][center + 1] = 0;
        } else {
            mask[center + 1][center - 1] = 0;
            mask[center + 1][center + 1] = 0;
        }
    }

    /**
     * The parameter names do not match their use: buildPiece passes the row in ax and bx and the
     * column in ay and by, all in half-cells, with a as the target and b as the source. Every mask
     * and map index below follows that row-then-column order.
     */
    private static void accumulateRay(int ax, int ay, int bx, int by, int mode,
                                      int power, int lnk, byte[][] mask) {
        int absDy, absDx;
        if ((absDy = ay - by) < 0) {
            absDy = -absDy;
        }
        if ((absDx = ax - bx) < 0) {
            absDx = -absDx;
        }
        int angleCheck = 0;

        // Kinds 0 and 4 narrow directional rays to a cone in which the sideways movement is at
        // most half the forward movement. Other kinds keep only the half-plane test.
        if (lnk == 0 || lnk == 4) {
            angleCheck = 2;
        }

        int signY = 0;
        int signX = 0;

        if (ay - by > 0) {
            signY = 1;
        } else if (ay - by < 0) {
            signY = -1;
        }
        if (ax - bx > 0) {
            signX = 1;
        } else if (ax - bx < 0) {
            signX = -1;
        }
        int step = 0;
        if (mode != 0) {
            if (mode == 1) {
                if (signY == -1 || angleCheck * absDx > absDy) {
                    return;
                }
            } else if (mode == 2) {
                if (signX == -1 || angleCheck * absDy > absDx) {
                    return;
                }
            } else if (mode == 3) {
                if (signY == 1 || angleCheck * absDx > absDy) {
                    return;
                }
            }else if (signX == 1 || angleCheck * absDy > absDx) {
                return;
            }
            // Directional rays skip their first two half-steps, so they never light the source
            // cell itself.
            step = 2;
        }
        int steps = absDx;
        if (absDy > absDx) {
            steps = absDy;
        }

        // Positions use 8 fractional bits. The major axis moves by a whole 256 per step, and the
        // minor axis moves by its share of that.
        int stepSY = signY << 8;
        int stepSX = signX << 8;

        if (absDy > absDx) {
            stepSX = (int)((absDx << 8) / absDy * signX);
        } else if (absDy < absDx) {
            stepSY = (int)((absDy << 8) / absDx * signY);
        }
        int fixY = (by << 8) + step * stepSY;
        int fixX = (bx << 8) + step * stepSX;
        int penalty = 0;
        while (step < steps) {
            int py = fixY >> 8;
            int px = fixX >> 8;
            int ddy;
            // Distances to centre
            if ((ddy = py - by) < 0) {
                ddy = -ddy;
            }
            int ddx;
            if ((ddx = px - bx) < 0) {
                ddx = -ddx;
            }
            int dist;
            if (absDy > absDx) {
                // Approximates the distance as the major delta plus 0.4 of the minor delta. For
                // example, deltas 10 and 5 give 12.
                dist = ddy + ddx * 40 / 100; // Approximate hypotenuse
            } else {
                dist = ddx + ddy * 40 / 100; // Approximate hypotenuse
            }
            int remain;
            if ((remain = power - dist) <= 0) {
                return;
            }
            // A tile with flag 4 sets the penalty to 3, and the penalty halves on each step, so
            // the next steps lose 3, then 1, then nothing.
            int gain = remain - penalty;
            penalty >>= 1;
            if (gain > 0) {
                int halfY = py >> 1;
                int halfX = px >> 1;
                for (int kind = 0; kind < 2; ++kind) {
                    int tile;
                    if (kind == 0) {
                        // A ray that leaves the map ends there. The column is checked against
                        // mapWidth and the row against mapHeight.
                        if (halfY < 0 || halfX < 0 || halfY >= mapWidth || halfX >= mapHeight) {
                            return;
                        }
                        tile = (int)(tileMap[halfX][halfY] & 255) - 8;
                    } else {

                        // holes
                        int hole;
                        for (hole = 0; hole < holeCount &&
                                     (holeX[hole] != halfY ||
                                      holeY[hole] != halfX); ++hole);
                        if (hole == holeCount) {
                            continue;
                        }
                        tile = holeTile[hole] & 255;
                    }
                    if (tile < 0) {
                        continue;
                    }

                    // A tile with flag 2 stops the ray. It and every remaining cell along the ray
                    // still count as hits without any weight, which darkens their averages.
                    if ((tileFlags[tile] & 2) != 0) {
                        int hit = (int)(power >> 1) - 1;
                        int offsetY = -(by >> 1) + hit;
                        int offsetX = -(bx >> 1) + hit;
                        ++mask[(int)(halfX + offsetX)][(int)(halfY + offsetY)];
                        while (step < steps) {
                            int mx = (int)(fixX >> 9);
                            int my = (int)(fixY >> 9);
                            ++mask[mx + offsetX][my + offsetY];
                            ++step;
                            fixY += stepSY;
                            fixX += stepSX;
                        }
                        return;
                    } else if ((tileFlags[tile] & 4) != 0) {
                        penalty = 3;
                    }
                }

                // Converts a map cell to a mask index as cell - sourceCell + radius - 1. With
                // radius 3 and the source at column 5, column 3 becomes index 0.
                int cx = (int)halfY - (int)(by >> 1) + (int)(power >> 1) - 1;
                int cy = (int)halfX - (int)(bx >> 1) + (int)(power >> 1) - 1;
                // One ray adds at most 7 to a cell, which keeps the average in the 0 to 7 light
                // range.
                if (gain > 7) {
                    gain = 7;
                }
                weights[(int)cy][cx] += gain;
                ++mask[cy][cx];
            }
            ++step;
            fixY += stepSY;
            fixX += stepSX;
        }
    }

    /**
     * When the cell below holds an object, the clip ends at that row's screen top minus the value
     * ResourceCache returns for it, and never extends past viewHeight.
     */
    private static void setClipAbove(byte x, byte y, Graphics g) {

        if (getTileId(x, y + 1) >= 8) {
            int frameValue = ResourceCache.getFrameValue((int)
                                               getTileId(x, y + 1) - 8, 5);
            int clipY;
            // Rows are 24 pixels apart and the camera is centred. With y = 3, camera 100, view
            // height 200 and a value of 30, the clip height is 96 - 100 + 100 - 30 = 66.
            if ((clipY = (int)((y + 1) * 24 - cameraOffset[1] +
                             (int)(viewHeight >> 1) - frameValue)) >
                viewHeight) {
                g.setClip(0, 0, screenWidth, viewHeight);
            } else {
                g.setClip(0, 0, screenWidth, clipY);
            }
        } else {
            g.setClip(0, 0, screenWidth, viewHeight);
        }
    }
}
