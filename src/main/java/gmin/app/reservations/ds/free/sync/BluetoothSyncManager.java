/*
 * Carries a sync session over one RFCOMM connection. The connection is opened either by waiting on
 * a listening socket or by trying the paired devices in turn. attach hands the streams to a reader
 * thread, whose readLoop splits the byte stream into control, file-header and file-data packets.
 * Control packets move SyncThread between states; file packets are written to disk and answered
 * with an ACK. send is shared by that reader and by SyncThread, and a watchdog thread cancels any
 * state that outlives its timeout. stop closes everything and ends both background loops.
 */
package gmin.app.reservations.ds.free.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.SettingsStore;

import gmin.app.reservations.ds.free.R;

import transfer.FilePacketizer;
import transfer.SyncProgressDialog;

/**
 * The connection side of a Bluetooth sync. It listens (start) or connects to a paired device
 * (connect), then reads the peer's packets and drives SyncThread with them: 9-byte control packets
 * [command][long], the file packets of FilePacketizer, and stores the files it receives (first the
 * backup, then the photos), acking each packet.
 */
public class BluetoothSyncManager {
    /**
     * Both peers must use the same UUID: the listener publishes it, and connect looks it up on
     * each paired device.
     */
    static final UUID SERVICE_UUID = UUID.fromString("5b3c9a2e-7d41-4f0b-9c1e-3a6d2f8e4b17");
    static final String SERVICE_NAME = "ds-sync";

    /**
     * Command bytes shared with the peer. Each is the first byte of a 9-byte packet whose other 8
     * bytes carry a big-endian long.
     */
    static final byte CMD_CANCEL = 1, CMD_MIRROR = 2, CMD_BACKUP = 3, CMD_ACK = 4, CMD_FAIL = 8,
            CMD_RESTORED = 9, CMD_PHOTOS = 10, CMD_END = 11;

    BluetoothAdapter adapter;
    final Activity activity;
    final DatabaseHelper db;
    final SettingsStore settings;
    SyncThread syncThread;
    SyncProgressDialog progress;

    private BluetoothServerSocket serverSocket;
    private BluetoothSocket socket;
    /**
     * Set by the accept or connect thread and read by the reader thread and by send, hence
     * volatile; stop clears them.
     */
    private volatile InputStream in;
    private volatile OutputStream out;
    /**
     * Set once by stop; the watchdog and readLoop both end on it.
     */
    private volatile boolean closed = false;

    /** What the next received file is: CMD_BACKUP or CMD_PHOTOS, 0 when none is expected. */
    private byte incoming = 0;
    /**
     * The file being received: its stream, its absolute path, the size from its header and the
     * bytes written so far. Used by the reader thread and by stop.
     */
    private FileOutputStream rcvOut;
    private String rcvPath;
    private long rcvSize, rcvGot;

    public BluetoothSyncManager(Activity activity, DatabaseHelper db, SettingsStore settings) {
        this.activity = activity;
        this.db = db;
        this.settings = settings;
        BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // adapter stays null on a device without Bluetooth; getSocket then returns null.
        adapter = bm == null ? null : bm.getAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            // the standard request to switch Bluetooth on; the next connect click finds it on
            try {
                activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (RuntimeException e) {
            }
        }
    }

    /**
     * The connected socket, else the listening one, opened on the first call that finds Bluetooth
     * on; null when Bluetooth could not be opened.
     */
    public Closeable getSocket() {
        // The listening socket is opened lazily, and only while Bluetooth is on. A failure leaves
        // it null, so a later call tries again.
        if (socket == null && serverSocket == null && adapter != null && adapter.isEnabled()) {
            try {
                serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
            } catch (IOException | SecurityException e) {
                serverSocket = null;
            }
        }
        return socket != null ? socket : serverSocket;
    }

