/*
 * A jMonkeyEngine app state that turns keyboard input into movement of a Bullet character capsule
 * and keeps the camera on that capsule. onAction only records key flags; each frame update calls
 * playerUpdate to build a walk direction from the camera vectors, then moves from WAITING_TO_WALK
 * to WALKING once the physics mesh under the player is paged in. The flying state picks the
 * gravity and the speed, and setFlying does nothing when the terrain config turns physics off. The
 * application must be a Terrain3D, and enablePlayerInteraction must run before any movement is
 * applied, because the character stays null until then.
 */
package talveno.minecraft.terrain3d;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.bullet.BulletAppState;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.shapes.CapsuleCollisionShape;
import com.jme3.bullet.control.CharacterControl;
import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.rvandoosselaer.blocks.ChunkManager;

import talveno.minecraft.blocks.PhysicsPagerState;
import talveno.minecraft.core.Point;

public class PlayerController extends BaseAppState implements ActionListener {

    /**
     * Created by enablePlayerInteraction and null before it, so playerUpdate skips moving and
     * camera placement until then.
     */
    private CharacterControl player;
    private static final float PLAYER_GRAVITY = 30f;
    private FlyingState flyingState;
    /**
     * Scratch vectors refilled on every frame instead of being allocated per update.
     */
    private Vector3f camDir = new Vector3f();
    private Vector3f camLeft = new Vector3f();
    private Vector3f walkDirection = new Vector3f();
    private static final boolean hugTerrain = false;
    private static final float flightHeight = 20f;
    private boolean left = false;
    private boolean right = false;
    private boolean up = false;
    private boolean down = false;
    /**
     * Give vertical motion only while not walking: Jump sets higher and Shift sets lower, and
     * playerUpdate turns them into the Y part of the walk direction.
     */
    private boolean higher = false;
    private boolean lower = false;

    /**
     * Only records the initial enabled flag; key mappings are added later, in initialize.
     */
    public PlayerController(boolean enabled) {
        setEnabled(enabled);
    }

    /**
     * Movement keys hold their flag true while pressed and clear it on release; the other bindings
     * depend on the flying state.
     */
    @Override
    public void onAction(String binding, boolean isPressed, float tpf) {
        if (binding.equals("Left")) {
            left = isPressed;
        } else if (binding.equals("Right")) {
            right = isPressed;
        } else if (binding.equals("Up")) {
            up = isPressed;
        } else if (binding.equals("Down")) {
            down = isPressed;
        } else if (binding.equals("Jump")) {
            if (!isPressed) {
                // A release always clears higher, whatever the state, so rising stops even if the
                // state changed while the key was held.
                higher = false;
            }
            if (isPressed && flyingState == FlyingState.WALKING && isUsePhysics()) {
                player.jump();
            }
            if (isPressed && (flyingState == FlyingState.FLYING || flyingState == FlyingState.WAITING_TO_WALK)) {
                higher = true;
            }
        } else if (binding.equals("Enter")) {
            if (isPressed) {
                // Anything other than WALKING, including WAITING_TO_WALK, toggles to WALKING,
                // which turns gravity on straight away.
                setFlying(flyingState == FlyingState.WALKING ? FlyingState.FLYING : FlyingState.WALKING);
            }
        } else if (binding.equals("Shift")) {
            // Lower holds only while pressed in a non-walking state, and any release clears it.
            lower = isPressed && (flyingState == FlyingState.FLYING || flyingState == FlyingState.WAITING_TO_WALK);
        }
    }

