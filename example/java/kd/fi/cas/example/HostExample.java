package kd.fi.cas.example;

import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.stub.StandIn;

/**
 * Plays the host platform's part: stores a small data set through the host API (the stand-in in stubs/)
 * and calls the module's entry classes the way the host does, one printed line per job.
 */
public class HostExample {

    public static void main(String[] args) throws Throwable {
        // The root level WARNING drops INFO output from loggers that inherit it, so the printed
        // job lines stay readable.
        Logger.getLogger("").setLevel(Level.WARNING);
        StandIn.reset();
        // Each job saves its own orgs, periods and accounts, and some read whole tables or take
        // the first row of an unfiltered load. For this reason StandIn.reset() is called before
        // every job, not only once.
        MatchExample.run();
        StandIn.reset();
        ClosePeriodExample.run();
        StandIn.reset();
        BalanceModelExample.run();
        StandIn.reset();
        UpgradeExample.run();
        StandIn.reset();
        ReportExample.run();
        StandIn.reset();
        WriteBackExample.run();
        StandIn.reset();
        JournalExample.run();
    }
}
