/*
 * Stand-in for the jxlatte JPEG XL decoder, which no package registry serves. Written for this
 * project from its own callers (AwtImageReader, CompareJxlPerformance); the decoding is handed on
 * to libjxl through Debian's libjpegxl-java (org.jpeg.jpegxl.wrapper), which must be installed.
 */
package com.traneptora.jxlatte;

/**
 * Decoding options; libjxl chooses its own threads, so they are not handed on.
 */
public class JXLOptions {
    public int threads = -1;

    public JXLOptions() {
    }
}
