/*
 * Wraps one native directory entry and reads its name, size, time and directory flag through
 * SXJNI.
 */
package com.zennetix.sx.jni;

public class SXDirEntry {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected SXDirEntry(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SXDirEntry obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Non-owning wrappers just drop the pointer; an owning one clears its flag and throws
   * UnsupportedOperationException without zeroing the pointer.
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
   * Both constructors allocate a native entry and own it.
   */
  public SXDirEntry() {
    this(SXJNI.new_SXDirEntry__SWIG_0(), true);
  }

  public SXDirEntry(String name, long size, long time) {
    this(SXJNI.new_SXDirEntry__SWIG_1(name, size, time), true);
  }

  public String getName() {
    return SXJNI.SXDirEntry_getName(swigCPtr, this);
  }

  public long getSize() {
    return SXJNI.SXDirEntry_getSize(swigCPtr, this);
  }

  public long getTime() {
    return SXJNI.SXDirEntry_getTime(swigCPtr, this);
  }

  public boolean isDir() {
    return SXJNI.SXDirEntry_isDir(swigCPtr, this);
  }

}
