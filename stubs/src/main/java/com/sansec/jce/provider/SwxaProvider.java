package com.sansec.jce.provider;

import java.security.Provider;
import java.security.ProviderException;

/**
 * Stand-in for the JCE provider of the Sansec cipher device (SwxaJCE).
 * No device is attached to this machine, so the constructor always fails:
 * no provider is registered and no cipher is served, and callers take their
 * own fallback to the default JCE.
 */
public class SwxaProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public SwxaProvider() {
        super("SwxaStandIn", 1.0, "Stand-in for the Sansec cipher device provider");
        throw new ProviderException("No Sansec cipher device attached");
    }
}
