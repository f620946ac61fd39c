package com.obtevio.cadrebible;
/** scratch (I6), to be removed */
public class MainActivityAccess { public static android.view.View main() { return MainActivity.mainWebView; } }
