/*
 * Records a trail of player positions as GPS entries and shows the entries near the player as
 * small orange spheres in the 3D scene. While recording is enabled, update appends an entry each
 * time the player is more than one unit from the last entry. It rebuilds the markers only when the
 * player's chunk changes. setRoute, addGpsEntries, clear and undoLastEntry also rewrite the entry
 * deque and rebuild the markers. syncNodes picks the in-range entry locations on the calling
 * thread, then queues the scene changes through terrain3D.enqueue, so displayedNodes and
 * gpsParentNode are changed only inside queued tasks. Entries live in a concurrent deque, while
 * displayedNodes is a plain HashMap.
 */
package talveno.minecraft.terrain3d;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Sphere;
import com.simsilica.mathd.Vec3i;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;

public class GPSRecorder {
    private final Terrain3D terrain3D;
    private boolean enabled;
    private Node gpsParentNode;
    /**
     * Maps each shown entry location to its sphere. Vector3f compares by component values, so two
     * entries at the same spot share one marker.
     */
    private Map<Vector3f, Spatial> displayedNodes;
    private Deque<GPSEntry> gpsEntries;
    private Material gpsMaterial;
    private World world;
    /**
     * Starts as null, so the first update always differs from it and rebuilds the markers.
     */
    private Vec3i previousChunkLocation;

    public GPSRecorder(World world, Terrain3D terrain3D) {
        this.world = world;
        this.terrain3D = terrain3D;
        this.displayedNodes = new HashMap<>();
        gpsParentNode = new Node();
        // Built on the Swing thread, so the node is attached on the render thread, as syncNodes does.
        terrain3D.enqueue(() -> terrain3D.getRootNode().attachChild(gpsParentNode));
        this.gpsEntries = new ConcurrentLinkedDeque<>();
        gpsMaterial = createColourMaterial(terrain3D.getAssetManager());
    }

    public GPSEntry getLastEntry() {
        return gpsEntries.peekLast();
    }

