/*
 * Encodes text as a QR symbol with medium error correction and exposes its side length in modules.
 * dark reports each module for coordinates from 0 to size minus one.
 */
package com.sydaria.codeshell;

/**
 * 付款码用的二维码，薄薄包一层 io.nayuki:qrcodegen。
 * 文字太长时抛 IllegalArgumentException（DataTooLongException 就是一种）。
 */
final class QrCode {

    final int size;
    private final io.nayuki.qrcodegen.QrCode code;

    private QrCode(io.nayuki.qrcodegen.QrCode code) {
        this.code = code;
        this.size = code.size;
    }

    static QrCode encode(String text) {
        return new QrCode(io.nayuki.qrcodegen.QrCode.encodeText(text, io.nayuki.qrcodegen.QrCode.Ecc.MEDIUM));
    }

    boolean dark(int x, int y) {
        return code.getModule(x, y);
    }
}
