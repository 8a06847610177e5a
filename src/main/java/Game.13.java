import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends ScreenBase {
    public static byte mode = 0;
    public static int keyState = 0;
    private static boolean ready;
    private static boolean done = false;
    private static int[] slots = new int[4];
    private static int[] cells = new int[15];
    private static byte[] playerStates = new byte[2];
    private static int[] playerValues = new int[2];
    private static boolean[] playerReady = new boolean[2];
    private static int[] playerPosX = new int[2];
    private static int[] playerPosY = new int[2];
    private static int[] playerTimers = new int[2];
    private static int[] playerCounters = new int[2];
    private static final int[] shortDelays = {1600, 800, 800};
    private static final int[] mediumDelays = {4000, 2000, 2000};
    private static final int[] longDelays = {6000, 3000, 3000};
    private static int[] playerSelections = {-1, -1};
    private static int[] spriteIds = {302, 303, 304, 305};
    private static int elapsedTime;
    public static int[] playerScores = new int[2];
    public static MenuItem[] menuItems = new MenuItem[Game.itemIds.length];
    private static int hitX;
    private static int hitY;
    public static Image background;
    public static Graphics screenGraphics;
    private static boolean[] highlighted;
    private static final short[] iconIds;
    private static int fieldTop;
    private static int fieldBottom;
    private static int fieldHeight;
    private static int score;
    private static int hiScore;
    private static int leftPaddleY;
    private static int rightPaddleY;
    // Ball state in 8.8 fixed point.
    private static int[] ballX;
    private static int[] ballY;
    private static int[] ballVelX;
    private static int[] ballVelY;
    private static short[] ballBounces;
    private static boolean[] ballActive;
    private static boolean resetPending;
    private static boolean running;
    private static boolean gameOver;
    private static boolean paused;
    private static int aiOffset;
    private static short[] particleX;
    private static short[] particleY;
    private static short[] particleVelX;
    private static short[] particleVelY;
    private static short[] particleLife;
    private static byte[] particleType;
    private static int particleCount;
    private static boolean revolution;
    private static int playTime;
    private static int paddleSize;
    private static final byte[] logoVertices;
    private static final byte[] logoTriangles;
    private static int bufferWidth;
    private static int bufferHeight;
    // Row spans: the first half holds each row's min x, the second half its max x.
    private static int[] spans;
    private static int offsetX;
    private static int offsetY;

    private static void drawPolygons(int x, int y, byte[][] polygons, byte[][] polys, Graphics g) {
        Font font = g.getFont();
        font.getHeight();
        for (int i = 0; i < polys.length; ++i) {
            byte[] currentPoly = polys[i];
            byte index = currentPoly[0];
            // Positions and sizes are scaled by 190/256, so 100 becomes 74.
            int xpos = x + (190 * currentPoly[1] >> 8);
            int ypos = y + (190 * currentPoly[2] >> 8);
            int xwidth = 190 * polygons[index][0] >> 8;
            int yheight = 190 * polygons[index][1] >> 8;
            // Highlighted entries blink on an 1100 ms cycle and are drawn like plain entries for
            // the first 400. Entries whose third value is zero are skipped unless lit; the others
            // get a white outline. A negative icon id means no icon.
            if (!highlighted[i]) {
                if (polygons[index][2] == 0) {
                    continue;
                }

                g.setColor(2236962);
            } else if (elapsedTime % 1100 < 400) {
                if (polygons[index][2] == 0) {
                    continue;
                }

                g.setColor(2236962);
            } else {
                g.setColor(16770048);
            }

            g.fillRect(xpos, ypos, xwidth, yheight);
            if (polygons[index][2] != 0) {
                g.setColor(16777215);
                g.drawRect(xpos, ypos, xwidth, yheight);
            }

            if (iconIds[i] >= 0) {
                drawSprite(xpos + (xwidth >> 1), ypos + (yheight >> 1), iconIds[i], g);
            }
        }

    }

    private static void updateFrame(int frameTime) {
        // The reset runs before the running check, so a reset requested while stopped still lays
        // out a fresh board. It centres both paddles in 8.8, launches one ball from screen centre
        // at paddle height and frees all particle slots (-1).
        if (resetPending) {
            resetPending = false;
            leftPaddleY = (fieldBottom - fieldTop >> 1) + fieldTop << 8;
            rightPaddleY = (fieldBottom - fieldTop >> 1) + fieldTop << 8;
            paddleSize = 25;

            for (int i = 0; i < 10; ++i) {
                ballActive[i] = false;
            }

            ballActive[0] = true;
            ballY[0] = leftPaddleY;
            ballX[0] = screenWidth >> 1 << 8;
            ballBounces[0] = 0;
            randomVelocity(0);
            score = 0;
            playTime = 0;
            particleCount = 0;

            for (int i = 0; i < 128; ++i) {
                particleLife[i] = -1;
            }
        }

        if (!running) {
            return;
        }

        if (paused) {
            return;
        }

        playTime += frameTime;
        // The step grows by one per 32768 of play time, so the game speeds up: after 70000 it is 2
        // larger. Play time beyond 140000 no longer shrinks the paddles. Paddle size is 25 at the
        // start, 19 at 70000 and 12 from 140000 on.
        int step = frameTime + (playTime >> 15);
        int clampedTime = playTime;
        if (clampedTime > 140000) {
            clampedTime = 140000;
        }

        // Paddles shrink as the game goes on.
        paddleSize = 25 - 13 * clampedTime / 140000;
        movePaddleX(step);
        movePaddleY(step);
        moveBalls(step);
        spawnWaves(step);
        updateParticles(step);
        scoreBalls();
        if (score > hiScore) {
            hiScore = score;
        }
    }

    private static void spawnBall(int index) {
        // The unsigned shift keeps the value non-negative so the remainders stay in range. x lands
        // in 40..screenWidth-41 and y in fieldTop..fieldBottom-1. Zero velocity leaves the ball
        // idle until scoreBalls launches it.
        int x = nextRandom() >>> 1;
        x = x % (screenWidth - 80) + 40;
        int y = nextRandom() >>> 1;
        y = y % (fieldBottom - fieldTop) + fieldTop;
        ballActive[index] = true;
        ballX[index] = x << 8;
        ballY[index] = y << 8;
        ballVelX[index] = 0;
        ballVelY[index] = 0;
        ballBounces[index] = 0;
    }

    private static void spawnWaves(int frameTime) {
        // Counts the 1200 ms boundaries elapsedTime crossed during this step. For example,
        // elapsedTime 2500 with a step of 200 gives 2 - 1 = 1. Each crossing has a 21-in-101
        // chance to spawn a ball, while revolution mode spawns one every frame. Spawning stops
        // once all 10 slots are busy.
        int count = elapsedTime / 1200 - (elapsedTime - frameTime) / 1200;
        if (revolution) {
            count = 1;
        }

        for (int wave = 0; wave < count; ++wave) {
            if (revolution || (nextRandom() >>> 1) % 101 <= 20) {
                int free = -1;

                for (int i = 0; i < 10; ++i) {
                    if (!ballActive[i]) {
                        free = i;
                        break;
                    }
                }

                if (free == -1) {
                    break;
                }

                spawnBall(free);
            }
        }

    }

    /**
     * Each component is a remainder of 14, so |velX| ends in 8..13 and |velY| in 0..13, before
     * scaling to 8.8. At velX 8 (2048) and a step of 50, a ball moves 400/256, about 1.6 px.
     */
    private static void randomVelocity(int index) {
        int velX = 0;
        int velY = 0;

        // Reroll until the horizontal speed is large enough.
        while (Math.abs(velX) < 8) {
            velX = nextRandom() % 14;
            velY = nextRandom() % 14;
        }

        ballVelX[index] = velX << 8;
        ballVelY[index] = velY << 8;
    }

    /**
     * Balls moving right past the screen edge score 10, or 30 when their bounce count is exactly
     * 384.
     */
    private static void scoreBalls() {
        int lost = 0;
        int i;
        for (i = 0; i < 10; ++i) {
            if (ballActive[i]) {
                if (ballVelX[i] != 0 || ballVelY[i] != 0) {
                    if (ballX[i] > screenWidth << 8) {
                        ballActive[i] = false;

                        if (ballBounces[i] == 384) {
                            score += 30;
                        } else {
                            score += 10;
                        }
                    }
                }
            }
        }

        // Balls more than 8 px (-2048) past the left edge and still moving left are lost. Losing
        // one costs points only in revolution mode.
        for (i = 0; i < 10; ++i) {
            if (ballActive[i]) {
                if (ballX[i] < -2048 && ballVelX[i] < 0) {
                    ballActive[i] = false;
                    lost = 1;
                    if (revolution) {
                        if (ballBounces[i] == 384) {
                            score -= 30;
                        } else {
                            score -= 10;
                        }
                    }
                }
            }
        }

        // idle counts every slot with zero velocity, active or not, while moving counts only
        // active slots that move. A lost ball with nothing left moving ends the game. If nothing
        // moves and no slot is idle, a new set of balls is spawned. Either way every slot then
        // gets a random velocity, which launches the idle balls.
        int moving = 0;
        int idle = 0;

        for (int j = 0; j < 10; ++j) {
            if (ballVelX[j] == 0 && ballVelY[j] == 0) {
                ++idle;
            } else if (ballActive[j]) {
                ++moving;
            }
        }

        if (lost == 1 && moving == 0) {
            running = false;
            gameOver = true;
        } else if (moving == 0) {
            if (idle == 0) {
                int ballCount = 7;
                if (revolution) {
                    ballCount = 14;
                }

                for (int j = 0; j < ballCount; ++j) {
                    spawnBall(j);
                }
            }

            for (int j = 0; j < 10; ++j) {
                randomVelocity(j);
            }
        }
    }

    private static void movePaddleX(int frameTime) {
        int direction = 0;
        if ((keyState & 1) != 0) {
            direction = -1;
        } else if ((keyState & 2) != 0) {
            direction = 1;
        }
        if (revolution) {
            frameTime += frameTime >> 1;
        }
        // Keys 1 and 2 move the left paddle up and down at 15 per time unit in 8.8, 1.5 times
        // faster in revolution mode. The clamp lets the paddle end reach 2 px past each field
        // edge.
        leftPaddleY += direction * frameTime * 15;
        if (leftPaddleY < fieldTop + (paddleSize >> 1) - 2 << 8) {
            leftPaddleY = fieldTop + (paddleSize >> 1) - 2 << 8;
        } else if (leftPaddleY > fieldBottom - (paddleSize >> 1) + 2 << 8) {
            leftPaddleY = fieldBottom - (paddleSize >> 1) + 2 << 8;
        }
    }

    private static void movePaddleY(int frameTime) {
        // The AI aims target, its paddle centre shifted by aiOffset, at the nearest ball moving
        // right (velX zero counts too). If there is none, it aims at the nearest ball moving left.
        // Distances are squared pixel distances from the paddle face at screenWidth - 4.
        int target = rightPaddleY + (aiOffset << 8);
        int nearestIncoming = -1;
        int nearestOutgoing = -1;

        int dy;
        for (int i = 0; i < 10; ++i) {
            if (ballActive[i] && (ballVelX[i] != 0 || ballVelY[i] != 0)) {
                int incomingDist = 1000000;
                int outgoingDist = 1000000;
                int dx;
                if (nearestIncoming >= 0) {
                    dx = screenWidth - 4 - (ballX[nearestIncoming] >> 8);
                    dy = target - ballY[nearestIncoming] >> 8;
                    incomingDist = dx * dx + dy * dy;
                }

                if (nearestOutgoing >= 0) {
                    dx = screenWidth - 4 - (ballX[nearestOutgoing] >> 8);
                    dy = target - ballY[nearestOutgoing] >> 8;
                    outgoingDist = dx * dx + dy * dy;
                }

                dx = screenWidth - 4 - (ballX[i] >> 8);
                dy = target - ballY[i] >> 8;
                int dist = dx * dx + dy * dy;
                if (ballVelX[i] < 0) {
                    if (outgoingDist > dist) {
                        nearestOutgoing = i;
                    }
                } else if (incomingDist > dist) {
                    nearestIncoming = i;
                }
            }
        }

        if (nearestIncoming < 0 && nearestOutgoing >= 0) {
            nearestIncoming = nearestOutgoing;
        }

        if (nearestIncoming < 0) {
            return;
        }

        int direction = 0;
        if (target < ballY[nearestIncoming]) {
            direction = 1;
        }

        if (target > ballY[nearestIncoming]) {
            direction = -1;
        }

        // The paddle moves at 17 per time unit. If that carries the aim point past the ball, it
        // stops on the ball's y instead of overshooting. It is then clamped like the left paddle.
        rightPaddleY += direction * frameTime * 17;
        int paddle = rightPaddleY + (aiOffset << 8);
        if (direction == 1 && ballY[nearestIncoming] < paddle || direction == -1 && ballY[nearestIncoming] > paddle) {
            paddle = ballY[nearestIncoming];
        }

        rightPaddleY = paddle - (aiOffset << 8);
        if (rightPaddleY < fieldTop + (paddleSize >> 1) - 2 << 8) {
            rightPaddleY = fieldTop + (paddleSize >> 1) - 2 << 8;
        } else if (rightPaddleY > fieldBottom - (paddleSize >> 1) + 2 << 8) {
            rightPaddleY = fieldBottom - (paddleSize >> 1) + 2 << 8;
        }

    }

    private static void moveBalls(int frameTime) {
        for (int ball = 0; ball < 10; ++ball) {
            if (ballActive[ball]) {
                int x = ballX[ball];
                int y = ballY[ball];
                int velX = ballVelX[ball];
                int velY = ballVelY[ball];
                int nextX = x + (velX * frameTime >> 8);
                int nextY = y + (velY * frameTime >> 8);
                // Each pass resolves one wall, paddle or ball contact and loops to test the
                // reflected path again. The cap keeps a ball caught in repeated contacts from
                // looping forever within one frame.
                boolean bounced = true;
                int bounces = 0;
                // Resolve at most 8 bounces per frame.
                while (bounced && bounces < 8) {
                    bounced = false;
                    if (velY < 0 && nextY <= fieldTop << 8) {
                        if (computeIntersection(0, fieldTop << 8, screenWidth << 8, fieldTop << 8, x, y, nextX, nextY)) {
                            x = hitX;
                            y = hitY + 1;
                            // Mirrors the overshoot about the contact point, so the rest of this
                            // step's travel continues after the bounce. The one-unit nudge (1/256
                            // px) off the wall keeps the next pass from hitting it again. If no
                            // intersection is found, only the velocity flips.
                            nextY = y - (nextY - y);
                        }

                        velY *= -1;
                        bounced = true;
                    }

                    if (!bounced && velY > 0 && nextY >= fieldBottom << 8) {
                        if (computeIntersection(0, fieldBottom << 8, screenWidth << 8, fieldBottom << 8, x, y, nextX, nextY)) {
                            x = hitX;
                            y = hitY - 1;
                            nextY = y - (nextY - y);
                        }

                        velY *= -1;
                        bounced = true;
                    }

                    // The left paddle's hit segment lies at x = 4 px (1024) and runs from 2 px
                    // above the paddle's top end to 3 px below its bottom end (512 and 768 in
                    // 8.8). An off-centre hit adds its offset from the paddle centre to velY, and
                    // every return adds 384 (1.5) to the horizontal speed.
                    if (!bounced && velX < 0 && nextX <= 1024
                            && computeIntersection(1024, leftPaddleY - (paddleSize >> 1 << 8) - 512, 1024, leftPaddleY + (paddleSize >> 1 << 8) + 768, x, y, nextX, nextY)) {
                        x = hitX + 1;
                        y = hitY;
                        nextX = x - (nextX - x);
                        int reversed = velX * -1;
                        bounced = true;
                        velY += y - leftPaddleY;
                        velX = reversed + 384;
                        ++score;
                    }

                    // Same test for the right paddle at screenWidth - 4. After each return the AI
                    // picks a new aiOffset so it aims with a different part of the paddle. With
                    // paddleSize between 12 and 25 the divisor stays between 4 and 10, never zero.
                    if (!bounced && velX > 0 && nextX >= screenWidth - 4 << 8
                            && computeIntersection(screenWidth - 4 << 8, rightPaddleY - (paddleSize >> 1 << 8) - 512, screenWidth - 4 << 8, rightPaddleY + (paddleSize >> 1 << 8) + 768, x, y, nextX, nextY)) {
                        x = hitX - 1;
                        y = hitY;
                        nextX = x - (nextX - x);
                        int reversed = velX * -1;
                        bounced = true;
                        velY += y - rightPaddleY;
                        velX = reversed - 384;
                        aiOffset = nextRandom() % ((paddleSize >> 1) - 2);
                    }

                    if (!bounced) {
                        // Two balls closer than 4 px (squared distance under 16) both get fresh
                        // random velocities. Only this ball's path is recomputed here; the other
                        // keeps its position.
                        for (int other = 0; other < 10; ++other) {
                            if (ballActive[other] && other != ball) {
                                int otherX = ballX[other] >> 8;
                                int otherY = ballY[other] >> 8;
                                int ownX = x >> 8;
                                int ownY = y >> 8;
                                int dx = otherX - ownX;
                                int dy = otherY - ownY;
                                if (dx * dx + dy * dy < 16) {
                                    randomVelocity(other);
                                    randomVelocity(ball);
                                    velX = ballVelX[ball];
                                    velY = ballVelY[ball];
                                    nextX = x + (velX * frameTime >> 8);
                                    nextY = y + (velY * frameTime >> 8);
                                    bounced = true;
                                }
                            }
                        }
                    }

                    if (bounced) {
                        ++ballBounces[ball];
                        ++bounces;
                    }
                }

                // The trail particle starts at the position before this frame's move, at half the
                // ball's velocity, with a life of 801 to 1000.
                if (bounces > 0) {
                    spawnParticle((short) ballX[ball], (short) ballY[ball], (short) (ballVelX[ball] >> 1), (short) (ballVelY[ball] >> 1), (short) (1000 - (nextRandom() >>> 1) % 200), (byte) 0);
                }

                // Balls with more than 512 bounces burst into 32 particles, but only when at least
                // 32 of the 128 particle slots are free, so the whole burst fits.
                if (ballBounces[ball] > 512 && 128 - particleCount >= 32) {
                    ballActive[ball] = false;

                    for (int i = 0; i < 32; ++i) {
                        spawnParticle((short) ballX[ball], (short) ballY[ball], (short) (nextRandom() % 16 << 8), (short) (nextRandom() % 16 << 8), (short) (1000 - (nextRandom() >>> 1) % 200), (byte) 1);
                    }
                }

                ballX[ball] = nextX;
                ballY[ball] = nextY;
                ballVelX[ball] = velX;
                ballVelY[ball] = velY;
            }
        }

    }

    private static void drawField(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        }

        drawParticles(g);
        g.setColor(16777215);
        g.fillRect(0, (leftPaddleY >> 8) - (paddleSize >> 1), 4, paddleSize);
        g.fillRect(screenWidth - 4, (rightPaddleY >> 8) - (paddleSize >> 1), 4, paddleSize);

        for (int ball = 0; ball < 10; ++ball) {
            if (ballActive[ball]) {
                // Balls at 384 bounces or more are drawn orange.
                if (ballBounces[ball] >= 384) {
                    g.setColor(16753920);
                } else {
                    g.setColor(16777215);
                }

                g.fillRect((ballX[ball] >> 8) - 1,
                        (ballY[ball] >> 8) - 1, 3, 3);
            }
        }
        g.setColor(16753920);
        String scoreText = "SC=" + score + " HI=" + hiScore;
        Font font = g.getFont();

        g.drawString(scoreText,
                (screenWidth >> 1)
                        - (font.stringWidth(scoreText) >> 1),
                fieldBottom + 8 + 1, 0);

        String title = "EMPEROR BONG";
        g.drawString(title,
                (screenWidth >> 1)
                        - (font.stringWidth(title) >> 1),
                1, 0);

        if (revolution) {
            String modeText = "REVOLUTION";
            g.drawString(modeText,
                    (screenWidth >> 1)
                            - (font.stringWidth(modeText) >> 1),
                    fieldBottom + 8 + 2 + font.getHeight(), 0);
        }

        if (gameOver) {
            drawCenteredText(16753920, screenWidth >> 1, fieldHeight >> 1, "GAME OVER", g);
        }

        if (paused) {
            drawCenteredText(16753920, screenWidth >> 1, fieldHeight >> 1, "PAUSED", g);
        }

    }

    private static void renderStatic() {
        Graphics g = screenGraphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        // 8 px bars border the field above fieldTop and below fieldBottom. The frames and text sit
        // below the lower bar.
        g.fillRect(0, fieldTop - 8, screenWidth, 8);
        g.fillRect(0, fieldBottom, screenWidth, 8);
        int leftDx = ResourceCache.getFrameValue(57, 4);
        int leftDy = ResourceCache.getFrameValue(57, 5);
        ResourceCache.drawFrame(1 + leftDx, fieldBottom + 8 + leftDy + 1, 57, g);

        int rightDx = ResourceCache.getFrameValue(155, 4);
        int rightDy = ResourceCache.getFrameValue(155, 5);
        int rightWidth = ResourceCache.getFrameValue(155, 2);
        ResourceCache.drawFrame(screenWidth - rightWidth - 1 + rightDx, fieldBottom + 8 + rightDy + 1, 155, g);

        g.setColor(985600);
        setOffset((screenWidth >> 1) - 20, fieldTop + (fieldBottom - fieldTop >> 1) + 20);

        // Each triangle is three vertex indices. Doubling an index gives its x in logoVertices,
        // which stores x,y pairs.
        for (int i = 0; i < logoTriangles.length; i += 3) {
            int first = logoTriangles[i] << 1;
            int second = logoTriangles[i + 1] << 1;
            int third = logoTriangles[i + 2] << 1;
            fillTriangle(g, logoVertices[first], logoVertices[first + 1], logoVertices[second], logoVertices[second + 1], logoVertices[third], logoVertices[third + 1]);
        }

    }

    /**
     * Key 6 leaves via setState. After game over, any other key only schedules a reset and is
     * consumed. Other keys start play; the direction bits are set here and nothing here clears
     * them.
     */
    private static void handleKey(int key) {
        if (key == 6) {
            setState((byte) 1);
        } else {
            if (gameOver) {
                gameOver = false;
                resetPending = true;
                return;
            }

            running = true;
            switch (key) {
                case 1:
                case 12:
                    keyState |= 1;
                    break;
                case 2:
                case 18:
                    keyState |= 2;
                    break;
                case 3:
                case 14:
                    keyState |= 4;
                    break;
                case 4:
                case 16:
                    keyState |= 8;
                    break;
                case 7:
                case 15:
                    if (paused) {
                        paused = false;
                    } else {
                        paused = true;
                    }
                    break;
                // Key 20 restarts; key 21 also toggles revolution and clears both scores. Both
                // stop play until the next key, because running is set false after the true above.
                case 20:
                case 21:
                    if (key == 21) {
                        if (revolution) {
                            revolution = false;
                        } else {
                            revolution = true;
                        }

                        score = 0;
                        hiScore = 0;
                    }
                    resetPending = true;
                    running = false;
            }
        }

    }

    private static void updateParticles(int frameTime) {
        for (int i = 0; i < 128; ++i) {
            // A life below zero marks a free slot. Particles also die on reaching the field's top
            // or bottom line, which keeps particleCount in step.
            if (particleLife[i] >= 0) {
                particleLife[i] -= frameTime;
                if (particleLife[i] < 0) {
                    --particleCount;
                } else {
                    particleX[i] += particleVelX[i] * frameTime >> 8;
                    particleY[i] += particleVelY[i] * frameTime >> 8;
                    if (particleY[i] >> 8 >= fieldBottom || particleY[i] >> 8 <= fieldTop) {
                        particleLife[i] = -1;
                        --particleCount;
                    }
                }
            }
        }

    }

    private static void drawParticles(Graphics g) {
        for (int i = 0; i < 128; ++i) {
            short life = particleLife[i];
            if (life >= 0) {
                int green = 255;
                int blue = 255;
                if (particleType[i] == 1) {
                    green = 165;
                    blue = 0;
                }
                // Brightness fades linearly with remaining life out of 1000, so life 500 draws at
                // half intensity. Type 1 is orange and other types are white.
                g.setColor(255 * life / 1000, green * life / 1000, blue * life / 1000);
                g.fillRect(particleX[i] >> 8, particleY[i] >> 8, 1, 1);
            }
        }
    }

    private static void spawnParticle(short x, short y, short velX, short velY, short life, byte type) {
        for (int i = 0; i < 128; ++i) {
            if (particleLife[i] < 0) {
                particleX[i] = x;
                particleY[i] = y;
                particleVelX[i] = velX;
                particleVelY[i] = velY;
                particleLife[i] = life;
                particleType[i] = type;
                ++particleCount;
                // The score gains a point each time the live count reaches exactly 64. When all
                // 128 slots are in use, the particle is dropped.
                if (particleCount == 64) {
                    ++score;
                }
                return;
            }
        }
    }

    private static void computeLayout() {
        // The field is at most 176 px tall, and its bottom leaves 40 px below for the score rows.
        fieldHeight = screenHeight;
        if (screenHeight > 176) {
            fieldHeight = 176;
        }

        fieldBottom = fieldHeight - 40;
        setBufferSize(screenWidth, screenHeight);
    }

    private static void drawCenteredText(int color, int x, int y, String text, Graphics g) {
        Font font = g.getFont();
        int height = font.getHeight();
        drawOutlinedText(color, x - (font.stringWidth(text) >> 1), y - (height >> 1), text, g);
    }

    /**
     * Eight black copies offset by one pixel form an outline under the coloured text.
     */
    private static void drawOutlinedText(int color, int x, int y, String text, Graphics g) {
        g.setColor(0);
        for(int dy = -1; dy < 2; ++dy) {
            for(int dx = -1; dx < 2; ++dx) {
                if (dx != 0 || dy != 0) {
                    g.drawString(text, x + dx, y + dy, 0);
                }
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    private static void setBufferSize(int width, int height) {
        bufferWidth = width;
        bufferHeight = height;
        spans = new int[height << 1];
    }

    private static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        int width = bufferWidth;
        int height = bufferHeight;
        int ax = x1 + offsetX;
        int ay = y1 + offsetY;
        int bx = x2 + offsetX;
        int by = y2 + offsetY;
        int cx = x3 + offsetX;
        int cy = y3 + offsetY;
        int minY = ay;
        if (by < ay) {
            minY = by;
        }

        if (cy < minY) {
            minY = cy;
        }

        int maxY = ay;
        if (by > ay) {
            maxY = by;
        }

        if (cy > maxY) {
            maxY = cy;
        }

        // Rows are clamped to the buffer before their spans are reset to empty (min = width, max =
        // 0); x is not clamped. Each edge then widens the spans, and one fillRect per row draws
        // them.
        if (minY < height) {
            if (maxY >= 0) {
                if (minY < 0) {
                    minY = 0;
                }

                if (maxY > height - 1) {
                    maxY = height - 1;
                }

                for(int row = minY; row <= maxY; ++row) {
                    spans[row] = width;
                    spans[row + height] = 0;
                }

                scanEdge(ax, ay, bx, by);
                scanEdge(ax, ay, cx, cy);
                scanEdge(bx, by, cx, cy);

                for(int row = minY; row < maxY + 1; ++row) {
                    int left = spans[row];
                    g.fillRect(left, row, spans[row + height] - left + 1, 1);
                }

            }
        }
    }

    private static void scanEdge(int x1, int y1, int x2, int y2) {
        int height = bufferHeight;
        // Horizontal edges are skipped because the other two edges already cover their end rows.
        // The endpoints are swapped so rows run top to bottom.
        if (y1 != y2) {
            int swapY;
            int swapX;
            int step;
            if (y2 < y1) {
                swapY = y1;
                swapX = x1;
                y1 = y2;
                x1 = x2;
                y2 = swapY;
                x2 = swapX;
            }

            int x = x1 << 8;
            // This is the per-row x step in 8.8. An edge from (0,0) to (10,4) steps 2560/4 = 640,
            // which is 2.5 px per row, truncated.
            step = ((x2 << 8) - x) / (y2 - y1);

            for(int row = y1; row <= y2; ++row) {
                int column = x >> 8;
                if (spans[row] > column) {
                    spans[row] = column;
                }

                if (spans[row + height] < column) {
                    spans[row + height] = column;
                }

                x += step;
            }

        }
    }
}
