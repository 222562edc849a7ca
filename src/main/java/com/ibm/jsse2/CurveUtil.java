package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import javax.net.ssl.SSLProtocolException;

/**
 * The elliptic_curves hello extension (RFC 4492 5.1.1) and the named curves this provider knows,
 * by their ids, in order of preference. A null constraints object permits every curve.
 */
final class CurveUtil extends HelloExtension.Data {
    private static final int[] IDS = {23, 24, 25};
    private static final String[] NAMES = {"secp256r1", "secp384r1", "secp521r1"};
    private static final String[] OIDS = {"1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35"};
    private static final Set<CryptoPrimitive> KEY_AGREEMENT = EnumSet.of(CryptoPrimitive.KEY_AGREEMENT);
    // the parameters of each curve, null where the JCE has not got it
    private static final ECParameterSpec[] SPECS = new ECParameterSpec[IDS.length];

    static {
        for (int i = 0; i < IDS.length; i++) {
            try {
                AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
                params.init(new ECGenParameterSpec(OIDS[i]));
                SPECS[i] = params.getParameterSpec(ECParameterSpec.class);
            } catch (GeneralSecurityException | RuntimeException e) {
                // not in this runtime
            }
        }
    }

    private final int[] curveIds;

    /* the extension of a ClientHello: the curves this side can use */
    CurveUtil() {
        this(Arrays.stream(IDS).filter(id -> isUsable(id, null)).toArray());
    }

    CurveUtil(int[] curveIds) {
        super(ExtensionType.ELLIPTIC_CURVES, encode(curveIds));
        this.curveIds = curveIds;
    }

    CurveUtil(ByteSource in, int len) throws IOException {
        this(read(in, len));
    }

    private static byte[] encode(int[] ids) {
        byte[] b = new byte[2 * ids.length];
        for (int i = 0; i < ids.length; i++) {
            b[2 * i] = (byte) (ids[i] >> 8);
            b[2 * i + 1] = (byte) ids[i];
        }
        return HandshakeMessage.vectors16(b);
    }

    private static int[] read(ByteSource in, int len) throws IOException {
        byte[] b = in.getBytes16();
        if (b.length + 2 != len || (b.length & 1) != 0) {
            throw new SSLProtocolException("Invalid elliptic_curves extension");
        }
        int[] ids = new int[b.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((b[2 * i] & 0xff) << 8) | (b[2 * i + 1] & 0xff);
        }
        return ids;
    }

    int[] getCurveIds() {
        return curveIds;
    }

    boolean contains(int id) {
        for (int c : curveIds) {
            if (c == id) {
                return true;
            }
        }
        return false;
    }

    /* the first curve of the peer's list that this side can use, -1 if none */
    int selectPreferred(AlgorithmConstraints constraints) {
        for (int id : curveIds) {
            if (isUsable(id, constraints)) {
                return id;
            }
        }
        return -1;
    }

    private static int index(int id) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static boolean isSupported(int id) {
        return index(id) >= 0;
    }

    static String getCurveOid(int id) {
        int i = index(id);
        return i < 0 ? null : OIDS[i];
    }

    static ECParameterSpec getParameterSpec(int id) {
        int i = index(id);
        return i < 0 ? null : SPECS[i];
    }

    /* the id of the named curve of the parameters, -1 if they are none this provider knows */
    static int getCurveId(ECParameterSpec spec) {
        for (int i = 0; i < IDS.length; i++) {
            ECParameterSpec s = SPECS[i];
            if (s != null && s.getCurve().equals(spec.getCurve()) && s.getOrder().equals(spec.getOrder())
                    && s.getGenerator().equals(spec.getGenerator())) {
                return IDS[i];
            }
        }
        return -1;
    }

    /* whether the JCE has the curve and the constraints permit EC key agreement */
    static boolean isAvailable(int id, AlgorithmConstraints constraints) {
        return getParameterSpec(id) != null
                && (constraints == null || constraints.permits(KEY_AGREEMENT, "EC", null));
    }

    /* whether the constraints permit the curve itself */
    static boolean isPermitted(int id, AlgorithmConstraints constraints) {
        int i = index(id);
        return i >= 0 && (constraints == null || constraints.permits(KEY_AGREEMENT, NAMES[i], null));
    }

    private static boolean isUsable(int id, AlgorithmConstraints constraints) {
        return isAvailable(id, constraints) && isPermitted(id, constraints);
    }

    /* the curve asked for if it can be used, -1 if not; without a request the default curve */
    static int selectCurve(int id, AlgorithmConstraints constraints) {
        if (id < 0) {
            return selectDefaultCurve(constraints);
        }
        return isUsable(id, constraints) ? id : -1;
    }

    /* the first curve of this provider's preference that can be used, -1 if none */
    static int selectDefaultCurve(AlgorithmConstraints constraints) {
        for (int id : IDS) {
            if (isUsable(id, constraints)) {
                return id;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("elliptic_curves:");
        for (int id : curveIds) {
            int i = index(id);
            b.append(' ').append(i < 0 ? "unknown-" + id : NAMES[i]);
        }
        return b.toString();
    }
}
