package it.cynerix.bemoovplugin;

/**
 * Abstract and empty; it declares no members to use.
 */
abstract class Connection$JSON_ID {
}
