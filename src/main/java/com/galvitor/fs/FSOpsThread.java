/*
 * Runs FsPeck workloads on each volume path in rounds until a deadline. Each FsPeck is configured
 * and initialized once; every round gives each one a fresh seed from a Random built from seed_,
 * then calls RunTest followed by Verify, and sleeps one minute before the next round.
 */
package com.galvitor.fs;

import java.util.ArrayList;
import java.util.Random;

class FSOpsThread extends Thread {
    private long seed_;
    private long maxOps_;
    private long maxFileSize_;
    private ArrayList<String> volPaths_;
    private ArrayList<String> volNames_;
    private long endTime_;

    FSOpsThread(long            seed,
                long            maxOps,
                long            maxFileSize,
                ArrayList<String>   volPaths,
                ArrayList<String>   volNames,
                long            durationInSecs) {
        seed_ = seed;
        maxOps_ = maxOps;
        maxFileSize_ = maxFileSize;
        volPaths_ = volPaths;
        volNames_ = volNames;
        // The deadline is fixed when the thread object is built, so time spent before start counts
        // against the duration.
        endTime_ = System.currentTimeMillis() + durationInSecs * 1000;
    }

    public void run() {
        System.out.println("Starting FSOpsThread");
        Random rand = new Random(seed_);
        FsPeck TestFs[] = new FsPeck[volPaths_.size()];
        System.out.println("Initializing FsPeck parameters");
        for (int i=0; i < volPaths_.size(); i++) {
            TestFs[i] = new FsPeck();
            TestFs[i].SetMaxOps(maxOps_);
            TestFs[i].SetMaxFileSize(maxFileSize_);
            TestFs[i].SetTopDir(volPaths_.get(i));
            TestFs[i].TestInit();
        }
        long currTime = System.currentTimeMillis();
        // The deadline is checked only between rounds, so a round and the one-minute sleep can run
        // past endTime_.
        while (currTime < endTime_) {
            for (int i=0; i < volPaths_.size(); i++) {
                long randL = rand.nextLong();
                // Negation turns negative seeds positive; Long.MIN_VALUE has no positive
                // counterpart and stays as it is.
                if (randL < 0) randL = -randL;
                System.out.println("Running FsPeck with seed: " + randL + " on path: " + volPaths_.get(i));
                TestFs[i].SetSeed(randL);
                TestFs[i].RunTest();
                TestFs[i].Verify();
            }
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                System.out.println("Exception received: " + e);
            }
            currTime = System.currentTimeMillis();
        }
    }  
}
