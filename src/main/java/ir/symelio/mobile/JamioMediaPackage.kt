/*
 * Gives React Native one native module, JamioMediaModule, through the package hook, and adds no
 * view managers.
 */
package ir.symelio.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the `JamioMedia` module with the app's React Native host. */
class JamioMediaPackage : ReactPackage {
  /**
   * Each call builds a new module bound to the context it is given.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(JamioMediaModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
