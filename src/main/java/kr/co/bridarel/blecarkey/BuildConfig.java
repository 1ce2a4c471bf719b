package kr.co.bridarel.blecarkey;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.ieasycar.easykey";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "easyKey";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "0.0.54";
  // Fields from product flavor: easyKey
  public static final boolean isEasyKey = true;
}
