package zalteria.crypto;

import javacard.security.SecretKey;

/**
 * The key interface of the Korean SEED keys that KrKeyBuilder builds (types 104 to 106).
 */
public interface SeedKey extends SecretKey {
}
