// Replacement for the USB serial driver library (no registry serves it), written from this project's callers:
// reads the port on its own thread and hands each chunk to the listener until stopped.
package com.hoho.android.usbserial.util;

import android.os.Process;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    public enum State { STOPPED, RUNNING, STOPPING }

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private int readBufferSize = 64;
    private int threadPriority = Process.THREAD_PRIORITY_URGENT_AUDIO;
    private volatile State state = State.STOPPED;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public int getReadBufferSize() {
        return readBufferSize;
    }

    public void setReadBufferSize(int readBufferSize) {
        this.readBufferSize = readBufferSize;
    }

    public int getThreadPriority() {
        return threadPriority;
    }

    public void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    public State getState() {
        return state;
    }

    public void start() {
        if (state != State.STOPPED) {
            throw new IllegalStateException("Already started");
        }
        state = State.RUNNING;
        new Thread(this, SerialInputOutputManager.class.getSimpleName()).start();
    }

    public void stop() {
        if (state == State.RUNNING) {
            state = State.STOPPING;
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(threadPriority);
        try {
            while (state == State.RUNNING) {
                byte[] buffer = new byte[readBufferSize];
                int length = port.read(buffer);
                if (length > 0) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            if (state == State.RUNNING) {
                listener.onRunError(e);
            }
        } finally {
            state = State.STOPPED;
        }
    }
}
