/*
 * Defines an activity that adds nothing to Capacitor's BridgeActivity and inherits all its
 * behavior.
 */
package com.seltatix.dennys.development;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
