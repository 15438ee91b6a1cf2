package mn.btgt.manager;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
  public final static String APPLICATION_ID = "mn.btgt.manager";
  public final static String BUILD_TYPE = "debug";
  public final static int VERSION_CODE = 219;
  public final static String VERSION_NAME = "2.8";
}
