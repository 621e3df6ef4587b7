/*
 * Installs the AndroidLogger as the shared Logger once. Later calls leave the existing instance in
 * place.
 */
package com.pritelor.TpSmart;

import util.logging.Logger;

/**
 * Sets up what the app needs before any screen logs: the AndroidLogger. Safe to call again.
 */
public class AppInit {
    public static void init() {
        if (Logger.instance == null) {
            Logger.instance = new AndroidLogger();
        }
    }
}
