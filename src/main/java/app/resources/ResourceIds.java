/*
 * Holds thirty fixed int arrays, attrSet1 through attrSet30, and for each array a group of int
 * constants whose values are zero-based positions in that array. Callers read an element as
 * attrSetN[attrSetNIndexK] instead of using a bare position. No logic runs here. Every member is a
 * public static final field, set once when the class initializes, and the two groups are tied
 * together only by the naming pattern and by the rule that each constant equals the position of
 * one element. Each array lists its values in ascending numeric order. The same value can sit at
 * different positions in different arrays, so a position constant from one set must be used only
 * with its own array.
 */
package app.resources;

/**
 * Styleable attribute sets and the index of each attribute inside its set.
 */
public final class ResourceIds {
    /**
     * Positions in attrSet1, which has eight entries, so valid values run from 0 to 7. For
     * example, attrSet1[attrSet1Index3] reads the fourth entry, 0x7f040105. These fields are
     * compile-time constants, so the Java compiler copies their values into every class that uses
     * them. A changed value therefore reaches only code that is recompiled afterwards.
     */
    public static final int attrSet1Index0 = 0x00000000;
    public static final int attrSet1Index1 = 0x00000001;
    public static final int attrSet1Index2 = 0x00000002;
    public static final int attrSet1Index3 = 0x00000003;
    public static final int attrSet1Index4 = 0x00000004;
    public static final int attrSet1Index5 = 0x00000005;
    public static final int attrSet1Index6 = 0x00000006;
    public static final int attrSet1Index7 = 0x00000007;

    /**
     * Positions in attrSet2, whose two entries give the only valid values, 0 and 1.
     */
    public static final int attrSet2Index0 = 0x00000000;
    public static final int attrSet2Index1 = 0x00000001;

    /**
     * Positions in attrSet3, which has thirteen entries. The names stop at Index11, so position 12
     * has no name here; it holds 0x7f04021f and can be read only as attrSet3[12] or through the
     * array length.
     */
    public static final int attrSet3Index0 = 0x00000000;
    public static final int attrSet3Index1 = 0x00000001;
    public static final int attrSet3Index2 = 0x00000002;
    public static final int attrSet3Index3 = 0x00000003;
    public static final int attrSet3Index4 = 0x00000004;
    public static final int attrSet3Index5 = 0x00000005;
    public static final int attrSet3Index6 = 0x00000006;
    public static final int attrSet3Index7 = 0x00000007;
    public static final int attrSet3Index8 = 0x00000008;
    public static final int attrSet3Index9 = 0x00000009;
    public static final int attrSet3Index10 = 0x0000000a;
    public static final int attrSet3Index11 = 0x0000000b;

    /**
     * Positions in attrSet4, which has forty-one entries at positions 0 to 40. The names skip 37,
     * the place of 0x7f04021f. As an example, attrSet4Index36 is 0x24, which is 36, and
     * attrSet4[36] is 0x7f04021c.
     */
    public static final int attrSet4Index0 = 0x00000000;
    public static final int attrSet4Index1 = 0x00000001;
    public static final int attrSet4Index2 = 0x00000002;
    public static final int attrSet4Index3 = 0x00000003;
    public static final int attrSet4Index4 = 0x00000004;
    public static final int attrSet4Index5 = 0x00000005;
    public static final int attrSet4Index6 = 0x00000006;
    public static final int attrSet4Index7 = 0x00000007;
    public static final int attrSet4Index8 = 0x00000008;
    public static final int attrSet4Index9 = 0x00000009;
    public static final int attrSet4Index10 = 0x0000000a;
    public static final int attrSet4Index11 = 0x0000000b;
    public static final int attrSet4Index12 = 0x0000000c;
    public static final int attrSet4Index13 = 0x0000000d;
    public static final int attrSet4Index14 = 0x0000000e;
    public static final int attrSet4Index15 = 0x0000000f;
    public static final int attrSet4Index16 = 0x00000010;
    public static final int attrSet4Index17 = 0x00000011;
    public static final int attrSet4Index18 = 0x00000012;
    public static final int attrSet4Index19 = 0x00000013;
    public static final int attrSet4Index20 = 0x00000014;
    public static final int attrSet4Index21 = 0x00000015;
    public static final int attrSet4Index22 = 0x00000016;
    public static final int attrSet4Index23 = 0x00000017;
    public static final int attrSet4Index24 = 0x00000018;
    public static final int attrSet4Index25 = 0x00000019;
    public static final int attrSet4Index26 = 0x0000001a;
    public static final int attrSet4Index27 = 0x0000001b;
    public static final int attrSet4Index28 = 0x0000001c;
    public static final int attrSet4Index29 = 0x0000001d;
    public static final int attrSet4Index30 = 0x0000001e;
    public static final int attrSet4Index31 = 0x0000001f;
    public static final int attrSet4Index32 = 0x00000020;
    public static final int attrSet4Index33 = 0x00000021;
    public static final int attrSet4Index34 = 0x00000022;
    public static final int attrSet4Index35 = 0x00000023;
    public static final int attrSet4Index36 = 0x00000024;
    public static final int attrSet4Index38 = 0x00000026;
    public static final int attrSet4Index39 = 0x00000027;
    public static final int attrSet4Index40 = 0x00000028;

