import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build tool, not phone code: packs the plain-text sources of this folder into the resource files
 * that ResourceCache reads, "/h" and the files it names. Run by the build:
 * java Pack.java <this folder> <classes folder>.
 *
 * strings.txt  "language Name;locale", then "id text" lines (\n for a line break).
 * images.txt   "image id rrggbb", then "frameId x y w h anchorX anchorY" lines; the frames of an
 *              image are one rising run of ids, and the image is a flat placeholder of that colour.
 * sounds.txt   "sound id bpm note/length ..." with notes as c4, f#3 ..., r a rest, length in 16ths.
 * tiles.txt    "tile flags" lines (tile = map byte - 8).
 * levels/NN.txt  one level each, see Level below.
 * Lines starting with # are comments.
 */
public class Pack {
    static final int ENTRIES = 97;

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        byte[][] data = new byte[ENTRIES][];
        data[0] = strings(read(new File(src, "strings.txt")));
        images(read(new File(src, "images.txt")), data);
        sounds(read(new File(src, "sounds.txt")), data);
        for (int level = 0; level < 32; level++) {
            data[64 + level] = new Level(read(new File(src, "levels/" + (level < 10 ? "0" : "") + level + ".txt"))).bytes();
        }
        data[96] = tiles(read(new File(src, "tiles.txt")));

        // Strings, images and sounds each in a file of their own, the levels and tile flags in one
        String[] files = new String[ENTRIES];
        for (int i = 0; i < ENTRIES; i++) {
            files[i] = i == 0 ? "s" : i < 57 ? "i" : i < 64 ? "m" : "l";
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(index);
        Map<String, ByteArrayOutputStream> packed = new HashMap<>();
        for (int i = 0; i < ENTRIES; i++) {
            if (data[i] == null) {
                throw new IOException("entry " + i + " is missing");
            }
            ByteArrayOutputStream file = packed.computeIfAbsent(files[i], k -> new ByteArrayOutputStream());
            h.writeInt(file.size());
            h.writeUTF(files[i]);
            h.writeInt(data[i].length);
            file.write(data[i]);
        }
        write(new File(out, "h"), index.toByteArray());
        for (Map.Entry<String, ByteArrayOutputStream> e : packed.entrySet()) {
            write(new File(out, e.getKey()), e.getValue().toByteArray());
        }
    }

