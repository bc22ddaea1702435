/*
 * Turns a sequence of Bitmaps into a GIF file in a fixed order: start, then addFrame for each
 * frame, then finish, with out, width, height and firstFrame shared between the calls. For each
 * frame, addFrame reads the pixels (scaled to the first frame's size), builds a palette with
 * buildPalette over key15 histogram keys, and maps pixels to palette indexes with mapPixels. It
 * then writes, in order, the one-time screen descriptor and loop block, a graphic control block,
 * an image descriptor, the local palette, and the LzwWriter's compressed data. finish resets the
 * state, so the same encoder can write another file.
 */
package com.belribex.lolicam;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Writes an animated GIF (GIF89a) frame by frame: start(path), addFrame(bitmap) for each frame,
 * then finish(). Each frame gets its own 256-colour palette (median cut over a 15-bit histogram)
 * and is LZW-compressed. The size of the first frame is the size of the whole image.
 */
public class GifEncoder {

    /**
     * Delay between frames, in hundredths of a second.
     */
    public int frameDelay;
    /**
     * Netscape loop count: 0 loops forever, a negative value writes no loop block.
     */
    public int repeat = -1;
    /**
     * Sampling step when building a palette: 1 reads every pixel, larger values read fewer.
     */
    public int quality = 10;

    /**
     * Null both before start and after finish; addFrame and finish return false while it is null.
     */
    private OutputStream out;
    private int width;
    private int height;
    /**
     * Decides whether the frame size is captured and the header blocks are written; it is cleared
     * only after a frame has been written completely.
     */
    private boolean firstFrame = true;

