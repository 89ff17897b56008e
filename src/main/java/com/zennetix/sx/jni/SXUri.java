/*
 * Wraps a native URI object by raw pointer; each getter and toString passes that pointer and this
 * wrapper to a matching SXJNI call.
 */
package com.zennetix.sx.jni;

public class SXUri {
	protected boolean swigCMemOwn;
	private long swigCPtr;

	protected SXUri(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(SXUri obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/**
	 * An owning wrapper drops ownership and throws while keeping its pointer; a later call then
	 * finds it unowned and zeroes the pointer.
	 */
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

	public SXUri() {
		this(SXJNI.new_SXUri(), true);
	}

	public String getHost() {
		return SXJNI.SXUri_getHost(swigCPtr, this);
	}

	public String getProfile() {
		return SXJNI.SXUri_getProfile(swigCPtr, this);
	}

	public String getVolume() {
		return SXJNI.SXUri_getVolume(swigCPtr, this);
	}

	public String getPath() {
		return SXJNI.SXUri_getPath(swigCPtr, this);
	}

	public String toString() {
		return SXJNI.SXUri_toString(swigCPtr, this);
	}

}