    /**
     * Positions in attrSet5, which has seven entries; Index0 reads 0x7f04007f and Index6 reads
     * 0x7f04022c.
     */
    public static final int attrSet5Index0 = 0x00000000;
    public static final int attrSet5Index1 = 0x00000001;
    public static final int attrSet5Index2 = 0x00000002;
    public static final int attrSet5Index3 = 0x00000003;
    public static final int attrSet5Index4 = 0x00000004;
    public static final int attrSet5Index5 = 0x00000005;
    public static final int attrSet5Index6 = 0x00000006;

    /**
     * Positions in attrSet6, which has seventeen entries. Every position from 0 to 16 has a name,
     * and Index16, which is 0x10 or 16, reads the last value, 0x7f0402b1.
     */
    public static final int attrSet6Index0 = 0x00000000;
    public static final int attrSet6Index1 = 0x00000001;
    public static final int attrSet6Index2 = 0x00000002;
    public static final int attrSet6Index3 = 0x00000003;
    public static final int attrSet6Index4 = 0x00000004;
    public static final int attrSet6Index5 = 0x00000005;
    public static final int attrSet6Index6 = 0x00000006;
    public static final int attrSet6Index7 = 0x00000007;
    public static final int attrSet6Index8 = 0x00000008;
    public static final int attrSet6Index9 = 0x00000009;
    public static final int attrSet6Index10 = 0x0000000a;
    public static final int attrSet6Index11 = 0x0000000b;
    public static final int attrSet6Index12 = 0x0000000c;
    public static final int attrSet6Index13 = 0x0000000d;
    public static final int attrSet6Index14 = 0x0000000e;
    public static final int attrSet6Index15 = 0x0000000f;
    public static final int attrSet6Index16 = 0x00000010;

    /**
     * Positions in attrSet7, which has two entries.
     */
    public static final int attrSet7Index0 = 0x00000000;
    public static final int attrSet7Index1 = 0x00000001;

    /**
     * Positions in attrSet8, which has two entries; its first value also forms the whole of
     * attrSet10.
     */
    public static final int attrSet8Index0 = 0x00000000;
    public static final int attrSet8Index1 = 0x00000001;

    /**
     * Positions in attrSet9, which has seventeen entries. The names skip 13 and 14, the places of
     * 0x7f04021c and 0x7f04021f. As an example, Index15 is 0xf, which is 15, and reads 0x7f040224,
     * while Index16 reads the last value, 0x7f0402c2.
     */
    public static final int attrSet9Index0 = 0x00000000;
    public static final int attrSet9Index1 = 0x00000001;
    public static final int attrSet9Index2 = 0x00000002;
    public static final int attrSet9Index3 = 0x00000003;
    public static final int attrSet9Index4 = 0x00000004;
    public static final int attrSet9Index5 = 0x00000005;
    public static final int attrSet9Index6 = 0x00000006;
    public static final int attrSet9Index7 = 0x00000007;
    public static final int attrSet9Index8 = 0x00000008;
    public static final int attrSet9Index9 = 0x00000009;
    public static final int attrSet9Index10 = 0x0000000a;
    public static final int attrSet9Index11 = 0x0000000b;
    public static final int attrSet9Index12 = 0x0000000c;
    public static final int attrSet9Index15 = 0x0000000f;
    public static final int attrSet9Index16 = 0x00000010;

