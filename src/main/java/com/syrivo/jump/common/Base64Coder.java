/*
 * Declares an empty class with no fields or methods.
 */
package com.syrivo.jump.common;

public class Base64Coder {
}
