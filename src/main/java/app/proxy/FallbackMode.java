/*
 * Tags a tunnel task with the route it was started on, as passed to FallbackHandler.startTask.
 */
package app.proxy;

/** The route an HttpTunnelTask was started on; its failure picks the next route. */
public enum FallbackMode {
	PROV_PROXY_EX, GOOGLE_DNS_EX, NEW_DOMAIN_EX, SAVED_DNS_EX, NONE, FREE_LIST, DNS_EX, HARD_CODED_EX
}
