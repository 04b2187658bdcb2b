/*
 * Declares an abstract dashboard activity base that also receives adapter-view item clicks.
 */
package com.galdero.musicsad;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {}
