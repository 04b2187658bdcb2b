// Stand-in for the AirBop push-message service's application base: no push messages are received.
package com.galdero.musicsad;

import android.app.Application;

public class AirBopApplication extends Application {
}
