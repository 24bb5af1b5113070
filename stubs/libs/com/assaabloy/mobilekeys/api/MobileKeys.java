package com.assaabloy.mobilekeys.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls.
 * The vendor's key cloud is the static map below: the backend issues a key (its card number) to the endpoint set up
 * with an invitation code, and endpointUpdate() brings the endpoint's keys to the device.
 */
public class MobileKeys {
    private static final Map<String, List<String>> CLOUD = new ConcurrentHashMap<>();
    private final List<MobileKey> keys = new ArrayList<>();
    private String invitationCode;

    /** The backend side: issue a key to, or revoke it from, the endpoint of an invitation code. */
    public static void issueKey(String invitationCode, String cardNumber, boolean issued) {
        List<String> cards = CLOUD.computeIfAbsent(invitationCode, code -> new ArrayList<>());
        synchronized (cards) {
            cards.remove(cardNumber);
            if (issued) {
                cards.add(cardNumber);
            }
        }
    }

    public synchronized void endpointSetup(String invitationCode) throws MobileKeysException {
        if (invitationCode == null || invitationCode.isEmpty()) {
            throw new MobileKeysException("Invalid invitation code");
        }
        this.invitationCode = invitationCode;
    }

    public synchronized boolean isEndpointSetupComplete() {
        return invitationCode != null;
    }

    public synchronized void endpointUpdate() throws MobileKeysException {
        if (invitationCode == null) {
            throw new MobileKeysException("Endpoint is not set up");
        }
        keys.clear();
        List<String> cards = CLOUD.getOrDefault(invitationCode, new ArrayList<>());
        synchronized (cards) {
            for (String card : cards) {
                keys.add(new MobileKey(card));
            }
        }
    }

    public synchronized void unregisterEndpoint() {
        invitationCode = null;
        keys.clear();
    }

    public synchronized List<MobileKey> listMobileKeys() throws MobileKeysException {
        return new ArrayList<>(keys);
    }
}
