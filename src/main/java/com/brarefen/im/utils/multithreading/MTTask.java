/*
 * Runnable whose final run calls execute, so subclasses implement only execute.
 */
package com.brarefen.im.utils.multithreading;

public abstract class MTTask implements Runnable {

    @Override
    public final void run() {
        execute();
    }

    public abstract void execute();

}
