/*
 * Four lowercase string keys for notification channels, each its constant's name lowercased.
 */
package it.cynerix.bemoovplugin.constants;

public final class NOTIFY {
    public static final String PASSBOOK = "passbook";
    public static final String MERCHANT = "merchant";
    public static final String SMS = "sms";
    public static final String EMAIL = "email";
}
