/*
 * Supplies the key type handling that lets the Tink Registry create, parse, check and use
 * XChaCha20-Poly1305 keys as Aead primitives. register() puts an instance into the Registry, and
 * keys come either from the factory returned by keyFactory() or from parseKey() for stored bytes.
 * validateKey() accepts only version 0, the value of getVersion(), with a 32-byte key value. The
 * PrimitiveFactory passed by the constructor turns a key's raw bytes into the subtle
 * XChaCha20Poly1305 Aead.
 */
package app.crypto.xchacha;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeyTypeManager;
import com.google.crypto.tink.Registry;

import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.proto.XChaCha20Poly1305KeyFormat;
import com.google.crypto.tink.proto.XChaCha20Poly1305Key;

import com.google.crypto.tink.subtle.Validators;
import com.google.crypto.tink.subtle.Random;
import com.google.crypto.tink.subtle.XChaCha20Poly1305;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

public class XChaCha20Poly1305KeyManager extends KeyTypeManager<XChaCha20Poly1305Key> {

    @Override
    public void validateKey(XChaCha20Poly1305Key key) throws GeneralSecurityException {
        Validators.validateVersion(key.getVersion(), getVersion());
        // Only 32-byte values pass; a 16- or 64-byte value throws here, before any primitive is
        // built.
        if (key.getKeyValue().size() != 32) {
            throw new GeneralSecurityException("invalid XChaCha20Poly1305Key: incorrect key length");
        }
    }

    /**
     * Not public; register() is the way an instance reaches Registry.
     */
    XChaCha20Poly1305KeyManager() {
        // The anonymous factory is handed to the superclass, so each key of this type maps to an
        // Aead built from a copy of the key bytes taken by toByteArray().
        super(XChaCha20Poly1305Key.class,
                new PrimitiveFactory<Aead, XChaCha20Poly1305Key>(Aead.class) {
                    @Override
                    public Aead getPrimitive(XChaCha20Poly1305Key key) throws InvalidKeyException {
                        return new XChaCha20Poly1305(key.getKeyValue().toByteArray());
                    }
                });
    }

    public static void register(boolean newKeyAllowed) throws GeneralSecurityException {
        // The boolean goes to the Registry as given; false registers the manager for using
        // existing keys while refusing to create new keys of this type through it.
        Registry.registerKeyManager(new XChaCha20Poly1305KeyManager(),
                newKeyAllowed);
    }

    @Override
    public String getKeyType() {
        return "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key";
    }

    @Override
    public KeyFactory<XChaCha20Poly1305KeyFormat, XChaCha20Poly1305Key> keyFactory() {
        return new KeyFactory<XChaCha20Poly1305KeyFormat, XChaCha20Poly1305Key>(XChaCha20Poly1305KeyFormat.class) {
            @Override
            public XChaCha20Poly1305Key createKey(XChaCha20Poly1305KeyFormat keyFormat) {
                // No field of the key format is read: every new key is 32 fresh random bytes
                // stamped with version 0, so it passes validateKey().
                return XChaCha20Poly1305Key.newBuilder().setVersion(getVersion()).setKeyValue(
                                ByteString.copyFrom(Random.randBytes(32)))
                        .build();
            }

            @Override
            public XChaCha20Poly1305KeyFormat parseKeyFormat(ByteString byteString) throws InvalidProtocolBufferException {
                return XChaCha20Poly1305KeyFormat.parseFrom(byteString, ExtensionRegistryLite.getEmptyRegistry());
            }

            @Override
            public void validateKeyFormat(XChaCha20Poly1305KeyFormat keyFormat) {
                // nothing to do
            }
        };
    }

    @Override
    public KeyData.KeyMaterialType keyMaterialType() {
        return KeyData.KeyMaterialType.SYMMETRIC;
    }

    public int getVersion() {
        return 0;
    }

    @Override
    public XChaCha20Poly1305Key parseKey(ByteString byteString) throws InvalidProtocolBufferException {
        return XChaCha20Poly1305Key.parseFrom(byteString, ExtensionRegistryLite.getEmptyRegistry());
    }
}
