package de.syralio.assist.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Writes the buffered file with logs
 */
public class BufferedFileLogger {

    private DoubleBuffer buffer = new DoubleBuffer();
    /**
     * Default line count that triggers a flush once a size limit is enabled.
     */
    private int maxBufferSize = 10000;
    private FileLogWriter.Builder writerBuilder;
    private FileLogWriter fileWriter;
    private String fileSizeLabel = "Current File Size: ";
    ToastNotifier toaster = null;
    private boolean sizeLimitEnabled = false;
    private Context context;
    private boolean idle;

    private boolean showFileSize;

    private synchronized boolean isFlushing(){
        return this.flushing;
    }

    ArrayList<String> pendingLines = new ArrayList<>();
    /**
     * Flushes run off the calling thread, one after another, since each swaps and clears the
     * shared buffers.
     */
    private ScheduledThreadPoolExecutor flushExecutor = new ScheduledThreadPoolExecutor(1);

    /**
     * Whether logging triggers a flush once the buffer exceeds the maximum size
     */
    private boolean flushing = false;
    private synchronized void setFlushing(boolean flushing){
        this.flushing = flushing;
    }

    public BufferedFileLogger(Context context) {
        this.context = context;
        initFile();
        this.idle = true;
        this.showFileSize = true;
    }

    /**
     * Sets the default file name and directory and resets the size limit state
     */
    private void initFile(){
        // A timestamp in the name gives a new file per logger instance.
        setFileName(timestamp() + "_data.log");
        setDirectory("Syralio/logs");
        setFlushing(false);
        sizeLimitEnabled = false;
    }

    public static String timestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        return sdf.format(new Date());
    }

    public BufferedFileLogger setFileName(String fileName) {
        ensureBuilder();
        this.writerBuilder.setFileName(fileName);
        return this;
    }

    /**
     * A size of zero or less turns the automatic flush off.
     */
    public BufferedFileLogger setMaxBufferSize(int bufferSize) {
        maxBufferSize = bufferSize;
        sizeLimitEnabled = bufferSize > 0;
        setFlushing(sizeLimitEnabled);
        return this;
    }

    public BufferedFileLogger setDirectory(String dir) {
        ensureBuilder();
        this.writerBuilder.setPathName(dir);
        return this;
    }

    public void log(String line) {
        this.buffer.add(line);
        // Flushing is set back to false before the flush, so only one automatic flush is queued
        // until the task resets it.
        if (isFlushing()) {
            if(this.buffer.size() > maxBufferSize){
                this.setFlushing(false);
                this.flush();
            }
        }
    }

    public void flush() {
        // Marked busy at once, so isIdle turns false before the task runs.
        this.idle = false;
        flushExecutor.schedule(new FlushTask(), 0, TimeUnit.SECONDS);
    }

    public int getBufferedCount() {
        return this.buffer.size();
    }

    public float getFileSize() {
        return (this.fileWriter != null) ? (fileWriter.getFileSize()) : (0);
    }

    private class FlushTask implements Runnable {
        @Override
        public void run() {
            if (buffer != null) {
                // Switch the buffers
                ArrayList<String> toFlush = buffer.swapAndTake();
                if (toFlush != null) {
                    // Make sure the file writer is up and running, in case
                    // of permissions not being enabled.
                    if (fileWriter == null) {
                        // Created lazily on the first flush; only built when the storage
                        // permission is already granted.
                        ensureWriter();
                    }
                    // Null Detection : Check if its null again
                    if (fileWriter != null) {
                        fileWriter.writeFileFromList(toFlush);
                        notifyFileSize();
                    }
                }
                // Empties the written buffer so it is ready for the next swap.
                buffer.clearInactive();
                // Turns automatic flushing back on only if a size limit was set.
                setFlushing(sizeLimitEnabled);
            }
            idle = true;
        }
    }

    public boolean isIdle(){
        return this.idle;
    }

    private void ensureBuilder(){
        if(this.writerBuilder == null){
            this.writerBuilder = new FileLogWriter.Builder(this.context);
        }
    }

    /**
     * Attempts to initialize the file writer and check for permissions if necesary.
     * Does not request for permissions if they're not granted.
     */
    private void ensureWriter(){
        boolean permissionGood = false;

        // Below Android M the permission is granted at install.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (context != null && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                permissionGood = true;
            }
        } else {
            permissionGood = true;
        }

        if(permissionGood){
            if(this.writerBuilder == null){
                initFile();
            }
            // Builds a writer for the current file name and directory.
            this.fileWriter = this.writerBuilder.build();
        }
    }

    private void notifyFileSize() {
        if (showFileSize && this.fileWriter != null && this.toaster != null) {
            this.toaster.showToast(this.fileSizeLabel + this.fileWriter.getFileSize());
        }
    }

    private class DoubleBuffer{

        private ArrayList<String>[] buffers = new ArrayList[]{
                new ArrayList<String>(),// [0] is the first buffer and [1] is the second
                new ArrayList<String>()
        };

        private int activeIndex = 0;
        private ArrayList<String> taken;

        public void clearInactive(){
            int inactive = inactiveIndex();
            this.buffers[inactive].clear();
        }

        private synchronized int inactiveIndex(){
            // With two buffers this is simply the other index, 0 or 1.
            return (this.activeIndex + 1) % buffers.length;
        }

        private synchronized void swapBuffers(){
            this.activeIndex++;
            this.activeIndex %= buffers.length;
        }

        private final Object lock = new Object();
        public void add(String logString){
            synchronized (lock) {
                this.buffers[activeIndex].add(logString);
            }
        }

        public int size(){
            synchronized(lock){
                return this.buffers[activeIndex].size();
            }
        }

        /**
         * After swapping, the inactive index is the buffer that was active before, holding the
         * lines to write. The swap holds the lock that add takes.
         */
        public ArrayList<String> swapAndTake() {
            synchronized (lock) {
                swapBuffers();
                taken = this.buffers[inactiveIndex()];
            }
            return taken;
        }
    }
}
