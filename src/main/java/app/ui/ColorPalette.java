/*
 * Holds two fixed lists of color strings and picks accent colors by index, wrapping around the
 * list.
 */
package app.ui;

public abstract class ColorPalette {
    static final String[] accentColors = new String[]{
            "#f0cb80d8", "#f0626dc9", "#f0378e8b", "#f04b8c33", "#f0a79a32",
            "#f0e0773c", "#f0cb3c74", "#f0dd7fa0", "#f0b148ca", "#f0496496",
            "#f05ecfb3", "#f0a0bf8b", "#f0dac634", "#f0d14127", "#f08c4c76",
            "#f09579ab", "#f04d9abc", "#f04c794e", "#f0b2c462", "#f0dc9934",
            "#f09b5249", "#f09a3d95", "#f06e5ad8", "#f06ecee1", "#f098602a",
            "#f0d44351", "#f0e249b3", "#f0d7addf", "#f078a0e3", "#f062cd81",
            "#f099cb3a", "#f0dbb178", "#f0d78e7d"
    };

    static final String[] highlightColors = new String[]{
            "#f07c2653", "#f03d561e", "#f0582b80", "#f07f3221", "#f0383d76"
    };

    public static String colorAt(int i) {
        // With 33 entries, colorAt(35) gives index 2, while a negative i gives a negative
        // remainder and the lookup throws.
        return accentColors[i % accentColors.length];
    }
}