    private void playerUpdate(Vector3f location) {

        // Rescues a character that has sunk through the ground or stands where the terrain height
        // is zero or below. For example, with terrain at 50 and the camera at 47.5, 47.5 < 48
        // holds, so flying starts and the character is placed at 51.
        if (flyingState != FlyingState.FLYING &&
                (location.getY() < getWorldHeight(location) - 2f || getWorldHeight(location) <= 0f)) { // too low, or underwater
            setFlying(FlyingState.FLYING);
            player.setPhysicsLocation(new Vector3f(location.getX(), getWorldHeight(location) + 1f, location.getZ()));
        }

        // Displacement scale handed to the character control; flying moves about 2.7 times faster
        // than walking.
        float speed = flyingState == FlyingState.FLYING ? 0.4f : 0.15f;

        Vector3f direction = getCamera().getDirection().clone();
        // When not walking, forward and back stay horizontal and height changes come only from
        // higher and lower. The vector is not renormalized, so a direction of (0.6, -0.8, 0) while
        // flying becomes (0.24, 0, 0).
        if (flyingState != FlyingState.WALKING) {
            direction.setY(0);
        }
        camDir.set(direction.multLocal(speed));
        camLeft.set(getCamera().getLeft()).multLocal(speed);

        // Rebuilt from zero on every frame, so opposite keys cancel: left plus right adds camLeft
        // and then its negation.
        walkDirection.set(0, 0, 0);
        if (left) {
            walkDirection.addLocal(camLeft);
        }
        if (right) {
            // negate returns a new vector, so camLeft itself is left unchanged.
            walkDirection.addLocal(camLeft.negate());
        }
        if (up) {
            walkDirection.addLocal(camDir);
        }
        if (down) {
            walkDirection.addLocal(camDir.negate());
        }
        // setY overwrites rather than adds; when both are held, lower wins because it is applied
        // last.
        if (higher) {
            walkDirection.setY(speed);
        }
        if (lower) {
            walkDirection.setY(-speed);
        }

        if (player != null) {
            player.setWalkDirection(walkDirection);
            if (flyingState == FlyingState.FLYING && hugTerrain) {
                float desiredHeight = flightHeight + getWorldHeight(location);
                if (location.getY() < desiredHeight) {
                    higher = true;
                    player.setPhysicsLocation(new Vector3f(location.getX(), desiredHeight, location.getZ()));
                } else {
                    higher = false;
                }
            }
            // The camera follows the physics body, so the camera location that update reads next
            // frame is the character's position.
            getCamera().setLocation(player.getPhysicsLocation());
        }
    }

    /**
     * Without physics the call returns early and flyingState keeps its old value. Gravity is 30
     * only while walking; any other state zeroes the velocity so that a falling character stops at
     * once.
     */
    private void setFlying(FlyingState flyingState) {
        if (!isUsePhysics()) {
            return;
        }
        this.flyingState = flyingState;
        player.setGravity(flyingState == FlyingState.WALKING ? PLAYER_GRAVITY : 0f);
        if (flyingState != FlyingState.WALKING) {
            player.getCharacter().setLinearVelocity(Vector3f.ZERO);
        }
    }

    /**
     * Builds the character: the capsule radius and height are both 1 for cells of size 2 or more
     * and 2 otherwise, on the Y axis, with a step height of 0.05. It starts in WAITING_TO_WALK so
     * it hovers until its ground mesh loads, and the Point's Y becomes world Z.
     */
    public void enablePlayerInteraction(Point startLocation, float elevation, int cellSize) {

        float height = cellSize >= 2 ? 1f : 2f;
        CapsuleCollisionShape capsuleShape = new CapsuleCollisionShape(height, height, 1);
        player = new CharacterControl(capsuleShape, 0.05f);
        player.setJumpSpeed(10f);
        player.setFallSpeed(30f);
        getPhysicsSpace().add(player);

        setFlying(FlyingState.WAITING_TO_WALK);
        player.setPhysicsLocation(new Vector3f(startLocation.getX(), elevation, startLocation.getY()));
        setEnabled(true);
    }

    public void moveLocationToWorldCoordinate(Point worldCoordinate, float elevation) {

        // Places the character 20 units above the given elevation while flying, or 3 otherwise.
        int heightAboveGround = flyingState == FlyingState.FLYING ? 20 : 3;
        Vector3f newLocation = new Vector3f(worldCoordinate.getX(), elevation + heightAboveGround, worldCoordinate.getY());
        if (isUsePhysics()) {
            // Demoting walking to waiting turns gravity off, so the character cannot fall before
            // the physics mesh at the new location is paged in; update restores walking later.
            if (flyingState == FlyingState.WALKING) {
                setFlying(FlyingState.WAITING_TO_WALK);
            }
            player.setPhysicsLocation(newLocation);
        }
        // The camera moves even without physics, which is the only movement applied in that mode.
        getCamera().setLocation(newLocation);
    }

