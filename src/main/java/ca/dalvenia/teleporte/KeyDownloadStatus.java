/*
 * Key download states, numbered 0 to 3 in declaration order.
 */
package ca.dalvenia.teleporte;

public enum KeyDownloadStatus {
	OTHER(0),
	DOWNLOADING(1),
	NOT_DOWNLOADING(2),
	NO_NETWORK(3);

	KeyDownloadStatus(int value) {
	}
}
