/*
 * Prepares a Robolectric test process the way a real device and a fresh process would be before
 * the SDK starts. signApp puts a signing certificate into the shadow PackageManager's package
 * info, serverDown points the static payment-server URL at a closed local port, and noSdkService
 * clears three static singletons. Tests call these before building the activity or registering the
 * SDK, because the SDK reads them when it starts.
 */
package com.brisato.payment;

import android.content.Context;
import android.content.pm.Signature;
import android.util.Base64;

import com.brisato.payment.gen.util.BrisatoSettings;
import com.brisato.payment.nodriver.network.NetworkTaskManager;
import com.brisato.payment.nodriver.network.PayService;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * What a device gives the payment SDK and Robolectric does not: the signing certificate of the
 * app; and, for the tests that need none, a payment server that is down and no SDK service left
 * by other tests.
 */
public final class PaymentDevice {
    /** A self-signed X.509 certificate with a 1024-bit RSA key, as an APK is signed with. */
    static final String CERTIFICATE = "MIIB6zCCAVSgAwIBAgIJALSHV0DAkmGrMA0GCSqGSIb3DQEBCwUAMCUxETAPBgNVBAoTCEJlbHJvbGlhMRAwDgYDVQQDEwdTaGFuaGFpMCAXDTI2MTIxNTE1NDg1MloYDzIxMjYxMTIxMTU0ODUyWjAlMREwDwYDVQQKEwhCZWxyb2xpYTEQMA4GA1UEAxMHU2hhbmhhaTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAvjiEkSQ21wGtcVwIxcCI2/ZZxDiMNWq1A8E7T89Rypc7vs+tUoSlMZ1PKEzIproPM4jdnKSVNDOpdRCn23J6aRwh74bylGHITApBHHKbJYR/9oPQeKNehI9PzVFsycg14B5fq1XZ2/iTEYbGUk8qyQ41BBlCvB6SaqM/8C/UmnkCAwEAAaMhMB8wHQYDVR0OBBYEFBok4pbNvlmCDLmanFDeF3Ja2FgzMA0GCSqGSIb3DQEBCwUAA4GBAAGDQF8BF+us8+652AXieNFZp/VFAWDaPHhK93sY7e8NYFpa8ylfICcR5Fpobxh7LN24zyaRENb96JueIxG2tK3SLrKTD6gj63yVirb9ngS9kR1Ll4s9W9r/M8LoZVJ8uw17Pc1oCkob/c43FMLgkubvBwLD1IXsK3LzubSaJra8";

    /** Gives the app's package its signing certificate, as PackageManager reports it on a device. */
    public static void signApp(Context context) {
        // Robolectric's mutable package info is what its PackageManager hands out for this
        // package, so later signature lookups return this one certificate; the Base64 text is
        // decoded to the certificate's bytes first.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature(Base64.decode(CERTIFICATE, Base64.DEFAULT))};
    }

    /**
     * Points the SDK (its pay_server_url setting) at a payment server that refuses every
     * connection: a port on 127.0.0.1 that nothing listens on.
     */
    public static void serverDown() throws IOException {
        // Port 0 lets the OS pick a free port. The socket closes when the block ends, so the URL
        // then names a port with no listener and every connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            BrisatoSettings.payServerUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /**
     * Drops the SDK's shared in-process service and its network manager that earlier tests left (a
     * game activity never unregisters, and its context is gone), as a new process has none.
     */
    public static void noSdkService() {
        // ReflectionHelpers finds each static field by the name given, so these strings must match
        // the declared field names exactly.
        ReflectionHelpers.setStaticField(PayService.class, "instance", null);
        ReflectionHelpers.setStaticField(BrisatoPaymentServiceImpl.class, "nodriverService", null);
        ReflectionHelpers.setStaticField(NetworkTaskManager.class, "instance", null);
    }
}
