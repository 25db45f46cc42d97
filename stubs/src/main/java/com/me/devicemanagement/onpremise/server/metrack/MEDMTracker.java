// Stands in for the host's usage tracker hook: an add-on's evaluator gives its usage figures when the host asks.
package com.me.devicemanagement.onpremise.server.metrack;

import java.util.Properties;

public interface MEDMTracker {

    Properties getTrackerProperties();
}
