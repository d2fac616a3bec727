/*
 * String keys for request parameters, each the camelCase form of its constant's name, except
 * TOTAL_AMOUNT, whose value is amount.
 */
package it.cynerix.bemoovplugin.constants;

public final class PARAMETERS {
    public static final String SECURE_PROCESS = "secureProcess";
    public static final String URL_TO_CHECK = "urlToCheck";
    public static final String REQUIRE_SECURE_CODE = "requireSecureCode";
    public static final String ID_MERCHANT = "idMerchant";
    public static final String USERNAME_ENTERPRISE = "usernameEnterprise";
    public static final String PASSWORD_ENTERPRISE = "passwordEnterprise";
    public static final String SUMMARY = "summary";
    public static final String SMS_SYNTAX = "smsSyntax";
    public static final String EXPIRING_TIME = "expiringTime";
    public static final String ID_OWNER_APP = "idOwnerApp";
    public static final String REQUEST_TYPE = "requestType";
    public static final String LOGO = "logo";
    public static final String AMOUNT = "amount";
    public static final String PRODUCT_CODE = "productCode";
    public static final String ID_TRANSACTION = "idTransaction";
    /**
     * Holds the same string as AMOUNT, so both constants name one parameter, and a value stored
     * under either key is found under the other.
     */
    public static final String TOTAL_AMOUNT = "amount";
    public static final String TIMESTAMP = "timestamp";
    public static final String MERCHANT_PARAMS = "merchantParams";
}
