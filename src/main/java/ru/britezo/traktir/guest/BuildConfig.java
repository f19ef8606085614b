package ru.britezo.traktir.guest;

/**
 * Автоматически генерируемый класс, содержащий информацию об apk
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.caramel.traktir.guest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "caramel";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "2.35.0";
}
