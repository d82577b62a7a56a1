/*
 * Holds the active colour palette in public static fields and applies it to Swing labels, buttons
 * and panels. A scheme number selects one palette from paletteFor, applyPalette copies it into the
 * fields, and the static initializer loads scheme 1 first. Styling methods read the fields at call
 * time, so a component styled earlier keeps its old colours until it is restyled after
 * reloadFromOption or previewScheme. Text on a variable background gets a colour chosen by
 * brightness, and function-button borders are darkened from their background.
 */
package org.fentaro.client.platform.bar.uibeans;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.fentaro.client.platform.bar.BarOption;

public final class PosTheme {
    /**
     * Upper bound of previewScheme's clamp; paletteFor lists schemes 2 to 10, and every other
     * number, 1 included, gets the default palette.
     */
    public static final int SCHEME_COUNT = 10;
    /**
     * Last requested scheme exactly as stored; getLoadedScheme returns it unchanged.
     */
    private static int loadedScheme = 1;

    /**
     * These fields are reassigned together by applyPalette, so styling code reads them afresh each
     * time rather than keeping copies.
     */
    public static Color FRAME_BG;

    public static Color PANEL_BG;

    public static Color HEADER_BG;

    public static Color STATUS_BG;

    /**
     * Text colour for both frame and status labels.
     */
    public static Color HEADER_FG;

    public static Color MUTED_FG;

    public static Color VERSION_FG;

    /**
     * Keypad background; NumButton falls back to it when no option colour is set.
     */
    public static Color NUM_BG;

    public static Color NUM_BORDER;

    public static Color CATEGORY_BG;

    public static Color CATEGORY_BORDER;

    public static Color CATEGORY_SELECTED_BG;

    /**
     * Used by styleFunctionButton when the caller passes null.
     */
    public static Color FUNCTION_BG;

    /**
     * Returned by borderFor only for a null background.
     */
    public static Color FUNCTION_BORDER;

    public static Color FUNCTION_WARN_BG;

    public static Color DANGER_BG;

    public static Color WARNING_BG;

    static {
        // Fills every field during class initialization, before any option is read.
        applyPalette(paletteFor(1));
    }

    private PosTheme() {
    }

    /**
     * The option value is not clamped; an out-of-range number shows the default palette while
     * getLoadedScheme reports that number.
     */
    public static void reloadFromOption() {
        loadedScheme = BarOption.getPosThemeScheme();
        applyPalette(paletteFor(loadedScheme));
    }

    public static int getLoadedScheme() {
        return loadedScheme;
    }

    public static void previewScheme(int scheme) {
        // e.g. 0 becomes 1 and 12 becomes 10.
        loadedScheme = Math.max(1, Math.min(SCHEME_COUNT, scheme));
        applyPalette(paletteFor(loadedScheme));
    }

