package com.ixrobex.htxdrcsh;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
