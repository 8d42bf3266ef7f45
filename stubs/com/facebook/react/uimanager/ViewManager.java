// Stand-in for React Native's ViewManager (native views for JS components); none are used here.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
