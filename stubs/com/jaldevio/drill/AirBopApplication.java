package com.jaldevio.drill;

import android.app.Application;

/** Stand-in for the push service's application base; push registration is a service that can't be had. */
public class AirBopApplication extends Application {
}
