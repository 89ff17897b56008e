package com.zennetix.sx.jni;

import java.util.AbstractList;
import java.util.Collection;

/**
 * Exposes a native vector of directory entries as a java.util list. Size, get, set and removeRange
 * go to SXJNI, so for-each and the other AbstractList methods read the native data.
 */
public class SXDirEntryVec extends AbstractList<SXDirEntry>  {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected SXDirEntryVec(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SXDirEntryVec obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Same rule as SXDirEntry.delete: only a non-owning wrapper can be released here without an
   * exception.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0;
    }
  }

  /**
   * Builds an owned empty vector, reserves room for all e.size() elements, then appends each one
   * in iteration order.
   */
  SXDirEntryVec(final Collection<SXDirEntry> e) {
    this();
    reserve(e.size());
    for (final SXDirEntry s : e) {
      this.push_back(s);
    }
  }

  public SXDirEntryVec() {
    this(SXJNI.new_SXDirEntryVec__SWIG_0(), true);
  }

  public SXDirEntryVec(long n) {
    this(SXJNI.new_SXDirEntryVec__SWIG_1(n), true);
  }

  public SXDirEntryVec(SXDirEntryVec o) {
    this(SXJNI.new_SXDirEntryVec__SWIG_2(SXDirEntryVec.getCPtr(o), o), true);
  }

  public long capacity() {
    return SXJNI.SXDirEntryVec_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    SXJNI.SXDirEntryVec_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return SXJNI.SXDirEntryVec_isEmpty(swigCPtr, this);
  }

  public void clear() {
    SXJNI.SXDirEntryVec_clear(swigCPtr, this);
  }

  public void push_back(SXDirEntry x) {
    SXJNI.SXDirEntryVec_push_back(swigCPtr, this, SXDirEntry.getCPtr(x), x);
  }

  /**
   * Wraps the element without ownership, so the returned object never frees the native entry.
   */
  public SXDirEntry get(int i) {
    return new SXDirEntry(SXJNI.SXDirEntryVec_get(swigCPtr, this, i), false);
  }

  /**
   * Unlike get, the returned wrapper owns its native object.
   */
  public SXDirEntry set(int i, SXDirEntry VECTOR_VALUE_IN) {
	  return new SXDirEntry(SXJNI.SXDirEntryVec_set(swigCPtr, this, i, SXDirEntry.getCPtr(VECTOR_VALUE_IN), VECTOR_VALUE_IN), true);
  }

  public int size() {
    return SXJNI.SXDirEntryVec_size(swigCPtr, this);
  }

  /**
   * Overrides AbstractList.removeRange so a bulk removal is a single native call.
   */
  public void removeRange(int from, int to) {
    SXJNI.SXDirEntryVec_removeRange(swigCPtr, this, from, to);
  }

}
