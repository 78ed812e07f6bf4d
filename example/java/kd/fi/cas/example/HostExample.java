package kd.fi.cas.example;

/**
 * Plays the host platform's part: stores a small data set through the host API (the stand-in in stubs/)
 * and calls the module's entry classes the way the host does, one printed line per job.
 */
public class HostExample {

    public static void main(String[] args) throws Throwable {
        kd.bos.stub.StandIn.reset();
        WriteBackExample.run();
    }
}
