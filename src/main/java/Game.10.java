public final class Game extends ScreenBase
{
    public static byte level = 0;
    public static int animTimer = 0;
    private static boolean alarmed = false;
    private static boolean activeFlag;
    private static int auxCounter;
    private static boolean dirty2 = false;
    private static byte pickupTypeThree = 0;
    private static byte difficulty3 = 0;
    private static byte pickupTypeFour = 0;
    /**
     * Arrays of length 2 hold one slot per actor, indexed 0 or 1.
     */
    private static byte[] actorBytes = new byte[2];
    private static int[] x = new int[2];
    private static int[] y = new int[2];
    private static byte[] dirIndex = new byte[2];
    private static boolean[] actorFlags = new boolean[2];
    private static boolean optionFlag;
    public static boolean[] flags = new boolean[2];
    private static boolean[] visible = new boolean[2];
    private static boolean[] dirty = new boolean[2];
    private static byte[] primaryKind = new byte[2];
    private static byte[] secondaryKind = new byte[2];
    private static byte[] guardIndex = new byte[2];
    private static boolean[] gotFlag = new boolean[2];
    public static int counter;
    private static int[] lives = new int[2];
    private static boolean pauseActive = false;
    private static int hurryTimer = 2000;
    private static MenuItem currentItem;
    private static int bonusTimer = -1;
    private static boolean scriptSwitch = false;
    /**
     * Reaching a static field through a null cast never dereferences the reference, so this cannot
     * throw.
     */
    public static MenuItem[] itemLabels = new MenuItem[((Game) null).labelSlots.length];
    public static byte[][] tileMap = (byte[][]) null;
    private static byte[][] cellFlags;
    public static byte resumePending;
    private static int resumeTarget;
    private static byte[] flags2 = new byte[34];
    private static byte flagPickupCount;
    private static byte pickupOneCount;
    private static byte pickupZeroCount;
    public static int currentIndex = 33;
    private static byte[][] alertMap;
    public static int alertPending;
    private static byte[][] program;
    private static boolean[] branchFlags;

    // Third argument to addMessage for each pickup kind of opcode 29
    private static final short[] delayTable;

    // argLengths[op] = number of operand bytes skipped for opcode op
    private static final byte[] argLengths;

    // Bytecode interpreter state
    private static int stackSize;
    private static byte[] stackProgram;
    private static byte[] stackPhase;
    private static short[] stackPc;
    private static byte[] stackArg;
    private static int pendingLength;
    private static byte[] pendingOps;

    // operandSizes[kind] = number of bytes following the header byte of a pending op of that kind
    private static final byte[] operandSizes;

    private static boolean pendingFlag;

    private static boolean valueSignaled;
    private static int lastValue;

    private static boolean[] hasValue;
    private static byte[] primaryValues;
    private static byte[] tertiaryValues;
    private static byte[] secondaryValues;
    private static boolean[] keyPressedFlags;

    public static MenuItem[][] menuSlots;
    public static byte[] itemTable;
    public static byte[] itemKinds;
    public static int idleTicks;

    private static byte deathTimer;
    public static int lastKeyCode;
    private static int lastSelected;
    private static int prevY;
    public static int lastSequenceKey;

    public static boolean resetFlag;

    private static byte cameraMode;
    private static byte aiState;
    private static int aiParam1;
    private static int aiParam2;
    private static boolean modeSwitch;
    private static boolean endReached;

    private static void appendOp(byte kind, int target, byte op,
                                  byte arg1, byte arg2)
    {
        byte[] buf = pendingOps;
        int end = pendingLength;
        int pos = 0;

        while (pos < end)
        {
            byte raw = buf[pos + 0];
            byte opKind = (byte) (raw >>> 5 & 7);
            byte opcode = (byte) (raw & 31);

            if (opcode == op)
            {
                // An entry of the opposite set/clear kind with the same op and target is deleted
                // instead of adding a new one. Both kinds are two bytes long, so shifting the tail
                // down by two removes it exactly.
                if ((buf[pos + 1] & 0xFF) == target &&
                    (opKind == 0 && kind == 1 || opKind == 1 && kind == 0))
                {
                    // Opposite kind for the same target cancels the old entry
                    int dst = pos;
                    for (int src = pos + 2; src < end; src++, dst++)
                    {
                        buf[dst] = buf[src];
                    }
                    pendingLength -= 2;
                    return;
                }
                else if ((buf[pos + 1] & 0xFF) == target && kind == opKind && kind == 3)
                {
                    buf[pos + 2] = arg1;
                    return;
                }
                else if (kind == opKind && kind == 2 &&
                         buf[pos + 2] == arg1 && buf[pos + 3] == arg2)
                {
                    buf[pos + 1] = (byte) target;
                    return;
                }
                else if (opKind == kind && (buf[pos + 1] & 0xFF) == target)
                {
                    if (kind == 0 || kind == 1)
                    {
                        return;
                    }
                    else if (kind == 2)
                    {
                        if (buf[pos + 2] == arg1 && buf[pos + 3] == arg2)
                        {
                            return;
                        }
                    }
                    else if (kind == 3)
                    {
                        if (buf[pos + 2] == arg1)
                        {
                            return;
                        }
                    }
                }
            }
            // operandSizes counts every byte after the header, target included: kind 0/1 takes 1,
            // kind 3 takes 2, kind 2 takes 3.
            pos += 1 + operandSizes[opKind];
        }

        // Append new entry
        buf[end++] = (byte) (kind << 5 | op);
        buf[end++] = (byte) target;
        if (kind == 2)
        {
            buf[end++] = arg1;
            buf[end++] = arg2;
        }
        else if (kind == 3)
        {
            buf[end++] = arg1;
        }
        pendingLength = end;
    }

    private static void runPending()
    {
        byte[] data = pendingOps;
        int pos = 0;

        while (pos < pendingLength)
        {
            byte raw = data[pos++];
            byte opKind = (byte) (raw >>> 5 & 7);
            byte opcode = (byte) (raw & 31);

            // Only entries tagged with the current index are applied. Entries are never removed
            // here, so they are replayed every time runPending runs with that index.
            if (opcode != currentIndex)
            {
                pos += operandSizes[opKind];
                continue;
            }

            // Read parameter 1
            int target1 = data[pos++] & 0xFF;
            byte arg1, arg2;

            switch (opKind)
            {
                case 0:
                case 1:
                    // op 0/1: set/clear flag bit 1 in program[target1][4]
                    if (opKind == 0)
                    {
                        program[target1][4] |= 2;
                    }
                    else
                    {
                        program[target1][4] &= -3;
                    }
                    continue;

                case 2:
                    // op 2: tile change
                    arg1 = data[pos++];
                    arg2 = data[pos++];
                    // Rows come first: arg2 is the row and arg1 the column, the same order opcode
                    // 6 uses.
                    tileMap[arg2][arg1] = (byte) target1;
                    continue;

                case 3:
                    arg1 = data[pos++];
                    pushHistory(target1, arg1);
                    continue;
            }
        }
    }

    private static void pushEntry(int prog, byte arg)
    {
        // Guard: silently ignore stack overflow
        int top = stackSize;
        // A push onto a full stack is dropped without any signal, so the called program never
        // runs.
        if (stackProgram.length == top)
        {
            return;
        }
        // Push new entry at top: prog, phase=0, ip=7, arg
        stackProgram[top] = (byte) prog;
        stackPhase[top] = (byte) 0;
        // Bytes 0 to 6 of a program are its header: 0 and 1 are coordinates, 4 holds flag bits, 5
        // and 6 are the flag and count bytes read elsewhere. Code therefore starts at index 7.
        stackPc[top] = (short) 7;
        stackArg[top] = (byte) arg;
        stackSize++;
    }

    private static void stepStack()
    {
        pendingFlag = false;
        if (stackSize == 0)
        {
            return;
        }

        short pc = stackPc[stackSize - 1];
        int prog = stackProgram[stackSize - 1] & 0xFF;
        byte phase = stackPhase[stackSize - 1];

        // Pop every entry whose program has run through all of its phases
        for (; phase >= program[prog][6];
             prog = stackProgram[stackSize - 1] & 0xFF, phase = stackPhase[stackSize - 1])
        {
            if (phase == program[prog][6])
            {
                byte flagBits = program[prog][4];
                // On normal completion, bit 1 of byte 4 is cleared unless bit 0 is set. Bit 7
                // forces the clear and also records it through appendOp, so runPending repeats it
                // the next time this index is current.
                if ((flagBits & 1) == 0 || (flagBits & -128) != 0)
                {
                    program[prog][4] &= -3;
                }
                if ((flagBits & -128) != 0)
                {
                    appendOp((byte) 1, prog, (byte) currentIndex, (byte) 0, (byte) 0);
                }
            }
            stackSize--;
            if (stackSize == 0)
            {
                return;
            }
            pc = stackPc[stackSize - 1];
        }

        // This runs only one instruction per call. The returned pc is stored only while the stack
        // is non-empty, because opcode 7 empties it.
        short result = execute(prog, pc);
        if (stackSize > 0)
        {
            stackPc[stackSize - 1] = result;
        }
    }

    private static short execute(int prog, short pc)
    {
        byte[] code = program[prog];
        short ip = (short) (pc + 1);
        byte op = code[pc];

        int n2, value;
        byte flag, v2;

        switch (op)
        {
            case 0:
            case 10:
            case 16:
            case 19:
            case 26:
                // No action here; skip the operands
                ip += argLengths[op];
                break;

            case 1: // message; a following opcode 1 sets pendingFlag
                n2 = program[prog][ip++] & 255;
                value = (program[prog][ip++] & 255) << 8 | program[prog][ip++] & 255;
                // Two bytes, big-endian. 0xFF 0xFF gives 65535, which stands for "no value" (-1).
                if (value == 65535)
                {
                    value = -1;
                }
                addMessage(n2, null, value);
                // ip now points past the three operands, so this looks at the next opcode.
                if (ip < program[prog].length && program[prog][ip] == 1)
                {
                    pendingFlag = true;
                }
                break;

            case 2:
                // The entry's argument selects which actor's lives slot receives counter.
                byte v2_op2 = stackArg[stackSize - 1];
                lives[v2_op2] = counter;
                alertPending = 1;
                break;

            case 3:
                v2 = program[prog][ip++];
                program[prog][4] &= -3;
                valueSignaled = true;
                lastValue = v2;
                break;

            case 4: // set boolean flags
                v2 = program[prog][ip++];
                byte v3 = program[prog][ip++];
                if (v2 == 0)
                {
                    flags[v3] = false;
                }
                else
                {
                    flags[v3] = true;
                }
                animTimer = 0;
                break;

            case 5:
                v2 = program[prog][ip++];
                v3 = program[prog][ip++];
                byte v4 = program[prog][ip++];
                animTimer = 0;
                // The pair (5, 1) only marks dirty2 and leaves the actor's kinds unchanged.
                if (v2 == 5 && v3 == 1)
                {
                    dirty2 = true;
                }
                else
                {
                    primaryKind[v4] = v2;
                    secondaryKind[v4] = v3;
                    if (v2 >= 5 || v3 > 0)
                    {
                        if (v2 == 5)
                        {
                            if (v3 == 0)
                            {
                                gotFlag[v4] = true;
                            }
                            alertPending = 1;
                        }
                        else
                        {
                            dirty[v4] = true;
                        }
                    }
                    else
                    {
                        dirIndex[v4] = v2;
                        // A negative guardIndex means no guard is linked to this actor.
                        if (guardIndex[v4] >= 0
                            && (alertMap[6][guardIndex[v4]] == 0
                                || alertMap[6][guardIndex[v4]] == 4))
                        {
                            alertMap[7][guardIndex[v4]] = 1;
                            alarmed = true;
                            alertMap[4][guardIndex[v4]] = v2;
                        }
                    }
                }
                break;

            case 6: // set tile/cell at (x,y)
                v2 = program[prog][ip++];
                v3 = program[prog][ip++];
                v4 = program[prog][ip++];
                byte v5 = program[prog][ip++];
                // Bit 7 asks for the change to be recorded under index v4 & 63. That mask also
                // drops bit 6, so a recorded change always lands in tileMap, which is what
                // runPending replays.
                if ((v4 & -128) != 0)
                {
                    v4 = (byte) (v4 & 63);
                    appendOp((byte) 2, v5, v4, v2, v3);
                }
                if ((v4 & 64) == 0)
                {
                    tileMap[v3][v2] = (byte) v5;
                }
                else
                {
                    cellFlags[v3][v2] = (byte) v5;
                }
                queueCommand(v2, v3);
                break;

            case 7: // clear the whole stack
                // The operand is read without advancing ip. The return value is unused because the
                // stack is emptied.
                v2 = program[prog][ip];
                if (v2 == 0)
                {
                    deathTimer = 0;
                    Game.endReached = true;
                    addMessage(72, null, -1);
                }
                stackSize = 0;
                return 0;

            case 8:
                lastKeyCode = program[prog][ip++];
                resetFlag = false;
                lastSequenceKey = currentIndex;
                prevY = 0;
                lastSelected = -1;
                enterMode(32, (byte) 3);
                break;

            case 9:
                v2 = program[prog][ip++];
                v3 = program[prog][ip++];
                v4 = program[prog][ip++];
                v5 = program[prog][ip++];
                int n3 = 0;
                spawnUnit(v2, v3, v4, v5);
                break;

            case 11:
                v2 = program[prog][ip++];
                // Bit 7 of the second operand ORed with currentIndex. When bit 7 is set, the
                // history push is also recorded under the current index and replayed by
                // runPending.
                v4 = (byte) ((flag = (byte) (program[prog][ip++] & 128)) | currentIndex);
                v5 = program[prog][ip++];
                if ((v4 & 128) != 0)
                {
                    appendOp((byte) 3, v2, (byte) (v4 & 127), v5, (byte) 0);
                }
                pushHistory(v2, v5);
                break;

            case 12: // swap the operand with alertMap[2][v2]; branchFlags records whether it was positive
                v2 = program[prog][ip++];
                // The second operand is read without advancing ip and is overwritten by
                // alertMap[2][v2]. The program bytes change, so the next run sees the swapped
                // value, and ip += 2 then skips it and the byte after it.
                v3 = program[prog][ip];
                program[prog][ip] = alertMap[2][v2];
                pushHistory(v2, v3);
                queueCommand(program[prog][0], program[prog][1]);
                if (v3 > 0)
                {
                    branchFlags[prog] = true;
                }
                else
                {
                    branchFlags[prog] = false;
                }
                ip += 2;
                break;

            case 13: // set flag bit 1 of program n2
                n2 = program[prog][ip++] & 255;
                // Same encoding as opcode 11: bit 7 records the set so it is repeated when this
                // index is current again.
                v4 = (byte) ((flag = (byte) (program[prog][ip++] & 128))
                             | currentIndex);
                if ((v4 & 128) != 0)
                {
                    appendOp((byte) 0, n2, (byte) (v4 & 127), (byte) 0, (byte) 0);
                }
                program[n2][4] |= 2;
                break;

            case 14: // clear flag bit 1 of program n2
                n2 = program[prog][ip++] & 255;
                v4 = (byte) ((flag = (byte) (program[prog][ip++] & 128))
                             | currentIndex);
                if ((v4 & 128) != 0)
                {
                    appendOp((byte) 1, n2, (byte) (v4 & 127), (byte) 0, (byte) 0);
                }
                program[n2][4] &= -3;
                break;

            case 15: // call another program: push it onto the stack
                v2 = program[prog][ip++];
                // The caller's resume pc and phase are saved here because the returned 7 is
                // written to the new top entry, not to the caller.
                stackPc[stackSize - 1] = ip;
                stackPhase[stackSize - 1]++;
                int n5 = 0;
                // The callee receives 0 when bit 0 of its byte 5 is set and 1 otherwise. Opcode 2
                // uses that value to index lives.
                byte callArg = (program[v2][5] & 1) != 0 ? (byte) 0 : (byte) 1;
                pushEntry(v2, callArg);
                return 7;

            case 17:
                if (resumePending == 1 && resumeTarget >= 0)
                {
                    // A pending resume is consumed once. Without one, the level ends.
                    resumePending = 0;
                    enterMode(resumeTarget, (byte) 1);
                    break;
                }
                endLevel(33);
                break;

            case 18:
                v2 = program[prog][ip++];
                v3 = program[prog][ip++];
                // The operand length depends on v2: 0 reads nothing more, 1 reads three bytes, any
                // other value reads one.
                hasValue[v3] = true;
                if (v2 == 0)
                {
                    hasValue[v3] = false;
                }
                else if (v2 == 1)
                {
                    primaryValues[v3] = program[prog][ip++];
                    secondaryValues[v3] = program[prog][ip++];
                    tertiaryValues[v3] = program[prog][ip++];
                    keyPressedFlags[v3] = false;
                }
                else
                {
                    primaryValues[v3] = program[prog][ip++];
                    keyPressedFlags[v3] = true;
                }
                break;

            case 20: // sub-command chosen by the operand
                switch (program[prog][ip++])
                {
                    case 3:
                        startSlide(false);
                        break;

                    case 1:
                        resetPlayer(program[prog][0], program[prog][1]);
                        break;

                    case 0:
                        lastKeyCode = 8;
                        resetFlag = false;
                        prevY = 0;
                        lastSelected = -1;
                        enterMode(32, (byte) 3);
                        break;

                    case 6:
                        resetCat(program[prog][0], program[prog][1]);
                        break;

                    case 7:
                        startLevel(program[prog][0], program[prog][1]);
                        break;

                    case 10:
                        startSlide(true);
                        break;

                    case 11:
                        placeChaser(program[prog][0], program[prog][1]);
                        break;
                }
                break;

            case 21:
                flag = program[prog][ip++];
                if (flag == 0)
                {
                    modeSwitch = false;
                }
                else
                {
                    modeSwitch = true;
                }
                break;

            case 22: // set boolean flag (signed index)
                v2 = program[prog][ip++];
                // Any negative operand becomes setFlag(-1, false).
                if (v2 < 0)
                {
                    setFlag(-1, false);
                }
                else
                {
                    setFlag(v2, true);
                }
                break;

            case 23:
                cameraMode = program[prog][ip++];
                break;

            case 24:
                aiState = program[prog][ip++];
                aiParam1 = program[prog][ip++];
                aiParam2 = program[prog][ip++];
                break;

            case 25:
                flag = program[prog][ip++];
                if (flag == 0)
                {
                    scriptSwitch = false;
                }
                else
                {
                    scriptSwitch = true;
                }
                break;

            case 27: // add menu list item
                n2 = program[prog][ip++] & 255;
                value = (program[prog][ip++] & 255) << 8 | program[prog][ip++] & 255;
                if (value == 65535)
                {
                    value = -1;
                }
                MenuItem[] items = new MenuItem[3];
                String text1 = ResourceCache.getString(n2);
                if (value >= 0)
                {
                    items[0] = new MenuItem(text1, ScreenBase.screenWidth - 16, 2,
                                       value);
                }
                else
                {
                    items[0] = new MenuItem(text1, ScreenBase.screenWidth - 16, 2);
                }
                String text2 = ResourceCache.getString(program[prog][ip++] & 255);
                items[1] = new MenuItem(text2, ScreenBase.screenWidth - 16, 2);
                String text3 = ResourceCache.getString(program[prog][ip++] & 255);
                items[2] = new MenuItem(text3, ScreenBase.screenWidth - 16, 2);
                menuSlots[idleTicks] = items;
                // Each slot takes two bytes in itemTable; slot 3 uses bytes 6 and 7.
                itemTable[idleTicks << 1] = program[prog][ip++];
                itemTable[(idleTicks << 1) + 1] = program[prog][ip++];
                itemKinds[idleTicks] = stackArg[stackSize - 1];
                // The count stops at the last slot, so further additions overwrite that slot.
                if (idleTicks < menuSlots.length - 1)
                {
                    idleTicks++;
                }
                break;

            case 28: // random check against the operand; on failure the phase jumps to 100
            {
                byte prob = program[prog][ip++];
                // The shift makes the roll non-negative, and % 101 gives 0 to 100, so the check
                // passes when roll <= prob. For example, prob 100 always passes and a negative
                // prob never does.
                int roll = Game.nextRandom() >>> 1;
                if (roll % 101 > (int) prob)
                {
                    // A failed check returns early without the usual phase increment. That puts
                    // the phase past any count below 100, and stepStack then pops the entry.
                    stackPhase[stackSize - 1] = (byte) 100;
                    return ip;
                }
                break;
            }

            case 29: // pickup by kind; the operand is then cleared to -1
            {
                byte dialogueId = program[prog][ip];
                n2 = -1;
                switch (dialogueId)
                {
                    case 0:
                        pickupZeroCount++;
                        n2 = 101;
                        break;

                    case 1:
                        pickupOneCount++;
                        n2 = 81;
                        // & -33 clears bit 5 (0x20) of this index's flags2 entry.
                        flags2[currentIndex] = (byte) (flags2[currentIndex] & -33);
                        break;

                    case 2:
                        difficulty3 = (byte) 1;
                        n2 = 75;
                        break;

                    case 3:
                        pickupTypeThree = (byte) 1;
                        n2 = 75;
                        break;

                    case 4:
                        pickupTypeFour = (byte) 1;
                        n2 = 75;
                        break;
                }
                if (n2 == 75)
                {
                    flagPickupCount++;
                    // Kinds 2, 3 and 4 share message 75 and clear bit 6 (0x40).
                    flags2[currentIndex] = (byte) (flags2[currentIndex] & -65);
                }
                if (n2 >= 0)
                {
                    // delayTable is read only for kinds 0 to 4, so it needs at least five entries.
                    addMessage(n2, null, delayTable[dialogueId]);
                }
                // The operand is set to -1 so the pickup fires only once. On later runs no case
                // matches and no message is shown, but the tile flags are still refreshed.
                program[prog][ip++] = -1;
                updateTileFlags();
                queueCommand(program[prog][0], program[prog][1]);
                break;
            }

            case 30: // add menu item
                n2 = program[prog][ip++] & 255;
                value = (program[prog][ip++] & 255) << 8 | program[prog][ip++] & 255;
                // Unlike opcodes 1 and 27, 0xFFFF is not turned into -1 here and stays 65535.
                bonusTimer = value;
                currentItem = new MenuItem(ResourceCache.getString(n2),
                                           ScreenBase.screenWidth - 16, 2);
                break;

            case 31:
                pauseActive = true;
                hurryTimer = 2000 + (Game.nextRandom() % 1000);
                break;

            case 32: // toggle visibility
                v2 = program[prog][ip++];
                // 0 and 1 hide actor 0 or 1, 2 and 3 show them again, and other values do nothing.
                if (v2 == 0)
                {
                    visible[0] = false;
                }
                else if (v2 == 1)
                {
                    visible[1] = false;
                }
                else if (v2 == 2)
                {
                    visible[0] = true;
                }
                else if (v2 == 3)
                {
                    visible[1] = true;
                }
                break;

            // An unknown opcode consumes no operand bytes, only the opcode byte itself.
            default:
                break;
        }

        // Normal instructions count as one phase step. Opcodes 7, 15 and a failed 28 return before
        // this point.
        stackPhase[stackSize - 1]++;
        return ip;
    }

}
