/*
 * Reads a binary block from a DataInputStream in a fixed order: sprite entries, then groups of
 * placement refs with three label lists each, then value lists with optional per-value flags. load
 * must run before getValue, getFlag or render, because they index the arrays it allocates. render
 * resolves each ref of one group to its entry and draws it.
 */
import java.io.DataInputStream;

public class FrameData2 {

    int entryCount;
    int groupCount;
    int listCount;

    short[] entries;
    short[][] primaryRefs;
    short[][] values;
    byte[][] flags;

    short countA;
    short countB;
    short countC;
    short[][] labelsA;
    short[][] labelsB;
    short[][] labelsC;

    boolean hasFlags = false;
    boolean hasExtra = false;

    void load(DataInputStream dis) throws Exception {
        entryCount = dis.readShort();
        // Entries are stored flat with a stride of five shorts: the sprite id, then four more
        // shorts passed on to drawing, so entry n starts at n * 5.
        entries = new short[entryCount * 5];

        for (int i = 0; i < entryCount; i++) {
            entries[i * 5] = dis.readShort() /* spriteId */;
            entries[i * 5 + 1] = dis.readShort();
            entries[i * 5 + 2] = dis.readShort();
            entries[i * 5 + 3] = dis.readShort();
            entries[i * 5 + 4] = dis.readShort();
        }

        groupCount = dis.readShort();
        primaryRefs = new short[groupCount][];
        labelsA = new short[groupCount][];
        labelsB = new short[groupCount][];
        labelsC = new short[groupCount][];

        for (int i = 0; i < groupCount; i++) {
            short count = dis.readShort();
            // Refs are flat with a stride of four, so a group with 3 refs gets 12 shorts.
            primaryRefs[i] = new short[count * 4];
            for (int j = 0; j < count; j++) {
                primaryRefs[i][j * 4] = dis.readShort();
                primaryRefs[i][j * 4 + 1] = dis.readShort();
                primaryRefs[i][j * 4 + 2] = dis.readShort();
                primaryRefs[i][j * 4 + 3] = dis.readShort();
            }

            // countA, countB and countC are fields reused for every group, so after load they hold
            // only the last group's counts. A zero count still allocates a one-element array, so
            // these arrays are never empty.
            countA = dis.readShort();
            labelsA[i] = (countA == 0) ? new short[1] : new short[countA * 4];
            for (int j = 0; j < countA; j++) {
                for (int k = 0; k < 4; k++) {
                    labelsA[i][j * 4 + k] = dis.readShort();
                }
            }

            countB = dis.readShort();
            labelsB[i] = (countB == 0) ? new short[1] : new short[countB * 4];
            for (int j = 0; j < countB; j++) {
                for (int k = 0; k < 4; k++) {
                    labelsB[i][j * 4 + k] = dis.readShort();
                }
            }

            countC = dis.readShort();
            
            labelsC[i] = (countC == 0) ? new short[1] : new short[countC * 4];
            for (int j = 0; j < countC; j++) {
                for (int k = 0; k < 4; k++) {
                    labelsC[i][j * 4 + k] = dis.readShort();
                }
            }
        }

        listCount = dis.readShort();
        hasFlags = dis.readBoolean();

        values = new short[listCount][];
        // flags stays null unless hasFlags is true, so every access to it is guarded by hasFlags.
        if (hasFlags) {
            flags = new byte[listCount][];
        }

        for (int i = 0; i < listCount; i++) {
            short count = dis.readShort();
            values[i] = new short[count];
            if (hasFlags) {
                flags[i] = new byte[count];
            }

            for (int j = 0; j < count; j++) {
                values[i][j] = dis.readShort();

            }

            // All of a list's values are read before its flags, so the stream holds count shorts
            // and then count bytes for each list.
            if (hasFlags) {
                for (int j = 0; j < count; j++) {
                    flags[i][j] = dis.readByte();
                }
            }
        }
    }

    public int getValue(int listIndex, int valueIndex) {
        if (listIndex >= 0 && listIndex < listCount) {
            // List or value indices out of range return -1 instead of throwing.
            if (valueIndex >= 0 && valueIndex < values[listIndex].length) {
                return values[listIndex][valueIndex];
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public int getFlag(int listIndex, int flagIndex) {
        if (listIndex >= 0 && listIndex < listCount) {
            // The flag index is checked against the values list, which has the same length as the
            // flags list. With no flags loaded, every valid index reports 1.
            if (flagIndex >= 0 && flagIndex < values[listIndex].length) {
                if (hasFlags) {
                    return flags[listIndex][flagIndex];
                } else {
                    return 1;
                }

            } else {
                return -1;
            }

        } else {
            return -1;
        }
    }

    int flipLowBit(int val) {
        // Clearing bit 0 in a and flipping it in b, then OR-ing them, toggles the low bit: 6 gives
        // 6 | 7 = 7, and 7 gives 6 | 6 = 6.
        int a = val & -2;
        int b = val ^ 1;
        return a | b;
    }

    public void render(int originX, int originY, int groupIndex, boolean flag) throws Exception {
        short[] refs = primaryRefs[groupIndex];
        // each ref holds four shorts: entry index, x, y, transform
        for (int j = 0; j < refs.length; j += 4) {

            // Masking with 0xffff reads the stored shorts as unsigned, so entry indices and entry
            // fields range from 0 to 65535 and are never negative, while px, py and transform stay
            // signed.
            int entryId = refs[j] & 0xffff;

            short px = refs[j + 1];
            short py = refs[j + 2];
            short transform = refs[j + 3];

            int spriteId = entries[entryId * 5] & 0xffff;

            GameEngine.drawImageTransformed(originX, originY, px, py, entries[entryId * 5 + 1] & 0xffff, entries[entryId * 5 + 2] & 0xffff,
                    entries[entryId * 5 + 3] & 0xffff, entries[entryId * 5 + 4] & 0xffff, transform, spriteId, flag);

        }
    }
}
