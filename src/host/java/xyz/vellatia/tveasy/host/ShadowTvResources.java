package xyz.vellatia.tveasy.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The TV box's framework configuration: a box has a remote and no touch screen, so its
 * config_defaultInTouchMode is false, as TV devices set it. Views not yet attached to a window (a
 * dialog's button right after show()) then take focus as on the box. Everything else is Robolectric's
 * own resources. Registered in robolectric.properties.
 */
@Implements(Resources.class)
public class ShadowTvResources extends ShadowResources {
  @RealObject private Resources real;

  @Implementation
  protected boolean getBoolean(int id) {
    return id != com.android.internal.R.bool.config_defaultInTouchMode && reflector(ResourcesReflector.class, real).getBoolean(id);
  }

  @ForType(Resources.class)
  interface ResourcesReflector {
    @Direct
    boolean getBoolean(int id);
  }
}
