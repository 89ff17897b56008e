/*
 * Checked exception backed by a native object; getMessage reads the text through what from that
 * object instead of keeping it in Java.
 */
package com.zennetix.sx.jni;

public class SXNativeException extends Exception {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected SXNativeException(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SXNativeException obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object if this wrapper owns it; afterwards, what and getMessage pass a zero
   * pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        SXJNI.delete_SXNativeException(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  private static final long serialVersionUID = 212574480L;
  
  public String getMessage() {
      return what();
  }


  /**
   * Creates and owns a native exception holding msg.
   */
  public SXNativeException(String msg) {
    this(SXJNI.new_SXNativeException(msg), true);
  }

  public String what() {
    return SXJNI.SXNativeException_what(swigCPtr, this);
  }

}