    static List<String[]> read(File file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String code = line.trim();
            if (!code.isEmpty() && !code.startsWith("#")) {
                lines.add(code.split("\\s+", 2));
            }
        }
        return lines;
    }

    static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** Six variants: a header of (name, byte offset of the variant), then 205 strings each. */
    static byte[] strings(List<String[]> lines) throws IOException {
        List<String> names = new ArrayList<>();
        List<String[]> tables = new ArrayList<>();
        for (String[] l : lines) {
            if (l[0].equals("language")) {
                names.add(l[1]);
                tables.add(new String[205]);
            } else {
                tables.get(tables.size() - 1)[Integer.parseInt(l[0])] = l.length > 1 ? l[1].replace("\\n", "\n") : "";
            }
        }
        if (names.size() != 6) {
            throw new IOException("strings.txt needs 6 languages, has " + names.size());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        int[] offsets = new int[6];
        for (int v = 0; v < 6; v++) {
            offsets[v] = body.size();
            for (String s : tables.get(v)) {
                b.writeUTF(s == null ? "" : s);
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        for (int v = 0; v < 6; v++) {
            a.writeUTF(names.get(v));
            a.writeInt(offsets[v]);
        }
        a.write(body.toByteArray());
        return all.toByteArray();
    }

    /** Each image: first and end frame id, six shorts per frame, 8 zero bytes, then the PNG. */
    static void images(List<String[]> lines, byte[][] data) throws IOException {
        int id = -1;
        int colour = 0;
        List<int[]> frames = new ArrayList<>();
        lines.add(new String[] {"image", "0 0"});
        for (String[] l : lines) {
            if (!l[0].equals("image")) {
                String[] v = l[1].split("\\s+");
                int[] frame = new int[7];
                frame[0] = Integer.parseInt(l[0]);
                for (int i = 0; i < 6; i++) {
                    frame[i + 1] = Integer.parseInt(v[i]);
                }
                frames.add(frame);
                continue;
            }
            if (id > 0) {
                int width = 1;
                int height = 1;
                ByteArrayOutputStream entry = new ByteArrayOutputStream();
                DataOutputStream e = new DataOutputStream(entry);
                e.writeShort(frames.get(0)[0]);
                e.writeShort(frames.get(0)[0] + frames.size());
                for (int i = 0; i < frames.size(); i++) {
                    int[] f = frames.get(i);
                    if (f[0] != frames.get(0)[0] + i) {
                        throw new IOException("image " + id + ": frame " + f[0] + " breaks the run");
                    }
                    for (int k = 1; k < 7; k++) {
                        e.writeShort(f[k]);
                    }
                    width = Math.max(width, f[1] + f[3]);
                    height = Math.max(height, f[2] + f[4]);
                }
                e.write(new byte[8]);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        image.setRGB(x, y, colour);
                    }
                }
                ImageIO.write(image, "png", e);
                data[id] = entry.toByteArray();
            }
            String[] v = l[1].split("\\s+");
            id = Integer.parseInt(v[0]);
            colour = Integer.parseInt(v[1], 16);
            frames.clear();
        }
    }

    /** A format 0 MIDI file of one track: each note on and off, 4 ticks a 16th. */
    static void sounds(List<String[]> lines, byte[][] data) throws IOException {
        String[] names = {"c", "c#", "d", "d#", "e", "f", "f#", "g", "g#", "a", "a#", "b"};
        for (String[] l : lines) {
            String[] v = l[1].split("\\s+");
            int id = Integer.parseInt(v[0]);
            int bpm = Integer.parseInt(v[1]);
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            int tempo = 60000000 / bpm;
            track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
            track.write(new byte[] {0, (byte) 0xC0, 80});
            int rest = 0;
            for (int i = 2; i < v.length; i++) {
                String[] n = v[i].split("/");
                int ticks = 4 * Integer.parseInt(n[1]);
                if (n[0].equals("r")) {
                    rest += ticks;
                    continue;
                }
                String name = n[0].substring(0, n[0].length() - 1);
                int note = 12 * (n[0].charAt(n[0].length() - 1) - '0' + 1);
                for (int k = 0; k < 12; k++) {
                    if (names[k].equals(name)) {
                        note += k;
                    }
                }
                delta(track, rest);
                track.write(new byte[] {(byte) 0x90, (byte) note, 100});
                delta(track, ticks);
                track.write(new byte[] {(byte) 0x80, (byte) note, 0});
                rest = 0;
            }
            delta(track, rest);
            track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream midi = new ByteArrayOutputStream();
            DataOutputStream m = new DataOutputStream(midi);
            m.writeBytes("MThd");
            m.writeInt(6);
            m.writeShort(0);
            m.writeShort(1);
            m.writeShort(16);
            m.writeBytes("MTrk");
            m.writeInt(track.size());
            m.write(track.toByteArray());
            data[id] = midi.toByteArray();
        }
    }

    static void delta(ByteArrayOutputStream out, int ticks) {
        int shift = 21;
        while (shift > 0 && ticks >> shift == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ticks >> shift & 0x7F);
        }
        out.write(ticks & 0x7F);
    }

    /** The count, then one flag byte per tile. */
    static byte[] tiles(List<String[]> lines) {
        int[] flags = new int[256];
        int count = 0;
        for (String[] l : lines) {
            int tile = Integer.parseInt(l[0]);
            flags[tile] = Integer.decode(l[1]);
            count = Math.max(count, tile + 1);
        }
        byte[] out = new byte[count + 1];
        out[0] = (byte) count;
        for (int i = 0; i < count; i++) {
            out[i + 1] = (byte) flags[i];
        }
        return out;
    }

    /**
     * A level, in the order Game.loadLevel reads it:
     *   header w h pattern 0 x0 y0 x1 y1 camX camY curtain bars blank active end rules grid
     *   legend c tile      the map character c stands for tile id (map byte tile + 8); '.' is floor
     *   map / flags        rows of characters: the tile map, then the optional cell-flag layer
     *                      (there a character's tile id is the overlay frame; '.' is none)
     *   piece x y kind lit radius dir
     *   entity x y
     *   record x y w h flags4 flags5 | op arg ... | op arg ...   (an arg ending in w is 16 bits)
     */
    static class Level {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Level(List<String[]> lines) throws IOException {
            Map<Character, Integer> legend = new HashMap<>();
            legend.put('.', -8);
            List<String[]> pieces = new ArrayList<>();
            List<String[]> entities = new ArrayList<>();
            List<String> records = new ArrayList<>();
            List<String> map = new ArrayList<>();
            List<String> flags = new ArrayList<>();
            List<String> rows = null;
            for (String[] l : lines) {
                String rest = l.length > 1 ? l[1] : "";
                switch (l[0]) {
                case "header":
                    for (String v : rest.split("\\s+")) {
                        out.write(Integer.parseInt(v));
                    }
                    break;
                case "legend":
                    String[] v = rest.split("\\s+");
                    legend.put(v[0].charAt(0), Integer.parseInt(v[1]));
                    break;
                case "map":
                    rows = map;
                    break;
                case "flags":
                    rows = flags;
                    break;
                case "piece":
                    pieces.add(rest.split("\\s+"));
                    break;
                case "entity":
                    entities.add(rest.split("\\s+"));
                    break;
                case "record":
                    records.add(rest);
                    break;
                default:
                    rows.add(l[0] + rest);
                }
            }
            byte[] header = out.toByteArray();
            if (header.length != 17 || map.size() != header[1] || flags.size() != (header[16] > 1 ? header[1] : 0)) {
                throw new IOException("header and map do not agree");
            }
            for (List<String> layer : java.util.Arrays.asList(map, flags)) {
                for (String row : layer) {
                    if (row.length() != header[0]) {
                        throw new IOException("row '" + row + "' is not " + header[0] + " wide");
                    }
                    for (char c : row.toCharArray()) {
                        Integer tile = legend.get(c);
                        if (tile == null) {
                            throw new IOException("no legend for '" + c + "'");
                        }
                        out.write(layer == map ? tile + 8 : c == '.' ? 0 : tile + 1);
                    }
                }
            }
            out.write(pieces.size());
            for (String[] p : pieces) {
                out.write(Integer.parseInt(p[0]));
                out.write(Integer.parseInt(p[1]));
                out.write(Integer.parseInt(p[2]) | Integer.parseInt(p[3]) << 7);
                out.write(Integer.parseInt(p[4]) | Integer.parseInt(p[5]) << 5);
            }
            out.write(entities.size());
            for (String[] e : entities) {
                out.write(Integer.parseInt(e[0]));
                out.write(Integer.parseInt(e[1]));
            }
            out.write(records.size());
            for (String record : records) {
                String[] parts = record.split("\\|");
                for (String v : parts[0].trim().split("\\s+")) {
                    out.write(Integer.decode(v));
                }
                out.write(parts.length - 1);
                for (int i = 1; i < parts.length; i++) {
                    for (String v : parts[i].trim().split("\\s+")) {
                        if (v.endsWith("w")) {
                            int word = Integer.decode(v.substring(0, v.length() - 1));
                            out.write(word >> 8);
                            out.write(word);
                        } else {
                            out.write(Integer.decode(v));
                        }
                    }
                }
            }
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
