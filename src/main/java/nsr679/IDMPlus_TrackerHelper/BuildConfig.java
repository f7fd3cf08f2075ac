package nsr679.IDMPlus_TrackerHelper;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