    /**
     * The single position in attrSet10, so 0 is its only valid value.
     */
    public static final int attrSet10Index0 = 0x00000000;

    /**
     * Positions in attrSet11, which has two entries.
     */
    public static final int attrSet11Index0 = 0x00000000;
    public static final int attrSet11Index1 = 0x00000001;

    /**
     * Positions in attrSet12, which has three entries; Index2 reads 0x7f040140.
     */
    public static final int attrSet12Index0 = 0x00000000;
    public static final int attrSet12Index1 = 0x00000001;
    public static final int attrSet12Index2 = 0x00000002;

    /**
     * The single position in attrSet13.
     */
    public static final int attrSet13Index0 = 0x00000000;

    /**
     * Positions in attrSet14, which has twenty-one entries. The names skip 17 and 18, the places
     * of 0x7f04021c and 0x7f04021f. Index19 (0x13) and Index20 (0x14) read the last two values,
     * 0x7f040246 and 0x7f040247.
     */
    public static final int attrSet14Index0 = 0x00000000;
    public static final int attrSet14Index1 = 0x00000001;
    public static final int attrSet14Index2 = 0x00000002;
    public static final int attrSet14Index3 = 0x00000003;
    public static final int attrSet14Index4 = 0x00000004;
    public static final int attrSet14Index5 = 0x00000005;
    public static final int attrSet14Index6 = 0x00000006;
    public static final int attrSet14Index7 = 0x00000007;
    public static final int attrSet14Index8 = 0x00000008;
    public static final int attrSet14Index9 = 0x00000009;
    public static final int attrSet14Index10 = 0x0000000a;
    public static final int attrSet14Index11 = 0x0000000b;
    public static final int attrSet14Index12 = 0x0000000c;
    public static final int attrSet14Index13 = 0x0000000d;
    public static final int attrSet14Index14 = 0x0000000e;
    public static final int attrSet14Index15 = 0x0000000f;
    public static final int attrSet14Index16 = 0x00000010;
    public static final int attrSet14Index19 = 0x00000013;
    public static final int attrSet14Index20 = 0x00000014;

    /**
     * Positions in attrSet15, which has nine entries. The names begin at Index1, so position 0,
     * which holds 0x0101020d, has no name here.
     */
    public static final int attrSet15Index1 = 0x00000001;
    public static final int attrSet15Index2 = 0x00000002;
    public static final int attrSet15Index3 = 0x00000003;
    public static final int attrSet15Index4 = 0x00000004;
    public static final int attrSet15Index5 = 0x00000005;
    public static final int attrSet15Index6 = 0x00000006;
    public static final int attrSet15Index7 = 0x00000007;
    public static final int attrSet15Index8 = 0x00000008;

    /**
     * Positions in attrSet16, which has ten entries at positions 0 to 9, all named.
     */
    public static final int attrSet16Index0 = 0x00000000;
    public static final int attrSet16Index1 = 0x00000001;
    public static final int attrSet16Index2 = 0x00000002;
    public static final int attrSet16Index3 = 0x00000003;
    public static final int attrSet16Index4 = 0x00000004;
    public static final int attrSet16Index5 = 0x00000005;
    public static final int attrSet16Index6 = 0x00000006;
    public static final int attrSet16Index7 = 0x00000007;
    public static final int attrSet16Index8 = 0x00000008;
    public static final int attrSet16Index9 = 0x00000009;

    /**
     * Positions in attrSet17. That array holds the same two values as attrSet18, so these
     * constants equal the next group's, but each group is meant only for its own array.
     */
    public static final int attrSet17Index0 = 0x00000000;
    public static final int attrSet17Index1 = 0x00000001;

    /**
     * Positions in attrSet18, which has two entries that match attrSet17 value for value.
     */
    public static final int attrSet18Index0 = 0x00000000;
    public static final int attrSet18Index1 = 0x00000001;

