/*
 * Integer error codes; each constant is one more than the one before, from SXE_NOERROR at 0 to
 * SXE_ABORT at 15. So SXE_EAUTH is 7, and inserting a constant shifts every later value.
 */
package com.zennetix.sx.jni;

public final class SXError {
  public static final int SXE_NOERROR = 0;
  public static final int SXE_EARG = SXE_NOERROR + 1;
  public static final int SXE_EMEM = SXE_EARG + 1;
  public static final int SXE_EREAD = SXE_EMEM + 1;
  public static final int SXE_EWRITE = SXE_EREAD + 1;
  public static final int SXE_ETMP = SXE_EWRITE + 1;
  public static final int SXE_ECRYPT = SXE_ETMP + 1;
  public static final int SXE_EAUTH = SXE_ECRYPT + 1;
  public static final int SXE_ECURL = SXE_EAUTH + 1;
  public static final int SXE_ECOMM = SXE_ECURL + 1;
  public static final int SXE_ECFG = SXE_ECOMM + 1;
  public static final int SXE_ETIME = SXE_ECFG + 1;
  public static final int SXE_EFILTER = SXE_ETIME + 1;
  public static final int SXE_SKIP = SXE_EFILTER + 1;
  public static final int SXE_EAGAIN = SXE_SKIP + 1;
  public static final int SXE_ABORT = SXE_EAGAIN + 1;
}
