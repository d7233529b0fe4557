/*
 * Holds two kinds of fixed data, all set once in the static initializer when the class is first
 * initialized: int constants with values from 0 to 126, and int arrays with lengths from 0 to 127.
 * Nothing here computes anything; other code only reads these fields. Several groups of constants
 * form rising runs of consecutive values, and every non-empty array lists its entries in strictly
 * ascending order. Moving an entry to a new position in an array changes which entry a given index
 * value selects.
 */
package app.resids;

/**
 * Attribute id arrays and index constants into them.
 */
public final class ResourceIds {
    /**
     * None of the scalar fields is a compile-time constant, because each one is assigned in the
     * static block and not at its declaration. So callers read the value at run time and it is not
     * inlined into their code, the first read triggers class initialization, and no field can be
     * used as a switch case label.
     */
    public static final int idA;
    public static final int idA0;
    public static final int idA1;
    public static final int idA2;
    /**
     * idA3, idB3 and idC3 are 27, 28 and 29. 29 is the last valid index of styleIdsZ2, the
     * 30-entry array, and is past the end of the 29-entry styleIdsLowA.
     */
    public static final int idA3;
    /**
     * Values are not unique across names: idB is 3, and so are idA1, idJ, idS and idX, among
     * others. Two fields with equal values therefore select the same position in whatever array
     * they index.
     */
    public static final int idB;
    /**
     * At 86, idB0 is larger than every array length here except the 127 of styleIdsLowY0, so it is
     * a valid index only into that array.
     */
    public static final int idB0;
    public static final int idB1;
    public static final int idB2;
    public static final int idB3;
    public static final int idC;
    /**
     * idC0 through idM0 run from 116 to 126 in steps of one. 126 is the last valid index of the
     * 127-entry styleIdsLowY0, and all of these values lie past the end of every other array.
     */
    public static final int idC0;
    public static final int idC1;
    public static final int idC2;
    public static final int idC3;
    public static final int idD;
    public static final int idD0;
    public static final int idD2;
    public static final int idE0;
    /**
     * idE1 through idZ1 run from 0 to 21 with no gaps, 22 positions in all. These fit only the
     * arrays with at least 22 entries: styleIdsLowA, styleIdsLowG0, styleIdsLowY0, styleIdsD1,
     * styleIdsLowN2 and styleIdsZ2.
     */
    public static final int idE1;
    public static final int idE2;
    public static final int idE3;
    public static final int idF0;
    public static final int idF1;
    public static final int idF3;
    public static final int idG;
    public static final int idG0;
    public static final int idG1;
    /**
     * idG2 to idK2 and idN2 to idS2 are two separate runs that both start at 0, covering 0 to 4
     * and 0 to 5, so the same small values recur under different names.
     */
    public static final int idG2;
    public static final int idH;
    public static final int idH0;
    public static final int idH1;
    public static final int idH2;
    public static final int idH3;
    public static final int idI;
    public static final int idI0;
    public static final int idI1;
    public static final int idI2;
    public static final int idI3;
    public static final int idJ;
    public static final int idJ0;
    public static final int idJ1;
    public static final int idJ2;
    public static final int idJ3;
    public static final int idK;
    public static final int idK0;
    public static final int idK1;
    public static final int idK2;
    public static final int idL;
    public static final int idL0;
    public static final int idL1;
    public static final int idL3;
    public static final int idM;
    public static final int idM0;
    public static final int idM1;
    public static final int idM3;
    public static final int idN;
    public static final int idN1;
    public static final int idN2;
    public static final int idN3;
    public static final int idO0;
    public static final int idO1;
    public static final int idO2;
    public static final int idP1;
    public static final int idP2;
    public static final int idQ;
    public static final int idQ0;
    public static final int idQ1;
    public static final int idQ2;
    public static final int idR;
    public static final int idR0;
    public static final int idR1;
    public static final int idR2;
    public static final int idS;
    public static final int idS0;
    public static final int idS1;
    public static final int idS2;
    public static final int idT0;
    public static final int idT1;
    public static final int idT2;
    public static final int idU;
    public static final int idU1;
    public static final int idU2;
    public static final int idV;
    public static final int idV0;
    public static final int idV1;
    public static final int idV2;
    public static final int idW;
    public static final int idW0;
    public static final int idW1;
    public static final int idW2;
    public static final int idX;
    public static final int idX0;
    public static final int idX1;
    public static final int idX2;
    public static final int idY0;
    public static final int idY1;
    public static final int idY2;
    public static final int idZ;
    public static final int idZ1;
    public static final int idLowA0;
    public static final int idLowA1;
    public static final int idLowA2;
    public static final int idLowA3;
    /**
     * idLowB through idLowS rise from 0 to 28 but skip values, for example 3, then 7, then 9,
     * unlike the gap-free runs. The largest value, 28, is a valid index only into styleIdsLowA,
     * styleIdsZ2 and styleIdsLowY0, the arrays with at least 29 entries.
     */
    public static final int idLowB;
    public static final int idLowB0;
    public static final int idLowB1;
    /**
     * idLowB3 through idLowZ3 climb by one per letter, from 2 to 26, while idLowA3 is 0. 26 is
     * past the end of the 23-entry styleIdsD1 and the 22-entry styleIdsLowG0.
     */
    public static final int idLowB3;
    public static final int idLowC;
    public static final int idLowC0;
    public static final int idLowC1;
    public static final int idLowC2;
    public static final int idLowC3;
    public static final int idLowD;
    public static final int idLowD0;
    public static final int idLowD1;
    public static final int idLowD2;
    public static final int idLowD3;
    public static final int idLowE;
    public static final int idLowE0;
    public static final int idLowE1;
    public static final int idLowE2;
    public static final int idLowE3;
    public static final int idLowF;
    public static final int idLowF0;
    public static final int idLowF1;
    public static final int idLowF2;
    public static final int idLowF3;
    public static final int idLowG;
    public static final int idLowG1;
    public static final int idLowG3;
    public static final int idLowH;
    public static final int idLowH0;
    public static final int idLowH1;
    public static final int idLowH2;
    public static final int idLowH3;
    public static final int idLowI;
    public static final int idLowI0;
    public static final int idLowI2;
    public static final int idLowI3;
    public static final int idLowJ;
    public static final int idLowJ0;
    public static final int idLowJ1;
    public static final int idLowJ3;
    public static final int idLowK;
    public static final int idLowK0;
    public static final int idLowK1;
    public static final int idLowK3;
    public static final int idLowL;
    public static final int idLowL0;
    public static final int idLowL1;
    public static final int idLowL2;
    public static final int idLowL3;
    public static final int idLowM;
    public static final int idLowM0;
    public static final int idLowM1;
    public static final int idLowM2;
    public static final int idLowM3;
    public static final int idLowN;
    public static final int idLowN0;
    public static final int idLowN1;
    public static final int idLowN3;
    public static final int idLowO;
    public static final int idLowO0;
    public static final int idLowO1;
    public static final int idLowO2;
    public static final int idLowO3;
    public static final int idLowP;
    public static final int idLowP0;
    public static final int idLowP1;
    public static final int idLowP2;
    public static final int idLowP3;
    public static final int idLowQ;
    public static final int idLowQ0;
    public static final int idLowQ1;
    public static final int idLowQ2;
    public static final int idLowQ3;
    public static final int idLowR;
    public static final int idLowR0;
    public static final int idLowR1;
    public static final int idLowR2;
    public static final int idLowR3;
    public static final int idLowS;
    public static final int idLowS0;
    public static final int idLowS2;
    public static final int idLowS3;
    public static final int idLowT0;
    public static final int idLowT2;
    public static final int idLowT3;
    public static final int idLowU;
    public static final int idLowU0;
    public static final int idLowU1;
    public static final int idLowU2;
    public static final int idLowU3;
    public static final int idLowV0;
    public static final int idLowV1;
    public static final int idLowV2;
    public static final int idLowV3;
    public static final int idLowW;
    public static final int idLowW0;
    public static final int idLowW2;
    public static final int idLowW3;
    public static final int idLowX0;
    public static final int idLowX1;
    public static final int idLowX2;
    public static final int idLowX3;
    public static final int idLowY1;
    public static final int idLowY2;
    public static final int idLowY3;
    public static final int idLowZ;
    public static final int idLowZ0;
    public static final int idLowZ1;
    public static final int idLowZ2;
    public static final int idLowZ3;
    /**
     * final fixes each array reference but not the array's elements. Each array is a single shared
     * instance, so a write to one of its elements by any caller is seen by every other reader.
     */
    public static final int[] styleIdsLowA;
    public static final int[] styleIdsLowT;
    public static final int[] styleIdsLowV;
    public static final int[] styleIdsLowX;
    public static final int[] styleIdsLowY;
    public static final int[] styleIdsE;
    public static final int[] styleIdsF;
    public static final int[] styleIdsO;
    public static final int[] styleIdsP;
    public static final int[] styleIdsT;
    public static final int[] styleIdsY;
    public static final int[] styleIdsLowG0;
    public static final int[] styleIdsLowY0;
    public static final int[] styleIdsN0;
    public static final int[] styleIdsP0;
    public static final int[] styleIdsU0;
    public static final int[] styleIdsZ0;
    public static final int[] styleIdsLowI1;
    public static final int[] styleIdsLowS1;
    public static final int[] styleIdsLowT1;
    public static final int[] styleIdsLowW1;
    public static final int[] styleIdsD1;
    public static final int[] styleIdsLowB2;
    public static final int[] styleIdsLowG2;
    public static final int[] styleIdsLowJ2;
    public static final int[] styleIdsLowK2;
    public static final int[] styleIdsLowN2;
    public static final int[] styleIdsF2;
    public static final int[] styleIdsL2;
    public static final int[] styleIdsM2;
    public static final int[] styleIdsZ2;
    public static final int[] styleIdsD3;
    public static final int[] styleIdsG3;
    public static final int[] styleIdsK3;

