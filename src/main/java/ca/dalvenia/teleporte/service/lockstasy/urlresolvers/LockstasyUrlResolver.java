/*
 * Builds v2 API URLs by putting the gateway name in a lockvendor.example subdomain, or, when the
 * name starts with "http", using it directly as the base URL.
 */
package ca.dalvenia.teleporte.service.lockstasy.urlresolvers;

import ca.dalvenia.teleporte.service.interfaces.UrlResolver;

public class LockstasyUrlResolver implements UrlResolver {
	@Override
	public String resolve(String gatewayName, String urlPath) {
		String url = String.format("https://%s.lockvendor.example/v2/%s", gatewayName, urlPath);
		if (gatewayName.startsWith("http")) {
			url = gatewayName + "/v2/" + urlPath;
		}
		return url;
	}
}
