/*
 * Turns the text files of the data folder into binary resources. main reads media.txt first and
 * keeps its image lines and palette in static state. It then writes the separate image files, /m
 * and /trk, and assembles /d in a fixed order: image 1, sounds, fonts, strings, a sine table, the
 * table, sprite and frame tables, then images 2 to 6. Every image goes through storedImage, which
 * lays out a 1-bit palette PNG as chunks with 16-bit lengths and PNG CRCs. fonts must run before
 * strings, because it fills glyphCodes, which turns each string character into a glyph code.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data resources (/d, /i0, /i7../i19, /m, /trk) from the text files in the data
 * folder, in the formats GameCanvas reads. Run as: java DataGen.java <data folder> <output folder>.
 */
public final class DataGen {
    private static Path dataDir;
    private static Path outDir;
    /**
     * Font 0's glyph code per character, for the string table.
     */
    private static final Map<Character, Integer> glyphCodes = new HashMap<>();
    /**
     * Image lines from media.txt by image index, whole lines kept so image() can read width,
     * height and colour; a later line with the same index replaces an earlier one.
     */
    private static final Map<Integer, String[]> images = new TreeMap<>();
    /**
     * Hex RGB values of the last palette line in media.txt: entry 0 colours "palette" images and
     * entries from 1 feed the recolour entries in /m. It stays null without a palette line, and
     * reading it then throws a NullPointerException.
     */
    private static int[] palette;

    public static void main(String[] args) throws Exception {
        dataDir = Paths.get(args[0]);
        outDir = Paths.get(args[1]);
        Files.createDirectories(outDir);
        // media.txt is read once here; images and palette must be filled before any image() or
        // recolours() call below, and the same lines go on to the recolour, sound and sprite
        // steps.
        List<String[]> media = lines("media.txt");
        for (String[] line : media) {
            if (line[0].equals("image")) {
                images.put(Integer.parseInt(line[1]), line);
            } else if (line[0].equals("palette")) {
                palette = new int[line.length - 1];
                for (int idx = 1; idx < line.length; idx++) {
                    palette[idx - 1] = Integer.parseInt(line[idx], 16);
                }
            }
        }
        // Image 0 and images 7 to 19 get files of their own, named by index; images 1 to 6 go
        // inside /d.
        write("i0", image(0));
        for (int idx = 7; idx < 20; idx++) {
            write("i" + idx, image(idx));
        }
        write("m", recolours(media));
        write("trk", tracks());
        // /d is one stream whose parts follow each other with no index, so the order of the writes
        // below is its layout.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(image(1));
        sounds(media, out);
        // fonts runs before strings because strings looks up each character in glyphCodes, which
        // fonts fills from font 0.
        fonts(out);
        strings(out);
        // 257 signed 16-bit values of 1024 times sine over a quarter turn: idx 0 gives 0, idx 128
        // gives round(724.08) = 724 and idx 256 gives 1024, the inclusive bound adding the end
        // point.
        for (int idx = 0; idx <= 256; idx++) {
            out.writeShort((int) Math.round(1024 * Math.sin(idx * Math.PI / 512)));
        }
        table(out);
        spritesAndFrames(media, out);
        for (int idx = 2; idx < 7; idx++) {
            out.write(image(idx));
        }
        write("d", bytes.toByteArray());
    }