    static {
        // Every blank final above must be assigned exactly once in this block; dropping or
        // repeating an assignment fails to compile. No assignment reads another field, so the
        // order of the assignments can change freely. The block runs once, when the class is first
        // initialized.
        idA = 2;
        idA0 = 1;
        idA1 = 3;
        idA2 = 20;
        idA3 = 27;
        idB = 3;
        idB0 = 86;
        idB1 = 4;
        idB2 = 21;
        idB3 = 28;
        idC = 4;
        idC0 = 116;
        idC1 = 5;
        idC2 = 23;
        idC3 = 29;
        idD = 5;
        idD0 = 117;
        idD2 = 24;
        idE0 = 118;
        idE1 = 0;
        idE2 = 26;
        idE3 = 0;
        idF0 = 119;
        idF1 = 1;
        idF3 = 4;
        idG = 0;
        idG0 = 120;
        idG1 = 2;
        idG2 = 0;
        idH = 1;
        idH0 = 121;
        idH1 = 3;
        idH2 = 1;
        idH3 = 0;
        idI = 2;
        idI0 = 122;
        idI1 = 4;
        idI2 = 2;
        idI3 = 1;
        idJ = 3;
        idJ0 = 123;
        idJ1 = 5;
        idJ2 = 3;
        idJ3 = 2;
        idK = 4;
        idK0 = 124;
        idK1 = 6;
        idK2 = 4;
        idL = 5;
        idL0 = 125;
        idL1 = 7;
        idL3 = 0;
        idM = 6;
        idM0 = 126;
        idM1 = 8;
        idM3 = 1;
        idN = 7;
        idN1 = 9;
        idN2 = 0;
        idN3 = 2;
        idO0 = 0;
        idO1 = 10;
        idO2 = 1;
        idP1 = 11;
        idP2 = 2;
        idQ = 1;
        idQ0 = 0;
        idQ1 = 12;
        idQ2 = 3;
        idR = 2;
        idR0 = 1;
        idR1 = 13;
        idR2 = 4;
        idS = 3;
        idS0 = 2;
        idS1 = 14;
        idS2 = 5;
        idT0 = 3;
        idT1 = 15;
        idT2 = 10;
        idU = 0;
        idU1 = 16;
        idU2 = 11;
        idV = 1;
        idV0 = 0;
        idV1 = 17;
        idV2 = 12;
        idW = 2;
        idW0 = 1;
        idW1 = 18;
        idW2 = 13;
        idX = 3;
        idX0 = 2;
        idX1 = 19;
        idX2 = 14;
        idY0 = 3;
        idY1 = 20;
        idY2 = 15;
        idZ = 0;
        idZ1 = 21;
        idLowA0 = 1;
        idLowA1 = 0;
        idLowA2 = 22;
        idLowA3 = 0;
        idLowB = 0;
        idLowB0 = 2;
        idLowB1 = 1;
        idLowB3 = 2;
        idLowC = 1;
        idLowC0 = 3;
        idLowC1 = 2;
        idLowC2 = 1;
        idLowC3 = 3;
        idLowD = 2;
        idLowD0 = 4;
        idLowD1 = 3;
        idLowD2 = 5;
        idLowD3 = 4;
        idLowE = 3;
        idLowE0 = 5;
        idLowE1 = 4;
        idLowE2 = 7;
        idLowE3 = 5;
        idLowF = 7;
        idLowF0 = 6;
        idLowF1 = 5;
        idLowF2 = 8;
        idLowF3 = 6;
        idLowG = 9;
        idLowG1 = 6;
        idLowG3 = 7;
        idLowH = 10;
        idLowH0 = 1;
        idLowH1 = 7;
        idLowH2 = 0;
        idLowH3 = 8;
        idLowI = 12;
        idLowI0 = 2;
        idLowI2 = 2;
        idLowI3 = 9;
        idLowJ = 13;
        idLowJ0 = 3;
        idLowJ1 = 0;
        idLowJ3 = 10;
        idLowK = 14;
        idLowK0 = 4;
        idLowK1 = 1;
        idLowK3 = 11;
        idLowL = 15;
        idLowL0 = 5;
        idLowL1 = 2;
        idLowL2 = 0;
        idLowL3 = 12;
        idLowM = 17;
        idLowM0 = 6;
        idLowM1 = 3;
        idLowM2 = 1;
        idLowM3 = 13;
        idLowN = 20;
        idLowN0 = 7;
        idLowN1 = 4;
        idLowN3 = 14;
        idLowO = 22;
        idLowO0 = 8;
        idLowO1 = 5;
        idLowO2 = 1;
        idLowO3 = 15;
        idLowP = 25;
        idLowP0 = 9;
        idLowP1 = 6;
        idLowP2 = 2;
        idLowP3 = 16;
        idLowQ = 26;
        idLowQ0 = 10;
        idLowQ1 = 7;
        idLowQ2 = 5;
        idLowQ3 = 17;
        idLowR = 27;
        idLowR0 = 11;
        idLowR1 = 8;
        idLowR2 = 6;
        idLowR3 = 18;
        idLowS = 28;
        idLowS0 = 12;
        idLowS2 = 10;
        idLowS3 = 19;
        idLowT0 = 13;
        idLowT2 = 11;
        idLowT3 = 20;
        idLowU = 0;
        idLowU0 = 14;
        idLowU1 = 0;
        idLowU2 = 12;
        idLowU3 = 21;
        idLowV0 = 15;
        idLowV1 = 1;
        idLowV2 = 13;
        idLowV3 = 22;
        idLowW = 0;
        idLowW0 = 18;
        idLowW2 = 16;
        idLowW3 = 23;
        idLowX0 = 19;
        idLowX1 = 0;
        idLowX2 = 17;
        idLowX3 = 24;
        idLowY1 = 1;
        idLowY2 = 18;
        idLowY3 = 25;
        idLowZ = 0;
        idLowZ0 = 0;
        idLowZ1 = 2;
        idLowZ2 = 19;
        idLowZ3 = 26;
        // 29 entries, valid indices 0 to 28, in strictly ascending order like every non-empty
        // array here. Inserting or removing an entry shifts the position of every entry after it.
        styleIdsLowA = new int[]{2130968640, 2130968647, 2130968648, 2130968861, 2130968862, 2130968863, 2130968864, 2130968865,
                2130968866, 2130968938, 2130968956, 2130968957, 2130968988, 2130969107, 2130969115, 2130969121,
                2130969122, 2130969126, 2130969140, 2130969162, 2130969280, 2130969399, 2130969447, 2130969454,
                2130969455, 2130969578, 2130969582, 2130969704, 2130969718};
        // One entry, so only index 0 is valid. The same value is also the first entry of
        // styleIdsLowS1.
        styleIdsLowT = new int[]{16842931};
        styleIdsLowV = new int[]{16843071};
        // Empty array of length 0. Any index throws ArrayIndexOutOfBoundsException, and a loop
        // over it runs zero times. It is a separate object from the empty array in styleIdsO, so
        // comparing the two with == gives false.
        styleIdsLowX = new int[0];
        // Six entries. Every value except 2130968779 also appears in styleIdsLowA.
        styleIdsLowY = new int[]{2130968640, 2130968647, 2130968779, 2130969107, 2130969582, 2130969718};
        styleIdsE = new int[]{2130969015, 2130969146};
        // Eight entries. The one value from the smaller range comes first, which keeps the array
        // in ascending order.
        styleIdsF = new int[]{16842994, 2130968710, 2130968713, 2130969269, 2130969270, 2130969395, 2130969526, 2130969535};
        styleIdsO = new int[0];
        styleIdsP = new int[]{16843033, 2130969548, 2130969701, 2130969702};
        styleIdsT = new int[]{16843074, 2130969695, 2130969696, 2130969697};
        // Seven entries. 16842804 here is also the first entry of styleIdsLowG0 and styleIdsLowN2;
        // each array holds its own copy, so editing one leaves the others unchanged.
        styleIdsY = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        // 22 entries, indices 0 to 21. It is the shortest array that fits the full run from idE1
        // to idZ1.
        styleIdsLowG0 = new int[]{16842804, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638, 2130968969, 2130968970,
                2130968971, 2130968972, 2130968974, 2130968975, 2130968976, 2130968977, 2130968992, 2130969048,
                2130969084, 2130969093, 2130969188, 2130969262, 2130969624, 2130969673};
        // 127 entries, indices 0 to 126. It is the longest array and the only one that fits idB0
        // and idC0 through idM0. The count comes from the listed values: 8 on the first line, 8 on
        // each of the next 14 lines, and 7 on the last.
        styleIdsLowY0 = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
                2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
                2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
                2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
                2130968607, 2130968608, 2130968612, 2130968614, 2130968615, 2130968616, 2130968617, 2130968632,
                2130968683, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706, 2130968714, 2130968715,
                2130968733, 2130968744, 2130968792, 2130968793, 2130968794, 2130968796, 2130968797, 2130968798,
                2130968799, 2130968824, 2130968826, 2130968847, 2130968876, 2130968953, 2130968954, 2130968955,
                2130968959, 2130968964, 2130968981, 2130968982, 2130968985, 2130968986, 2130968987, 2130969121,
                2130969136, 2130969265, 2130969266, 2130969267, 2130969268, 2130969271, 2130969272, 2130969273,
                2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969425, 2130969426,
                2130969427, 2130969446, 2130969448, 2130969462, 2130969465, 2130969466, 2130969467, 2130969500,
                2130969501, 2130969502, 2130969503, 2130969545, 2130969546, 2130969589, 2130969647, 2130969649,
                2130969650, 2130969651, 2130969653, 2130969654, 2130969655, 2130969656, 2130969662, 2130969663,
                2130969721, 2130969722, 2130969724, 2130969725, 2130969760, 2130969769, 2130969770, 2130969771,
                2130969772, 2130969773, 2130969774, 2130969775, 2130969776, 2130969777, 2130969778};
        styleIdsN0 = new int[]{2130968618};
        styleIdsP0 = new int[]{16843016, 2130968730, 2130968731, 2130968732};
        styleIdsU0 = new int[]{16843015, 2130968707, 2130968716, 2130968717};
        styleIdsZ0 = new int[]{2130968629, 2130968630, 2130968666, 2130968791, 2130968973, 2130969099, 2130969544, 2130969676};
        // Nine entries, so the valid indices are 0 to 8.
        styleIdsLowI1 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968957, 2130968962, 2130969342, 2130969522};
        styleIdsLowS1 = new int[]{16842931, 16842996, 16842997, 16843137};
        styleIdsLowT1 = new int[]{16843436, 16843437};
        styleIdsLowW1 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        // 23 entries, indices 0 to 22. The two ascending ranges of values meet between 16843375
        // and 2130968589.
        styleIdsD1 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
                16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968620, 2130968860,
                2130969132, 2130969133, 2130969406, 2130969520, 2130969727};
        styleIdsLowB2 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969452, 2130969572};
        styleIdsLowG2 = new int[]{16843126, 16843465, 2130969415};
        styleIdsLowJ2 = new int[]{2130969558};
        styleIdsLowK2 = new int[]{2130969417, 2130969423};
        // 27 entries, indices 0 to 26, so idLowZ3 (26) is its last valid index.
        styleIdsLowN2 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968622, 2130968623,
                2130968633, 2130968772, 2130968852, 2130968947, 2130969101, 2130969106, 2130969114, 2130969134,
                2130969190, 2130969459, 2130969460, 2130969497, 2130969498, 2130969499, 2130969577, 2130969586,
                2130969755, 2130969762};
        styleIdsF2 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969447};
        // 14 entries. 16843074 here is also the first entry of styleIdsT.
        styleIdsL2 = new int[]{16843044, 16843045, 16843074, 2130969525, 2130969547, 2130969587, 2130969588, 2130969590,
                2130969687, 2130969688, 2130969689, 2130969733, 2130969743, 2130969744};
        // 16 entries. Its last four values also appear in styleIdsLowG0.
        styleIdsM2 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 16844165, 2130969084, 2130969093, 2130969624, 2130969673};
        // 30 entries, indices 0 to 29, so idC3 (29) is its last valid index. It repeats 2130968861
        // to 2130968866 and 2130969447 from styleIdsLowA.
        styleIdsZ2 = new int[]{16842927, 16843072, 2130968708, 2130968780, 2130968781, 2130968861, 2130968862, 2130968863,
                2130968864, 2130968865, 2130968866, 2130969280, 2130969282, 2130969335, 2130969343, 2130969396,
                2130969397, 2130969447, 2130969578, 2130969580, 2130969581, 2130969704, 2130969708, 2130969709,
                2130969710, 2130969711, 2130969712, 2130969713, 2130969715, 2130969716};
        styleIdsD3 = new int[]{16842752, 16842970, 2130969419, 2130969422, 2130969675};
        styleIdsG3 = new int[]{16842964, 2130968649, 2130968650};
        // Three entries. It is the last assignment in the block, though no step depends on that
        // order.
        styleIdsK3 = new int[]{16842960, 16842994, 16842995};
    }
}
