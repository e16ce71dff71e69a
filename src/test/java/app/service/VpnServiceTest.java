/*
 * Robolectric tests of the VPN service, driven the way the plug-in drives it. Each test starts
 * from a fresh EngineHost with VPN permission already granted. It builds the service from the
 * intent the plug-in sent, then polls the main looper until the background start or close
 * finishes. The tests check the status events, the foreground notification, the command socket and
 * the default-network callback. They also check the platform answers the core asks for and the
 * posting of core notifications.
 */
package app.service;

import static app.vpn.EngineHost.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import app.vpn.EngineHost;
import cc.zvpn.zapp.service.bg.VPNService;

import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.StringIterator;

import java.io.File;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private EngineHost host;

    @Before
    public void attach() {
        // A new host resets the static status to stopped and reattaches the plug-in, so a test
        // does not start from the previous test's status.
        host = new EngineHost();
        // Listening before any start means events holds every status change, including the first
        // starting.
        host.listen();
        // A null prepare result makes permission count as already granted, so start calls are
        // answered without the permission activity.
        ShadowVpnService.setPrepareResult(null);
    }

    /** The service as Android starts it from the plug-in's start call. */
    private VPNService start(String config) {
        // The plug-in's reply comes after it has written the config file and sent the service
        // intent; only then is the service built from that intent.
        host.start(config);
        return host.startService();
    }

    private VPNService started() {
        // A JSON object with an empty log section is enough for the core to reach started.
        VPNService service = start("{\"log\":{}}");
        // The core starts on the IO dispatcher, so the status is polled for up to five seconds
        // rather than read once.
        assertTrue(idleUntil(() -> "started".equals(BoxService.status), 5000));
        return service;
    }

    private boolean logged(String prefix) {
        // Matches by prefix because appendError logs the text followed by the exception message.
        return ShadowLog.getLogsForTag("BoxService").stream().anyMatch(log -> log.msg.startsWith(prefix));
    }

    private File commandSocket() {
        // The command server's socket: it exists while the server is up and is gone after a close.
        return new File(host.app.getFilesDir(), "command.sock");
    }

    @Test
    public void startShowsTheNotificationAndRunsTheCoreWithTheConfigFile() {
        VPNService service = started();
        android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
        // The foreground notification still shows the text set during start.
        assertEquals("Starting service", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertTrue(commandSocket().exists());
        assertEquals(1, shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        // starting appears twice, once from the plug-in's start call and once from startService,
        // followed by started.
        assertEquals(List.of("starting", "starting", "started"), host.events);
        // Closing through the plug-in and waiting for stopSelf leaves the service stopped when the
        // test ends.
        host.call("stop");
        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf(), 5000));
    }

    @Test
    public void startWithoutConfigPathOrWithAConfigThatIsNotJsonRecordsTheErrorAndCloses() {
        // An intent without the config_path extra leaves configPath null, so startService closes
        // right after starting the command server.
        VPNService pathless = Robolectric.buildService(VPNService.class, new Intent()).create().startCommand(0, 1).get();
        assertTrue(idleUntil(() -> shadowOf(pathless).isStoppedBySelf(), 5000));
        assertTrue(logged("No config path provided"));
        assertEquals("stopped", BoxService.status);

        // A JSON array is not an accepted configuration, so start fails inside the try block, and
        // the catch block logs the error and closes.
        VPNService invalid = start("[1, 2]");
        assertTrue(idleUntil(() -> shadowOf(invalid).isStoppedBySelf(), 5000));
        assertTrue(logged("Start service failed"));
        assertEquals("stopped", BoxService.status);
        // The command server that started before the failure is closed again, so its socket no
        // longer exists.
        assertFalse(commandSocket().exists());
    }

    @Test
    public void closeBroadcastClosesTheServiceAndAllItStarted() {
        VPNService service = started();
        // stop reaches the service as the close broadcast.
        host.call("stop");
        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf(), 5000));
        assertEquals("stopped", BoxService.status);
        // Closing undoes each start step: the foreground state, the receiver registration, the
        // command socket and the network callback.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.getReceiver().getValue().getRegistered());
        assertFalse(commandSocket().exists());
        assertTrue(shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        // The plug-in's stop and the service's close each send stopped, hence two.
        assertEquals(List.of("starting", "starting", "started", "stopped", "stopped"), host.events);
    }

    @Test
    public void reloadBroadcastClosesTheService() {
        VPNService service = started();
        // reload rewrites the config and sends the reload broadcast, and the service answers it by
        // closing.
        host.call("reload", "{}");
        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf(), 5000));
        assertEquals("stopped", BoxService.status);
    }

    /** A store under the name AndroidCAStore that holds one certificate, as Android's does. */
    public static final class CaStore extends BcKeyStoreSpi.Std {
        /**
         * Static because the security framework creates the store itself by class name, so the
         * test cannot pass the certificate in.
         */
        static Certificate certificate;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
            super.engineLoad(stream, password);
            try {
                // The override declares only IOException, so a KeyStoreException is wrapped in
                // one.
                engineSetCertificateEntry("ca", certificate);
            } catch (java.security.KeyStoreException e) {
                throw new java.io.IOException(e);
            }
        }
    }

    @Test
    public void platformAnswersTheCoresQuestions() throws Exception {
        VPNService service = started();
        // Once the core has started, the platform reports no local DNS transport, no network
        // extension and not all networks, and says yes to platform interface control.
        assertNull(service.localDNSTransport());
        assertFalse(service.underNetworkExtension() || service.includeAllNetworks());
        assertTrue(service.usePlatformAutoDetectInterfaceControl());
        assertFalse(service.useProcFS());
        int sdk = Build.VERSION.SDK_INT;
        // useProcFS is false at the test's SDK and true once SDK_INT is forced to P. The field is
        // restored afterwards so later code sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        assertTrue(service.useProcFS());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);

        try (InputStream pem = getClass().getResourceAsStream("/ca.pem")) {
            CaStore.certificate = CertificateFactory.getInstance("X.509").generateCertificate(pem);
        }
        // A provider that maps AndroidCAStore to CaStore lets systemCertificates find a store
        // under that name off a device. It is removed in finally so other tests never see it.
        Provider provider = new Provider("TestCAStore", "1", "AndroidCAStore") { };
        provider.put("KeyStore.AndroidCAStore", CaStore.class.getName());
        Security.addProvider(provider);
        try {
            StringIterator certificates = service.systemCertificates();
            // Each certificate comes out as PEM text: the header, then the DER encoding as one
            // Base64 line with no wrapping, then the footer.
            assertEquals("-----BEGIN CERTIFICATE-----\n" + Base64.getEncoder().encodeToString(CaStore.certificate.getEncoded())
                    + "\n-----END CERTIFICATE-----", certificates.next());
            assertFalse(certificates.hasNext());
        } finally {
            Security.removeProvider("TestCAStore");
        }

        // The default interface as NetworkState's callback sees it.
        List<String> updates = new ArrayList<>();
        // Records each update as name#index, so the expected list shows both values together.
        InterfaceUpdateListener listener = (name, index, expensive, constrained) -> updates.add(name + "#" + index);
        service.startDefaultInterfaceMonitor(listener);
        ConnectivityManager manager = service.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(7);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        shadowOf(manager).setLinkProperties(network, link);
        // Every registered callback sees the network appear and then vanish. Available yields lo
        // with its system index, and lost yields no name with index -1.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onLost(network);
        }
        // Closing the monitor clears NetworkState's listener.
        service.closeDefaultInterfaceMonitor(listener);
        assertNull(NetworkState.INSTANCE.getListener());
        assertEquals(List.of("lo#" + NetworkInterface.getByName("lo").getIndex(), "#-1"), updates);
        host.call("stop");
        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf(), 5000));
    }

    @Test
    public void coreNotificationsArePostedOnAChannelOfTheirType() {
        // No start command runs, so only notification posting is exercised.
        VPNService service = Robolectric.buildService(VPNService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        service.sendNotification(new Notification("updates", "Updates", 3, "Update", "A new version"));
        assertTrue(idleUntil(() -> shadowOf(manager).getNotification(3) != null, 5000));
        // The channel is created from the notification's identifier and name, and the notification
        // is posted under id 3.
        assertEquals("Updates", manager.getNotificationChannel("updates").getName());
        android.app.Notification posted = shadowOf(manager).getNotification(3);
        assertEquals("updates", posted.getChannelId());
        assertEquals("A new version", posted.extras.getString(android.app.Notification.EXTRA_TEXT));

        // A second notification with the same id replaces the first instead of adding one, so one
        // notification remains.
        service.sendNotification(new Notification("updates", "Updates", 3, "Update", "Another version"));
        assertTrue(idleUntil(() -> "Another version".equals(
                shadowOf(manager).getNotification(3).extras.getString(android.app.Notification.EXTRA_TEXT)), 5000));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
