package se.elnolia.security.launcher.ui;

/**
 * Marker interface for splash windows.
 */
public interface SplashWindowInterface {}