    /**
     * The binding names here must match the strings that onAction compares against.
     */
    private void setUpKeys() {
        getInputManager().addMapping("Left", new KeyTrigger(KeyInput.KEY_A));
        getInputManager().addMapping("Right", new KeyTrigger(KeyInput.KEY_D));
        getInputManager().addMapping("Up", new KeyTrigger(KeyInput.KEY_W));
        getInputManager().addMapping("Down", new KeyTrigger(KeyInput.KEY_S));
        getInputManager().addMapping("Jump", new KeyTrigger(KeyInput.KEY_SPACE));
        getInputManager().addMapping("Enter", new KeyTrigger(KeyInput.KEY_RETURN));
        getInputManager().addMapping("Shift", new KeyTrigger(KeyInput.KEY_LSHIFT));
        getInputManager().addListener(this, "Left");
        getInputManager().addListener(this, "Right");
        getInputManager().addListener(this, "Up");
        getInputManager().addListener(this, "Down");
        getInputManager().addListener(this, "Jump");
        getInputManager().addListener(this, "Enter");
        getInputManager().addListener(this, "Shift");
    }

    private InputManager getInputManager() {
        return getApplication().getInputManager();
    }

    private float getWorldHeight(Vector3f location) {
        return getTerrain3D().getWorld().getWorldHeight(location);
    }

    private Camera getCamera() {
        return getApplication().getCamera();
    }

    private boolean isUsePhysics() {
        return getTerrain3D().getTerrainConfig().isUsePhysics();
    }

    @Override
    public void update(float tpf) {
        super.update(tpf);
        Vector3f location = getCamera().getLocation();
        playerUpdate(location);
        // The paging check uses the terrain surface height at the camera's X and Z rather than the
        // player's Y, so the chunk tested is the one holding the ground underneath.
        Vector3f meshLocation = new Vector3f(location.getX(), getWorldHeight(location), location.getZ());
        if (flyingState == FlyingState.WAITING_TO_WALK && isPhysicsMeshLoaded(meshLocation)) {
            setFlying(FlyingState.WALKING); // physics-mesh has loaded, so walking is safe
        }
    }

    /**
     * Requires a PhysicsPagerState to be attached to the state manager.
     */
    private boolean isPhysicsMeshLoaded(Vector3f meshLocation){
        return getStateManager().getState(PhysicsPagerState.class).getPhysicsChunkPager()
                .isPageInPhysicsMesh(ChunkManager.getChunkLocation(meshLocation));
    }

    /**
     * Requires a BulletAppState to be attached.
     */
    private PhysicsSpace getPhysicsSpace() {
        BulletAppState physicsState = getStateManager().getState(BulletAppState.class);
        return physicsState.getPhysicsSpace();
    }

    /**
     * Called when the state is created and initialized.
     *
     * @param application the state's application
     */
    @Override
    protected void initialize(Application application) {
        setUpKeys();
        // Assigned directly rather than through setFlying, because no character exists yet and
        // gravity cannot be set.
        flyingState = FlyingState.FLYING;
    }

    /**
     * Called when the state is cleaned up.
     *
     * @param application the application
     */
    @Override
    protected void cleanup(Application application) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
        // Re-adding to the physics space happens only in enablePlayerInteraction, which builds a
        // new control.
        getPhysicsSpace().remove(player);
    }

    private Terrain3D getTerrain3D(){
        return (Terrain3D)getApplication();
    }

    public Vector3f getPhysicsLocation() {
        return player.getPhysicsLocation();
    }

    /**
     * WAITING_TO_WALK is the gravity-free state held until the physics mesh under the player has
     * loaded.
     */
    enum FlyingState {FLYING, WALKING, WAITING_TO_WALK}
}
