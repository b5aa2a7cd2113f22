package com.welvodor.mnk;

/**
 * 自动生成类（包含所有配置常量，如构建类型、混合版本、版本名称、版本号及是否开启调试模式）
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvodor.mnk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prd";
  public static final int VERSION_CODE = 40009;
  public static final String VERSION_NAME = "4.0.05";
}
