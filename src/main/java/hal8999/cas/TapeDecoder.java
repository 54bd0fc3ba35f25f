/*
 * Identifies which tape format a recorded block belongs to by matching its leading bytes against a
 * table of byte patterns, and builds the block's description through CasBuffer. Callers keep one
 * state object from newDecodeState per tape and pass it to decodeFormat once per block, in order.
 * Slot 0 of the second array holds the previous block's format, and some results depend on it: a
 * continuation after format 7, and unmatched data after format 17 or 20. logConversion and
 * logSeparator write the banner lines of a conversion log.
 */
package hal8999.cas;

import hal8999.util.Log;

import java.io.File;
import java.util.Arrays;

public final class TapeDecoder {


    /**
     * Indexed by format ID. IDs 1 to 21 are also row indices in formatPatterns, while 22 to 27 are
     * reached only when decodeFormat rewrites an ID. For ID 0 the fallback uses defaultName
     * instead of this entry.
     */
    private static final String[] formatNames = {
    "unknownFormat",
    "Tsukumo:Diggie88",
    "BOTHTEC88:IPL",
    "PC-88/98:MONITOR",
    "YAMETE!!",
    "BondSoft:0x3A",
    "MONITOR",
    "MONITOR(9801)",
    "MONITOR(9801)",
    "WestSide:0x3C",
    "HudsonCOMPAC:FORM/PC",
    "TecnoSoft:0x3F",
    "CarryLab:JE6#Loader",
    "FujiOnkyo:0x6E",
    "DataFile",
    "PASOPIA:BASIC",
    "BondSoft:0xAA",
    "AMDEK:COMPU-MUSIC",
    "Enix:PacLand",
    "Hudson:MOMO",
    "BASIC:Header",
    "CarryLab:JE6#Data",
    "BASIC",
    "BASIC",
    "COMPU-MUSIC",
    "I/O:WBYTE",
    "PASOPIA:MONITOR",
    "BondSoft:YAMETE!!"
    };


    // Negative entries capture the byte into actionBuffer[-entry], other entries must match exactly.
    private static final int[][] formatPatterns;

    // For each first byte value, the indices of the patterns starting with it.
    private static final int[][] formatPatternIndex;


    static {


        // Row 0 is skipped when the index is built, so it never matches. For a given first byte,
        // rows are tried in ascending order: for 58 the long row 4 comes before the shorter rows 5
        // to 8, and for 170 row 15 comes before 16 and 17. Row 18 has 37 entries, the size of the
        // pattern buffer.
        formatPatterns = new int[][] {
    {  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14, 15 },
    { 35, 35, 35, -6, -7, -8, -9,-10,-11, 58, -1, -2, -3, 58 },
    { 36, 36, 36, 58, -1, -2, -3, -4 },
    { 36, 36, 36, -6, -7, -8, -9,-10,-11 },
    { 58, -1, -2, -3, 58, 12,212, 32,210, 32,195, 32, 32, 32, 33, 32, 33, 32,105, 58,  0,  0, 58 },
    { 58, -1, -2, -3, 58,152 },
    { 58, -1, -2, -3, 58, -4 },
    { 58, -1, -2, -3, -4, -5, 58 },
    { 58, -1, -2 },
    { 60, -1, -2, -3, 60 },
    { 62, -6, -7, -8, -9,-10,-11,-12,-13,-14,-15,-16,-17,-18,-19,-20,  0, -1, -2, -3, -4,  0 },
    { 63, -1, -2, -3, 63 },
    { 74, 69, 54 },
    {110, -1, -2, -3,110 },
    {156,156,156,156,156,156 },
    {170,170,170,170,170,170,170,170,170,170, -1, -2,211,211,211,211,211,211,211,211,211,211, -6, -7, -8, -9,-10,-11 },
    {170, -1, -2, -3,170 },
    {170,170,170,170,170,170,170,170,170,170, -6, -7, -8, -9,-10,-11,-12,-13,-14,-15,-16,-17,-18,-19,-20,-21 },
    {211,211,211,211,211,211,211,211,211,211,
     211,211,211,211,211,211,211,211,211,211,
     211,211,211,211,211,211,211,211,211,211,170, -6, -7, -8, -9,-10,-11 },
    {211,211,211,211,211,211,211,211,211,211,211,211,211,211,211,211 },
    {211,211,211,211,211,211,211,211,211,211, -6, -7, -8, -9,-10,-11, },
    {255,255,255,255, -6, -7, -8, -9,-10,-11, }
        };

        // Scratch list reused for every byte value; it cannot overflow because it is as long as
        // the table.
        int[] index = new int[formatPatterns.length];

        formatPatternIndex = new int[256][];

        for (int q = 0; q < 256; q++) {
            int p = 0;

            for (int j = 1; j < formatPatterns.length; j++) {
                if (formatPatterns[j][0] == q) {
                    index[p++] = j;
                }
            }

            // Every byte value gets an array, which is empty when no row starts with that byte, so
            // such a byte yields no candidates.
            formatPatternIndex[q] = new int[p];
            System.arraycopy(index, 0, formatPatternIndex[q], 0, p);
        }
    }


