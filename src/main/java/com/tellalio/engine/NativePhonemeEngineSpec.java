/*
 * Declares the bridge contract for the "PhonemeEngine" module, which a concrete subclass
 * implements; asynchronous methods report results through a Promise.
 */
package com.tellalio.engine;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativePhonemeEngineSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "PhonemeEngine";

    public NativePhonemeEngineSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    /**
     * threads is a double because the bridge passes JavaScript numbers as doubles.
     */
    @ReactMethod
    public abstract void loadModel(String assetModelPath, double threads, Promise promise);

    @ReactMethod
    public abstract void startRecording(Promise promise);

    @ReactMethod
    public abstract void stopRecording(Promise promise);

    /**
     * Runs synchronously on the calling JavaScript thread and returns its value directly instead
     * of through a Promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract double level();

    @ReactMethod
    public abstract void runAsset(String assetWavPath, Promise promise);
}
