/*
 * Runs a sync requester and a data owner side by side in one Robolectric process. PeerContext
 * keeps the requester's database in files of its own, and the two BluetoothSyncManager ends are
 * attached to NIO pipes instead of sockets, so the real packet bytes pass between their threads.
 * Each array write is logged as its side letter plus its first byte, which lets the tests wait for
 * a packet and assert the exact packet order. Gate can hold back the requester's input to freeze a
 * run mid-transfer, waitFor polls while idling the main looper, and stopEnds stops both ends after
 * each test.
 */
package gmin.app.reservations.ds.free.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.db.DbUpgrader;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.SettingsStore;
import app.reservations.core.ReservationRepository;
import app.reservations.core.WebCalSyncTimes;
import gmin.app.reservations.ds.free.AppConfigActivity;
import gmin.app.reservations.ds.free.R;

/**
 * Two sync ends in one process: the requester (its own database file) and the data owner, joined
 * by pipes that carry the real packets.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSyncTest {
    private Application app;
    /**
     * Written by both ends' writer threads and read by the test thread, so every access
     * synchronises on it.
     */
    private final List<String> log = new ArrayList<>();

    /** The requester's database lives in its own file. */
    static class PeerContext extends ContextWrapper {
        PeerContext(Context base) {
            super(base);
        }

        @Override
        public File getDatabasePath(String name) {
            // The prefix makes the requester's helper open peer-<name> while the owner keeps the
            // plain name, so the two databases never share a file.
            return super.getDatabasePath("peer-" + name);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        // Sets up the owner's database under the application context; the helper is not kept, and
        // later code opens new helpers on the same file.
        initDb(app);
    }

    private static DatabaseHelper initDb(Context c) {
        // Each context gets its settings, a helper and an upgraded schema, in that order.
        new SettingsStore(c).initDatabase("");
        DatabaseHelper db = new DatabaseHelper(c);
        new DbUpgrader().upgradeSchema(c, db);
        return db;
    }

    private int count(DatabaseHelper db, int table, String where) {
        // The table name comes from a string resource id; a null where counts every row.
        Cursor c = db.getReadableDatabase().query(app.getString(table), null, where, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Logs the command byte of every packet a side writes (each send is one write). */
    private OutputStream logged(final String side, final OutputStream out) {
        // Only array writes are logged, so single-byte writes pass unrecorded; the entry is the
        // side letter and the first byte of the slice, for example A2 when the requester sends a
        // packet starting with 2.
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (log) {
                    log.add(side + b[off]);
                }
                out.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                out.flush();
            }
        };
    }

    /** Lets a reader take only `allowed` bytes until opened. */
    static class Gate extends InputStream {
        final InputStream in;
        /**
         * Starts fully open; a test lowers it to stop reads after that many bytes and raises it to
         * let them continue. It is volatile because the test thread writes it while a sync thread
         * reads it.
         */
        volatile long allowed = Long.MAX_VALUE;
        /**
         * Only the reading thread updates this count.
         */
        long done;

        Gate(InputStream in) {
            this.in = in;
        }

        private void await() throws IOException {
            // Sleeps in 5 ms steps until the limit rises above the bytes already read; an
            // interrupt is turned into an IOException so the reader unwinds.
            while (done >= allowed) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }

        @Override
        public int read() throws IOException {
            await();
            int b = in.read();
            if (b >= 0) done++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            await();
            // The read is capped at what is still allowed: with allowed 9 and done 4, at most 5
            // bytes are taken, however large len is.
            int n = in.read(b, off, (int) Math.min(len, allowed - done));
            if (n > 0) done += n;
            return n;
        }
    }

    private BTmainActivity requester;
    private BluetoothSyncManager peer, owner;
    private DatabaseHelper peerDb;
    private Gate peerIn;

    private Context peerCtx;

    /** The requester, with its own empty customer table, opens the sync from the settings screen. */
    private void openRequester() {
        // Wrapping the application context sends the requester's databases to the peer- files,
        // kept apart from the owner's.
        peerCtx = new PeerContext(app);
        peerDb = initDb(peerCtx);
        peerDb.getWritableDatabase().delete(app.getString(R.string.db_tbl_user), null, null);
        // The settings screen's sync button starts BTmainActivity, and that started intent is used
        // to build the requester.
        AppConfigActivity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        settings.findViewById(R.id.cfg_bt_sync_btn).performClick();
        requester = Robolectric.buildActivity(BTmainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private void connect(File peerDir, File ownerDir) throws IOException {
        openRequester();
        peer = new BluetoothSyncManager(requester, peerDb, new SettingsStore(peerCtx));
        // Replaces the activity's manager, so the requester's buttons drive the peer end over the
        // peer database.
        requester.bluetoothSync = peer;
        join(peerDir, ownerDir);
    }

    /** The owner's end, and the pipes between the two in place of the radio link. */
    private void join(File peerDir, File ownerDir) throws IOException {
        peerDir.mkdirs();
        ownerDir.mkdirs();
        // The owner has its own BTmainActivity, which becomes the manager's activity and is
        // expected to finish after a transfer.
        Activity ownerAct = Robolectric.buildActivity(BTmainActivity.class).setup().get();
        owner = new BluetoothSyncManager(ownerAct, new DatabaseHelper(app), new SettingsStore(app));

        // Two one-way pipes cross, so what the peer writes the owner reads and the reverse; only
        // the peer's input goes through the gate.
        Pipe toPeer = Pipe.open(), toOwner = Pipe.open();
        peerIn = new Gate(Channels.newInputStream(toPeer.source()));
        peer.attach(peerIn, logged("A", Channels.newOutputStream(toOwner.sink())));
        owner.attach(Channels.newInputStream(toOwner.source()), logged("B", Channels.newOutputStream(toPeer.sink())));
        // Each end gets its own storage directory, so the owner's photo can be seen arriving in
        // the peer's directory.
        peer.syncThread.storagePath = peerDir.getPath();
        owner.syncThread.storagePath = ownerDir.getPath();
    }

    private void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls for up to 30 seconds and idles the main looper each round; on timeout the failure
        // message includes the packet log.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + ", packets " + log, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void mirrorRequestCopiesTheOwnersDataAndPhotos() throws Exception {
        // The owner's photo directory holds one 5000-byte file whose bytes repeat 0 to 255 as
        // signed values; after the transfer the peer's copy is checked by length.
        File peerDir = new File(app.getFilesDir(), "peer"), ownerDir = new File(app.getFilesDir(), "owner");
        new File(ownerDir, app.getString(R.string.photo_dir)).mkdirs();
        byte[] photo = new byte[5000];
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) i;
        try (FileOutputStream f = new FileOutputStream(new File(ownerDir, app.getString(R.string.photo_dir) + "/p1.jpg"))) {
            f.write(photo);
        }
        connect(peerDir, ownerDir);
        DatabaseHelper ownerDb = new DatabaseHelper(app);
        int users = count(ownerDb, R.string.db_tbl_user, null);
        int reservations = count(ownerDb, R.string.db_tbl_reservation, null);
        assertTrue(users > 0);
        assertEquals(0, count(peerDb, R.string.db_tbl_user, null));

        requester.findViewById(R.id.req_mirror_btn).performClick();
        // The transfer counts as done once the owner has sent a packet starting with 11 and the
        // requester's sync state is back to 0.
        waitFor("the end of the transfer", () -> logged().contains("B11") && peer.syncThread.currentState() == 0);

        assertEquals(users, count(peerDb, R.string.db_tbl_user, null));
        assertEquals(reservations, count(peerDb, R.string.db_tbl_reservation, null));
        File received = new File(peerDir, app.getString(R.string.photo_dir) + "/p1.jpg");
        assertEquals(photo.length, received.length());
        // The received backup is deleted after the restore.
        assertEquals(0, new File(requester.getCacheDir(), "sync").list().length);
        String order = logged();
        // This is the full order of first bytes, where the repeated B6 A4 exchange may occur any
        // number of times, but at least once.
        assertTrue(order, order.matches("A2 B3 B4 B5 A4( B6 A4)+ A4 A9 B10 B5 A4 B6 A4 B6 A4 B11"));

        // Two seconds of looper time let delayed tasks run, after which the owner's activity is
        // expected to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(owner.activity.isFinishing());
    }

    @Test
    public void bluetoothOffTheClickAsksToEnableItThenTheNextClickListens() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth starts off, so the first connect click must ask to enable it and open no
        // socket.
        shadowOf(adapter).setEnabled(false);
        openRequester();
        // The requester keeps the manager it made itself, but is given the peer database and
        // settings.
        requester.databaseHelper = peerDb;
        requester.settingsStore = new SettingsStore(peerCtx);

        requester.findViewById(R.id.connect_btn).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(requester).getNextStartedActivity().getAction());
        assertNull(requester.bluetoothSync.getSocket());

        shadowOf(adapter).setEnabled(true);
        requester.findViewById(R.id.connect_btn).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(requester).getNextStartedActivity().getAction());
        // With Bluetooth on, the click asks for discoverability and leaves the manager holding a
        // server socket.
        assertTrue(requester.bluetoothSync.getSocket() instanceof BluetoothServerSocket);

        // The requester's own manager then becomes the peer end and is joined to the owner by
        // pipes instead of that socket.
        peer = requester.bluetoothSync;
        join(new File(app.getFilesDir(), "peer"), new File(app.getFilesDir(), "owner"));
        requester.findViewById(R.id.req_mirror_btn).performClick();
        waitFor("the end of the transfer", () -> logged().contains("B11") && peer.syncThread.currentState() == 0);
        assertEquals(count(new DatabaseHelper(app), R.string.db_tbl_user, null), count(peerDb, R.string.db_tbl_user, null));
    }

    @Test
    public void cancelFromEitherEndStopsTheRun() throws Exception {
        connect(new File(app.getFilesDir(), "peer"), new File(app.getFilesDir(), "owner"));
        peerIn.allowed = 9; // the requester reads "a backup follows" and no more
        requester.findViewById(R.id.req_mirror_btn).performClick();
        // Both ends must reach state 3, and the owner's packet starting with 5 must be logged, so
        // the cancel lands mid-run.
        waitFor("the requester to wait for the backup", () -> peer.syncThread.currentState() == 3
                && owner.syncThread.currentState() == 3 && logged().contains("B5"));

        // The requester's progress dialog cancels; the owner is told and stops sending.
        waitFor("the requester's progress dialog", () -> dialogOf(requester) != null);
        cancelButton(dialogOf(requester)).performClick();
        waitFor("the owner to stop", () -> owner.syncThread.currentState() == 0 && logged().contains("B1"));
        // Reopening the gate lets the peer drain the bytes it held back, and the pause gives both
        // threads time to react before the checks.
        peerIn.allowed = Long.MAX_VALUE;
        Thread.sleep(500);

        assertEquals(0, peer.syncThread.currentState());
        assertEquals(0, owner.syncThread.currentState());
        // The requester's packet starting with 1 is logged before the owner's, so the cancel went
        // out from the requester first.
        assertTrue(logged().indexOf("A1") < logged().indexOf("B1"));
        assertEquals(0, count(peerDb, R.string.db_tbl_user, null));
        String[] partial = new File(requester.getCacheDir(), "sync").list();
        // The sync cache directory may not exist, which gives null, or may be empty; either way no
        // partial backup is left behind.
        assertTrue(partial == null || partial.length == 0);
    }

    private String logged() {
        synchronized (log) {
            return String.join(" ", log);
        }
    }

    private static android.app.Dialog dialogOf(Activity owner) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c != owner && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (c == owner && d.isShowing()) return d;
        }
        return null;
    }

    private static Button cancelButton(android.app.Dialog d) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // The cancel button is found by its text, the platform's localised cancel label, and the
        // first match is used.
        d.getWindow().getDecorView().findViewsWithText(found, app().getString(android.R.string.cancel),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void stopEnds() {
        // Stops each end a test created; JUnit builds a new instance for each test, so an end a
        // test never made is still null and is skipped.
        if (peer != null) peer.stop(requester, false);
        if (owner != null) owner.stop(owner.activity, false);
    }

    @Test
    public void savedChangeTimesAreReadBackForTheWebCalendar() {
        // On a fresh database there is no new grid data to report.
        assertFalse(WebCalSyncTimes.hasNewGridData(app));
        // Deleting reservation 1 marks new grid data but no new customer data.
        ReservationRepository.deleteById(1, app, new DatabaseHelper(app));
        assertTrue(WebCalSyncTimes.hasNewGridData(app));
        assertFalse(WebCalSyncTimes.hasNewCoData(app));

        // A successful grid update saved one second in the future clears the new-data flag.
        new WebCalSyncTimes().saveLastSuccessfulGridWebUpdate(app, System.currentTimeMillis() + 1000);
        assertFalse(WebCalSyncTimes.hasNewGridData(app));
    }
}
