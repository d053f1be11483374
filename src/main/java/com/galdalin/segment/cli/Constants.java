/*
 * Constants for the command-line client, including a hosting-type enum whose values print in lower
 * case.
 */
package com.galdalin.segment.cli;

/**
 * Application constants.
 */
public class Constants extends org.ellaria.common.cli.Constants
{
    public static final int MAX_REST_REQUEST_SIZE = 50;

    public enum HOSTING_TYPE
    {
        CLOUD,
        SERVER,
        DATACENTER;

        @Override
        public String toString()
        {
            return name().toLowerCase();
        }

        /**
         * Built by hand from the lower-case names; datacenter is appended only when
         * allowDataCenter is true, giving "cloud, server, datacenter".
         */
        public static String getListOfValues(boolean allowDataCenter)
        {
            return "cloud, server" + (allowDataCenter ? ", datacenter" : "");
        }
    }
}
