package app.crypto.xchacha;

import app.crypto.core.AeadPrimitive;
import app.crypto.core.KeyManagerBase;
import app.crypto.core.KeyRegistry;

import app.crypto.proto.KeyDataProto;
import app.crypto.proto.XChaCha20Poly1305KeyFormatProto;
import app.crypto.proto.XChaCha20Poly1305KeyProto;

import app.crypto.subtle.KeyValidators;
import app.crypto.subtle.RandomBytes;
import app.crypto.subtle.XChaCha20Poly1305Cipher;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

/**
 * Key manager for XChaCha20-Poly1305 keys; every key it creates or accepts carries exactly 32
 * bytes of key material at version getVersion().
 */
public class XChaCha20Poly1305KeyManager extends KeyManagerBase<XChaCha20Poly1305KeyProto> {

    @Override
    public void validateKey(XChaCha20Poly1305KeyProto key) throws GeneralSecurityException {
        KeyValidators.validateVersion(key.getVersion(), getVersion());
        // The cipher takes a 256-bit key, so any other length is refused here before a primitive
        // can be built from it.
        if (key.getKeyValue().size() != 32) {
            throw new GeneralSecurityException("invalid XChaCha20Poly1305Key: incorrect key length");
        }
    }

    /**
     * Not public; register() is the way an instance reaches KeyRegistry.
     */
    XChaCha20Poly1305KeyManager() {
        super(XChaCha20Poly1305KeyProto.class,
                new PrimitiveFactory<AeadPrimitive, XChaCha20Poly1305KeyProto>(AeadPrimitive.class) {
                    @Override
                    public AeadPrimitive getPrimitive(XChaCha20Poly1305KeyProto key) throws InvalidKeyException {
                        return new XChaCha20Poly1305Cipher(key.getKeyValue().x());
                    }
                });
    }

    /**
     * newKeyAllowed is handed to the registry unchanged.
     */
    public static void register(boolean newKeyAllowed) throws GeneralSecurityException {
        KeyRegistry.registerKeyManager(new XChaCha20Poly1305KeyManager(),
                newKeyAllowed);
    }

    @Override
    public String getTypeUrl() {
        // Keysets are matched to this manager by this exact string, so changing it stops existing
        // keys from resolving here.
        return "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key";
    }

    @Override
    public KeyFactory<XChaCha20Poly1305KeyFormatProto, XChaCha20Poly1305KeyProto> keyFormatFactory() {
        return new KeyFactory<XChaCha20Poly1305KeyFormatProto, XChaCha20Poly1305KeyProto>(XChaCha20Poly1305KeyFormatProto.class) {
            @Override
            public XChaCha20Poly1305KeyProto createKey(XChaCha20Poly1305KeyFormatProto keyFormat) {
                // The key format carries no parameters, so each new key is 32 fresh random bytes
                // stamped with the current version.
                return XChaCha20Poly1305KeyProto.newBuilder().setVersion(getVersion()).setKeyValue(
                                ByteString.l(RandomBytes.generate(32)))
                        .build();
            }

            @Override
            public XChaCha20Poly1305KeyFormatProto parseKeyFormat(ByteString byteString) throws InvalidProtocolBufferException {
                return XChaCha20Poly1305KeyFormatProto.parseFrom(byteString, ExtensionRegistryLite.b());
            }

            // The format has no fields, so every format is accepted.
            @Override
            public void validateKeyFormat(XChaCha20Poly1305KeyFormatProto keyFormat) {
                // nothing to do
            }
        };
    }

    @Override
    public KeyDataProto.KeyMaterialType getKeyMaterialType() {
        return KeyDataProto.KeyMaterialType.SYMMETRIC;
    }

    public int getVersion() {
        return 0;
    }

    @Override
    public XChaCha20Poly1305KeyProto parseKey(ByteString byteString) throws InvalidProtocolBufferException {
        return XChaCha20Poly1305KeyProto.parseFrom(byteString, ExtensionRegistryLite.b());
    }
}
