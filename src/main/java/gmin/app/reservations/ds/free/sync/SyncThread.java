/*
 * Drives one side of a database sync over a BluetoothSyncManager connection as a small state
 * machine, while an inner Sender thread streams files in acknowledged packets. run calls runStep
 * every 50 ms, and runStep acts on the shared volatile state and request fields, moving forward
 * with setState. When request is 2, the steps back up the database, send the backup file, wait,
 * then send each photo and an end command. Otherwise state 4 restores a received backup from
 * dbPath and state 5 waits. Ack and failure flags are set from outside through markAckReceived and
 * fail, and cancelSync can reset everything to state 0 from another thread.
 */
package gmin.app.reservations.ds.free.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.ds.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import util.StorageHelper;

import app.reservations.core.BackupFile;
import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;

import util.ByteUtils;
import transfer.FilePacketizer;
import transfer.SyncProgressDialog;

public class SyncThread extends Thread{
    /**
     * Timeouts in milliseconds that setState picks per state: -1 means no limit, 1000*60*3 is
     * 180000 ms for states 2 and 3, and 1000*60*5 is 300000 ms for states 4 and 5. Each Retry name
     * holds the same value as its partner.
     */
    final public long noTimeout=-1,noTimeoutRetry=noTimeout;
    final public long shortTimeout=1000*60*3,shortTimeoutRetry=shortTimeout;
    final public long longTimeout=1000*60*5,longTimeoutRetry=longTimeout;
    /**
     * Wall-clock time of the last setState call that was not blocked by cancelled, or -1 after
     * cancelSync.
     */
    long stateStartMillis=-1;
    static long startMillis=System.currentTimeMillis();
    long timeout=-1;
    Handler handler;
    SettingsStore settings;
    Activity activity;
    DatabaseHelper dbHelper;
    BluetoothSyncManager connection;

