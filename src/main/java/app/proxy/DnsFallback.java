/*
 * Provides the next provisioning routes. One resolves the host through a configured DNS server,
 * sends there and remembers the address; the other sends to the newDomain setting. Each route
 * starts a tunnel task tagged with the route after it, so that task's failure can pick what comes
 * next. The saved address is what retryDnsFallback and sendProvisioningToHost later send to.
 */
package app.proxy;

import app.util.logging.Log2;

import com.pritelor.TpSmart.MainActivity;

import java.time.Duration;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/** The provisioning routes after the provisioning host fails: Google DNS, then the new domain. */
public class DnsFallback {

	/**
	 * Resolves host at the DNS server of the settings, saves the address and sends to it
	 * (NEW_DOMAIN_EX); when that fails, goes on with the new domain.
	 */
	public static void sendViaGoogleDns(byte[] packet, String host) {
		// resolve returns null on every kind of failure, so any lookup problem moves straight to
		// the new-domain route.
		String address = resolve(host);
		if (address == null) {
			sendViaNewDomain(packet, host);
			return;
		}
		// apply updates the in-memory preferences at once, so later setting("savedDnsAddress")
		// calls see the address even before it reaches disk.
		MainActivity.appPrefs.edit().putString("savedDnsAddress", address).apply();
		FallbackHandler.startTask(packet, address, FallbackHandler.port("provPort"),
				ConnectionMode.PROV, FallbackMode.NEW_DOMAIN_EX);
	}

	/** The alternate domain at the provisioning port (SAVED_DNS_EX). */
	public static void sendViaNewDomain(byte[] packet, String host) {
		FallbackHandler.startTask(packet, MainActivity.setting("newDomain", FallbackHandler.HOST),
				FallbackHandler.port("provPort"), ConnectionMode.PROV, FallbackMode.SAVED_DNS_EX);
	}

	/** host's first A record from dnsServer:dnsPort (an address is its own answer); null on failure. */
	static String resolve(String host) {
		try {
			if (Address.isDottedQuad(host))
				return host;
			SimpleResolver resolver = new SimpleResolver(MainActivity.setting("dnsServer", FallbackHandler.HOST));
			// dnsPort defaults to 53. A non-numeric value throws into the catch below and yields
			// null.
			resolver.setPort(Integer.parseInt(MainActivity.setting("dnsPort", "53").trim()));
			// Bounds each wait for the server. The lookup still blocks the calling thread for the
			// network round trip.
			resolver.setTimeout(Duration.ofSeconds(2));
			// Name.root as the origin makes a relative name absolute, so "example.com" is asked as
			// "example.com.".
			Record question = Record.newRecord(Name.fromString(host, Name.root), Type.A, DClass.IN);
			Message reply = resolver.send(Message.newQuery(question));
			if (reply.getRcode() != Rcode.NOERROR)
				return null;
			// Only the first A record counts. Other record types are skipped, and an answer with
			// no A record falls through to null.
			for (Record r : reply.getSection(Section.ANSWER)) {
				if (r instanceof ARecord)
					return ((ARecord) r).getAddress().getHostAddress();
			}
		} catch (Exception e) {
			Log2.error("Google DNS lookup failed: " + e);
		}
		return null;
	}
}