    /**
     * The first array holds the header bytes to scan and is filled by the caller. The second holds
     * captures in slots 1 to 21 and the chain format ID in slot 0. Slot 0 carries over between
     * decodeFormat calls, so use one state per tape.
     */
    public static int[][] newDecodeState() {
        return new int[][] { new int[37], new int[22] };
    }


    /**
     * Scans each offset of the first headerSize bytes and, at each, the patterns that start with
     * the byte there. The first pattern that fits, matches and passes its format's checks decides
     * the label, and its possibly rewritten ID is stored in actionBuffer[0]. headerSize must not
     * exceed 37, and each scanned byte must be 0 to 255 because it indexes formatPatternIndex.
     */
    public static String decodeFormat(final int[][] state, final int headerSize, final int dataSize, final int flags, final String defaultName) {
        final int[] patternBuffer = state[0];
        final int[] actionBuffer = state[1];


        for (int p = 0; p < headerSize; p++) {
            final int remaining = headerSize - p;
            final int[] candidates;

            if ((candidates = formatPatternIndex[patternBuffer[p]]) == null) {
                continue;
            }


    for (int c = 0; c < candidates.length; c++) {

        // Clears name slots 6 to 21 so that bytes captured by an earlier candidate do not leak
        // into this one. Slots 1 to 5 and the chain slot 0 are kept.
        Arrays.fill(actionBuffer, 6, actionBuffer.length, 0);

        final int patternID = candidates[c];
        final int[] pattern = formatPatterns[patternID];

        // A pattern that would run past headerSize is skipped, never matched partially. For
        // example, pattern 3 needs 9 bytes, so it cannot start at offset 2 when headerSize is 10.
        if (remaining < pattern.length) {
            continue;
        }

        int formatID = patternID;

        // Walks pattern and buffer together from offset p; capture entries accept any byte, and
        // literal entries reject on the first mismatch.
        for (int j = 0, p2 = p; j < pattern.length; j++, p2++) {
            if (pattern[j] < 0) {
                actionBuffer[-pattern[j]] = patternBuffer[p2];
            } else if (pattern[j] != patternBuffer[p2]) {
                formatID = -1;
                break;
            }
        }

        if (formatID == -1) {
            continue;
        }

        // Inside this switch, continue moves to the next candidate, break falls through to the
        // name label after the switch, and return ends the scan.
        switch (formatID) {

  // These formats carry a name from slot 6 onward and need no further check.
  case 1:
  case 15:
  case 18:
    break;

  case 2:
    // Accepts only when slots 1, 2 and 3 add up to a multiple of 256, e.g. 0x12 + 0x34 + 0xBA =
    // 0x100.
    if (!verifySum(actionBuffer, 1, 2, actionBuffer[3])) {
        actionBuffer[6] = 58;
        actionBuffer[0] = formatID;
        return CasBuffer.withTagAndSuffix(formatNames[formatID], flags, readSourceName(actionBuffer, dataSize));
    }
    continue;

  case 3:
    // Either byte signature switches the match to format 27, whose name bytes in slots 6 to 21 are
    // transformed in place. Slot 12 is cleared first and stays 0 after the transform.
    if (actionBuffer[7] == 29 && actionBuffer[10] == 29 || actionBuffer[6] == 121 && actionBuffer[8] == 25) {
        formatID = 27;
        actionBuffer[12] = 0;

        // rotate each byte right by one bit and negate it
        for (int k = 6; k < actionBuffer.length; k++) {
            final int value = actionBuffer[k];
            // Example: 0x03 rotates to 0x81 and negates to 0x7F; 0 stays 0.
            actionBuffer[k] = (0 - ((value >>> 1 | value << 7) & 0xFF)) & 0xFF;
        }
    }
    actionBuffer[0] = formatID;
    if (formatID == 3) {
        // strip trailing spaces from the name
        if (actionBuffer[6] != 32) {
            for (int k = 11; k > 6 && actionBuffer[k] == 32; k--) {
                actionBuffer[k] = 0;
            }
        }
    }
    return CasBuffer.withTagAndSuffix(formatNames[formatID], flags, CasBuffer.bytesLabel(actionBuffer, 6));

  case 5:
    // A 16-bit value of 60008 in slots 1 and 2 turns pattern 5 into format 6, then falls through
    // to the shared checksum test.
    if ((actionBuffer[1] << 8 | actionBuffer[2]) == 60008) {
        formatID = 6;
    }
  case 6:
  case 9:
  case 11:
  case 13:
  case 16:
    // Uses the same zero-sum check over slots 1 to 3 as format 2. Only format 6 is labelled with
    // the range from readSourceName; the others are labelled with the byte count.
    if (!verifySum(actionBuffer, 1, 2, actionBuffer[3])) {
        actionBuffer[0] = formatID;
        if (formatID == 6) {
            return CasBuffer.withTagAndSuffix(formatNames[formatID], flags, readSourceName(actionBuffer, dataSize));
        }
        return CasBuffer.withTagAndSuffix(formatNames[formatID], flags, CasBuffer.byteCountLabel(dataSize));
    }
    continue;

  case 7:
    // The checksum here spans slots 1 to 5. The four captured bytes form a 32-bit start value,
    // whose upper 16 bits are shown in hex.
    if (!verifySum(actionBuffer, 1, 4, actionBuffer[5])) {
        final int sAdrs = actionBuffer[1] << 24 | actionBuffer[2] << 16 | actionBuffer[3] << 8 | actionBuffer[4];
        // Header byte 7 plus 9 must equal dataSize; otherwise the next candidate is tried, and
        // the chain state keeps the previous block's format.
        if (patternBuffer[7] + 9 == dataSize) {
            actionBuffer[0] = formatID;
            return CasBuffer.withTagAndSuffix(formatNames[formatID], flags, new StringBuffer()
                .append(CasBuffer.namedRangeLabel(Log.hex(sAdrs >>> 16, 2), sAdrs, -1))
                .append(CasBuffer.byteCountLabel(dataSize)).toString());
        }
    }
    continue;

  case 8:
    // A continuation block is accepted only directly after a format 7 block, and only when its
    // length byte plus 3 equals dataSize. For example, after format 7, slot 1 = 5 with dataSize 8
    // stays format 7, so the next block can chain as well. A 3-byte block becomes format 8, which
    // ends the chain.
    if (actionBuffer[0] == 7 && actionBuffer[1] + 3 == dataSize) {
        if (dataSize > 3) {
            formatID = 7;
        }
        actionBuffer[0] = formatID;
        return CasBuffer.withTagAndSuffix(formatNames[formatID], flags, CasBuffer.byteCountLabel(dataSize));
    }
    continue;

  case 10:
    // Both little-endian words, in slots 1-2 and 3-4, must be nonzero; break then labels the block
    // with the name from slot 6.
    if ((actionBuffer[2] << 8 | actionBuffer[1]) != 0 && (actionBuffer[4] << 8 | actionBuffer[3]) != 0) {
        break;
    }
    continue;

  case 17:
    // Needs colons in slots 12 and 16 plus a reverse check on slots 13 to 15, which passes when
    // slot 15 minus slots 13 and 14 is not a multiple of 256. For example, 1, 2, 3 fails.
    if (actionBuffer[12] == 58 && verifyReverseSum(actionBuffer, 13, 2, actionBuffer[15]) && actionBuffer[16] == 58) {
        actionBuffer[0] = 25;
        return CasBuffer.withTagAndSuffix(formatNames[25], flags, new StringBuffer()
            .append(CasBuffer.bytesRangeLabel(actionBuffer, 6, 6))
            .append(CasBuffer.byteCountLabel(dataSize)).toString());
    }
    // Without that form, only a 26-byte block is accepted. The bytes 12, 0, 1, 254 at slot 6
    // select format 26; anything else stays format 17, which an unmatched next block reports as
    // 24.
    if (dataSize == 26) {
        if (actionBuffer[6] == 12 && actionBuffer[7] == 0 && actionBuffer[8] == 1 && actionBuffer[9] == 254) {
            actionBuffer[0] = 26;
            return CasBuffer.withTagAndSuffix(formatNames[26], flags, CasBuffer.byteCountLabel(dataSize));
        }
        actionBuffer[0] = formatID;
        String name;
        final int crIndex;
        // Only the first carriage return (0x0D) in the name is removed.
        if ((crIndex = (name = CasBuffer.bytesLabel(actionBuffer, 6)).indexOf(0x0D)) >= 0) {
            name = new StringBuffer().append(name.substring(0, crIndex))
                            .append(name.substring(crIndex + 1))
                            .toString();
        }
        return CasBuffer.withTagAndSuffix(formatNames[formatID], flags, name);
    }
    continue;

  case 20:
    // A 16-byte block is exactly the matched header (ten 211s and six name bytes) and keeps ID 20,
    // which an unmatched next block reports as 23. Any other dataSize is reported as 22.
    if (dataSize != 16) {
        formatID = 22;
    }
    actionBuffer[0] = formatID;
    return CasBuffer.withTagAndSuffix(formatNames[formatID], flags, CasBuffer.bytesLabel(actionBuffer, 6));

  case 21:
    // Pattern 21 has 10 entries, so headerSize 10 means it matched at offset 0. A first name byte
    // of 255 or 211 is rejected.
    if (headerSize == 10 && actionBuffer[6] != 255 && actionBuffer[6] != 211) {
        actionBuffer[0] = formatID;
        return CasBuffer.withTagAndSuffix(formatNames[formatID], flags, CasBuffer.bytesRangeLabel(actionBuffer, 6, 6));
    }
    continue;

  // Patterns 4, 12, 14 and 19 are accepted on the match alone and labelled with the byte count.
  default:
    actionBuffer[0] = formatID;
    return CasBuffer.withTagAndSuffix(formatNames[formatID], flags, CasBuffer.byteCountLabel(dataSize));
        }

        // Reached by break from formats 1, 10, 15 and 18.
        actionBuffer[0] = formatID;
        return CasBuffer.withTagAndSuffix(formatNames[formatID], flags, CasBuffer.bytesLabel(actionBuffer, 6));
    }
    }

    final int fallbackID;
    final String fallbackName;

    // No pattern matched at any offset. Captures never write slot 0, so actionBuffer[0] still
    // holds the previous block's result. A block following format 17 is reported as 24, and one
    // following 20 as 23. Anything else is named by defaultName and resets the chain to 0.
    switch (actionBuffer[0]) {
  case 17:
   fallbackID = 24;
   fallbackName = formatNames[24];
   break;

  case 20:
   fallbackID = 23;
   fallbackName = formatNames[23];
   break;

  default:
   fallbackID = 0;
   fallbackName = defaultName;
   break;
      }

    actionBuffer[0] = fallbackID;
    return CasBuffer.withTagAndSuffix(fallbackName, flags, CasBuffer.byteCountLabel(dataSize));
  }


