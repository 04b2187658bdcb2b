package com.galdero.musicsad;

/**
 * Base of the dashboard screens, which lay out the app's sections as a grid or list.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
