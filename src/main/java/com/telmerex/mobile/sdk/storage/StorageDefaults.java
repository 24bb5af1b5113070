/*
 * Holds constant values only: four Base64 certificate strings in a primary and a secondary pair,
 * seven masks built from hex strings, and a default power level. Every field is public static
 * final and the class has no behaviour. The masks are computed once, when the class initialises,
 * so hexToBytes does not run on each access.
 */
package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.internal.device.file.PowerLevel;
import com.telmerex.mobile.sdk.plugin.BinaryCodec;

/** Fixed defaults of the secure settings store: pinned certificates, key masks, BLE power. */
public final class StorageDefaults {

    /** Certificates the backend connection is pinned to (Base64 DER, X.509). */
    public static final String primaryCertificate1 = "MIIBqjCCAVGgAwIBAgIUAIlHNbG/s+7KXKGUNVmnOUTe4IYwCgYIKoZIzj0EAwIwKzEpMCcGA1UEAwwgcGlubmVkLXAxLm1vYmlsZS1zZXJ2aWNlLmV4YW1wbGUwHhcNMjYxMjE0MDEyNTM1WhcNMzYxMjExMDEyNTM1WjArMSkwJwYDVQQDDCBwaW5uZWQtcDEubW9iaWxlLXNlcnZpY2UuZXhhbXBsZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHjcL3l44KM69N10/TgUGg6IXavuSU1qBkZU7DEuJkhoyNpEpkUOwUBdyUNt/1SHN5dONlcNmBRFF+WYmZNTMiOjUzBRMB0GA1UdDgQWBBQ+ItifSJrjpvsAXq2t79w3hiKScjAfBgNVHSMEGDAWgBQ+ItifSJrjpvsAXq2t79w3hiKScjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0cAMEQCIFS8B7AO040UmUteMikiW73gMDqiOXx3OMwoVmwyISZEAiAtZBtPbyOUqHZpnNMj7f7raSfFh2pYifxDLvUhq4PDHg==";
    /**
     * Second entry of the primary pair; this class stores the string as given and neither parses
     * nor checks it.
     */
    public static final String primaryCertificate2 = "MIIBqjCCAVGgAwIBAgIUGy9t3+gUF7LklSz0gmcelHRv+bwwCgYIKoZIzj0EAwIwKzEpMCcGA1UEAwwgcGlubmVkLXAyLm1vYmlsZS1zZXJ2aWNlLmV4YW1wbGUwHhcNMjYxMjE0MDEyNTM1WhcNMzYxMjExMDEyNTM1WjArMSkwJwYDVQQDDCBwaW5uZWQtcDIubW9iaWxlLXNlcnZpY2UuZXhhbXBsZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABJ0DgbeGECLj1Sxnm75yz93H+WzGBJLdVlZ47PSoo2iPIuHf91odeXrwLItWX6PnBCjTeo+MJyFCW4xAF6pyWUCjUzBRMB0GA1UdDgQWBBRPU9vIbz4c076JqS7zLzNoxIy30zAfBgNVHSMEGDAWgBRPU9vIbz4c076JqS7zLzNoxIy30zAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0cAMEQCIQC2gz0bOn7bpM+7Mavtq4YJ+tOj47tO7sCWCRb6CJ4tfAIfVHcF8jojEN0w3hZRA80SCknmeyodXM+KE/ynTAFv/g==";
    /**
     * The secondary pair is kept as separate constants from the primary pair, so each can be read
     * by name.
     */
    public static final String secondaryCertificate1 = "MIIBqzCCAVGgAwIBAgIUdXYXrrYYOexSbvU7KFnaVGKaxcYwCgYIKoZIzj0EAwIwKzEpMCcGA1UEAwwgcGlubmVkLXMxLm1vYmlsZS1zZXJ2aWNlLmV4YW1wbGUwHhcNMjYxMjE0MDEyNTM1WhcNMzYxMjExMDEyNTM1WjArMSkwJwYDVQQDDCBwaW5uZWQtczEubW9iaWxlLXNlcnZpY2UuZXhhbXBsZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABNXiNCv1ijBn07iJH0ebr6nQdY8/LbgSw4PuiFGDdAnSapB4EnBH58RQqgk9MILNutgaSCtAvml810O2NKCmwVijUzBRMB0GA1UdDgQWBBRg4dnWb8Ov9xYP+eA8MAAzrQhz8DAfBgNVHSMEGDAWgBRg4dnWb8Ov9xYP+eA8MAAzrQhz8DAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQDwtiZXug+3VaM7ydtRJ48ilgX1ppWD6VdSukFH9Bv24AIgXSeBjVc9VU2QYnTX81GSZi03Ltwe67081aUhrqylQrc=";
    public static final String secondaryCertificate2 = "MIIBqzCCAVGgAwIBAgIUB8iFl3D+nf3qlJxqB2m7hWXH2P4wCgYIKoZIzj0EAwIwKzEpMCcGA1UEAwwgcGlubmVkLXMyLm1vYmlsZS1zZXJ2aWNlLmV4YW1wbGUwHhcNMjYxMjE0MDEyNTM1WhcNMzYxMjExMDEyNTM1WjArMSkwJwYDVQQDDCBwaW5uZWQtczIubW9iaWxlLXNlcnZpY2UuZXhhbXBsZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABCwhNoRMhZROAWbF4cdzqjAHkBdivIrVr4BYs0nPdIUY7xNSMGifKVZErgqxED7iXdMPIYlB2h4pfiSJeQfWM1ajUzBRMB0GA1UdDgQWBBRwB0wkU6aU+0z9ZHlbuEzpiYSbUDAfBgNVHSMEGDAWgBRwB0wkU6aU+0z9ZHlbuEzpiYSbUDAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQC0EX/j6Z0Sp+WWS6sAGMc8I9QMNEemUlN4J3C8OMXqEQIgA1o7H+pcp4bAriRa6VEknTNm59EsmTsAr6llXc8E1Eo=";

    /** 16-byte masks mixed into the random key material of the six store ciphers. */
    public static final byte[] primaryKeyMask = BinaryCodec.hexToBytes("A5D5E1FA81543C01B571A027B0DB1158");
    /**
     * Each mask field refers to one array that every reader of the field shares.
     */
    public static final byte[] secondaryKeyMask = BinaryCodec.hexToBytes("91C409D9D7559BFA75A6C54B5EF1D12A");
    public static final byte[] tertiaryKeyMask = BinaryCodec.hexToBytes("0B4C5B375F9F98F25EA7611D8302C421");
    public static final byte[] quaternaryKeyMask = BinaryCodec.hexToBytes("49B56FAA166985B90F01D1F974644E07");
    public static final byte[] quinaryKeyMask = BinaryCodec.hexToBytes("74037740E8F1CCE865A675BB1A1ED165");
    public static final byte[] senaryKeyMask = BinaryCodec.hexToBytes("7FD1A07D9BAF508711F13F2FC798FC66");
    /**
     * The spare mask stands outside the primary-to-senary sequence and is declared like the
     * others.
     */
    public static final byte[] spareKeyMask = BinaryCodec.hexToBytes("8D5872F3BCD955A3989A6D273F72E61B");

    /** The BLE output power until a caller sets one. */
    public static final PowerLevel defaultConnection = PowerLevel.high;

    /**
     * The private, empty constructor prevents instances, so the class only holds constants.
     */
    private StorageDefaults() {
    }

}
