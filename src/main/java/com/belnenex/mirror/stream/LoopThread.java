/*
 * Runs the abstract step repeatedly on its own thread until stopped or interrupted. startLoop
 * blocks the caller until the loop has begun, and stopLoop waits up to two seconds for it to end.
 */
package com.belnenex.mirror.stream;

public abstract class LoopThread extends Thread {

    /**
     * Set true by run before the first step and false once run finishes; startLoop polls it.
     */
    public volatile boolean running = false;

    protected abstract void step();

    public void pause(int milliseconds) {
        try {
            sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void startLoop() {
        start();
        // Polls every 25 ms, so it returns only after run has set running.
        while (!running) {
            pause(25);
        }
    }

    public void stopLoop() {
        if (running) {
            running = false;
            interrupt();
            try {
                join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRunning() {
        return running && !isInterrupted();
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        running = true;
        try {
            // interrupted() clears the interrupt flag as it checks it.
            while (!interrupted() && running) {
                step();
            }
        } catch (Exception e) {
        }
        long workTime = System.currentTimeMillis() - startTime;
        if (workTime <= 100) {
            // 运行时间过短时额外等待 100 毫秒
            pause(100);
        }
        running = false;
    }
}
