/*
 * Declares the native entry points that the wrapper classes call, and loads the sx library when
 * the class is first initialized. Objects cross the boundary as long pointer values: new_
 * functions return a pointer, calls on an object pass its pointer first with the Java wrapper
 * beside it, and delete_ functions free the object. The wrappers hold those pointers and use their
 * ownership flags to decide whether a delete_ call runs.
 */
package com.zennetix.sx.jni;

public class SXJNI {
  static {
	  // A missing or unloadable library is rethrown as RuntimeException. Thrown from a static
	  // initializer, it reaches the first caller as ExceptionInInitializerError, and later uses of
	  // the class fail with NoClassDefFoundError.
	  try {
		  System.loadLibrary("sx");
	  } catch (UnsatisfiedLinkError e) {
		  throw new RuntimeException(e);
	  }
  }
  /**
   * The __SWIG_0 and __SWIG_1 suffixes separate overloaded constructors: the first takes no
   * arguments, the second takes a name, size and time.
   */
  public final static native long new_SXDirEntry__SWIG_0();
  public final static native long new_SXDirEntry__SWIG_1(String jarg1, long jarg2, long jarg3);
  public final static native String SXDirEntry_getName(long jarg1, SXDirEntry jarg1_);
  public final static native long SXDirEntry_getSize(long jarg1, SXDirEntry jarg1_);
  public final static native long SXDirEntry_getTime(long jarg1, SXDirEntry jarg1_);
  public final static native boolean SXDirEntry_isDir(long jarg1, SXDirEntry jarg1_);
  /**
   * Vector constructors: empty, taking a count n, or copying another vector passed by pointer.
   */
  public final static native long new_SXDirEntryVec__SWIG_0();
  public final static native long new_SXDirEntryVec__SWIG_1(long jarg1);
  public final static native long new_SXDirEntryVec__SWIG_2(long jarg1, SXDirEntryVec jarg1_);
  public final static native long SXDirEntryVec_capacity(long jarg1, SXDirEntryVec jarg1_);
  public final static native void SXDirEntryVec_reserve(long jarg1, SXDirEntryVec jarg1_, long jarg2);
  public final static native boolean SXDirEntryVec_isEmpty(long jarg1, SXDirEntryVec jarg1_);
  public final static native void SXDirEntryVec_clear(long jarg1, SXDirEntryVec jarg1_);
  public final static native void SXDirEntryVec_push_back(long jarg1, SXDirEntryVec jarg1_, long jarg2, SXDirEntry jarg2_);
  /**
   * SXDirEntryVec wraps the pointer from get without ownership and the pointer from set with
   * ownership.
   */
  public final static native long SXDirEntryVec_get(long jarg1, SXDirEntryVec jarg1_, int jarg2);
  public final static native long SXDirEntryVec_set(long jarg1, SXDirEntryVec jarg1_, int jarg2, long jarg3, SXDirEntry jarg3_);
  public final static native int SXDirEntryVec_size(long jarg1, SXDirEntryVec jarg1_);
  public final static native void SXDirEntryVec_removeRange(long jarg1, SXDirEntryVec jarg1_, int jarg2, int jarg3);
  /**
   * Creating a lister takes the client and URI pointers and can throw SXNativeException, as can
   * parseUri, listFiles, listVolumes and new_SXClient.
   */
  public final static native long new_SXFileLister(long jarg1, SXClient jarg1_, long jarg2, SXUri jarg2_, boolean jarg3) throws SXNativeException;
  public final static native long SXFileLister_getFileCount(long jarg1, SXFileLister jarg1_);
  /**
   * Returns 0 when no entry remains; SXFileLister.next turns that into null.
   */
  public final static native long SXFileLister_next(long jarg1, SXFileLister jarg1_);
  public final static native void delete_SXFileLister(long jarg1);
  /**
   * URI objects expose host, path, profile, volume and string form as separate getters.
   */
  public final static native long new_SXUri();
  public final static native String SXUri_getHost(long jarg1, SXUri jarg1_);
  public final static native String SXUri_getPath(long jarg1, SXUri jarg1_);
  public final static native String SXUri_getProfile(long jarg1, SXUri jarg1_);
  public final static native String SXUri_getVolume(long jarg1, SXUri jarg1_);
  public final static native String SXUri_toString(long jarg1, SXUri jarg1_);
  /**
   * Volumes carry a name and an encryption flag; the two-argument constructor takes a name and a
   * boolean.
   */
  public final static native long new_SXVolume__SWIG_0();
  public final static native long new_SXVolume__SWIG_1(String jarg1, boolean jarg2);
  public final static native String SXVolume_getName(long jarg1, SXVolume jarg1_);
  public final static native boolean SXVolume_isEncrypted(long jarg1, SXVolume jarg1_);
  public final static native long new_SXVolumeVec__SWIG_0();
  public final static native long new_SXVolumeVec__SWIG_1(long jarg1);
  public final static native long new_SXVolumeVec__SWIG_2(long jarg1, SXVolumeVec jarg1_);
  public final static native long SXVolumeVec_capacity(long jarg1, SXVolumeVec jarg1_);
  public final static native void SXVolumeVec_reserve(long jarg1, SXVolumeVec jarg1_, long jarg2);
  public final static native boolean SXVolumeVec_isEmpty(long jarg1, SXVolumeVec jarg1_);
  public final static native void SXVolumeVec_clear(long jarg1, SXVolumeVec jarg1_);
  public final static native void SXVolumeVec_push_back(long jarg1, SXVolumeVec jarg1_, long jarg2, SXVolume jarg2_);
  public final static native long SXVolumeVec_get(long jarg1, SXVolumeVec jarg1_, int jarg2);
  public final static native long SXVolumeVec_set(long jarg1, SXVolumeVec jarg1_, int jarg2, long jarg3, SXVolume jarg3_);
  public final static native int SXVolumeVec_size(long jarg1, SXVolumeVec jarg1_);
  public final static native void SXVolumeVec_removeRange(long jarg1, SXVolumeVec jarg1_, int jarg2, int jarg3);
  /**
   * Native exception object: created from a message, read back with what, and freed by
   * delete_SXNativeException.
   */
  public final static native long new_SXNativeException(String jarg1);
  public final static native String SXNativeException_what(long jarg1, SXNativeException jarg1_);
  public final static native void delete_SXNativeException(long jarg1);
  public final static native long new_SXClient(String jarg1) throws SXNativeException;
  /**
   * Client calls take the client pointer first; those that return boolean report failure as false,
   * and callers then read getErrMsg or getErrNum.
   */
  public final static native String SXClient_getErrMsg(long jarg1, SXClient jarg1_);
  public final static native int SXClient_getErrNum(long jarg1, SXClient jarg1_);
  public final static native long SXClient_getUri(long jarg1, SXClient jarg1_);
  public final static native String SXClient_getFilesDir(long jarg1, SXClient jarg1_);
  public final static native long SXClient_parseUri(long jarg1, SXClient jarg1_, String jarg2) throws SXNativeException;
  public final static native boolean SXClient_loadAndUpdate(long jarg1, SXClient jarg1_, long jarg2, SXUri jarg2_);
  /**
   * jarg5 is the port, declared long although callers in this code pass an int.
   */
  public final static native boolean SXClient_initCluster(long jarg1, SXClient jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, boolean jarg6);
  public final static native boolean SXClient_setProfile(long jarg1, SXClient jarg1_, String jarg2, String jarg3);
  public final static native long SXClient_listFiles(long jarg1, SXClient jarg1_, long jarg2, SXUri jarg2_, boolean jarg3) throws SXNativeException;
  public final static native boolean SXClient_deleteFile(long jarg1, SXClient jarg1_, long jarg2, SXUri jarg2_, boolean jarg3, boolean jarg4);
  public final static native boolean SXClient_localToRemote(long jarg1, SXClient jarg1_, String jarg2, long jarg3, SXUri jarg3_);
  public final static native boolean SXClient_remoteToLocal(long jarg1, SXClient jarg1_, long jarg2, SXUri jarg2_, String jarg3);
  public final static native long SXClient_listVolumes(long jarg1, SXClient jarg1_, long jarg2, SXUri jarg2_) throws SXNativeException;
  public final static native void SXClient_setPassword(long jarg1, SXClient jarg1_, String jarg2, boolean jarg3);
  public final static native boolean SXClient_checkPassword(long jarg1, SXClient jarg1_, String jarg2);
  public final static native void SXClient_requestAbortXfer(long jarg1, SXClient jarg1_);
  /**
   * Frees a native client; only SXClient.delete calls it, and only when the wrapper owns the
   * pointer.
   */
  public final static native void delete_SXClient(long jarg1);
}
