package com.quanotia.theme.freedea;

public final class BuildConfig {

	public final static boolean DEBUG = true;

}
