/*
 * Declares an empty public class with no fields or methods.
 */
package com.zennetix.sx.jni;

public class SX
{

}
