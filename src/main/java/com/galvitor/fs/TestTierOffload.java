/*
 * Command-line driver that sets up cold-storage tiering with maprcli shell commands, then runs
 * file-system load on tiered volumes. main parses the options into a TestTierOffload instance.
 * Test then either removes everything (cleanup mode) or creates the tier rule, tier, trace level
 * and schedule. It next creates numVols tiered volumes bound to that schedule and runs one
 * FSOpsThread over their paths until it finishes. Every maprcli call goes through bash, and the
 * schedule's id is looked up by name each time it is needed.
 */
package com.galvitor.fs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

public class TestTierOffload implements Cloneable {
    /**
     * These defaults apply unless main overrides them: duration in minutes, an 8 MiB maximum file
     * size and 1024 ops. A numVols_ of 0 makes Test exit.
     */
    private long        numVols_ = 0;
    private String      topDir_ = "/";
    private String      ruleExpr_ = "p";
    private long        duration_ = 120;
    private boolean     cleanup_ = false;
    private long        maxFileSize_ = 8*1024*1024;
    private long        seed_ = 2049;
    private long        maxOps_ = 1024;
    private String      testTierRule_;
    private String      testTierName_;
    private String      tierURL_;
    private String      credsFile_;
    private String      testTierSchedule_;
    private String      testTierScheduleId_;
    /**
     * CreateTierVolumes fills both lists with one name and one mount path per volume, in the same
     * order, and they are then handed to FSOpsThread.
     */
    private ArrayList<String>    volNames_;
    private ArrayList<String>    volPaths_;
    private static final String  VOLNAME_PREFIX = "testTierOffloadVol";
    private FileSystem    fs_;
    public static final String MAPRFS_URI = "maprfs:///";

    /**
     * The constructor also builds the FileSystem handle; fs_ stays null if FileSystem.get throws.
     */
    TestTierOffload() {
        testTierRule_ = "testTierRule";
        testTierName_ = "testTier";
        tierURL_ = "10.10.100.180:9000";
        credsFile_ = "/root/tieruser/TierDemo/tiercreds.txt";
        testTierSchedule_ = "FiveMinSchedule";

        PopulateFileSystem();
    }

    public static void Usage() {
        System.out.println("testtieroffload -n <numVols> -t <topDir>\n" +
                           " -r <ruleAceExpr> -d <durationOfRunInMins>\n" +
                           " -s <seed> -o <maxOps> -f <maxFileSize>\n" +
                           " -u <tierURL> -a <credsFileLocation>\n -c <cleanup>\n");
        System.out.println("Please use all '-' arguments first and then options with arguments");
        System.exit(1);
    }

    /**
     * Points the default file system at maprfs and maps that scheme to MapRFileSystem. An
     * IOException is only printed, which leaves fs_ null.
     */
    private void PopulateFileSystem() {
        Configuration conf = new Configuration();
        conf.set("fs.default.name", TestTierOffload.MAPRFS_URI);
        conf.set("dfs.replication", "1");
        conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
        conf.set("io.file.buffer.size", "65536");
        
        try { 
            fs_ = FileSystem.get(URI.create(TestTierOffload.MAPRFS_URI),conf); 
        } catch(IOException e) {
            System.out.println("Fs get failed()");
        }       
    }

    /**
     * Returns the command's exit code, or 1 if starting or waiting for the command throws. Output
     * is printed only after a nonzero exit, stdout first and then stderr.
     */
    private int RunShellCommand(String cmd) {
        System.out.println("Running command: " + cmd);
        try {    
            // Runs through bash -c, so pipes and quotes in cmd are interpreted by the shell; only
            // the rule expression is quoted by its caller.
            Process p = Runtime.getRuntime().exec(new String[] {"/bin/bash", "-c",cmd});
            int exitVal = p.waitFor();         
            if (exitVal != 0) {
                BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

                BufferedReader errInput = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                String line = null;

                while ((line = stdInput.readLine()) != null) {
                    System.out.println(line);
                }

                while ((line = errInput.readLine()) != null) {
                    System.out.println(line);
                }   
            }
            return exitVal;
        } catch(Exception e) {
            System.out.println("Command failed execution: " + e);
            return 1;
        }
    }

    /**
     * bash reports a pipeline's status as that of its last command, awk, so a schedule name that
     * grep does not find still exits 0; readLine then sees no output and returns null. A matching
     * row yields its fourth whitespace-separated column, from the first match only.
     */
    private String GetScheduleId(String scheduleName) {
        String cmd = "maprcli schedule list | grep " + scheduleName + " | awk '{print $4}'";
        
        try {
            Process p = Runtime.getRuntime().exec(new String[] {"/bin/bash", "-c",cmd});
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

            int exitVal = p.waitFor();         
            if (exitVal != 0) {
                return null;
            }
            return stdInput.readLine();
        } catch(Exception e) {
            System.out.println("Command failed execution: " + e);
            return null;
        }
    }

