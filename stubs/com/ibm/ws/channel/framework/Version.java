package com.ibm.ws.channel.framework;

/**
 * Stand-in for the channel framework's version class, which is not part of this build. It holds
 * only the level string that the ORB's version report reads.
 */
public class Version {

    /**
     * The channel framework level; here it names the stand-in.
     */
    public static String versionString = "stand-in (no channel framework)";
}