    /**
     * Builds the address range label for formats 2 and 6: slots 1 and 2 give the start value, and
     * slot 4 a byte count per record. The block beyond its first 10 bytes splits into records of
     * slot 4 + 3 bytes; each whole record adds slot 4 bytes, and the remainder is added as is.
     * Example: dataSize 30, slot 4 = 2, start 0x8000 gives 20 / 5 = 4 records with no remainder,
     * so the second value is 0x8008.
     */
    private static String readSourceName(final int[] actionBuffer, final int dataSize) {
        int sourceBase;
        int sourceLen,count,sourceTail;
        final int sourceFixed = actionBuffer[4];

        sourceBase = dataSize - 10;
        // The divisor is at least 3 because slots hold 0 to 255, so this never divides by zero.
        count = sourceBase / (sourceFixed + 3);
        sourceTail = sourceBase % (sourceFixed + 3);

        int sourceStart = actionBuffer[1] << 8 | actionBuffer[2];
        sourceLen = sourceStart + sourceFixed * count + sourceTail;

        return CasBuffer.rangeLabel(sourceStart, sourceLen);
    }


    /**
     * Adds slots rangeFrom to rangeTo inclusive to sum and returns true when the low 8 bits are
     * nonzero, so callers negate it to accept a zero total.
     */
    private static boolean verifySum(final int[] actionBuffer, final int rangeFrom, final int rangeTo, int sum) {
        int i = rangeFrom;

        while (i <= rangeTo) {
            sum += actionBuffer[i];
            i++;
        }

        return (sum & 0xFF) != 0;
    }


