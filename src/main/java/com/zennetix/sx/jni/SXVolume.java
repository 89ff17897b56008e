/*
 * Wraps a native volume with a name and an encryption flag, reached by raw pointer; both
 * constructors create the native object through SXJNI and mark it owned, and the getters read it
 * back.
 */
package com.zennetix.sx.jni;

public class SXVolume {
	protected boolean swigCMemOwn;
	private long swigCPtr;

	protected SXVolume(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	/**
	 * A null wrapper maps to pointer 0.
	 */
	protected static long getCPtr(SXVolume obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				throw new UnsupportedOperationException(
						"C++ destructor does not have public access");
			}
			swigCPtr = 0;
		}
	}

	public SXVolume() {
		this(SXJNI.new_SXVolume__SWIG_0(), true);
	}

	public SXVolume(String name, boolean encrypted) {
		this(SXJNI.new_SXVolume__SWIG_1(name, encrypted), true);
	}

	public String getName() {
		return SXJNI.SXVolume_getName(swigCPtr, this);
	}

	public boolean isEncrypted() {
		return SXJNI.SXVolume_isEncrypted(swigCPtr, this);
	}

}
