package ch.belletro.arlysere;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
