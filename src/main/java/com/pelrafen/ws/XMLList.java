/*
 * Declares a public class in this package with no fields, constructors or methods.
 */
package com.pelrafen.ws;

public class XMLList {
}
