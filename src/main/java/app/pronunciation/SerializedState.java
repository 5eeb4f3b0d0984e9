/*
 * A Serializable BaseState built with 0, whose two cached fields are transient and so are skipped
 * by serialization.
 */
package app.pronunciation;

import java.io.Serializable;

public final class SerializedState extends BaseState implements Serializable, AvatarLoadCallback {
    public transient InfoListener cachedValue;
    public transient int cachedFlags;

    public SerializedState() {
        super(0);
    }
}
