/*
 * Counts the chunks the chunk manager reports available and the distinct page locations the pager
 * reports attached, for callers to read back next to a maxChunks target. reset zeroes the chunk
 * count, stores the new target and replaces the location set, starting a fresh count; update and
 * detach events are ignored.
 */
package talveno.minecraft.terrain3d;

import com.jme3.scene.Node;
import com.rvandoosselaer.blocks.Chunk;
import com.rvandoosselaer.blocks.ChunkManagerListener;
import com.rvandoosselaer.blocks.PagerListener;
import com.simsilica.mathd.Vec3i;

import java.util.HashSet;
import java.util.Set;

class ChunkAdditionTracker implements ChunkManagerListener, PagerListener<Node> {
    private int chunksAdded;
    private int maxChunks;

    public void reset(int maxChunks) {
        this.chunksAdded = 0;
        this.maxChunks = maxChunks;
        pagesAttached = new HashSet<>();
    }

    @Override
    public void onChunkUpdated(Chunk chunk) {

    }

    @Override
    public void onChunkAvailable(Chunk chunk) {
        chunksAdded++;
    }

    @Override
    public void onPageDetached(Vec3i location, Node page) {

    }

    @Override
    public void onPageAttached(Vec3i location, Node page) {
        pagesAttached.add(location);
    }

    @Override
    public void onPageUpdated(Vec3i location, Node oldPage, Node newPage) {

    }

    /**
     * Being a set, a location attached more than once is counted once.
     */
    private Set<Vec3i> pagesAttached = new HashSet<>();

    public int getNumberOfPagesAttached() {
        return pagesAttached.size();
    }

    public int getChunksAdded() {
        return chunksAdded;
    }

    public int getMaxChunks() {
        return maxChunks;
    }
}