    /**
     * Opens the file and writes the GIF header. Returns false when the file cannot be written.
     */
    public boolean start(String file) {
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            // Only the signature is written here; the screen descriptor has to wait for the first
            // frame, which gives the size.
            writeString("GIF89a");
        } catch (IOException e) {
            // Leaving out null makes later addFrame and finish calls return false.
            out = null;
            return false;
        }
        firstFrame = true;
        return true;
    }

    /**
     * Appends one frame. Returns false for a null bitmap or when writing fails.
     */
    public boolean addFrame(Bitmap frame) {
        if (frame == null || out == null) {
            return false;
        }
        try {
            if (firstFrame) {
                width = frame.getWidth();
                height = frame.getHeight();
            }
            // Sized to the first frame's dimensions, which every later frame is forced to match.
            int[] pixels = new int[width * height];
            Bitmap src = frame;
            // For example, if the first frame was 320x240, a later 640x480 frame is scaled down to
            // 320x240 with filtering.
            if (frame.getWidth() != width || frame.getHeight() != height) {
                src = Bitmap.createScaledBitmap(frame, width, height, true);
            }
            // The stride is width, so pixels are stored row by row with no gaps.
            src.getPixels(pixels, 0, width, 0, 0, width, height);

            int[] palette = buildPalette(pixels);
            byte[] indexed = mapPixels(pixels, palette);

            if (firstFrame) {
                writeScreenDescriptor();
                // With the default repeat of -1, no loop block is written.
                if (repeat >= 0) {
                    writeLoopBlock();
                }
            }
            writeGraphicControl();
            writeImageDescriptor();
            writePalette(palette);
            // Passes a colour depth of 8, the minimum LZW code size for 256-entry palettes.
            new LzwWriter(indexed, 8).encode(out);
            firstFrame = false;
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Writes the trailer and closes the file. Returns false when nothing was started or the write
     * fails.
     */
    public boolean finish() {
        if (out == null) {
            return false;
        }
        boolean ok = true;
        try {
            // 0x3b is the GIF trailer byte that ends the file.
            out.write(0x3b);
            out.flush();
        } catch (IOException e) {
            ok = false;
        }
        // close is tried even when writing the trailer failed, and either failure makes finish
        // return false.
        try {
            out.close();
        } catch (IOException e) {
            ok = false;
        }
        // Clearing out and firstFrame lets the next start call begin a fresh file with a new size.
        out = null;
        firstFrame = true;
        return ok;
    }

    private void writeScreenDescriptor() throws IOException {
        // The logical screen takes the first frame's size, written as little-endian 16-bit values.
        writeShort(width);
        writeShort(height);
        // no global colour table, 8 bits colour resolution
        out.write(0x70);
        // Background colour index 0 and pixel aspect ratio 0, meaning no aspect information.
        out.write(0);
        out.write(0);
    }

    private void writeLoopBlock() throws IOException {
        // Application extension: introducer 0x21 and label 0xff, an 11-byte identifier, then a
        // 3-byte sub-block made of 1 and the 16-bit loop count, then a 0 terminator.
        out.write(0x21);
        out.write(0xff);
        out.write(11);
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        writeShort(repeat);
        out.write(0);
    }

    private void writeGraphicControl() throws IOException {
        // Graphic control extension: 0x21, label 0xf9 and a 4-byte block size.
        out.write(0x21);
        out.write(0xf9);
        out.write(4);
        // disposal: leave in place, no transparency
        out.write(0x04);
        // frameDelay is in hundredths of a second and defaults to 0.
        writeShort(frameDelay);
        // Transparent colour index 0, which is unused since the transparency flag is off, then the
        // block terminator.
        out.write(0);
        out.write(0);
    }

    private void writeImageDescriptor() throws IOException {
        // 0x2c starts an image at offset 0,0 that covers the full screen; in the flag byte 0x87,
        // bit 7 enables a local table, bit 6 (interlace) is off, and the low bits 7 give 2^(7+1) =
        // 256 entries.
        out.write(0x2c);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        // local colour table of 256 entries
        out.write(0x87);
    }

    private void writePalette(int[] palette) throws IOException {
        for (int i = 0; i < 256; i++) {
            // The palette may have fewer than 256 colours; the rest is padded with black so the
            // table matches the size declared in the flag byte.
            int c = i < palette.length ? palette[i] : 0;
            // Written in RGB order; any bits above 24 are dropped.
            out.write((c >> 16) & 0xff);
            out.write((c >> 8) & 0xff);
            out.write(c & 0xff);
        }
    }

    private void writeShort(int value) throws IOException {
        // Little-endian, as GIF requires: 300 is written as 0x2c then 0x01.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Each char is cast to a byte, so only ASCII text comes out intact.
            out.write((byte) s.charAt(i));
        }
    }

    private static int key15(int argb) {
        // Keeps the top 5 bits of each channel, packed as red in bits 14-10, green in 9-5 and blue
        // in 4-0; opaque red 0xFFFF0000 gives 0x7c00, and alpha is masked away.
        return ((argb >> 9) & 0x7c00) | ((argb >> 6) & 0x03e0) | ((argb >> 3) & 0x001f);
    }

    /**
     * Median cut over a 5-bit-per-channel histogram, sampling every quality-th pixel.
     */
    private int[] buildPalette(int[] pixels) {
        // A quality below 1 is treated as 1; for example, quality 10 on a 100-pixel frame samples
        // 10 pixels.
        int step = quality < 1 ? 1 : quality;
        final int[] histogram = new int[32768];
        for (int i = 0; i < pixels.length; i += step) {
            histogram[key15(pixels[i])]++;
        }
        List<int[]> boxes = new ArrayList<>();
        List<Integer> used = new ArrayList<>();
        for (int k = 0; k < histogram.length; k++) {
            if (histogram[k] > 0) {
                used.add(k);
            }
        }
        // The first box holds every distinct key found, in ascending order; with no pixels at all
        // it is empty.
        int[] all = new int[used.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = used.get(i);
        }
        boxes.add(all);
        // Splitting stops at 256 boxes, or earlier once no box has two or more keys, since only a
        // box with a spread above zero qualifies.
        while (boxes.size() < 256) {
            int best = -1;
            int bestRange = 0;
            for (int b = 0; b < boxes.size(); b++) {
                int[] box = boxes.get(b);
                if (box.length < 2) {
                    continue;
                }
                // The box with the widest single-channel spread is split next; on a tie the
                // earlier box in the list wins.
                int range = maxRange(box)[1];
                if (range > bestRange) {
                    bestRange = range;
                    best = b;
                }
            }
            if (best < 0) {
                break;
            }
            int[] box = boxes.remove(best);
            // shift is 0 for blue, 5 for green and 10 for red; maxRange checks them in that order,
            // so a tie goes to blue.
            final int shift = maxRange(box)[0];
            Integer[] sorted = new Integer[box.length];
            for (int i = 0; i < box.length; i++) {
                sorted[i] = box[i];
            }
            Arrays.sort(sorted, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    // Sorts only on the chosen channel; Arrays.sort on objects is stable, so keys
                    // with equal values keep their ascending order.
                    return ((a >> shift) & 31) - ((b >> shift) & 31);
                }
            });
            long total = 0;
            for (Integer k : sorted) {
                total += histogram[k];
            }
            // The cut falls where the running count first reaches half the total, and always lies
            // between 1 and length - 1, so both halves are non-empty: with counts 1, 1, 6 the cut
            // is 2, and with counts 6, 1, 1 it is 1.
            long acc = 0;
            int cut = 1;
            for (int i = 0; i < sorted.length - 1; i++) {
                acc += histogram[sorted[i]];
                if (acc * 2 >= total) {
                    cut = i + 1;
                    break;
                }
                cut = i + 1;
            }
            int[] lower = new int[cut];
            int[] upper = new int[sorted.length - cut];
            for (int i = 0; i < sorted.length; i++) {
                if (i < cut) {
                    lower[i] = sorted[i];
                } else {
                    upper[i - cut] = sorted[i];
                }
            }
            boxes.add(lower);
            boxes.add(upper);
        }
        // Boxes are ordered from fewest keys to most, and that order becomes the palette index
        // order.
        Collections.sort(boxes, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return a.length - b.length;
            }
        });
        // A box whose keys have a total count of 0, as in the single empty box for an empty frame,
        // keeps the entry 0, which is black.
        int[] palette = new int[Math.max(boxes.size(), 1)];
        for (int b = 0; b < boxes.size(); b++) {
            long r = 0, g = 0, bl = 0, n = 0;
            for (int k : boxes.get(b)) {
                int w = histogram[k];
                r += (long) ((k >> 10) & 31) * w;
                g += (long) ((k >> 5) & 31) * w;
                bl += (long) (k & 31) * w;
                n += w;
            }
            if (n > 0) {
                // A count-weighted mean of 5-bit values scaled to 0-255: a box holding only red
                // value 31 gives 255, and only 16 gives 131.
                int rr = (int) (r * 255 / (31 * n));
                int gg = (int) (g * 255 / (31 * n));
                int bb = (int) (bl * 255 / (31 * n));
                palette[b] = (rr << 16) | (gg << 8) | bb;
            }
        }
        return palette;
    }

    /**
     * Returns {shift of the widest channel, its range} for a box of 15-bit keys.
     */
    private static int[] maxRange(int[] box) {
        // The range starts at -1 so the first channel checked, blue at shift 0, is always
        // recorded, even when its spread is 0.
        int[] result = {0, -1};
        for (int shift = 0; shift <= 10; shift += 5) {
            int min = 31, max = 0;
            for (int k : box) {
                int v = (k >> shift) & 31;
                if (v < min) min = v;
                if (v > max) max = v;
            }
            if (max - min > result[1]) {
                result[0] = shift;
                result[1] = max - min;
            }
        }
        return result;
    }

    private static byte[] mapPixels(int[] pixels, int[] palette) {
        // The cache is keyed by the 15-bit key, so every pixel sharing a key gets the index found
        // for the first such pixel, even when the low bits differ.
        int[] cache = new int[32768];
        Arrays.fill(cache, -1);
        byte[] indexed = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int key = key15(p);
            int index = cache[key];
            if (index < 0) {
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                int bestDist = Integer.MAX_VALUE;
                index = 0;
                // Compares squared RGB distance against every entry; when two entries are equally
                // close, the lower index wins.
                for (int c = 0; c < palette.length; c++) {
                    int dr = r - ((palette[c] >> 16) & 0xff);
                    int dg = g - ((palette[c] >> 8) & 0xff);
                    int db = b - (palette[c] & 0xff);
                    int d = dr * dr + dg * dg + db * db;
                    if (d < bestDist) {
                        bestDist = d;
                        index = c;
                    }
                }
                cache[key] = index;
            }
            // Indexes up to 255 are stored as signed bytes; LzwWriter reads them back with & 0xff.
            indexed[i] = (byte) index;
        }
        return indexed;
    }

    /**
     * Variable-code-size LZW as the GIF format defines it, written in 255-byte sub-blocks.
     */
    private static final class LzwWriter {
        /**
         * GIF codes are at most 12 bits, so the table holds codes below 4096.
         */
        private static final int MAX_BITS = 12;
        private final byte[] pixels;
        private final int initBits;
        /**
         * The buffer holds 256 bytes, but addByte flushes at 255, the largest GIF sub-block.
         */
        private final byte[] block = new byte[256];
        private int blockSize;
        private int bitBuffer;
        private int bitCount;
        private OutputStream out;

        LzwWriter(byte[] pixels, int colorDepth) {
            this.pixels = pixels;
            // GIF requires a minimum code size of at least 2, so smaller depths are raised to 2.
            this.initBits = Math.max(2, colorDepth);
        }

        void encode(OutputStream os) throws IOException {
            out = os;
            // The minimum code size byte comes before the data sub-blocks.
            out.write(initBits);
            // With initBits 8, the clear code is 256, the end code 257, the first free code 258,
            // and codes start at 9 bits.
            int clearCode = 1 << initBits;
            int endCode = clearCode + 1;
            int codeSize = initBits + 1;
            int nextCode = endCode + 1;
            // Keys are a prefix code shifted left by 8 plus the next byte, so prefixes up to 4095
            // fit without collisions.
            java.util.HashMap<Integer, Integer> table = new java.util.HashMap<>();
            // Starting with a clear code tells the decoder to begin with a fresh table.
            writeCode(clearCode, codeSize);
            if (pixels.length > 0) {
                int prefix = pixels[0] & 0xff;
                for (int i = 1; i < pixels.length; i++) {
                    int c = pixels[i] & 0xff;
                    int key = (prefix << 8) | c;
                    Integer code = table.get(key);
                    if (code != null) {
                        prefix = code;
                        continue;
                    }
                    writeCode(prefix, codeSize);
                    // Once 4096 codes are in use, a clear code is written at the current width, 12
                    // bits, and the table and code size are reset instead of adding an entry.
                    if (nextCode < (1 << MAX_BITS)) {
                        table.put(key, nextCode++);
                        // The width grows when nextCode passes 1 << codeSize: at 9 bits, adding
                        // entry 512 makes nextCode 513, and later codes use 10 bits.
                        if (nextCode > (1 << codeSize) && codeSize < MAX_BITS) {
                            codeSize++;
                        }
                    } else {
                        writeCode(clearCode, codeSize);
                        table.clear();
                        codeSize = initBits + 1;
                        nextCode = endCode + 1;
                    }
                    // The byte that broke the match starts the next string.
                    prefix = c;
                }
                // Writes the code for the string still pending at the end of the input.
                writeCode(prefix, codeSize);
            }
            writeCode(endCode, codeSize);
            // Leftover bits go out as a final byte padded with zeros in the high bits.
            if (bitCount > 0) {
                addByte(bitBuffer & 0xff);
            }
            flushBlock();
            // A zero-length sub-block ends the image data.
            out.write(0);
        }

        private void writeCode(int code, int size) throws IOException {
            // Codes are packed least-significant bit first, as GIF requires; each code is appended
            // above the bits already waiting.
            bitBuffer |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                addByte(bitBuffer & 0xff);
                // The unsigned shift keeps the bits that have not been sent yet, without sign
                // extension.
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
        }

        private void addByte(int b) throws IOException {
            block[blockSize++] = (byte) b;
            if (blockSize >= 255) {
                flushBlock();
            }
        }

        private void flushBlock() throws IOException {
            if (blockSize > 0) {
                // Each sub-block is a length byte followed by that many data bytes.
                out.write(blockSize);
                out.write(block, 0, blockSize);
                blockSize = 0;
            }
        }
    }
}
