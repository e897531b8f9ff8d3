package ir.rennenex.karofanavari;

/**
 * شناسه‌ها و پرچم‌های build مخصوص QA.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.rennenex.karofanavari.qa";
  public static final String BUILD_TYPE = "qa";
  public static final String VERSION_NAME = "1.0.0-rc.2-qa";
  public static final int VERSION_CODE = 3;
  public static final String MELDEREL_PUBLIC_KEY = "";
  public static final boolean PRIVATE_QA = true;
}
