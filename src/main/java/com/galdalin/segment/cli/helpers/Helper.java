/*
 * Base for helpers, holding the client they use for requests.
 */
package com.galdalin.segment.cli.helpers;

import com.galdalin.segment.cli.SegmentClient;

public class Helper
{
    protected SegmentClient client;

    Helper(SegmentClient client)
    {
        this.client = client;
    }
}
