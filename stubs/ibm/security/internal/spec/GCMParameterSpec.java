/*
 * Stand-in for the runtime's GCM parameters: the tag length, the nonce and the additional
 * authenticated data of one GCM operation.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

public class GCMParameterSpec implements AlgorithmParameterSpec {
    private final int tagLength;
    private final byte[] iv;
    private byte[] aad = new byte[0];

    public GCMParameterSpec(int tagLength, byte[] iv) {
        if (tagLength < 0 || iv == null) {
            throw new IllegalArgumentException("Invalid GCM parameters");
        }
        this.tagLength = tagLength;
        this.iv = iv.clone();
    }

    public void setAAD(byte[] data, int offset, int length) {
        this.aad = Arrays.copyOfRange(data, offset, offset + length);
    }
}
