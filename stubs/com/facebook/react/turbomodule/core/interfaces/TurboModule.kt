// Stand-in for React Native's TurboModule marker (React Native can't run on this JVM; see README).
package com.facebook.react.turbomodule.core.interfaces

interface TurboModule
