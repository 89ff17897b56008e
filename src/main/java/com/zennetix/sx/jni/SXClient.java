/*
 * Wraps a native client object held as a raw pointer, and each method passes that pointer and this
 * wrapper to the matching SXJNI call. Methods that return URIs or listings wrap the new native
 * object with ownership, so those wrappers free it on delete. Operations that return boolean
 * signal failure with false, and callers read the reason from getErrMsg or getErrNum.
 */
package com.zennetix.sx.jni;

public class SXClient {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected SXClient(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives 0 for a null wrapper, so native calls receive a zero pointer instead of the lookup
   * failing in Java.
   */
  protected static long getCPtr(SXClient obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Frees the native client only when this wrapper owns it, then zeroes the pointer, so later
   * calls and the finalizer do nothing more.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        SXJNI.delete_SXClient(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Allocates a native client for filesdir and owns it; creation can throw SXNativeException.
   */
  public SXClient(String filesdir) throws SXNativeException {
    this(SXJNI.new_SXClient(filesdir), true);
  }

  public String getErrMsg() {
    return SXJNI.SXClient_getErrMsg(swigCPtr, this);
  }

  public int getErrNum() {
    return SXJNI.SXClient_getErrNum(swigCPtr, this);
  }

  public SXUri getUri() {
    return new SXUri(SXJNI.SXClient_getUri(swigCPtr, this), true);
  }

  public String getFilesDir() {
    return SXJNI.SXClient_getFilesDir(swigCPtr, this);
  }

  public SXUri parseUri(String uri) throws SXNativeException {
    return new SXUri(SXJNI.SXClient_parseUri(swigCPtr, this, uri), true);
  }

  public boolean loadAndUpdate(SXUri uri) {
    return SXJNI.SXClient_loadAndUpdate(swigCPtr, this, SXUri.getCPtr(uri), uri);
  }

  /**
   * The port is a long here; callers that pass an int, as LoginTask does, are widened.
   */
  public boolean initCluster(String uri, String token, String interface_cn, long port, boolean is_ssl) {
    return SXJNI.SXClient_initCluster(swigCPtr, this, uri, token, interface_cn, port, is_ssl);
  }

  public boolean setProfile(String profile, String token) {
    return SXJNI.SXClient_setProfile(swigCPtr, this, profile, token);
  }

  public SXDirEntryVec listFiles(SXUri uri, boolean recursive) throws SXNativeException {
    return new SXDirEntryVec(SXJNI.SXClient_listFiles(swigCPtr, this, SXUri.getCPtr(uri), uri, recursive), true);
  }

  public boolean deleteFile(SXUri uri, boolean recurse, boolean allow_glob) {
    return SXJNI.SXClient_deleteFile(swigCPtr, this, SXUri.getCPtr(uri), uri, recurse, allow_glob);
  }

  public boolean localToRemote(String source, SXUri dest) {
    return SXJNI.SXClient_localToRemote(swigCPtr, this, source, SXUri.getCPtr(dest), dest);
  }

  public boolean remoteToLocal(SXUri source, String dest) {
    return SXJNI.SXClient_remoteToLocal(swigCPtr, this, SXUri.getCPtr(source), source, dest);
  }

  public SXVolumeVec listVolumes(SXUri uri) throws SXNativeException {
    return new SXVolumeVec(SXJNI.SXClient_listVolumes(swigCPtr, this, SXUri.getCPtr(uri), uri), true);
  }

  public void setPassword(String password, boolean once) {
    SXJNI.SXClient_setPassword(swigCPtr, this, password, once);
  }

  public boolean checkPassword(String password) {
    return SXJNI.SXClient_checkPassword(swigCPtr, this, password);
  }

  public void requestAbortXfer() {
    SXJNI.SXClient_requestAbortXfer(swigCPtr, this);
  }

}
