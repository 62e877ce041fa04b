// Stand-in: React Native's ViewManager, only as the element type of ReactPackage.createViewManagers.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
