/*
 * Starts the provisioning chain with a fresh settings request, and offers two later routes: the
 * saved DNS address, and the entries of proxyList, taken one per call.
 */
package com.pritelor.TpSmart;

import app.proxy.ConnectionMode;
import app.proxy.ConnectionState;
import app.proxy.FallbackHandler;
import app.proxy.FallbackMode;
import app.proxy.UsageTracker;

/** Sends the settings request, and the provisioning routes of the saved address and the proxies. */
public class ProvisioningWorker {

	/** The next entry of proxyList; start() sets it back to 0. */
	public static int proxyIndex;

	/** The settings request to the provisioning host (GOOGLE_DNS_EX). */
	public static void start() {
		// Rewinds the proxy list so that a restart walks it from its first entry.
		synchronized (ProvisioningWorker.class) {
			proxyIndex = 0;
		}
		byte[] packet = UsageTracker.newPacket(1);
		// Kept so that a lost signal can resend this same request.
		ConnectionState.connection = new ConnectionState(packet);
		FallbackHandler.startTask(packet, MainActivity.setting("provHost", "127.0.0.1"),
				FallbackHandler.port("provPort"), ConnectionMode.PROV, FallbackMode.GOOGLE_DNS_EX);
	}

	/** The saved DNS address at the provisioning port (FREE_LIST). */
	public static void sendProvisioningToHost(byte[] packet, String host) {
		FallbackHandler.startTask(packet, MainActivity.setting("savedDnsAddress", "127.0.0.1"),
				FallbackHandler.port("provPort"), ConnectionMode.PROV, FallbackMode.FREE_LIST);
	}

	/** The next proxy of proxyList (PROV_PROXY_EX); false when the list has ended. */
	public static synchronized boolean tryNextSipProxy(byte[] packet) {
		// The index advances only when an entry was started, and synchronized keeps two callers
		// from taking the same entry.
		if (!FallbackHandler.startListEntry(packet, "proxyList", proxyIndex, FallbackMode.PROV_PROXY_EX))
			return false;
		proxyIndex++;
		return true;
	}
}