    private Material createColourMaterial(AssetManager assetManager) {
        Material mat = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");
        mat.setBoolean("UseMaterialColors", true);
        mat.setColor("Ambient", ColorRGBA.Orange);
        mat.setColor("Diffuse", ColorRGBA.Orange);

        return mat;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void update(Vector3f location, Vec3i chunkLocation) {
        // The last entry was stored half a unit lower, so standing still at y 10 measures against
        // y 9.5, a squared distance of 0.25, and adds nothing.
        if (enabled && (gpsEntries.isEmpty() || gpsEntries.peekLast().location.distanceSquared(location) > 1f)) {
            addEntry(location);
        }
        if (!chunkLocation.equals(previousChunkLocation)) {
            // Cloned so that a caller who later changes its own vector does not change this
            // comparison.
            previousChunkLocation = chunkLocation.clone();
            syncNodes();
        }

    }

    /**
     * Adds entries whether or not recording is enabled, then rebuilds the markers once after the
     * whole list.
     */
    public void addGpsEntries(List<Vector3f> entries) {
        for (Vector3f entry : entries) {
            addEntry(entry);
        }
        syncNodes();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<Coordinate> getCoordinates() {
        return gpsEntries.stream().map(p -> p.coordinate).collect(Collectors.toList());
    }

    private void addEntry(Vector3f location) {
        GPSEntry newEntry = createNewGPSEntry(location);
        gpsEntries.addLast(newEntry);
    }

    private GPSEntry createNewGPSEntry(Vector3f location) {
        GPSEntry newEntry = new GPSEntry();
        newEntry.location = location.clone();
        // Markers sit half a unit below the given position, so y 64 is stored as 63.5.
        newEntry.location.y = newEntry.location.getY() - 0.5f;
        // The casts truncate toward zero, so x -3.7 becomes -3 before the world turns it into a
        // GPS coordinate.
        newEntry.coordinate = world.translateWorldCoordinateToGPS((int) location.x, (int) location.z);
        return newEntry;
    }

    public void toggleEnabled() {
        setEnabled(!enabled);
    }

    public void clear() {
        enabled = false;
        gpsEntries.clear();
        syncNodes();
    }

    public Collection<GPSEntry> getGpsEntries() {
        // Returns the live deque itself, so the caller sees later additions and removals.
        return gpsEntries;
    }

    public GPSEntry undoLastEntry() {
        if (gpsEntries.isEmpty()) {
            return null;
        }
        // Turns recording off, because the next update would otherwise record again whenever the
        // player is more than one unit from the new last entry.
        setEnabled(false);
        gpsEntries.removeLast();
        syncNodes();
        // Returns the entry that is now last, or null when the undo removed the only entry.
        return gpsEntries.peekLast();
    }

    public void setRoute(List<? extends Coordinate> route) {
        enabled = false;
        gpsEntries.clear();
        for (Coordinate coordinate : route) {
            Point point = world.translateGPSToWorldCoordinate(coordinate);
            float height = world.getWorldHeight(point);
            // The world point's y becomes the scene z. The height gets 2 added here and 0.5 taken
            // off in createNewGPSEntry, so route markers sit 1.5 above the reported terrain
            // height.
            GPSEntry nextEntry = createNewGPSEntry(new Vector3f(point.getX(), height + 2f, point.getY()));
            gpsEntries.add(nextEntry);
        }
        syncNodes();
    }

    public static class GPSEntry {
        public Vector3f location;
        public Coordinate coordinate;
    }

    private void syncNodes() {
        // Get current world coordinates
        Vector3f playerPosition = terrain3D.getPlayerLocationWC();
        // Converts the view distance, counted in chunks, into world units.
        int displayRadius = terrain3D.getTerrainConfig().getViewDistance() * Terrain3D.CHUNK_WIDTH;

        // Calculate node coordinates that need to be displayed
        Set<Vector3f> requiredCoordinates = compileRequiredCoordinates(gpsEntries, playerPosition, displayRadius);

        // Scene graph changes are queued to run on the main thread
        terrain3D.enqueue(() -> {
            addMissingCoordinates(requiredCoordinates);
            removeRedundantCoordinates(requiredCoordinates);
        });
    }

    // Calculates coordinates that are within view distance
    private Set<Vector3f> compileRequiredCoordinates(Collection<GPSEntry> gpsEntries, Vector3f playerPosition, int viewDistance) {
        Set<Vector3f> result = new HashSet<>();
        // Distance is measured across x and z only, so height makes no difference, and a point
        // exactly on the radius is left out.
        int viewDistanceSquared = viewDistance * viewDistance;
        for (GPSEntry entry : gpsEntries) {
            Vector3f worldCoordinate = entry.location;
            float dX = worldCoordinate.getX() - playerPosition.getX();
            float dZ = worldCoordinate.getZ() - playerPosition.getZ();
            float distanceSquared = dX * dX + dZ * dZ;
            if (distanceSquared < viewDistanceSquared) {
                result.add(worldCoordinate);
            }
        }
        return result;
    }

    private void addMissingCoordinates(Set<Vector3f> requiredCoordinates) {
        Set<Vector3f> coordinatesToAdd = new HashSet<>(requiredCoordinates);
        // Only locations that are not already shown get new spheres, so existing markers are kept
        // rather than rebuilt.
        coordinatesToAdd.removeAll(displayedNodes.keySet());
        for (Vector3f coordinate : coordinatesToAdd) {
            addCoordinateToScene(coordinate);
        }
    }

    private void addCoordinateToScene(Vector3f coordinate) {
        Spatial node = addPointToScene(coordinate);
        displayedNodes.put(coordinate, node);
    }

    private Spatial addPointToScene(Vector3f worldCoordinate) {
        Spatial spatial = createNewNode(worldCoordinate);
        gpsParentNode.attachChild(spatial);
        return spatial;
    }

    private Geometry createNewNode(Vector3f location) {
        Vector3f markerLocation = location.clone();
        // Each marker is a 20 by 20 segment sphere of radius 0.2, and all markers share the same
        // orange material.
        Sphere sphere = new Sphere(20, 20, 0.2f);
        Geometry sphereNode = new Geometry("", sphere);
        sphereNode.setLocalTranslation(markerLocation);
        sphereNode.setMaterial(gpsMaterial);
        return sphereNode;
    }

    private void removeRedundantCoordinates(Set<Vector3f> requiredCoordinates) {
        Set<Vector3f> coordinatesToRemove = new HashSet<>(displayedNodes.keySet());
        coordinatesToRemove.removeAll(requiredCoordinates);
        for (Vector3f coordinate : coordinatesToRemove) {
            Spatial oldNode = displayedNodes.remove(coordinate);
            // The keys came from displayedNodes just above, so a missing node means the map
            // changed during this loop.
            if (oldNode == null) {
                throw new IllegalStateException("Node that should be present not found");
            }
            gpsParentNode.detachChild(oldNode);
        }
    }
}
