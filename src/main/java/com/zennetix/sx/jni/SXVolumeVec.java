/*
 * Exposes a native vector of volumes as a Java List: the operations AbstractList supplies run on
 * top of size, get, set and removeRange, and each of these is a direct SXJNI call on the held
 * pointer.
 */
package com.zennetix.sx.jni;

import java.util.AbstractList;
import java.util.Collection;

public class SXVolumeVec extends AbstractList<SXVolume> {
	protected boolean swigCMemOwn;
	private long swigCPtr;

	protected SXVolumeVec(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(SXVolumeVec obj) {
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
	/**
	 * Starts from an empty native vector, reserves room for the collection's size, then appends
	 * each element in iteration order.
	 */
	SXVolumeVec(Collection<SXVolume> e) {
		this();
		reserve(e.size());
		for (SXVolume value : e)
			this.push_back(value);
	}

	public SXVolumeVec() {
		this(SXJNI.new_SXVolumeVec__SWIG_0(), true);
	}

	public SXVolumeVec(long n) {
		this(SXJNI.new_SXVolumeVec__SWIG_1(n), true);
	}

	public SXVolumeVec(SXVolumeVec o) {
		this(SXJNI.new_SXVolumeVec__SWIG_2(getCPtr(o), o), true);
	}

	public long capacity() {
		return SXJNI.SXVolumeVec_capacity(swigCPtr, this);
	}

	public void reserve(long n) {
		SXJNI.SXVolumeVec_reserve(swigCPtr, this, n);
	}

	public boolean isEmpty() {
		return SXJNI.SXVolumeVec_isEmpty(swigCPtr, this);
	}

	public void clear() {
		SXJNI.SXVolumeVec_clear(swigCPtr, this);
	}

	public void push_back(SXVolume x) {
		SXJNI.SXVolumeVec_push_back(swigCPtr, this, SXVolume.getCPtr(x), x);
	}

	/**
	 * The returned wrapper does not own its native object, so delete on it only zeroes its
	 * pointer.
	 */
	public SXVolume get(int i) {
		return new SXVolume(SXJNI.SXVolumeVec_get(swigCPtr, this, i), false);
	}

	/**
	 * Unlike get, the returned wrapper is marked as owning the native value that SXJNI returns.
	 */
	public SXVolume set(int i, SXVolume VECTOR_VALUE_IN) {
		return new SXVolume(SXJNI.SXVolumeVec_set(swigCPtr, this, i,
				SXVolume.getCPtr(VECTOR_VALUE_IN), VECTOR_VALUE_IN), true);
	}

	public int size() {
		return SXJNI.SXVolumeVec_size(swigCPtr, this);
	}

	/**
	 * Removals through subList(...).clear() reach this method via AbstractList.
	 */
	public void removeRange(int from, int to) {
		SXJNI.SXVolumeVec_removeRange(swigCPtr, this, from, to);
	}

}
