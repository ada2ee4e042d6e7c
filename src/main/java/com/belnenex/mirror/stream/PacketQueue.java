/*
 * Bounded producer/consumer queue of packets. put blocks while the queue holds capacity packets,
 * and pollWithTimeout waits up to a timeout for one. Both run under one lock and signal each other
 * through notFull and notEmpty, while queuedBytes keeps the total length of queued packets. For
 * example, with capacity 2 a third put waits until a poll removes a packet and signals notFull.
 */
package com.belnenex.mirror.stream;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PacketQueue extends ConcurrentLinkedQueue<MediaPacket> {

    private int capacity = 2;
    /**
     * Sum of getLength over the queued packets, changed only while the lock is held.
     */
    private int queuedBytes = 0;

    /**
     * Lock held by put, poll, clear and size
     */
    final ReentrantLock lock = new ReentrantLock();

    /**
     * Condition for waiting puts
     */
    final Condition notFull = lock.newCondition();

    /**
     * Condition for waiting polls
     */
    final Condition notEmpty = lock.newCondition();

    public PacketQueue(int capacity) {
        this.capacity = capacity;
    }

    public MediaPacket pollWithTimeout(long timeout) throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (true) {
                MediaPacket packet = peek();
                if (packet != null) {
                    queuedBytes -= packet.getLength();
                    remove();
                    notFull.signal();
                    return packet;
                }
                // A false return means the whole timeout passed with the queue empty; a wakeup
                // that still finds nothing waits the full timeout again.
                if (!notEmpty.await(timeout, TimeUnit.MILLISECONDS))
                    return null;
            }
        } finally {
            lock.unlock();
        }
    }

    public void put(MediaPacket packet) throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (super.size() == capacity) {
                notFull.await();
            }
            queuedBytes += packet.getLength();
            offer(packet);
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            int k = super.size();
            super.clear();
            queuedBytes = 0;
            // Wakes at most one waiting producer per removed packet.
            for (; k > 0 && lock.hasWaiters(notFull); k--)
                notFull.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        lock.lock();
        try {
            return super.size();
        } finally {
            lock.unlock();
        }
    }
}
