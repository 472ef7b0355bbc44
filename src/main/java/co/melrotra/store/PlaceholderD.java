/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package co.melrotra.store;

public abstract class PlaceholderD {}
