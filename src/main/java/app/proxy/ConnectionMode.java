/*
 * Tells a tunnel task which request it carries: the provisioning settings or the balance.
 */
package app.proxy;

/** What an HttpTunnelTask asks for: settings (provisioning) or the balance. */
public enum ConnectionMode {
	PROV, BALANCE
}