    /**
     * Lines split on blanks, without comments and blank lines.
     */
    private static List<String[]> lines(String file) throws IOException {
        List<String[]> result = new ArrayList<>();
        // Only lines whose very first character is '#' count as comments; the rest are trimmed
        // before splitting, so leading blanks never give an empty first token.
        for (String line : Files.readAllLines(dataDir.resolve(file))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                result.add(line.trim().split("\\s+"));
            }
        }
        return result;
    }

    private static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(outDir.resolve(name).toFile())) {
            out.write(data);
        }
    }

    /**
     * A stored image (see readSpriteImage): IHDR, PLTE, tRNS and IDAT of a 1-bit palette PNG, each
     * as a 16-bit length, the data and the chunk's CRC; -1 for an absent chunk.
     */
    private static byte[] storedImage(int width, int height, int[] colours, int transparent, byte[] pixels)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerOut = new DataOutputStream(header);
        // IHDR body: width and height as 32-bit values, then bit depth 1, colour type 3 (indexed
        // colour) and zero compression, filter and interlace methods, 13 bytes in all.
        headerOut.writeInt(width);
        headerOut.writeInt(height);
        headerOut.write(new byte[] {1, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        // Each colour is split from 0xRRGGBB into red, green and blue bytes, so two colours give a
        // 6-byte PLTE.
        byte[] plte = new byte[colours.length * 3];
        for (int idx = 0; idx < colours.length; idx++) {
            plte[idx * 3] = (byte) (colours[idx] >> 16);
            plte[idx * 3 + 1] = (byte) (colours[idx] >> 8);
            plte[idx * 3 + 2] = (byte) colours[idx];
        }
        chunk(out, "PLTE", plte);
        if (transparent < 0) {
            // With no transparent entry, 0xFFFF stands where the tRNS length would be and nothing
            // else is written for it.
            out.writeShort(-1);
        } else {
            // Alphas run up to the transparent index: entries before it are 255 (opaque) and the
            // entry itself stays 0; for index 0 this is a single 0 byte.
            byte[] alphas = new byte[transparent + 1];
            for (int idx = 0; idx < transparent; idx++) {
                alphas[idx] = -1;
            }
            chunk(out, "tRNS", alphas);
        }
        // Each scanline is one filter byte, left 0 (no filter), then one bit per pixel rounded up
        // to whole bytes; width 10 gives (10 + 7) / 8 + 1 = 3 bytes.
        int stride = (width + 7) / 8 + 1;
        byte[] raw = new byte[stride * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Any non-zero pixel selects palette entry 1; bits fill from the high bit, so x =
                // 9 sets 0x40 in the row's second data byte.
                if (pixels[y * width + x] != 0) {
                    raw[y * stride + 1 + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        // Deflater at level 9 with its default zlib wrapper, the form IDAT data takes in PNG.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        // One deflate call fills a buffer of the raw size plus 64 bytes; idat keeps only the
        // packedLen bytes it produced.
        byte[] packed = new byte[raw.length + 64];
        int packedLen = deflater.deflate(packed);
        byte[] idat = new byte[packedLen];
        System.arraycopy(packed, 0, idat, 0, packedLen);
        chunk(out, "IDAT", idat);
        return bytes.toByteArray();
    }

    /**
     * The 4-byte chunk type is never written; it only enters the CRC after the length and data.
     */
    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        // 32767 is the largest signed 16-bit value; larger data stops the build with an
        // IOException instead of writing a wrapped length.
        if (data.length > 32767) {
            throw new IOException(type + " over 32767 bytes");
        }
        out.writeShort(data.length);
        out.write(data);
        out.writeInt(crc(type, data));
    }

    /**
     * The CRC runs over the type's bytes and then the data, as a PNG chunk CRC does; values above
     * 2^31 come back negative but keep their bits.
     */
    private static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        return (int) crc.getValue();
    }

    /**
     * A flat image: one colour, "clear" (transparent), or "palette" (car colour 0, recoloured by /m).
     */
    private static byte[] image(int index) throws IOException {
        // Uses fields 2 to 4 of the media line: width, height and colour; an index with no image
        // line gives null and a NullPointerException.
        String[] line = images.get(index);
        int width = Integer.parseInt(line[2]);
        int height = Integer.parseInt(line[3]);
        String colour = line[4];
        int rgb = colour.equals("clear") ? 0 : colour.equals("palette") ? palette[0] : Integer.parseInt(colour, 16);
        // All pixels are 0, so the whole image shows its single palette entry; for "clear" that
        // entry is black made transparent by tRNS.
        return storedImage(width, height, new int[] {rgb}, colour.equals("clear") ? 0 : -1,
                new byte[width * height]);
    }

    /**
     * /m: per car image, a 16-bit byte count and one palette entry (colour and CRC) per colour from 1.
     */
    private static byte[] recolours(List<String[]> media) throws IOException {
        // Each entry is a 3-byte colour followed by the CRC of "PLTE" and those bytes, matching
        // the PLTE body and CRC storedImage writes for a one-colour palette.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String[] line : media) {
            if (line[0].equals("recolour")) {
                // Field 2 is the number of colours, taken from palette[1] upward; a count of 3
                // writes 21 as the byte count, 7 bytes per colour.
                int count = Integer.parseInt(line[2]);
                out.writeShort(count * 7);
                for (int colour = 1; colour <= count; colour++) {
                    byte[] entry = {(byte) (palette[colour] >> 16), (byte) (palette[colour] >> 8), (byte) palette[colour]};
                    out.write(entry);
                    out.writeInt(crc("PLTE", entry));
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void sounds(List<String[]> media, DataOutputStream out) throws IOException {
        // Every sound line's hex bytes from field 2 on become one tune, kept in file order.
        List<byte[]> tunes = new ArrayList<>();
        for (String[] line : media) {
            if (line[0].equals("sound")) {
                byte[] tune = new byte[line.length - 2];
                for (int idx = 2; idx < line.length; idx++) {
                    tune[idx - 2] = (byte) Integer.parseInt(line[idx], 16);
                }
                tunes.add(tune);
            }
        }
        // The tune count goes out as one byte, only its low 8 bits; each tune's length is 16-bit.
        out.write(tunes.size());
        for (byte[] tune : tunes) {
            out.writeShort(tune.length);
            out.write(tune);
        }
    }

    /**
     * Each font: glyph count, x, y and width per glyph, line height, space width, 1 - spacing, then
     * its sheet, with glyphs laid out in rows up to x 127.
     */
    private static void fonts(DataOutputStream out) throws IOException {
        Map<Integer, List<String[]>> glyphs = new TreeMap<>();
        Map<Integer, Map<String, String>> settings = new TreeMap<>();
        List<String[]> current = null;
        // A font line opens a font and its key/value settings; every other line adds a glyph to
        // the font opened last, so font.txt must start with a font line.
        for (String[] line : lines("font.txt")) {
            if (line[0].equals("font")) {
                int font = Integer.parseInt(line[1]);
                Map<String, String> values = new HashMap<>();
                for (int idx = 2; idx + 1 < line.length; idx += 2) {
                    values.put(line[idx], line[idx + 1]);
                }
                settings.put(font, values);
                glyphs.put(font, current = new ArrayList<>());
                // digits-of copies the first ten glyphs of a font that must appear earlier in the
                // file, since its list is read at this point.
                String source = values.get("digits-of");
                if (source != null) {
                    current.addAll(glyphs.get(Integer.parseInt(source)).subList(0, 10));
                }
            } else {
                current.add(line);
            }
        }
        // Glyph codes follow the order of font 0's glyphs, keyed by each glyph line's first
        // character: the first gets 0, the next 1.
        for (String[] line : glyphs.get(0)) {
            glyphCodes.put(line[0].charAt(0), glyphCodes.size());
        }
        // Only fonts 0 to 2 are written; each needs height, space, spacing, paper and ink
        // settings, while scale defaults to 1.
        for (int font = 0; font < 3; font++) {
            Map<String, String> values = settings.get(font);
            int scale = Integer.parseInt(values.getOrDefault("scale", "1"));
            int height = Integer.parseInt(values.get("height"));
            List<String[]> list = glyphs.get(font);
            int count = list.size();
            byte[] xs = new byte[count];
            byte[] ys = new byte[count];
            byte[] widths = new byte[count];
            int x = 0;
            int y = 0;
            for (int idx = 0; idx < count; idx++) {
                // A glyph's width is its first pixel row's length times the scale; every sheet row
                // is one font height tall.
                int width = list.get(idx)[1].length() * scale;
                // Glyphs fill 128-pixel rows left to right and wrap when the next would pass x
                // 128: with width 6, 21 glyphs fit (126) and the 22nd starts the next row at y =
                // height.
                if (x + width > 128) {
                    x = 0;
                    y += height;
                }
                xs[idx] = (byte) x;
                ys[idx] = (byte) y;
                widths[idx] = (byte) width;
                x += width;
            }
            int sheetHeight = y + height;
            byte[] pixels = new byte[128 * sheetHeight];
            for (int idx = 0; idx < count; idx++) {
                String[] rows = list.get(idx);
                // Token 1 of a glyph line is its top pixel row; each '#' becomes a scale-by-scale
                // block of ink at the glyph's sheet position.
                for (int row = 1; row < rows.length; row++) {
                    for (int col = 0; col < rows[row].length(); col++) {
                        if (rows[row].charAt(col) == '#') {
                            for (int dy = 0; dy < scale; dy++) {
                                for (int dx = 0; dx < scale; dx++) {
                                    pixels[(ys[idx] + (row - 1) * scale + dy) * 128 + xs[idx] + col * scale + dx] = 1;
                                }
                            }
                        }
                    }
                }
            }
            out.write(count);
            out.write(xs);
            out.write(ys);
            out.write(widths);
            out.writeByte(height);
            out.writeByte(Integer.parseInt(values.get("space")));
            // Written as 1 minus spacing, so spacing 1 gives 0 and spacing 2 gives -1 (0xFF).
            out.writeByte(1 - Integer.parseInt(values.get("spacing")));
            String paper = values.get("paper");
            // Paper "none" makes entry 0 transparent; either way ink is entry 1, matching the 1
            // pixels set above.
            boolean clear = paper.equals("none");
            out.write(storedImage(128, sheetHeight,
                    new int[] {clear ? 0 : Integer.parseInt(paper, 16), Integer.parseInt(values.get("ink"), 16)},
                    clear ? 0 : -1, pixels));
        }
    }

    /**
     * Offsets (one more than the strings) and glyph codes; a space is byte -1 and {n} the byte n.
     */
    private static void strings(DataOutputStream out) throws IOException {
        Map<Integer, byte[]> texts = new TreeMap<>();
        // Each line is an id, one space and the text; the text is everything after that first
        // space, further blanks included.
        for (String line : Files.readAllLines(dataDir.resolve("strings.txt"))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String text = line.substring(space + 1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int idx = 0; idx < text.length(); idx++) {
                char ch = text.charAt(idx);
                // {n} writes the decimal n as one raw byte, so {7} gives 7, and the scan resumes
                // after the closing brace.
                if (ch == '{') {
                    int end = text.indexOf('}', idx);
                    bytes.write(Integer.parseInt(text.substring(idx + 1, end)));
                    idx = end;
                } else if (ch == ' ') {
                    // write(-1) keeps the low 8 bits, so a space is the byte 0xFF.
                    bytes.write(-1);
                } else {
                    Integer code = glyphCodes.get(ch);
                    if (code == null) {
                        throw new IOException("no glyph for '" + ch + "' in: " + line);
                    }
                    bytes.write(code);
                }
            }
            texts.put(Integer.parseInt(line.substring(0, space)), bytes.toByteArray());
        }
        // The string count is the highest id plus one; missing ids become empty strings, and an
        // empty strings.txt makes lastKey throw NoSuchElementException.
        int count = ((TreeMap<Integer, byte[]>) texts).lastKey() + 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // count + 1 offsets follow, the last being the total size, so string i spans offsets i to
        // i + 1: ids 0 "AB" and 2 "C" give 4, then offsets 0, 2, 2, 3.
        out.writeShort(count + 1);
        for (int id = 0; id < count; id++) {
            out.writeShort(data.size());
            data.write(texts.getOrDefault(id, new byte[0]));
        }
        out.writeShort(data.size());
        out.writeShort(data.size());
        out.write(data.toByteArray());
    }

    /**
     * Row count, cell count, then the rows' offsets, their sizes and all cells.
     */
    private static void table(DataOutputStream out) throws IOException {
        // Each table.txt line is a row index followed by its 16-bit cells; rows must come in order
        // 0, 1, 2 and so on.
        List<String[]> rows = lines("table.txt");
        out.writeShort(rows.size());
        int cells = 0;
        for (String[] row : rows) {
            cells += row.length - 1;
        }
        out.writeShort(cells);
        // Offsets count cells, not bytes: rows "0 5 6" and "1 7" give 2 rows and 3 cells, offsets
        // 0 and 2, sizes 2 and 1, then cells 5, 6, 7.
        int offset = 0;
        for (String[] row : rows) {
            out.writeShort(offset);
            offset += row.length - 1;
        }
        for (String[] row : rows) {
            out.writeShort(row.length - 1);
        }
        for (int idx = 0; idx < rows.size(); idx++) {
            String[] row = rows.get(idx);
            // The order check runs after the header is written, but a mismatch still aborts the
            // build before /d is written.
            if (Integer.parseInt(row[0]) != idx) {
                throw new IOException("table row " + row[0] + " out of order");
            }
            for (int cell = 1; cell < row.length; cell++) {
                out.writeShort(Integer.parseInt(row[cell]));
            }
        }
    }

    /**
     * Sprite tables (image, x, y, width, height, flip per sprite), then frame starts for frames
     * 0..190 and the parts (sprite, dx, dy).
     */
    @SuppressWarnings("unchecked")
    private static void spritesAndFrames(List<String[]> media, DataOutputStream out) throws IOException {
        Map<Integer, int[]> sprites = new TreeMap<>();
        // Frames 0 to 190; a frame number outside that range throws.
        List<int[]>[] frames = new List[191];
        for (String[] line : media) {
            if (line[0].equals("sprite")) {
                // Five numbers per sprite line after its id: image, x, y, width and height, so
                // width is at index 3 and height at index 4.
                int[] sprite = new int[5];
                for (int idx = 0; idx < 5; idx++) {
                    sprite[idx] = Integer.parseInt(line[2 + idx]);
                }
                sprites.put(Integer.parseInt(line[1]), sprite);
            } else if (line[0].equals("frame")) {
                // A frame line names one frame or a range such as 5-7; each frame in the range
                // gets its own part list.
                String[] range = line[1].split("-");
                int first = Integer.parseInt(range[0]);
                int last = Integer.parseInt(range[range.length - 1]);
                for (int frame = first; frame <= last; frame++) {
                    List<int[]> parts = frames[frame] = new ArrayList<>();
                    // Parts run until the words that describe the frame.
                    for (int idx = 2; idx + 1 < line.length && line[idx].matches("\\d+\\+?"); idx += 2) {
                        String name = line[idx];
                        // A trailing '+' adds the frame's place in the range, so "12+" in frames
                        // 5-7 uses sprites 12, 13 and 14.
                        int sprite = Integer.parseInt(name.replace("+", ""))
                                + (name.endsWith("+") ? frame - first : 0);
                        // Sprites must be defined earlier in media.txt, because their size is
                        // looked up here.
                        int[] size = sprites.get(sprite);
                        String place = line[idx + 1];
                        // c centres the sprite on the frame origin, bc puts its bottom centre
                        // there, and anything else is an explicit dx,dy pair.
                        if (place.equals("c")) {
                            parts.add(new int[] {sprite, -size[3] / 2, -size[4] / 2});
                        } else if (place.equals("bc")) {
                            parts.add(new int[] {sprite, -size[3] / 2, -size[4]});
                        } else {
                            String[] xy = place.split(",");
                            parts.add(new int[] {sprite, Integer.parseInt(xy[0]), Integer.parseInt(xy[1])});
                        }
                    }
                }
            }
        }
        // Sprite ids run from 0 to the highest id; gaps write zeros in every field.
        int count = ((TreeMap<Integer, int[]>) sprites).lastKey() + 1;
        out.writeShort(count);
        // The tables are field-major: all images, then all x, y, widths and heights, one byte
        // each.
        for (int field = 0; field < 5; field++) {
            for (int id = 0; id < count; id++) {
                int[] sprite = sprites.get(id);
                out.write(sprite == null ? 0 : sprite[field]);
            }
        }
        out.write(new byte[count]);
        // 192 frame starts follow, one per frame plus the total part count, so frame f's parts run
        // from start f to start f + 1; frames with no line get none.
        out.writeShort(frames.length + 1);
        int partCount = 0;
        List<int[]> parts = new ArrayList<>();
        for (List<int[]> frame : frames) {
            out.writeShort(partCount);
            if (frame != null) {
                parts.addAll(frame);
                partCount += frame.size();
            }
        }
        out.writeShort(partCount);
        out.writeShort(partCount);
        // Parts are field-major too: sprite ids as 16-bit values, then dx and dy as single bytes,
        // so -8 goes out as 0xF8.
        for (int field = 0; field < 3; field++) {
            for (int[] part : parts) {
                if (field == 0) {
                    out.writeShort(part[0]);
                } else {
                    out.write(part[field]);
                }
            }
        }
    }

    /**
     * Nine records: a 16-bit length, scenery, pieces (turn, length) and objects (type, x in 1024s,
     * z in 1024s) in ascending z.
     */
    private static byte[] tracks() throws IOException {
        Map<String, String[]> rules = new HashMap<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The obstacle count runs across all tracks, so obstacle sides and types carry on from one
        // track to the next.
        int obstacle = 0;
        // Non-track lines are rules keyed by their first word; a track only sees rules from lines
        // above it.
        for (String[] line : lines("tracks.txt")) {
            if (!line[0].equals("track")) {
                rules.put(line[0], line);
                continue;
            }
            // Field 5 is the roadside spacing in segments and field 6 says whether straight pieces
            // get ramps and obstacles; pieces start at field 8 with obstacles, else at 7.
            int every = Integer.parseInt(line[5]);
            boolean obstacles = line[6].equals("obstacles");
            List<int[]> pieces = new ArrayList<>();
            for (int idx = obstacles ? 8 : 7; idx < line.length; idx++) {
                String[] piece = line[idx].split(",");
                pieces.add(new int[] {Integer.parseInt(piece[0]), Integer.parseInt(piece[1])});
            }
            // Objects are grouped by segment in a TreeMap so they are written in ascending z.
            TreeMap<Integer, List<int[]>> objects = new TreeMap<>();
            int segments = 0;
            String[] obstacleTypes = rules.get("obstacle-types");
            for (int[] piece : pieces) {
                // A straight piece (turn 0) of at least 60 segments gets a ramp at x 0, 25
                // segments into it.
                if (obstacles && piece[0] == 0 && piece[1] >= 60) {
                    add(objects, segments + 25, Integer.parseInt(rules.get("ramp-type")[1]), 0);
                }
                // A straight of at least 100 also gets an obstacle at its middle, sides
                // alternating with the count's parity and types cycling through obstacle-types.
                if (obstacles && piece[0] == 0 && piece[1] >= 100) {
                    int x = Integer.parseInt(rules.get("obstacle-x")[1]) * (obstacle % 2 == 0 ? 1 : -1);
                    add(objects, segments + piece[1] / 2,
                            Integer.parseInt(obstacleTypes[1 + obstacle++ % (obstacleTypes.length - 1)]), x);
                }
                segments += piece[1];
            }
            String[] roadsideTypes = rules.get("roadside-types");
            int side = Integer.parseInt(rules.get("roadside-x")[1]);
            // Roadside objects go every `every` segments and stop at least `every` before the end:
            // 100 segments with every 30 place them at 30 and 60, sides alternating from the
            // positive one.
            for (int segment = every, idx = 0; segment <= segments - every; segment += every, idx++) {
                add(objects, segment, Integer.parseInt(roadsideTypes[1 + idx % (roadsideTypes.length - 1)]),
                        idx % 2 == 0 ? side : -side);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream bodyOut = new DataOutputStream(body);
            bodyOut.write(Integer.parseInt(line[3]));
            bodyOut.writeShort(pieces.size());
            for (int[] piece : pieces) {
                bodyOut.writeShort(piece[0]);
                bodyOut.writeShort(piece[1]);
            }
            int objectCount = 0;
            for (List<int[]> list : objects.values()) {
                objectCount += list.size();
            }
            bodyOut.writeShort(objectCount);
            for (Map.Entry<Integer, List<int[]>> entry : objects.entrySet()) {
                for (int[] object : entry.getValue()) {
                    bodyOut.write(object[0]);
                    bodyOut.write(object[1]);
                    // Type and x are single bytes; z is the segment doubled, so segment 25 gives
                    // 50.
                    bodyOut.writeShort(entry.getKey() * 2);
                }
            }
            // Each track record is prefixed with its byte length.
            out.writeShort(body.size());
            out.write(body.toByteArray());
        }
        return bytes.toByteArray();
    }

    /**
     * Objects on the same segment keep the order they were added in: ramp, obstacle, then
     * roadside.
     */
    private static void add(TreeMap<Integer, List<int[]>> objects, int segment, int type, int x) {
        objects.computeIfAbsent(segment, key -> new ArrayList<>()).add(new int[] {type, x});
    }
}