    /**
     * Subtracts the slots from rangeFrom up to 14 from sum and returns true when the low 8 bits
     * are nonzero.
     */
    private static boolean verifyReverseSum(final int[] actionBuffer, final int rangeFrom, final int rangeTo, int sum) {
        int i = rangeFrom;

        while (i < 15) {
            sum -= actionBuffer[i];
            i++;
        }

        return (sum & 0xFF) != 0;
    }


    /**
     * Writes nothing when casFile is null; otherwise sourceFile must be non-null. When sourceTitle
     * is set or cmtFile is null, the title is the source name. Otherwise it is both output names
     * joined by ", ".
     */
    public static void logConversion(final CasBuffer log, final String versionName, final File casFile,
                                     final File cmtFile, final boolean sourceTitle, final File sourceFile) {
        if (casFile == null) {
            return;
        }

        // Both branches write the same frame: a rule line, the version, a "source > outputs" line,
        // and another rule.
        log.addLabel("================================================");
        log.addLabel(versionName);

        if (sourceTitle || cmtFile == null) {
            String sourceName = sourceFile.getName();
            String casName = casFile.getName();

            log.addLabel(new StringBuffer()
                    .append(sourceName)
                    .append(" > ")
                    .append(casName)
                    .toString());
            log.addLabel("================================================");
            log.addTitle(sourceName);
        } else {
            String sourceName = sourceFile.getName();
            String combined = new StringBuffer()
                    .append(cmtFile.getName())
                    .append(", ")
                    .append(casFile.getName())
                    .toString();

            log.addLabel(new StringBuffer()
                    .append(sourceName)
                    .append(" > ")
                    .append(combined)
                    .toString());
            log.addLabel("================================================");
            log.addTitle(combined);
        }
    }


    /**
     * Writes the same rule line that frames the logConversion banner.
     */
    public static void logSeparator(final CasBuffer log) {
        log.addLabel("================================================");
    }
}
