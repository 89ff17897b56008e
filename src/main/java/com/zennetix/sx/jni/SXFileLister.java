/*
 * Walks the entries under a URI through a native lister created from a client, optionally
 * recursively. next returns one entry at a time, and null once the native side returns a zero
 * pointer. Returned entries are non-owning wrappers. The lister itself is freed on delete or
 * finalize.
 */
package com.zennetix.sx.jni;

public class SXFileLister {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected SXFileLister(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SXFileLister obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        SXJNI.delete_SXFileLister(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public SXFileLister(SXClient client, SXUri uri, boolean recursive) throws SXNativeException {
    this(SXJNI.new_SXFileLister(SXClient.getCPtr(client), client, SXUri.getCPtr(uri), uri, recursive), true);
  }

  public long getFileCount() {
    return SXJNI.SXFileLister_getFileCount(swigCPtr, this);
  }

  public SXDirEntry next() {
    long cPtr = SXJNI.SXFileLister_next(swigCPtr, this);
    return (cPtr == 0) ? null : new SXDirEntry(cPtr, false);
  }

}