    /**
     * Positions in attrSet19, whose two values, 0x7f04021c and 0x7f04021f, also appear in
     * attrSet3, attrSet4, attrSet9, attrSet14 and attrSet29 at other positions.
     */
    public static final int attrSet19Index0 = 0x00000000;
    public static final int attrSet19Index1 = 0x00000001;

    /**
     * Positions in attrSet20, which has two entries: 0x0101057f at 0 and 0x7f04019d at 1.
     */
    public static final int attrSet20Index0 = 0x00000000;
    public static final int attrSet20Index1 = 0x00000001;

    /**
     * Positions in attrSet21. That array repeats attrSet20's two values after a leading
     * 0x01010034, so each value sits one place later. For example, 0x0101057f is attrSet20Index0
     * but attrSet21Index1.
     */
    public static final int attrSet21Index0 = 0x00000000;
    public static final int attrSet21Index1 = 0x00000001;
    public static final int attrSet21Index2 = 0x00000002;

    /**
     * Positions in attrSet22, which has twenty-one entries. Every position from 0 to 20 is named,
     * and Index20, which is 0x14, reads 0x7f0401cc.
     */
    public static final int attrSet22Index0 = 0x00000000;
    public static final int attrSet22Index1 = 0x00000001;
    public static final int attrSet22Index2 = 0x00000002;
    public static final int attrSet22Index3 = 0x00000003;
    public static final int attrSet22Index4 = 0x00000004;
    public static final int attrSet22Index5 = 0x00000005;
    public static final int attrSet22Index6 = 0x00000006;
    public static final int attrSet22Index7 = 0x00000007;
    public static final int attrSet22Index8 = 0x00000008;
    public static final int attrSet22Index9 = 0x00000009;
    public static final int attrSet22Index10 = 0x0000000a;
    public static final int attrSet22Index11 = 0x0000000b;
    public static final int attrSet22Index12 = 0x0000000c;
    public static final int attrSet22Index13 = 0x0000000d;
    public static final int attrSet22Index14 = 0x0000000e;
    public static final int attrSet22Index15 = 0x0000000f;
    public static final int attrSet22Index16 = 0x00000010;
    public static final int attrSet22Index17 = 0x00000011;
    public static final int attrSet22Index18 = 0x00000012;
    public static final int attrSet22Index19 = 0x00000013;
    public static final int attrSet22Index20 = 0x00000014;

    /**
     * The single position in attrSet23.
     */
    public static final int attrSet23Index0 = 0x00000000;

    /**
     * The single position in attrSet24.
     */
    public static final int attrSet24Index0 = 0x00000000;

    /**
     * Positions in attrSet25, which has ten entries at positions 0 to 9.
     */
    public static final int attrSet25Index0 = 0x00000000;
    public static final int attrSet25Index1 = 0x00000001;
    public static final int attrSet25Index2 = 0x00000002;
    public static final int attrSet25Index3 = 0x00000003;
    public static final int attrSet25Index4 = 0x00000004;
    public static final int attrSet25Index5 = 0x00000005;
    public static final int attrSet25Index6 = 0x00000006;
    public static final int attrSet25Index7 = 0x00000007;
    public static final int attrSet25Index8 = 0x00000008;
    public static final int attrSet25Index9 = 0x00000009;

    /**
     * Positions in attrSet26, which has eight entries; Index6 reads 0x7f040105.
     */
    public static final int attrSet26Index0 = 0x00000000;
    public static final int attrSet26Index1 = 0x00000001;
    public static final int attrSet26Index2 = 0x00000002;
    public static final int attrSet26Index3 = 0x00000003;
    public static final int attrSet26Index4 = 0x00000004;
    public static final int attrSet26Index5 = 0x00000005;
    public static final int attrSet26Index6 = 0x00000006;
    public static final int attrSet26Index7 = 0x00000007;

