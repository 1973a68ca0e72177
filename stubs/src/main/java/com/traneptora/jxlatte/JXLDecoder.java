/*
 * Stand-in for the jxlatte JPEG XL decoder, which no package registry serves. Written for this
 * project from its own callers (AwtImageReader, CompareJxlPerformance); the decoding is handed on
 * to libjxl through Debian's libjpegxl-java (org.jpeg.jpegxl.wrapper), which must be installed.
 */
package com.traneptora.jxlatte;

import org.jpeg.jpegxl.wrapper.Decoder;
import org.jpeg.jpegxl.wrapper.ImageData;
import org.jpeg.jpegxl.wrapper.PixelFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * Decodes one whole JPEG XL stream or file.
 */
public class JXLDecoder {
    private static boolean libraryLoaded;

    private final InputStream input;
    private final String fileName;

    public JXLDecoder(InputStream input) {
        this.input = input;
        this.fileName = null;
    }

    public JXLDecoder(String fileName) {
        this.input = null;
        this.fileName = fileName;
    }

    /**
     * Reads the stream to its end and closes it. Data that is not JPEG XL gives an IOException.
     */
    public JXLImage decode() throws IOException {
        byte[] bytes;
        try (InputStream in = input != null ? input : new FileInputStream(fileName)) {
            bytes = in.readAllBytes();
        }
        loadLibrary();
        ByteBuffer data = ByteBuffer.allocateDirect(bytes.length);
        data.put(bytes).flip();
        ImageData imageData;
        try {
            imageData = Decoder.decode(data, PixelFormat.RGB_888);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new IOException("Not a decodable JPEG XL image: " + (fileName != null ? fileName : "stream"), e);
        }
        int width = (Integer) field(imageData, "width");
        int height = (Integer) field(imageData, "height");
        ByteBuffer pixels = (ByteBuffer) field(imageData, "pixels");
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (pixels.get(3 * i) & 0xFF) << 16 | (pixels.get(3 * i + 1) & 0xFF) << 8 | pixels.get(3 * i + 2) & 0xFF;
        }
        return new JXLImage(width, height, rgb);
    }

    /**
     * Debian's jar does not load its JNI library itself, and JDKs other than Debian's do not look
     * in Debian's JNI folder.
     */
    private static synchronized void loadLibrary() throws IOException {
        if (libraryLoaded) {
            return;
        }
        String triplet = System.getProperty("os.arch").equals("amd64") ? "x86_64" : System.getProperty("os.arch");
        try {
            System.loadLibrary("jxl_jni");
        } catch (UnsatisfiedLinkError notOnPath) {
            File library = new File("/usr/lib/" + triplet + "-linux-gnu/jni/libjxl_jni.so");
            if (!library.isFile()) {
                library = new File("/usr/lib/jni/libjxl_jni.so");
            }
            try {
                System.load(library.getPath());
            } catch (UnsatisfiedLinkError e) {
                throw new IOException("The libjxl JNI library is missing: apt-get install libjpegxl-java", e);
            }
        }
        libraryLoaded = true;
    }

    /**
     * ImageData keeps its fields package-private and has no getters.
     */
    private static Object field(ImageData imageData, String name) throws IOException {
        try {
            Field field = ImageData.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(imageData);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Unexpected libjpegxl-java version", e);
        }
    }
}
