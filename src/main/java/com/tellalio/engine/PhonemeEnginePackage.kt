/*
 * Registers the phoneme engine with React Native: getModule builds PhonemeEngineModule only for
 * its own name and returns null for any other.
 */
package com.tellalio.engine

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class PhonemeEnginePackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == PhonemeEngineModule.NAME) PhonemeEngineModule(reactContext) else null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    // Declares the single module; of the four boolean flags only the last, marking it a
    // TurboModule, is set.
    mapOf(
      PhonemeEngineModule.NAME to ReactModuleInfo(
        PhonemeEngineModule.NAME, PhonemeEngineModule.NAME,
        false, false, false, true, // TurboModule
      )
    )
  }
}