    /**
     * Positions in attrSet27, which has sixteen entries. Names cover 0 to 10, 12 and 14. Positions
     * 11, 13 and 15 hold 0x01010585, 0x7f04013e and 0x7f040293 and have no names here.
     */
    public static final int attrSet27Index0 = 0x00000000;
    public static final int attrSet27Index1 = 0x00000001;
    public static final int attrSet27Index2 = 0x00000002;
    public static final int attrSet27Index3 = 0x00000003;
    public static final int attrSet27Index4 = 0x00000004;
    public static final int attrSet27Index5 = 0x00000005;
    public static final int attrSet27Index6 = 0x00000006;
    public static final int attrSet27Index7 = 0x00000007;
    public static final int attrSet27Index8 = 0x00000008;
    public static final int attrSet27Index9 = 0x00000009;
    public static final int attrSet27Index10 = 0x0000000a;
    public static final int attrSet27Index12 = 0x0000000c;
    public static final int attrSet27Index14 = 0x0000000e;

    /**
     * The single position in attrSet28.
     */
    public static final int attrSet28Index0 = 0x00000000;

    /**
     * Positions in attrSet29, the largest set, with sixty-two entries. The names skip 52 and 53,
     * the places of 0x7f04021c and 0x7f04021f. Index54, which is 0x36, reads 0x7f040238, and
     * Index61, which is 0x3d or 61, reads the last value, 0x7f040250.
     */
    public static final int attrSet29Index0 = 0x00000000;
    public static final int attrSet29Index1 = 0x00000001;
    public static final int attrSet29Index2 = 0x00000002;
    public static final int attrSet29Index3 = 0x00000003;
    public static final int attrSet29Index4 = 0x00000004;
    public static final int attrSet29Index5 = 0x00000005;
    public static final int attrSet29Index6 = 0x00000006;
    public static final int attrSet29Index7 = 0x00000007;
    public static final int attrSet29Index8 = 0x00000008;
    public static final int attrSet29Index9 = 0x00000009;
    public static final int attrSet29Index10 = 0x0000000a;
    public static final int attrSet29Index11 = 0x0000000b;
    public static final int attrSet29Index12 = 0x0000000c;
    public static final int attrSet29Index13 = 0x0000000d;
    public static final int attrSet29Index14 = 0x0000000e;
    public static final int attrSet29Index15 = 0x0000000f;
    public static final int attrSet29Index16 = 0x00000010;
    public static final int attrSet29Index17 = 0x00000011;
    public static final int attrSet29Index18 = 0x00000012;
    public static final int attrSet29Index19 = 0x00000013;
    public static final int attrSet29Index20 = 0x00000014;
    public static final int attrSet29Index21 = 0x00000015;
    public static final int attrSet29Index22 = 0x00000016;
    public static final int attrSet29Index23 = 0x00000017;
    public static final int attrSet29Index24 = 0x00000018;
    public static final int attrSet29Index25 = 0x00000019;
    public static final int attrSet29Index26 = 0x0000001a;
    public static final int attrSet29Index27 = 0x0000001b;
    public static final int attrSet29Index28 = 0x0000001c;
    public static final int attrSet29Index29 = 0x0000001d;
    public static final int attrSet29Index30 = 0x0000001e;
    public static final int attrSet29Index31 = 0x0000001f;
    public static final int attrSet29Index32 = 0x00000020;
    public static final int attrSet29Index33 = 0x00000021;
    public static final int attrSet29Index34 = 0x00000022;
    public static final int attrSet29Index35 = 0x00000023;
    public static final int attrSet29Index36 = 0x00000024;
    public static final int attrSet29Index37 = 0x00000025;
    public static final int attrSet29Index38 = 0x00000026;
    public static final int attrSet29Index39 = 0x00000027;
    public static final int attrSet29Index40 = 0x00000028;
    public static final int attrSet29Index41 = 0x00000029;
    public static final int attrSet29Index42 = 0x0000002a;
    public static final int attrSet29Index43 = 0x0000002b;
    public static final int attrSet29Index44 = 0x0000002c;
    public static final int attrSet29Index45 = 0x0000002d;
    public static final int attrSet29Index46 = 0x0000002e;
    public static final int attrSet29Index47 = 0x0000002f;
    public static final int attrSet29Index48 = 0x00000030;
    public static final int attrSet29Index49 = 0x00000031;
    public static final int attrSet29Index50 = 0x00000032;
    public static final int attrSet29Index51 = 0x00000033;
    public static final int attrSet29Index54 = 0x00000036;
    public static final int attrSet29Index55 = 0x00000037;
    public static final int attrSet29Index56 = 0x00000038;
    public static final int attrSet29Index57 = 0x00000039;
    public static final int attrSet29Index58 = 0x0000003a;
    public static final int attrSet29Index59 = 0x0000003b;
    public static final int attrSet29Index60 = 0x0000003c;
    public static final int attrSet29Index61 = 0x0000003d;

