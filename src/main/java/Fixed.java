/**
 * Fixed-point numbers with 16 fraction bits. Angles are fixed-point degrees.
 */
public final class Fixed {

    private static final int ONE = 1 << 16;

    public static final int fromInt(int value) {
        return value << 16;
    }

    /** Angles are kept in degrees, so this is fromInt under the name of its use. */
    public static final int fromDegrees(int degrees) {
        return fromInt(degrees);
    }

    /** Truncates toward zero, so -5.9 gives -5 like 5.9 gives 5. */
    public static final int toInt(int value) {
        return value / ONE;
    }

    /** Reads a plain decimal such as "0.07" or "0.064". */
    public static final int parse(String text) {
        int dot = text.indexOf('.');
        if (dot < 0) {
            return fromInt(Integer.parseInt(text));
        }
        String digits = text.substring(dot + 1);
        long scale = 1;
        for (int i = 0; i < digits.length(); i++) {
            scale *= 10;
        }
        int whole = dot == 0 ? 0 : Integer.parseInt(text.substring(0, dot));
        long fraction = digits.length() == 0 ? 0 : Long.parseLong(digits);
        return fromInt(whole) + (int) (fraction * ONE / scale);
    }

    /** Fixed product of two fixed values. */
    public static final int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static final int sin(int degrees) {
        return (int) (Math.sin(Math.toRadians((double) degrees / ONE)) * ONE);
    }

    public static final int cos(int degrees) {
        return (int) (Math.cos(Math.toRadians((double) degrees / ONE)) * ONE);
    }
}
