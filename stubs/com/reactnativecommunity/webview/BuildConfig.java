// Stand-in for the BuildConfig that Gradle generates for react-native-webview's Android library;
// this build compiles its sources without Gradle. The app runs on React Native's old architecture.
package com.reactnativecommunity.webview;

public final class BuildConfig {
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;

    private BuildConfig() {}
}
