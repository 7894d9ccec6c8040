package app.sprite;

/**
 * An {@link Anchor} whose four values are all zero.
 */
public class ZeroBounds extends Anchor {
    /**
     * Protected, so only this package and subclasses create the zero anchor.
     */
    protected ZeroBounds() {
        super(0f, 0f, 0f, 0f);
    }
}
