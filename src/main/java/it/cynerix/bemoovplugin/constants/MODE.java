/*
 * Integer codes for four modes, 1 to 4; zero matches none.
 */
package it.cynerix.bemoovplugin.constants;

public final class MODE {
    public static final int EMULATE = 1;
    public static final int ENTERPRISE = 2;
    public static final int ROUTING = 3;
    public static final int DELEGATE = 4;
}
