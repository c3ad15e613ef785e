package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The network key of an access point as encrypted by its radio coprocessor, for a backup or an access point exchange:
 * the one-time key with its MIC, and the network key encrypted for the key server with its nonce and MIC.
 */
public class EncryptedNetworkKey {

    private final byte[] otk;
    private final byte[] micNwk;
    private final byte[] nonceNwk2;
    private final byte[] encNwk2;
    private final byte[] micNwk2;

    public EncryptedNetworkKey(final byte[] otk, final byte[] micNwk, final byte[] nonceNwk2, final byte[] encNwk2,
            final byte[] micNwk2) {
        this.otk = otk;
        this.micNwk = micNwk;
        this.nonceNwk2 = nonceNwk2;
        this.encNwk2 = encNwk2;
        this.micNwk2 = micNwk2;
    }

    public byte[] getOtk() {
        return this.otk;
    }

    public byte[] getMicNwk() {
        return this.micNwk;
    }

    public byte[] getNonceNwk2() {
        return this.nonceNwk2;
    }

    public byte[] getEncNwk2() {
        return this.encNwk2;
    }

    public byte[] getMicNwk2() {
        return this.micNwk2;
    }
}
