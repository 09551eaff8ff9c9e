package app.primitives;

import java.util.Arrays;

public abstract class HexDigits {

    // digit value of each ASCII character (0-9, then A-Z / a-z as 10-35), -1 otherwise
    public static final byte[] hexValues;

    static {
        // Indexed by char code, so lookups must stay below 128; 'f' and 'F' both give 15.
        byte[] result = new byte[128];
        Arrays.fill(result, (byte) -1);
        for (byte i = 0; i < 10; i++) result['0' + i] = i;
        for (byte i = 0; i < 26; i++) {
            byte value = (byte) (i + 10);
            result['A' + i] = value;
            result['a' + i] = value;
        }
        hexValues = result;
    }
}