    public static void styleFrameLabel(JLabel label, boolean strong) {
        label.setOpaque(true);
        label.setBackground(HEADER_BG);
        label.setForeground(HEADER_FG);
        if (strong) {
            // Bold is derived from the label's current font; when strong is false the font is left
            // alone.
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
    }

    public static void styleStatusLabel(JLabel label) {
        label.setOpaque(true);
        label.setBackground(STATUS_BG);
        label.setForeground(HEADER_FG);
        // 8-pixel padding on the left and right only.
        label.setBorder(new EmptyBorder(0, 8, 0, 8));
        label.setFont(label.getFont().deriveFont(Font.BOLD));
    }

    public static void styleVersionLabel(JLabel label) {
        label.setOpaque(true);
        label.setBackground(STATUS_BG);
        label.setForeground(VERSION_FG);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
    }

    public static void styleNumButton(AbstractButton button) {
        styleButton(button, NUM_BG, Color.WHITE, NUM_BORDER);
        // Keeps the current size unless it is under 24pt: 18pt becomes 24pt, 30pt stays 30pt.
        button.setFont(button.getFont().deriveFont(Font.PLAIN, Math.max(24f, button.getFont().getSize2D())));
    }

    public static void styleCategoryButton(AbstractButton button) {
        styleButton(button, CATEGORY_BG, readableTextColor(CATEGORY_BG), CATEGORY_BORDER);
        button.setFont(button.getFont().deriveFont(Font.BOLD));
    }

    public static void styleFunctionButton(AbstractButton button, Color background) {
        Color bg = background == null ? FUNCTION_BG : background;
        Color fg = readableTextColor(bg);
        // Text and border both follow the chosen background, so a caller's custom colour still
        // gets readable text.
        styleButton(button, bg, fg, borderFor(bg));
        button.setFont(button.getFont().deriveFont(Font.BOLD));
    }

    public static void styleAlertButton(AbstractButton button, Color background) {
        // background must be non-null because darker() is called on it; text is white whatever the
        // brightness.
        styleButton(button, background, Color.WHITE, background.darker());
        button.setFont(button.getFont().deriveFont(Font.BOLD));
    }

    public static Color readableTextColor(Color bg) {
        if (bg == null) {
            return new Color(0x172033);
        }
        // Weighted brightness from 0 to 255, the weights summing to 1000; default NUM_BG 0x2E5C86
        // gives (46*299 + 92*587 + 134*114)/1000 = 83, below 145, so white text, while pure white
        // gives 255 and dark text.
        int luminance = (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000;
        return luminance < 145 ? Color.WHITE : new Color(0x172033);
    }

    private static Palette paletteFor(int scheme) {
        // Each case passes 17 colours in the Palette constructor's parameter order, so adding a
        // colour means changing every case.
        switch (scheme) {
            case 2:
                return new Palette(
                        new Color(0x1A1E27), new Color(0x252B36), new Color(0x111827), new Color(0x1F2937),
                        new Color(0xF8FAFC), new Color(0xC7D2E0), new Color(0xEAB308), new Color(0x304B6D),
                        new Color(0x18293D), new Color(0x8FB996), new Color(0x55785D), new Color(0x4D7C6A),
                        new Color(0xA9BAD0), new Color(0x7187A2), new Color(0xE9C46A), new Color(0xB42318),
                        new Color(0xB7791F));
            case 3:
                return new Palette(
                        new Color(0xF3F6F9), new Color(0xE7EDF3), new Color(0x3B4C63), new Color(0x516B84),
                        new Color(0xF8FBFF), new Color(0x61758A), new Color(0xE0A100), new Color(0x4B81A6),
                        new Color(0x325B79), new Color(0xBED7C8), new Color(0x7AA68E), new Color(0x2D6D62),
                        new Color(0xD7E1EF), new Color(0x96ACC7), new Color(0xF4D58D), new Color(0xB9382F),
                        new Color(0xD08C2E));
            case 4:
                return new Palette(
                        new Color(0xF4E9DD), new Color(0xEADBCB), new Color(0x6B3E26), new Color(0x85573C),
                        new Color(0xFFF7F0), new Color(0x7C6755), new Color(0xF3D27A), new Color(0x95693E),
                        new Color(0x684729), new Color(0xB9C78B), new Color(0x7E8E57), new Color(0x6A7D3C),
                        new Color(0xE6D6C3), new Color(0xB79F84), new Color(0xF1C27D), new Color(0xA63A2B),
                        new Color(0xC4821F));
            case 5:
                return new Palette(
                        new Color(0xE9EEF5), new Color(0xDCE4EF), new Color(0x0F172A), new Color(0x1E293B),
                        new Color(0xF8FAFC), new Color(0x475569), new Color(0xFACC15), new Color(0x0F4C81),
                        new Color(0x082B4B), new Color(0xC6E48B), new Color(0x779A2B), new Color(0x0F766E),
                        new Color(0xD7E3F8), new Color(0x8BA8D8), new Color(0xFDE68A), new Color(0xC62828),
                        new Color(0xD97706));
            case 6:
                return new Palette(
                        new Color(0xF7F3EB), new Color(0xEEE7DA), new Color(0x5C4633), new Color(0x745844),
                        new Color(0xFFFDF8), new Color(0x75685C), new Color(0xD9A441), new Color(0x7A5C43),
                        new Color(0x523B2A), new Color(0xB7C99C), new Color(0x7B9462), new Color(0x7E6B2F),
                        new Color(0xE5DACB), new Color(0xB39A83), new Color(0xEFD28A), new Color(0xA3342B),
                        new Color(0xB7791F));
            case 7:
                return new Palette(
                        new Color(0xEEF6F5), new Color(0xE1EFED), new Color(0x174A57), new Color(0x205866),
                        new Color(0xF4FCFB), new Color(0x52727B), new Color(0xF2C14E), new Color(0x2E6F95),
                        new Color(0x1B4861), new Color(0xB7D8A8), new Color(0x79A36B), new Color(0x167C80),
                        new Color(0xD6E8F0), new Color(0x8EB6C5), new Color(0xF3DFA2), new Color(0xB83232),
                        new Color(0xCC8B3F));
            case 8:
                return new Palette(
                        new Color(0xF6EEF4), new Color(0xECE0EA), new Color(0x4A304D), new Color(0x5D3D61),
                        new Color(0xFEFAFD), new Color(0x75607A), new Color(0xF6C65B), new Color(0x6D5A98),
                        new Color(0x4A3C69), new Color(0xC7D9A8), new Color(0x8AA36A), new Color(0x7A4E7A),
                        new Color(0xE6DDF0), new Color(0xB09BC7), new Color(0xF3D99B), new Color(0xB23A48),
                        new Color(0xC98B2E));
            case 9:
                return new Palette(
                        new Color(0xF2F5F1), new Color(0xE6EBDD), new Color(0x31473A), new Color(0x3E5848),
                        new Color(0xFAFCF8), new Color(0x657267), new Color(0xE0B44C), new Color(0x4E6E58),
                        new Color(0x32483A), new Color(0xC4D7A3), new Color(0x849B61), new Color(0x5C7A4F),
                        new Color(0xDDE7D7), new Color(0x9DB396), new Color(0xECD79A), new Color(0x9F2F2F),
                        new Color(0xB97A2A));
            case 10:
                return new Palette(
                        new Color(0xEEF2F8), new Color(0xE0E7F1), new Color(0x2D3748), new Color(0x3A475C),
                        new Color(0xFAFCFF), new Color(0x627086), new Color(0xFFC857), new Color(0x5078A0),
                        new Color(0x34506B), new Color(0xC8DFA6), new Color(0x88A56A), new Color(0x3B8EA5),
                        new Color(0xD8E3F2), new Color(0x96ADCB), new Color(0xF5E0A3), new Color(0xBE3A34),
                        new Color(0xD08A25));
            // Covers scheme 1 and any number not listed above.
            default:
                return new Palette(
                        new Color(0xE8EDF3), new Color(0xDDE5EE), new Color(0x243142), new Color(0x25384D),
                        new Color(0xF7FAFC), new Color(0x4B5563), new Color(0xF4C430), new Color(0x2E5C86),
                        new Color(0x183B5B), new Color(0xB8D4A0), new Color(0x7FA35F), new Color(0x1F6F5B),
                        new Color(0xD5E2F4), new Color(0x8AA3C4), new Color(0xF5E3A6), new Color(0xB42318),
                        new Color(0xD97706));
        }
    }

    /**
     * Each palette colour goes to its matching public field; a field left out here would keep the
     * previous scheme's colour.
     */
    private static void applyPalette(Palette palette) {
        FRAME_BG = palette.frameBg;
        PANEL_BG = palette.panelBg;
        HEADER_BG = palette.headerBg;
        STATUS_BG = palette.statusBg;
        HEADER_FG = palette.headerFg;
        MUTED_FG = palette.mutedFg;
        VERSION_FG = palette.versionFg;
        NUM_BG = palette.numBg;
        NUM_BORDER = palette.numBorder;
        CATEGORY_BG = palette.categoryBg;
        CATEGORY_BORDER = palette.categoryBorder;
        CATEGORY_SELECTED_BG = palette.categorySelectedBg;
        FUNCTION_BG = palette.functionBg;
        FUNCTION_BORDER = palette.functionBorder;
        FUNCTION_WARN_BG = palette.functionWarnBg;
        DANGER_BG = palette.dangerBg;
        WARNING_BG = palette.warningBg;
    }

    private static Color borderFor(Color bg) {
        if (bg == null) {
            return FUNCTION_BORDER;
        }
        // Subtracts 55 from each channel, not below 0: default FUNCTION_BG 0xD5E2F4 (213,226,244)
        // gives (158,171,189).
        return new Color(Math.max(0, bg.getRed() - 55),
                Math.max(0, bg.getGreen() - 55),
                Math.max(0, bg.getBlue() - 55));
    }

    private static void styleButton(AbstractButton button, Color bg, Color fg, Color borderColor) {
        button.setBackground(bg);
        button.setForeground(fg);
        // Clicking the button leaves keyboard focus where it was, and no focus ring is painted.
        button.setFocusable(false);
        button.setFocusPainted(false);
        // Opaque with the content area filled, so the background set above is painted.
        button.setOpaque(true);
        button.setContentAreaFilled(true);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setBorder(buttonBorder(borderColor));
    }

    private static Border buttonBorder(Color borderColor) {
        // 1-pixel line outside, then 2 pixels of padding above and below and 4 at the sides.
        return new CompoundBorder(new LineBorder(borderColor, 1), new EmptyBorder(2, 4, 2, 4));
    }

    /**
     * Immutable set of one scheme's colours, copied into the public fields by applyPalette.
     */
    private static final class Palette {
        private final Color frameBg;
        private final Color panelBg;
        private final Color headerBg;
        private final Color statusBg;
        private final Color headerFg;
        private final Color mutedFg;
        private final Color versionFg;
        private final Color numBg;
        private final Color numBorder;
        private final Color categoryBg;
        private final Color categoryBorder;
        private final Color categorySelectedBg;
        private final Color functionBg;
        private final Color functionBorder;
        private final Color functionWarnBg;
        private final Color dangerBg;
        private final Color warningBg;

        private Palette(Color frameBg, Color panelBg, Color headerBg, Color statusBg, Color headerFg, Color mutedFg,
                        Color versionFg, Color numBg, Color numBorder, Color categoryBg, Color categoryBorder,
                        Color categorySelectedBg, Color functionBg, Color functionBorder, Color functionWarnBg,
                        Color dangerBg, Color warningBg) {
            this.frameBg = frameBg;
            this.panelBg = panelBg;
            this.headerBg = headerBg;
            this.statusBg = statusBg;
            this.headerFg = headerFg;
            this.mutedFg = mutedFg;
            this.versionFg = versionFg;
            this.numBg = numBg;
            this.numBorder = numBorder;
            this.categoryBg = categoryBg;
            this.categoryBorder = categoryBorder;
            this.categorySelectedBg = categorySelectedBg;
            this.functionBg = functionBg;
            this.functionBorder = functionBorder;
            this.functionWarnBg = functionWarnBg;
            this.dangerBg = dangerBg;
            this.warningBg = warningBg;
        }
    }

    public static void stylePanel(JComponent component) {
        component.setOpaque(true);
        // Uses the palette active at call time.
        component.setBackground(PANEL_BG);
    }
}
