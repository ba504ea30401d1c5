/*
 * Checks the model value types without a server: text serialisation and parsing of chunk, block
 * and home positions, chunk derivation from block coordinates, face adjacency, and MapArea.merge
 * turning claimed chunks into block rectangles.
 */
package com.example.GroupsAndClaims;

import static org.junit.jupiter.api.Assertions.*;

import com.example.GroupsAndClaims.model.BlockPos;
import com.example.GroupsAndClaims.model.ChunkPos;
import com.example.GroupsAndClaims.model.HomePos;
import com.example.GroupsAndClaims.webmap.MapArea;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

class ModelTest {
    /**
     * Resolver passed to the parse methods; serialize writes the colon inside a namespaced world
     * key as '#', and R turns it back.
     */
    static final Function<String, String> R = s -> s.replace('#', ':');
    static final String W = "minecraft:overworld";

    @Test
    void positionsParseAndSerialize() {
        var c = new ChunkPos(W, 10, -4);
        assertEquals("minecraft#overworld:10:-4", c.serialize());
        assertEquals(c, ChunkPos.parse(c.serialize(), R));
        // With an identity resolver the world stays "minecraft#overworld".
        assertEquals("minecraft#overworld", ChunkPos.parse("minecraft#overworld:1:2", s -> s).world());
        var b = new BlockPos(W, -1, 64, -17);
        assertEquals(b, BlockPos.parse(b.serialize(), R));
        // Chunks come from flooring block coordinates divided by 16: x -1 gives chunk -1 and z -17
        // gives chunk -2; the home at -0.5 and 2.25 lands in chunk -1, 0.
        assertEquals(new ChunkPos(W, -1, -2), b.chunk());
        var h = new HomePos(W, -0.5, 64, 2.25, 90f, -10f);
        assertEquals(h, HomePos.parse(h.serialize(), R));
        assertEquals(new ChunkPos(W, -1, 0), h.chunk());
        // Wrong field counts, non-numeric fields and null input all parse to null.
        for (var s : List.of("w:1", "w:1:2:3", "w:a:2"))
            assertNull(ChunkPos.parse(s, R), s);
        for (var s : List.of("w:1:2", "w:1:2:3:4", "w:1:x:3"))
            assertNull(BlockPos.parse(s, R), s);
        for (var s : Arrays.asList(null, "w:1:2:3:4", "w:1:2:3:4:5:6", "w:1:2:3:4:y"))
            assertNull(HomePos.parse(s, R), s);
    }

    @Test
    void blockAdjacency() {
        var p = new BlockPos("w", 0, 0, 0);
        // Only face neighbours count: a diagonal block, the block itself and a block in another
        // world are not adjacent.
        assertTrue(p.isAdjacentTo(new BlockPos("w", 0, -1, 0)));
        assertFalse(p.isAdjacentTo(new BlockPos("w", 1, 1, 0)));
        assertFalse(p.isAdjacentTo(p));
        assertFalse(p.isAdjacentTo(new BlockPos("v", 1, 0, 0)));
    }

    /**
     * Reads pairs of chunk x and z in world "w"; each merged rectangle prints as min x, min z, max
     * x, max z in blocks, and the list is sorted so merge order does not matter.
     */
    static List<String> merge(int... xz) {
        var l = new ArrayList<ChunkPos>();
        for (int i = 0; i < xz.length; i += 2) l.add(new ChunkPos("w", xz[i], xz[i + 1]));
        return MapArea.merge(l).stream().map(Arrays::toString).sorted().toList();
    }

    @Test
    void mapAreaMerge() {
        // Four chunks in a square give one 32 by 32 rectangle and gaps keep rectangles apart;
        // three chunks in an L split into a two-chunk row and one single chunk, showing rows merge
        // along x first.
        assertEquals(List.of("[0.0, 0.0, 32.0, 32.0]"), merge(0, 0, 1, 0, 0, 1, 1, 1));
        assertEquals(List.of("[-16.0, 0.0, 0.0, 16.0]", "[16.0, 0.0, 32.0, 16.0]"), merge(-1, 0, 1, 0));
        assertEquals(List.of("[0.0, 0.0, 16.0, 16.0]", "[0.0, 32.0, 16.0, 48.0]"), merge(0, 0, 0, 2));
        assertEquals(List.of("[0.0, 0.0, 32.0, 32.0]", "[48.0, 16.0, 64.0, 48.0]"), merge(0, 0, 1, 0, 0, 1, 1, 1, 3, 1, 3, 2));
        assertEquals(List.of("[0.0, 0.0, 32.0, 16.0]", "[0.0, 16.0, 16.0, 32.0]"), merge(0, 0, 1, 0, 0, 1));
    }
}
