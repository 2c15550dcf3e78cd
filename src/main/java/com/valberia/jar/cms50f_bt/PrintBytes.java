/*
 * Declares a public class with no fields or methods.
 */
package com.valberia.jar.cms50f_bt;

public class PrintBytes {
}