    /**
     * Positions in attrSet30, which has three entries.
     */
    public static final int attrSet30Index0 = 0x00000000;
    public static final int attrSet30Index1 = 0x00000001;
    public static final int attrSet30Index2 = 0x00000002;

    /**
     * The final keyword fixes only the array reference; any caller can still overwrite an element.
     * Inserting, removing or reordering an entry shifts every later position. The matching
     * position constants above must change in the same edit, and the ascending order should be
     * kept. The value 0x7f040105 at position 3 here is at position 4 in attrSet9, 9 in attrSet14,
     * 3 in attrSet22 and 6 in attrSet26.
     */
    public static final int[] attrSet1 = {
        0x010100d4,
        0x0101048f,
        0x01010540,
        0x7f040105,
        0x7f04011d,
        0x7f04019b,
        0x7f04019c,
        0x7f040244,
    };
    /**
     * Two entries, read through attrSet2Index0 and attrSet2Index1.
     */
    public static final int[] attrSet2 = {
        0x7f040199,
        0x7f04019a,
    };
    /**
     * Thirteen entries. The last two are the pair that makes up attrSet19.
     */
    public static final int[] attrSet3 = {
        0x01010440,
        0x7f040045,
        0x7f04004d,
        0x7f04004e,
        0x7f04004f,
        0x7f040050,
        0x7f040051,
        0x7f040053,
        0x7f040054,
        0x7f040055,
        0x7f040143,
        0x7f04021c,
        0x7f04021f,
    };
    /**
     * Forty-one entries. The first six values are below 0x7f000000 and the rest are above, which
     * keeps the whole list in ascending order.
     */
    public static final int[] attrSet4 = {
        0x01010034,
        0x01010098,
        0x010100ab,
        0x0101011f,
        0x0101014f,
        0x010101e5,
        0x7f040080,
        0x7f040081,
        0x7f040082,
        0x7f040083,
        0x7f040085,
        0x7f040086,
        0x7f040087,
        0x7f040089,
        0x7f04008a,
        0x7f04008b,
        0x7f04008c,
        0x7f04008d,
        0x7f04008e,
        0x7f04008f,
        0x7f040094,
        0x7f040095,
        0x7f040096,
        0x7f040098,
        0x7f040099,
        0x7f04009a,
        0x7f04009b,
        0x7f04009c,
        0x7f04009d,
        0x7f04009e,
        0x7f04009f,
        0x7f040112,
        0x7f04014d,
        0x7f040159,
        0x7f04015e,
        0x7f04020c,
        0x7f04021c,
        0x7f04021f,
        0x7f040224,
        0x7f040290,
        0x7f040294,
    };
    /**
     * Seven entries, all at or above 0x7f04007f.
     */
    public static final int[] attrSet5 = {
        0x7f04007f,
        0x7f040090,
        0x7f040091,
        0x7f040092,
        0x7f04021b,
        0x7f04022a,
        0x7f04022c,
    };
    /**
     * Seventeen entries; the run 0x7f04011e to 0x7f040124 fills positions 3 to 9 in order.
     */
    public static final int[] attrSet6 = {
        0x7f0400a3,
        0x7f0400a4,
        0x7f0400ca,
        0x7f04011e,
        0x7f04011f,
        0x7f040120,
        0x7f040121,
        0x7f040122,
        0x7f040123,
        0x7f040124,
        0x7f0401c9,
        0x7f04020f,
        0x7f040211,
        0x7f040245,
        0x7f0402a6,
        0x7f0402a7,
        0x7f0402b1,
    };
    /**
     * Two consecutive values, read through attrSet7Index0 and attrSet7Index1.
     */
    public static final int[] attrSet7 = {
        0x7f04018d,
        0x7f04018e,
    };
    /**
     * Two consecutive values; the first one is repeated alone in attrSet10.
     */
    public static final int[] attrSet8 = {
        0x7f04004b,
        0x7f04004c,
    };
    /**
     * Seventeen entries. It starts with 0x0101000e, as attrSet29 does, but from its second entry
     * on the positions of shared values differ between the two sets.
     */
    public static final int[] attrSet9 = {
        0x0101000e,
        0x7f040045,
        0x7f040046,
        0x7f040056,
        0x7f040105,
        0x7f040112,
        0x7f04012c,
        0x7f04012d,
        0x7f04014d,
        0x7f040157,
        0x7f0401c8,
        0x7f040200,
        0x7f04020c,
        0x7f04021c,
        0x7f04021f,
        0x7f040224,
        0x7f0402c2,
    };
    /**
     * One entry, equal to attrSet8[0], in its own array object.
     */
    public static final int[] attrSet10 = {
        0x7f04004b,
    };
    /**
     * Two entries.
     */
    public static final int[] attrSet11 = {
        0x7f04017b,
        0x7f04019e,
    };
    /**
     * Three entries, two below 0x7f000000 and one above.
     */
    public static final int[] attrSet12 = {
        0x01010109,
        0x01010200,
        0x7f040140,
    };
    /**
     * One entry.
     */
    public static final int[] attrSet13 = {
        0x01010220,
    };
    /**
     * Twenty-one entries. Its values 0x010101b7 to 0x010101ba sit at positions 1 to 4 here but at
     * 0 to 3 in attrSet16, so attrSet14Index1 and attrSet16Index0 name the same value.
     */
    public static final int[] attrSet14 = {
        0x010100d4,
        0x010101b7,
        0x010101b8,
        0x010101b9,
        0x010101ba,
        0x010101e5,
        0x7f040045,
        0x7f040046,
        0x7f0400d2,
        0x7f040105,
        0x7f040158,
        0x7f04015a,
        0x7f04015b,
        0x7f04015c,
        0x7f04015f,
        0x7f040160,
        0x7f04020c,
        0x7f04021c,
        0x7f04021f,
        0x7f040246,
        0x7f040247,
    };
    /**
     * Nine entries; the first, 0x0101020d, is read only by the literal position 0.
     */
    public static final int[] attrSet15 = {
        0x0101020d,
        0x7f0400df,
        0x7f0400e0,
        0x7f0400e1,
        0x7f0400e2,
        0x7f040206,
        0x7f0402d5,
        0x7f0402d6,
        0x7f0402d7,
    };
    /**
     * Ten entries, sharing 0x7f040174, 0x7f040175 and 0x7f040181 with attrSet22.
     */
    public static final int[] attrSet16 = {
        0x010101b7,
        0x010101b8,
        0x010101b9,
        0x010101ba,
        0x7f04016b,
        0x7f040174,
        0x7f040175,
        0x7f04017c,
        0x7f04017d,
        0x7f040181,
    };
    /**
     * Same contents as attrSet18. Each array initializer creates its own array, so a write to an
     * element here is not seen through attrSet18.
     */
    public static final int[] attrSet17 = {
        0x7f040072,
        0x7f0402c4,
    };
    /**
     * Same two values as attrSet17, in a separate array.
     */
    public static final int[] attrSet18 = {
        0x7f040072,
        0x7f0402c4,
    };
    /**
     * Exactly the pair 0x7f04021c and 0x7f04021f, at positions 0 and 1.
     */
    public static final int[] attrSet19 = {
        0x7f04021c,
        0x7f04021f,
    };
    /**
     * Two entries; attrSet21 holds these same values one position later.
     */
    public static final int[] attrSet20 = {
        0x0101057f,
        0x7f04019d,
    };
    /**
     * Three entries; the leading 0x01010034 is also the first value of attrSet4 and attrSet30.
     */
    public static final int[] attrSet21 = {
        0x01010034,
        0x0101057f,
        0x7f04019d,
    };
    /**
     * Twenty-one entries, ending with 0x7f0401cc at position 20.
     */
    public static final int[] attrSet22 = {
        0x010100d4,
        0x010100dd,
        0x0101011f,
        0x7f040105,
        0x7f040147,
        0x7f04016a,
        0x7f04016c,
        0x7f04016e,
        0x7f04016f,
        0x7f040170,
        0x7f040171,
        0x7f040174,
        0x7f040175,
        0x7f040176,
        0x7f040177,
        0x7f040178,
        0x7f040179,
        0x7f04017a,
        0x7f04017e,
        0x7f040181,
        0x7f0401cc,
    };
    /**
     * One entry.
     */
    public static final int[] attrSet23 = {
        0x7f040166,
    };
    /**
     * One entry.
     */
    public static final int[] attrSet24 = {
        0x7f040052,
    };
    /**
     * Ten entries; 0x7f0400d2 falls between the values at positions 4 and 5 but is not in this
     * set.
     */
    public static final int[] attrSet25 = {
        0x7f0400cd,
        0x7f0400ce,
        0x7f0400cf,
        0x7f0400d0,
        0x7f0400d1,
        0x7f0400d3,
        0x7f0400d4,
        0x7f0400d5,
        0x7f0400d6,
        0x7f0400d7,
    };
    /**
     * Eight entries; the leading 0x0101011f also appears in attrSet4 and attrSet22 at other
     * positions.
     */
    public static final int[] attrSet26 = {
        0x0101011f,
        0x7f040020,
        0x7f040032,
        0x7f040042,
        0x7f040045,
        0x7f040046,
        0x7f040105,
        0x7f0401c4,
    };
    /**
     * Sixteen entries: twelve values below 0x7f000000, then four above.
     */
    public static final int[] attrSet27 = {
        0x01010095,
        0x01010096,
        0x01010097,
        0x01010098,
        0x0101009a,
        0x0101009b,
        0x01010161,
        0x01010162,
        0x01010163,
        0x01010164,
        0x010103ac,
        0x01010585,
        0x7f040136,
        0x7f04013e,
        0x7f040277,
        0x7f040293,
    };
    /**
     * One entry.
     */
    public static final int[] attrSet28 = {
        0x7f040291,
    };
    /**
     * Sixty-two entries, so valid positions run from 0 to 61. Several runs of consecutive values,
     * such as 0x7f04005c to 0x7f040066 at positions 3 to 13, mean an insertion anywhere shifts
     * many named positions.
     */
    public static final int[] attrSet29 = {
        0x0101000e,
        0x0101009a,
        0x01010150,
        0x7f04005c,
        0x7f04005d,
        0x7f04005e,
        0x7f04005f,
        0x7f040060,
        0x7f040061,
        0x7f040062,
        0x7f040063,
        0x7f040064,
        0x7f040065,
        0x7f040066,
        0x7f0400d8,
        0x7f0400d9,
        0x7f0400da,
        0x7f0400db,
        0x7f0400dc,
        0x7f0400dd,
        0x7f04010a,
        0x7f04010b,
        0x7f04010c,
        0x7f04010d,
        0x7f04010e,
        0x7f04010f,
        0x7f040115,
        0x7f040116,
        0x7f040117,
        0x7f040118,
        0x7f040119,
        0x7f04011a,
        0x7f04011b,
        0x7f040149,
        0x7f04014a,
        0x7f04014b,
        0x7f04014c,
        0x7f040150,
        0x7f040151,
        0x7f040152,
        0x7f040153,
        0x7f0401e5,
        0x7f0401e6,
        0x7f0401e7,
        0x7f0401e8,
        0x7f0401e9,
        0x7f0401eb,
        0x7f0401ec,
        0x7f0401ed,
        0x7f0401fc,
        0x7f0401fd,
        0x7f0401fe,
        0x7f04021c,
        0x7f04021f,
        0x7f040238,
        0x7f040239,
        0x7f04023a,
        0x7f04023b,
        0x7f04023c,
        0x7f04024e,
        0x7f04024f,
        0x7f040250,
    };
    /**
     * Three entries; it begins with 0x01010034, like attrSet4 and attrSet21.
     */
    public static final int[] attrSet30 = {
        0x01010034,
        0x7f040110,
        0x7f040111,
    };
}
