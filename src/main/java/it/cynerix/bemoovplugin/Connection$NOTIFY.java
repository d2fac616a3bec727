package it.cynerix.bemoovplugin;

import java.util.Arrays;
import java.util.List;

final class Connection$NOTIFY {

	/**
	 * Keys buildNotifyData requires in data; a missing one throws BemoovException.
	 */
	static final List notifyKeys = Arrays.asList("email", "passbook", "sms", "merchant");

}
