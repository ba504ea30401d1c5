/*
 * Holds one rectangle for a web map and merges claimed chunk positions into rectangles. merge
 * groups chunk x values by z row, splits each row into runs of consecutive x, and extends a
 * rectangle into the next row while that row holds the identical run. toBlocks turns the chunk
 * spans into block coordinates.
 */
package com.example.GroupsAndClaims.webmap;

import com.example.GroupsAndClaims.model.ChunkPos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** One colored map region: an axis-aligned rectangle in world coordinates. */
public record MapArea(String id, String world, String label, String tooltipHtml, int rgb,
                      double minX, double minZ, double maxX, double maxZ) {

    /** Merge chunks into rectangles of contiguous cells (greedy row runs
      * grown across rows), returned as block-coordinate [minX, minZ, maxX, maxZ]. */
    public static List<double[]> merge(Collection<ChunkPos> chunks) {
        Map<Integer, TreeSet<Integer>> rows = new TreeMap<>();
        // The sorted maps and sets keep z and x in ascending order, which the run scan needs;
        // duplicate chunks collapse in the set.
        for (ChunkPos c : chunks) rows.computeIfAbsent(c.z(), k -> new TreeSet<>()).add(c.x());

        // Per-row maximal [x1, x2] runs, then grow each run down across rows.
        Map<Integer, List<int[]>> runs = new TreeMap<>();
        rows.forEach((z, xs) -> {
            List<int[]> list = new ArrayList<>();
            int start = Integer.MIN_VALUE, prev = Integer.MIN_VALUE;
            for (int x : xs) {
                // The first x of a row starts a run; for example, x values 1, 2, 3, 7 give the
                // runs [1,3] and [7,7].
                if (start == Integer.MIN_VALUE) { start = prev = x; continue; }
                if (x == prev + 1) { prev = x; continue; }
                list.add(new int[] {start, prev}); start = prev = x;
            }
            if (start != Integer.MIN_VALUE) list.add(new int[] {start, prev});
            runs.put(z, list);
        });

        List<double[]> rects = new ArrayList<>();
        Map<String, int[]> open = new TreeMap<>(); // "x1:x2" -> [x1, x2, zStart, zEnd]
        Integer lastZ = null;
        for (var entry : runs.entrySet()) {
            int z = entry.getKey();
            Map<String, int[]> next = new TreeMap<>();
            for (int[] run : entry.getValue()) {
                String key = run[0] + ":" + run[1];
                int[] rect = open.get(key);
                // A rectangle grows only when the same x1:x2 run appears in the row directly after
                // the last one; a gap in z or a different width starts a new rectangle. For
                // example, run 1:3 at z=5 and z=6 gives [1,3,5,6].
                if (rect != null && lastZ != null && lastZ == z - 1) {
                    rect[3] = z;
                    open.remove(key);
                    next.put(key, rect);
                } else {
                    next.put(key, new int[] {run[0], run[1], z, z});
                }
            }
            // Rectangles that did not continue into this row are finished here.
            for (int[] closed : open.values()) rects.add(toBlocks(closed));
            open = next;
            lastZ = z;
        }
        // Rectangles still open after the last row are emitted as well.
        for (int[] closed : open.values()) rects.add(toBlocks(closed));
        return rects;
    }

    private static double[] toBlocks(int[] r) {
        // Chunk indices times 16 give block edges, with each max edge one past the last chunk:
        // chunks x 1 to 3 become 16.0 to 64.0.
        return new double[] { r[0] * 16.0, r[2] * 16.0, (r[1] + 1) * 16.0, (r[3] + 1) * 16.0 };
    }
}
