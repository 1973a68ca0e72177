/*
 * Builds a SkyControl on the root node with fixed cloud, moon, hour and latitude settings, puts
 * the sun at the position for today's calendar date, and lets the sky drive the given directional
 * light.
 */
package talveno.minecraft.terrain3d;

import com.jme3.asset.AssetManager;
import com.jme3.light.DirectionalLight;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;

import java.time.LocalDate;

import jme3utilities.sky.LunarPhase;
import jme3utilities.sky.SkyControl;
import jme3utilities.sky.StarsOption;

public class SkyControlFactory {

  public SkyControl addSkyControl(AssetManager assetManager,
      Camera camera, Node rootNode, DirectionalLight sun) {
    /*
     * Instantiate a SkyControl.
     */
    SkyControl skyControl = new SkyControl(assetManager, camera, 0.8f, StarsOption.TopDome, true);

    rootNode.addControl(skyControl);

    skyControl.setCloudModulation(true);
     skyControl.setCloudsRate(1.5f);      // increase by 50%
    skyControl.setCloudsYOffset(0.6f);

    /*
     * Set the moon phase and the date.
     */
    skyControl.setPhase(LunarPhase.WAXING_CRESCENT);

    LocalDate date = LocalDate.now();

    // getMonthValue is 1-based, so one is subtracted to give a zero-based month; 14 March becomes
    // (2, 14).
    skyControl.getSunAndStars().setSolarLongitude(date.getMonthValue() - 1, date.getDayOfMonth());
    skyControl.setCloudiness(0.5f); // partly cloudy
    skyControl.getSunAndStars().setHour(11f); // 11:00
    skyControl.setTopVerticalAngle(1.784f);

   /*
    * Set the axes and the observer latitude (in radians).
    */
    skyControl.getSunAndStars().setAxes(new Vector3f(0,0,-1), new Vector3f(0,1,0));
    // In radians, about 32 degrees south.
    float latitude = -0.55850536f;
    skyControl.getSunAndStars().setObserverLatitude(latitude);

    // The updater moves and colors this light to match the simulated sun.
    skyControl.getUpdater().setMainLight(sun);

    skyControl.setEnabled(true);
    return skyControl;
  }
}
