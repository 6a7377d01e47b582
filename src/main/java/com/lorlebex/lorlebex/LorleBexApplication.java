/*
 * Registers an ApplicationLifecycleHandler to receive every activity's lifecycle events when the
 * application starts.
 */
package com.lorlebex.lorlebex;

import android.app.Application;

public class LorleBexApplication extends Application {

	@Override
	public void onCreate() {
		registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());
	}

}