    /**
     * Steps use connection and progressView without null checks, so setConnection and
     * setProgressView must be called before state leaves 0. Clearing cancelled first means the
     * flag only reaches loops inside the step that is running when cancelSync sets it.
     */
    private void runStep(){
        cancelled=false;
        if(state==2){
                progressView.showMode(2,true);
                if(request==2){
                    // Each command is a 9-byte packet filled by putCommand and putLong; the long
                    // is 0 when the command carries no count.
                    byte[]packet=new byte[9];
                    ByteUtils.putCommand(BluetoothSyncManager.CMD_BACKUP,packet);
                    ByteUtils.putLong(0,packet);
                    connection.send(packet);
                    //backup to temp folder and send file
                    String backupFilePath=BackupFile.createBackup(storagePath,activity,dbHelper);
                    sender.setPath(backupFilePath);
                    connection.sendAck();
                    setState((byte)3);
                }
        }else if(state==3) {
            progressView.showMode(3,false);
            if(request==2){
                sender.requestSend();
                // Spins until the Sender clears pending after the last packet, a skipped file, a
                // failure or a cancel, so this step holds the thread for the whole transfer.
                while(sender.isIdle()==false){}
                setState((byte)4);
            }

        }else if(state==4){
            if(this.progressView.getMode()!=2){
                progressView.showMode(2,true);
            }
            if(request==2){
                // The sending side stays in state 4 showing this message; runStep never advances
                // it from here, so another caller must set the next state.
                progressView.setMessage(activity.getString(R.string.text_databaseUpdateWaitResult));
            }else {
                // Re-entering state 4 refreshes stateStartMillis before the long restore, or
                // forces state 0 if cancelled is already set.
                setState((byte)4);
                progressView.setMessage(activity.getString(R.string.text_databaseUpdate));
                boolean result=BackupFile.restoreBackup(true, BackupFile.MODE_DECRYPT,dbPath,activity,dbHelper);
                try {
                    // The received file at dbPath is removed whether or not the restore succeeded,
                    // and delete errors are ignored.
                    new File(dbPath).delete();
                }catch (Exception ex){}
                connection.sendAck();
                // A failed restore ends at state 0 without sending CMD_RESTORED, while success
                // announces it and moves on to state 5.
                if(result==false) {
                    progressView.setMessage(activity.getString(R.string.text_UpdateFailedEx));
                    setState((byte)0);
                }else {
                    byte[]packet=new byte[9];
                    ByteUtils.putCommand(BluetoothSyncManager.CMD_RESTORED,packet);
                    ByteUtils.putLong(0,packet);
                    connection.send(packet);
                    setState((byte)5);
                }
            }
        }else if(state==5){
            if(this.progressView.getMode()!=3){
                progressView.showMode(3,false);
            }

            if(request==2){
                this.progressView.setMessage(activity.getString(R.string.text_sendingPhotos));
                // Photos are listed from the photo_dir folder under storagePath, and CMD_PHOTOS
                // carries their count so the peer knows how many files follow.
                String reservations_dir=this.storagePath+"/"+activity.getResources().getString(R.string.photo_dir);
                this.photoPaths=new FilePacketizer().listFiles(reservations_dir);
                //send photos
                byte []packet=new byte[9];
                if(this.photoPaths.size()>0){
                    ByteUtils.putCommand(BluetoothSyncManager.CMD_PHOTOS,packet);
                    ByteUtils.putLong(this.photoPaths.size(),packet);
                    connection.send(packet);
                    for(String path:this.photoPaths){
                        // A cancel stops before the next photo; the photo already being sent is
                        // ended by sender.cancel in cancelSync.
                        if(this.cancelled){break;}
                        sender.setPath(path);
                        sender.requestSend();
                        while(sender.isIdle()==false){}
                    }
                }

                // A cancelled run returns without CMD_END, leaving state at 0 as cancelSync set
                // it.
                if(this.cancelled){
                    return;
                }
                // Command 11 closes the transfer unless it was cancelled, even with zero photos,
                // reusing the same packet buffer.
                ByteUtils.putCommand(BluetoothSyncManager.CMD_END,packet);
                ByteUtils.putLong(0,packet);
                connection.send(packet);
                if(this.progressView!=null){
                    this.progressView.dismiss();
                }
                setState((byte)0);
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent=new Intent();
                        activity.setResult(Activity.RESULT_OK,intent);
                        activity.finish();
                    }
                },1000);
            }else{
                this.progressView.setMessage(activity.getString(R.string.text_updatingPhotos));
                // The receiving side spins here until state leaves 5 or a cancel is flagged.
                while(this.state==5 && this.cancelled==false){

                }
            }

        }
    }

    /**
     * Sends one file at a time: setPath chooses the file, requestSend starts it, and isIdle turns
     * true once the file is done, skipped, failed or cancelled. Packets are paced by the outer ack
     * and failure flags.
     */
    class Sender extends Thread{
        FilePacketizer packager=null;
        volatile boolean stopRequested=false;
        volatile String pendingPath=null;
        volatile boolean pending=false;
        public Sender(){
            this.packager=new FilePacketizer();
            pending=false;
        }
        public void cancel(){
            this.pendingPath=null;
            this.pending=false;
        }
        public boolean isIdle(){
            return this.pending==false;
        }
        public void setPath(String path){
            this.pendingPath=path;
            // Clearing failed here stops a failure left over from the previous file from ending
            // the next header wait at once.
            clearFailed();
        }
        public void requestSend(){
            this.pending=true;
        }
        @Override
        public void run() {
            while(this.stopRequested==false){
                // Polls without sleeping until both a path and a send request are present.
                if(this.pending==false || this.pendingPath==null){
                    continue;
                }
                byte []packet;
                if(!this.packager.openFile(this.pendingPath)){
                    // an unreadable file is skipped
                    this.pendingPath=null;
                    this.pending=false;
                    continue;
                }
                packet=this.packager.getHeaderPacket();
                // The ack flag is cleared before each send so an ack left from an earlier packet
                // is not taken as the reply to this one.
                clearAck();
                connection.send(packet);
                // busy-wait until acknowledged, failed or cancelled
                while(!isFailed() && !isAckReceived() && this.pending){}

                // On failure the header was refused, so no data packets are sent and the file is
                // dropped.
                if(isFailed()){
                    clearFailed();
                }else{
                    int index=0;
                    while(true){
                        packet=this.packager.nextPacket();
                        if(packet!=null){
                            clearAck();//reset it then set it from incoming messages!
                            connection.send(packet);

                            while(!isAckReceived() && this.pending){}
                            // Percent is computed in long arithmetic: 512 of 2048 bytes sent gives
                            // 512*100/2048 = 25.
                            int percent=(int)(packager.getSentBytes()*100L/packager.getTotalBytes());
                            progressView.setProgress(percent);
                        }


                        // Stops on cancel, which clears pending and pendingPath, or once
                        // nextPacket returns null after the last packet.
                        if(this.pending==false || this.pendingPath==null
                                || packet==null){
                            break;
                        }

                        if(index++>=Integer.MAX_VALUE){break;}
                    }
                }
                // Clearing both fields marks the Sender idle, which releases the runStep loops
                // waiting on isIdle.
                this.pendingPath=null;
                this.pending=false;
            }
        }
    }

    ArrayList<String> photoPaths;
    SyncProgressDialog progressView;
    Sender sender;
    /**
     * runStep does nothing in states 0 and 1. The field is volatile because cancelSync and
     * setState may write it from other threads while runStep reads it.
     */
    volatile byte state=0;
    String dbPath;
    byte request=-1;
    String storagePath;
    int total,progress;
    volatile boolean stopped=false,ackReceived,failed;
    volatile boolean cancelled=false;
    String deviceModel=android.os.Build.MODEL+"  ";


    public SyncThread(Activity activity, DatabaseHelper dbHelper,SettingsStore settings){
        this.activity=activity;
        this.dbHelper=dbHelper;
        this.settings=settings;
        this.handler=new Handler();

        // An empty configured backup path falls back to the app's own external files folder when
        // storage access is missing, and otherwise to the external storage root.
        String path = SettingsStore.readAllConfig(this.activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if(path.trim().equals("")){
            StorageHelper util=new StorageHelper();
            if(!util.hasStorageAccess(this.activity)) {
                this.storagePath = ""
                        + ContextCompat.getExternalFilesDirs(this.activity, null)[0];
            }else{
                this.storagePath = "" + Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }else{
            this.storagePath=path;
        }

        // The Sender starts here and idles in its loop until requestSend; it keeps running until
        // run ends and sets stopRequested.
        sender=new Sender();
        sender.start();

    }


    public void clearAck(){
        ackReceived=false;
    }

    public synchronized void clearFailed(){
        failed=false;
    }

    public synchronized byte currentState() {
        return state;
    }

    public int getTotal() {
        return total;
    }

    public void destroy() {
        stopped = true;
    }

    public int getProgress() {
        return progress;
    }

    public synchronized boolean isFailed() {
        return failed;
    }

    public boolean isAckReceived() {
        return ackReceived;
    }

    public void incProgress(){
        this.progress++;
    }

    /**
     * Returns early at state 0, so no CMD_CANCEL is sent for an idle sync. Otherwise it stops the
     * Sender, tells the peer with CMD_CANCEL and raises cancelled, which makes setState calls from
     * the running step force state 0.
     */
    public synchronized void cancelSync(){
        request=-1;
        this.stateStartMillis=-1;
        if(state==0){
            return;
        }
        state=0;
        if(sender!=null){
            if(sender.isIdle()==false){
                sender.cancel();
            }
        }
        byte []packet=new byte[9];
        ByteUtils.putCommand(BluetoothSyncManager.CMD_CANCEL,packet);
        ByteUtils.putLong(0,packet);
        connection.send(packet);
        if(this.progressView!=null){
            this.progressView.dismiss();
        }
        this.cancelled=true;
    }

    public synchronized void setConnection(BluetoothSyncManager connection){
        this.connection=connection;
    }

    public synchronized  void setProgressView(SyncProgressDialog progressView){
        this.progressView=progressView;
    }
    public void startProgress(int total){
        this.total=total;
        this.progress=0;
    }
    public synchronized void setRequest(byte request) {
        this.request = request;
    }

    public void setDbPath(String dbPath) {
        this.dbPath = dbPath;
    }

    public synchronized void fail(){
        failed=true;
    }

    /**
     * While cancelled is set, the stored state is forced to 0 and the start time is kept. The
     * timeout is chosen from the argument, which shadows the field, so it follows the requested
     * state even when 0 is stored. Values above 5 leave the timeout unchanged.
     */
    public synchronized void setState(byte state) {
        if(this.cancelled==true){
            this.state=0;
        }else{
            this.state=state;
            this.stateStartMillis=new Date().getTime();
        }
        if(state==0 || state==1){
            timeout=noTimeout;
        }else if(state==2 || state==3){
            timeout=shortTimeout;
        }else if(state==4 || state==5){
            timeout=longTimeout;
        }else{//safety fallback
            return;
        }
    }


    public void markAckReceived(){
        ackReceived=true;
    }

    @Override
    public void run() {
        while(stopped==false){
            runStep();
            try {
                Thread.sleep(50);
            }catch (InterruptedException ex){
            }
        }
        // After destroy, the Sender's loop is told to stop and the Sender is interrupted.
        sender.stopRequested=true;
        try{
            sender.interrupt();
        }catch (Exception ex){}

    }
}
