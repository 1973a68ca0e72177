/*
 * Changes the drag-to-rotate handling of jME's FlyByCamera so the cursor stays visible when the
 * drag button is pressed and is hidden only on the first rotation that follows; releasing the
 * button shows it again. onAction arms the flag, rotateCamera consumes it, and anything else goes
 * to the base class.
 */
package talveno.minecraft.terrain3d;

import com.jme3.input.FlyByCamera;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;

public class BetterFlyByCamera extends FlyByCamera {
    private boolean hideCursorOnNextRotate = false;

    public BetterFlyByCamera(Camera cam) {
        super(cam);
    }

    @Override
    protected void rotateCamera(float value, Vector3f axis) {
        if (dragToRotate && canRotate && hideCursorOnNextRotate) {
            inputManager.setCursorVisible(false);
            hideCursorOnNextRotate = false;
        }

        super.rotateCamera(value, axis);
    }

    @Override
    public void onAction(String name, boolean value, float tpf) {
        if (!enabled) {
            return;
        }
        if (name.equals("FLYCAM_RotateDrag") && dragToRotate) {
            canRotate = value;
            if (value) {
                hideCursorOnNextRotate = true;
            } else {
                inputManager.setCursorVisible(true);
                hideCursorOnNextRotate = false;
            }
        } else {
            super.onAction(name, value, tpf);
        }
    }
}
