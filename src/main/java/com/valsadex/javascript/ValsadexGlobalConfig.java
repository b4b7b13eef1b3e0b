/*
 * Holds global settings as nullable wrapper fields, so each one may be absent.
 */
package com.valsadex.javascript;

@RuntimeTypeTag
public class ValsadexGlobalConfig {
  public Boolean pro;
  public String node;
  public Boolean useWsl;
  public Boolean scratchAutoStart;
}
