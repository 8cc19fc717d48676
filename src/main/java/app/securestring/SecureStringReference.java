package app.securestring;

import java.lang.ref.PhantomReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Owns a char array that clear() wipes before dropping this reference from liveReferences.
 */
class SecureStringReference extends PhantomReference<Object> {
    private static Set<SecureStringReference> liveReferences = new HashSet<>();
    private char[] chars;

    /**
     * Clears the char array used to fill the secure string and releases this reference.
     */
    public void clear() {
        liveReferences.remove(this);
        SecureStringUtils.clear(chars);
        chars = null;
    }

    /**
     * Creates a reference with no referent and no queue.
     */
    protected SecureStringReference() {
        // With a null referent and no queue, the collector never enqueues this reference.
        super(null, null);
    }
}
