package jp.co.bririnix.jannavi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.bririnix.hycas001";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hycas001";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.03";
}