    /** Makes this device discoverable and waits for the peer to connect. */
    public void start(Activity act) {
        ensureSyncThread();
        try {
            // Discoverability is a request the user may refuse; if it fails to start, the failure
            // is ignored and listening goes on.
            act.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE));
        } catch (Exception e) {
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // accept blocks this thread until a peer connects. It waits on the socket that
                    // getSocket opened, so getSocket must have succeeded before start.
                    BluetoothSocket s = serverSocket.accept();
                    socket = s;
                    attach(s.getInputStream(), s.getOutputStream());
                } catch (IOException | RuntimeException e) {
                }
            }
        }).start();
    }

    public boolean isConnected() {
        // True from attach until stop clears the output stream.
        return out != null;
    }

    /** Connects to the first paired device that answers on the sync service. */
    public void connect() {
        ensureSyncThread();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any running scan is stopped before connecting. Each bonded device is then
                    // tried in order, and the first that accepts the service is kept. If none
                    // answers, the thread ends with no connection and isConnected stays false.
                    adapter.cancelDiscovery();
                    for (BluetoothDevice d : adapter.getBondedDevices()) {
                        try {
                            BluetoothSocket s = d.createRfcommSocketToServiceRecord(SERVICE_UUID);
                            s.connect();
                            socket = s;
                            attach(s.getInputStream(), s.getOutputStream());
                            return;
                        } catch (IOException e) {
                        }
                    }
                } catch (RuntimeException e) {
                }
            }
        }).start();
    }

    /** Must first run on the main thread: SyncThread takes that thread's Handler. */
    void ensureSyncThread() {
        // Runs once per manager; later calls from start, connect and attach find the thread
        // already there.
        if (syncThread != null) {
            return;
        }
        syncThread = new SyncThread(activity, db, settings);
        progress = new SyncProgressDialog(activity, new Runnable() {
            @Override
            public void run() {
                syncThread.cancelSync();
            }
        });
        // The connection and the progress view are handed over before start, so the thread never
        // runs without them.
        syncThread.setConnection(this);
        syncThread.setProgressView(progress);
        syncThread.start();
        Thread watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checks once a second, with the timeout in milliseconds from stateStartMillis.
                // With a 30000 timeout, a state begun at t is cancelled between t+30 s and about
                // t+31 s.
                while (!closed) {
                    // SyncThread sets a timeout per state; a state that runs over it is cancelled.
                    if (syncThread.currentState() != 0 && syncThread.timeout > 0 && syncThread.stateStartMillis > 0
                            && System.currentTimeMillis() - syncThread.stateStartMillis > syncThread.timeout) {
                        syncThread.cancelSync();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        // As a daemon, the watchdog does not keep the process alive.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** Joins the streams of an open connection and starts reading the peer's packets. */
    void attach(InputStream input, OutputStream output) {
        ensureSyncThread();
        in = input;
        // The streams are set before the reader starts, because readLoop wraps in once, at its
        // start.
        out = output;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }).start();
    }

    public void send(byte[] packet) {
        // out is read once into a local, so a stop that clears it mid-call cannot break the write.
        // With no connection, the packet is dropped.
        OutputStream o = out;
        if (o == null) {
            return;
        }
        try {
            // Writes are serialized, so a packet from SyncThread and an ACK from the reader thread
            // never interleave their bytes; write errors are ignored.
            synchronized (this) {
                o.write(packet);
                o.flush();
            }
        } catch (IOException e) {
        }
    }

    public void sendAck() {
        // An ACK is a 9-byte control packet with a zero argument.
        byte[] packet = new byte[9];
        packet[0] = CMD_ACK;
        send(packet);
    }

    private void readLoop() {
        DataInputStream din = new DataInputStream(in);
        try {
            while (!closed) {
                // End of stream ends the loop. An IOException, as when stop closes the stream,
                // ends it too.
                int cmd = din.read();
                if (cmd < 0) {
                    break;
                }
                // File header: an 8-byte size, a 4-byte name length, then the name in UTF-8.
                if (cmd == FilePacketizer.CMD_FILE_HEADER) {
                    long size = din.readLong();
                    byte[] name = new byte[din.readInt()];
                    din.readFully(name);
                    onFileHeader(new String(name, StandardCharsets.UTF_8), size);
                } else if (cmd == FilePacketizer.CMD_FILE_DATA) {
                    // File data: a 4-byte length, then that many bytes.
                    byte[] data = new byte[din.readInt()];
                    din.readFully(data);
                    onFileData(data);
                } else {
                    // Any other first byte is read as a control packet with an 8-byte argument. A
                    // command that onControl does not know is consumed and ignored.
                    byte[] arg = new byte[8];
                    din.readFully(arg);
                    onControl((byte) cmd, ByteBuffer.wrap(arg).getLong());
                }
            }
        } catch (IOException e) {
        }
    }

    private void onControl(byte cmd, long arg) {
        switch (cmd) {
            case CMD_CANCEL:
                // A cancel deletes any half-received file and stops expecting files, then cancels
                // the sync.
                closeReceivedFile(true);
                incoming = 0;
                syncThread.cancelSync();
                progress.dismiss();
                break;
            case CMD_MIRROR:
                syncThread.setRequest(CMD_MIRROR);
                syncThread.setState((byte) 2);
                break;
            case CMD_BACKUP:
                // From here, the next file header is stored as the backup.
                incoming = CMD_BACKUP;
                syncThread.setState((byte) 3);
                break;
            case CMD_ACK:
                syncThread.markAckReceived();
                break;
            case CMD_FAIL:
                syncThread.fail();
                break;
            case CMD_RESTORED:
                syncThread.setState((byte) 5);
                break;
            case CMD_PHOTOS:
                // The files that follow are photos; the packet's argument goes to startProgress.
                incoming = CMD_PHOTOS;
                syncThread.startProgress((int) arg);
                break;
            case CMD_END:
                // Only CMD_END returns SyncThread to state 0, the one state the watchdog never
                // times out.
                incoming = 0;
                syncThread.setState((byte) 0);
                progress.dismiss();
                break;
        }
    }

    private void onFileHeader(String name, long size) {
        File dir;
        // How a header is stored depends on the last CMD_BACKUP or CMD_PHOTOS. With neither
        // pending, the file is refused with CMD_FAIL and gets no ACK.
        if (incoming == CMD_BACKUP) {
            dir = new File(activity.getCacheDir(), "sync");
        } else if (incoming == CMD_PHOTOS) {
            dir = new File(syncThread.storagePath, activity.getString(R.string.photo_dir));
        } else {
            send(control(CMD_FAIL));
            return;
        }
        // Any earlier file still open is incomplete and is deleted before the new one starts.
        closeReceivedFile(true);
        try {
            dir.mkdirs();
            // Only the last part of the sent name is used, so a/b/photo1.jpg is written as
            // photo1.jpg inside dir; an existing file is overwritten.
            File f = new File(dir, new File(name).getName());
            rcvOut = new FileOutputStream(f, false);
            rcvPath = f.getAbsolutePath();
            rcvSize = size;
            rcvGot = 0;
        } catch (IOException e) {
            send(control(CMD_FAIL));
            return;
        }
        // An empty file is complete at once, and its ACK still follows.
        if (size <= 0) {
            fileReceived();
        }
        sendAck();
    }

    private void onFileData(byte[] data) {
        // Data with no open file, including data after a file has completed, is answered with
        // CMD_FAIL and gets no ACK.
        if (rcvOut == null) {
            send(control(CMD_FAIL));
            return;
        }
        try {
            rcvOut.write(data);
        } catch (IOException e) {
            closeReceivedFile(true);
            send(control(CMD_FAIL));
            return;
        }
        rcvGot += data.length;
        // Percent of the current file: 3000 of 12000 bytes gives 25. rcvSize is above zero here,
        // because a zero-size file is closed at its header.
        progress.setProgress((int) (rcvGot * 100L / rcvSize));
        if (rcvGot >= rcvSize) {
            fileReceived();
        }
        // Each data packet is acknowledged only after it has been written.
        sendAck();
    }

    /** A complete backup goes to SyncThread for the restore (state 4); a photo is counted. */
    private void fileReceived() {
        // The stream is closed but the file is kept, and rcvPath still names it.
        closeReceivedFile(false);
        if (incoming == CMD_BACKUP) {
            incoming = 0;
            syncThread.setDbPath(rcvPath);
            syncThread.setState((byte) 4);
        } else if (syncThread.getTotal() > 0) {
            syncThread.incProgress();
            progress.setProgress(syncThread.getProgress() * 100 / syncThread.getTotal());
        }
    }

    private void closeReceivedFile(boolean delete) {
        if (rcvOut == null) {
            return;
        }
        try {
            rcvOut.close();
        } catch (IOException e) {
        }
        rcvOut = null;
        // Interrupted files are deleted; a completed file is closed with delete false and kept.
        if (delete && rcvPath != null) {
            new File(rcvPath).delete();
        }
    }

    private static byte[] control(byte cmd) {
        byte[] packet = new byte[9];
        packet[0] = cmd;
        return packet;
    }

    /** Ends the session: a running sync is cancelled (the peer is told), then all is closed. */
    public void stop(Activity act, boolean finish) {
        if (syncThread != null) {
            // The sync is cancelled while the streams are still open, since they are closed only
            // afterwards.
            syncThread.cancelSync();
            syncThread.destroy();
        }
        // closed is set before the streams are closed, so readLoop and the watchdog end instead of
        // looping on.
        closed = true;
        closeReceivedFile(true);
        closeQuietly(in);
        closeQuietly(out);
        closeQuietly(socket);
        closeQuietly(serverSocket);
        in = null;
        // With out null, isConnected turns false and send drops packets.
        out = null;
        if (progress != null) {
            progress.dismiss();
        }
        if (finish) {
            act.finish();
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
        }
    }
}
