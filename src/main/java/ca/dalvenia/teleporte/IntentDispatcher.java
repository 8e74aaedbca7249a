/*
 * Turns an incoming Android intent whose data is an https link under a locks.example subdomain
 * into an intent for the account activation or password recovery screen. parseIntent first checks
 * the raw link against the domain pattern, then chooses the route by a substring of the link, then
 * URL-decodes the link and pulls the subdomain, token and email out of it with a route-specific
 * pattern. decodeUriData does the decoding. The chosen route is kept in a field between these
 * steps, and any link that fails a step yields null.
 */
package ca.dalvenia.teleporte;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ca.dalvenia.teleporte.activities.ActivateAccountActivity;
import ca.dalvenia.teleporte.activities.RecoverAccountActivity;
import ca.dalvenia.teleporte.service.AccountIntentData;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntentDispatcher {
	/**
	 * Route chosen by the latest parseIntent call: -1 before any choice, 0 for account activation,
	 * 1 for password reset. It keeps its value across calls and is left unchanged when a link
	 * names neither route.
	 */
	private int accountIntentFlag = -1;

	public IntentDispatcher() {
	}

	/**
	 * Parses intent to see if it contains any data we are concerned about
	 */
	public Intent parseIntent(Context context, Intent intent) {
		Logger.debug(this, "Parsing intent of %s", intent.getDataString());

		Uri data = intent.getData();
		if (data != null) {
			Logger.debug(this, "Uri data provided: %s", data.toString());

			Pattern unifiedTopLevelDomainPattern =
					Pattern.compile("^https:\\/\\/([A-Za-z0-9.-]+)\\.locks\\.example(?:[\\/?#]|$)");
			Matcher unifiedDomainMatcher =
					unifiedTopLevelDomainPattern.matcher(data.toString());

			String pattern = null;
			// activate_account is tested first, so a link containing both route names is treated
			// as an activation.
			if (data.toString().contains("activate_account")) {
				pattern = "^https:\\/\\/([A-Za-z0-9.-]+)\\.locks\\.example"
						+ "\\/activate_account\\/(.*)\\?email=(.*)&language(.*)";
				this.accountIntentFlag = 0;
			} else if (data.toString().contains("password_reset")) {
				pattern = "^https:\\/\\/([A-Za-z0-9.-]+)\\.locks\\.example"
						+ "\\/password_reset\\/(.*)\\?email=(.*)&language(.*)";
				this.accountIntentFlag = 1;
			}

			// The domain check runs on the raw link, while the route pattern below runs on the
			// decoded one.
			if (pattern != null && unifiedDomainMatcher.find()) {
				Pattern generalPattern = Pattern.compile(pattern);
				unifiedDomainMatcher.reset();

				String decodedUriData = this.decodeUriData(data);
				if (decodedUriData == null) {
					return null;
				}
				Matcher matcher = generalPattern.matcher(decodedUriData);
				if (matcher.find()) {
					String server = matcher.group(1); // server subdomain, e.g. dev
					String token = matcher.group(2);
					String email = matcher.group(3);

					if (server != null && token != null && email != null) {
						// Account data for the matched server
						AccountIntentData.Builder intentValuesBuilder =
								new AccountIntentData.Builder();
						intentValuesBuilder.setEmail(email);
						intentValuesBuilder.setToken(token);
						intentValuesBuilder.setServer(server);

						// Intent for the activity handling the request
						Intent activationIntent = null;
						AccountIntentData intentValues = intentValuesBuilder.build();

						if (this.accountIntentFlag == 0) {
							Logger.info(
									this,
									"Activating account %s on %s server",
									email,
									server
							);
							activationIntent = new Intent(context, ActivateAccountActivity.class);
							activationIntent.putExtra("activation_data", intentValues);
							// Request code 900 marks activation and 901 marks recovery, so the
							// receiving screen can tell the two apart.
							activationIntent.putExtra("request_code", 900);
						} else if (this.accountIntentFlag == 1) {
							Logger.info(
									this,
									"Recovering account %s on %s server",
									email,
									server
							);
							activationIntent = new Intent(context, RecoverAccountActivity.class);
							activationIntent.putExtra("activation_data", intentValues);
							activationIntent.putExtra("request_code", 901);
						}

						return activationIntent;
					}
				} else {
					Logger.error(
							this,
							"We are not prepared to handle this uri. " +
									"Asking the browser to handle it for us will not work as it will be thrown back to us"
					);
				}
			} else {
				// Reached when the link names neither route or its host is not under
				// locks.example.
				Logger.debug(this, "No uri data provided");
			}
		} else {
			Logger.debug(this, "No uri data provided");
		}

		return null;
	}

	/**
	 * Returns null on a malformed escape such as "%zz" or a trailing "%". If UTF-8 is reported as
	 * unsupported, it falls back to the undecoded link so matching can still go ahead.
	 */
	private String decodeUriData(Uri data) {
		String decodedUriData;
		String attemptedData = data.toString();

		try {
			decodedUriData = URLDecoder.decode(attemptedData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			decodedUriData = data.toString();
			Logger.error(this, "Failed to decode intent data into UTF-8");
			Logger.error(this, "Data is: %s", decodedUriData);
		} catch (IllegalArgumentException e) {
			Logger.error(this, "Malformed escape in intent data");
			return null;
		}

		return decodedUriData;
	}
}
