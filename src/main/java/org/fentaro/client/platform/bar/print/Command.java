package org.fentaro.client.platform.bar.print;

/** ESC/POS command bytes, shared arrays that callers patch in place (so their lengths are fixed). */
public class Command {
    /** ESC @: initialise the printer. */
    public static byte[] ESC_Init = { 0x1B, 0x40 };
    /** ESC ! 0: normal print mode (font A, no double size). */
    public static byte[] ESC_ExclamationMark = { 0x1B, 0x21, 0x00 };
    /** GS ! n: character size, high nibble width - 1, low nibble height - 1; 0x11 is double both ways. */
    public static byte[] GS_ExclamationMark = { 0x1D, 0x21, 0x11 };
    /** GS L nL nH: left margin in dots. */
    public static byte[] GS_LeftSp = { 0x1D, 0x4C, 0x00, 0x00 };
    /** GS V m n with m 66: feed to the cutter plus n dots, then partial cut. */
    public static byte[] GS_V_m_n = { 0x1D, 0x56, 0x42, 0x00 };
    /** GS w n: module width of a bar or QR code, 2 to 6. */
    public static byte[] GS_w = { 0x1D, 0x77, 0x03 };
    /** GS k m v r nL nH with m 97: QR code of version v (0 auto), error level r and nL + nH * 256 data bytes. */
    public static byte[] GS_k_m_v_r_nL_nH = { 0x1D, 0x6B, 0x61, 0x00, 0x01, 0x00, 0x00 };
    /** ESC B n t: beep n times for t x 50 ms. */
    public static byte[] BEEP = { 0x1B, 0x42, 0x03, 0x02 };
    /** ESC p m t1 t2: drawer kick on pin 2, on 25 x 2 ms, off 250 x 2 ms. */
    public static byte[] OPEN_CASHIER = { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA };
}
