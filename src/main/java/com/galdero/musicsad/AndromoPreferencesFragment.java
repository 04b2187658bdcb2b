package com.galdero.musicsad;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose override below adds nothing.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {

	}

}
