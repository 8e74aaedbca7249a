/*
 * Builds lock-depot service URLs from an environment suffix given at construction, and tests
 * whether a redirect URL points at a given gateway, either as a full base URL or as a
 * lockvendor.example subdomain.
 */
package ca.dalvenia.teleporte.service.lockstasy.urlresolvers;

import ca.dalvenia.teleporte.service.interfaces.UrlResolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LockDepotUrlResolver implements UrlResolver {

	private String gatewayEnvironmentSuffix;
	
	public LockDepotUrlResolver(String gatewayEnvironmentSuffix) {
		this.gatewayEnvironmentSuffix = gatewayEnvironmentSuffix;
	}
	
	/* (non-Javadoc)
	 * @see ca.dalvenia.teleporte.service.interfaces.UrlResolver#resolve(java.lang.String, java.lang.String)
	 */
	@Override
	public String resolve(String gatewayName, String urlPath) {
		if (gatewayEnvironmentSuffix.startsWith("http")) return gatewayEnvironmentSuffix + "/v1/" + urlPath;
		String suffix = gatewayEnvironmentSuffix;
		if (!suffix.isEmpty()) {
			suffix = "-" + suffix;
		}
		return String.format("https://lockdepot%s.lockvendor.example/v1/%s", suffix, urlPath);
	}

	public static boolean matchesRedirection(String gatewayName, String redirectUrl) {
		// A gateway given as a full URL matches any redirect that starts with it plus "/v2/",
		// ignoring case.
		if (gatewayName.startsWith("http")) return redirectUrl.toLowerCase().startsWith(gatewayName.toLowerCase() + "/v2/");
		Pattern p = Pattern.compile("(?:https?:\\/\\/)(\\S*)\\.lockvendor\\.example(?=[:/?#]|$)");
		Matcher m = p.matcher(redirectUrl);
		if (m.find()) {
			String target = m.group(1);
			if (target.equalsIgnoreCase(gatewayName)) {
				return true;
			}
		}
		return false;
	}

}
