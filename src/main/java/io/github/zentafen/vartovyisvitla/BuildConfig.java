package io.github.zentafen.vartovyisvitla;

public final class BuildConfig {
  public static final String APPLICATION_ID = "io.github.example.vartovyisvitla";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.0-release";
  public static final int VERSION_CODE = 911691;
  public static final String RELEASES_URL = "https://api.github.com/repos/example-user/vartovyi-svitla-app/releases?per_page=10";
  public static final String BUILD_TIME = "15.11 02:11";
  public static final boolean DEBUG = false;
}