    /**
     * Returns 1 on a missing schedule or on the first failed volume, leaving the earlier volumes
     * in place. Test stops the run on this result.
     */
    private int CreateTierVolumes() {
        // Both lists are reset on every call, so they describe only the volumes of this run.
        volNames_ = new ArrayList<String>();
        volPaths_ = new ArrayList<String>();
        String scheduleId = GetScheduleId(testTierSchedule_);
        String vol;
        String volMntPath;

        if (scheduleId == null) {
            return 1;
        }

        // Create the volumes
        for(int i = 0 ; i < numVols_; i++) {
            vol = VOLNAME_PREFIX + i;
            // With topDir_ set to /vols and i at 0, the mount path is /vols/testTierOffloadVol0.
            volMntPath = topDir_ + "/" + VOLNAME_PREFIX + i;
            volNames_.add(vol);
            volPaths_.add(volMntPath);

            // The same schedule id serves as both the offload schedule and the snapshot schedule.
            String cmd = "/usr/bin/maprcli volume create -name " + vol + " -path " + volMntPath 
                      + " -tieringenable true -tiername " + testTierName_
                      + " -tieringrule " + testTierRule_ 
                      + " -offloadschedule " + scheduleId + " -schedule " + scheduleId
                      + " -tierencryption false";
            
            if(RunShellCommand(cmd) != 0) {
                System.out.println("Volume creation failed for " + vol);
                return 1;
            }
            
            // Each volume is followed by a two-second pause. An interrupt only cuts that pause
            // short and is printed.
            try {
                Thread.sleep(2000);
            } catch(InterruptedException e) {
                System.out.println("Exception received: " + e);
            }
        }
        return 0;
    }

    /**
     * The exit codes of all four commands are ignored, and the method always returns 0. The rule
     * expression is wrapped in single quotes, with each embedded quote rewritten as '\'' — so a'b
     * is passed as 'a'\''b', which bash joins back into a'b.
     */
    private int SetUpTierConfig() {
        // Create a new tier rule
        RunShellCommand("maprcli tier rule create -name " + testTierRule_ + " -expr '"
                        + ruleExpr_.replace("'", "'\\''") + "'");

        // Create a new tier
        RunShellCommand("maprcli tier create -name " + testTierName_ + " -type cold -url "
                        + tierURL_ + " -credential " + credsFile_); 

        // Set Trace level
        RunShellCommand("maprcli trace setlevel -module MASTGateway -level Debug -port 8660");

        // Create a new schedule
        RunShellCommand("maprcli schedule create -schedule '{\"name\":\""+ testTierSchedule_ + 
                        "\",\"rules\":[{\"frequency\":\"fiveminutes\",\"retain\":\"15mi\"}]}'");
        
        return 0;
    }

    /**
     * Removes the rule, tier and schedule without checking their results, and skips the schedule
     * when no id is found. It then force-removes volumes by their generated names, index 0 to
     * numVols_-1. The first failed volume removal returns 1, and later volumes are left in place.
     */
    private int DeleteTierConfigs() {
        // Remove tier rule
        RunShellCommand("maprcli tier rule remove -name " + testTierRule_);

        // Remove tier
        RunShellCommand("maprcli tier remove -name " + testTierName_);

        String scheduleId = GetScheduleId(testTierSchedule_);
        if (scheduleId != null) {
            RunShellCommand("maprcli schedule remove -id " + scheduleId);
        }

        // Delete the volumes
        for (int i = 0 ; i < numVols_ ; i++) {
            String vol = VOLNAME_PREFIX + i;
            String volMntPath = topDir_ + VOLNAME_PREFIX + i;
            String cmd = "/usr/bin/maprcli volume remove -name " + vol + " -force true";
            
            if (RunShellCommand(cmd) != 0) {
                System.out.println("Volume deletion failed for " + vol);
                return 1;
            }
        }
        return 0;
    }
    
    /**
     * Cleanup mode only deletes and returns. Because volumes are named by index, running with -c
     * and the same -n count used at creation removes that run's volumes.
     */
    public void Test() {
        if (numVols_ == 0) {
            System.out.println("numVols is required");
            System.exit(1);
        }

        if (cleanup_) {
            DeleteTierConfigs();
            return;
        }
        SetUpTierConfig();
        if (CreateTierVolumes() != 0) {
            System.out.println("Tier volume setup failed");
            System.exit(1);
        }
        
        try {
            // The run length is passed as duration_ times 60; for example, the default of 120
            // minutes becomes 7200.
            FSOpsThread fsOpsThread = new FSOpsThread(seed_, maxOps_, maxFileSize_,
                                                      volPaths_, volNames_, duration_ * 60);
            fsOpsThread.start();
            fsOpsThread.join();
        } catch(InterruptedException e) {
            System.out.println("Exception received: " + e);
        }
    }
    
    /**
     * Options are told apart only by their second character, so -n and -numVols act the same.
     * Every option letter except c consumes the argument that follows it. An unknown letter, or no
     * arguments at all, calls Usage, which exits with status 1.
     */
    public static void main (String [] Args)
    {
        TestTierOffload TestTier = new TestTierOffload();
        int  i = 0;
        if (Args.length == 0) {
            Usage();
        }
        
        while (i < Args.length) {
            String arg = Args[i++];
            switch(arg.charAt(1)) {
            case 'n':
                TestTier.numVols_ = Long.parseLong(Args[i++]);
                break;
            case 't': 
                TestTier.topDir_ = Args[i++];
                break;
            case 'r':
                TestTier.ruleExpr_ = Args[i++];
                break;
            case 'd':
                TestTier.duration_ = Long.parseLong(Args[i++]);
                break;
            case 's':
                TestTier.seed_ = Long.parseLong(Args[i++]);
                break;
            case 'o':
                TestTier.maxOps_ = Long.parseLong(Args[i++]);
                break;
            case 'f':
                TestTier.maxFileSize_ = Long.parseLong(Args[i++]);
                break;
            case 'u':
                TestTier.tierURL_ = Args[i++];
                break;
            case 'a':
                TestTier.credsFile_ = Args[i++];
                break;
            case 'c':
                TestTier.cleanup_ = true;
                break;
            default:
                Usage();
            }
        }
        TestTier.Test();
    }
}
