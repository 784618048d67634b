// Stand-in for Google's bundled "fallback" sign-in module (test class path only): its descriptor.
package com.google.android.gms.dynamite.descriptors.com.google.android.gms.auth.api.fallback;

/**
 * With this descriptor present and no Play services on the device, GoogleSignInClient signs in
 * and out locally instead of through the Play services process, which Robolectric does not have.
 */
public class ModuleDescriptor {
    public static final String MODULE_ID = "com.google.android.gms.auth.api.fallback";
    public static final int MODULE_VERSION = 1;
}
