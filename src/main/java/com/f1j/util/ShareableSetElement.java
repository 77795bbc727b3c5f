/*
 * Base set element whose getReplaceableRanking returns Integer.MAX_VALUE for an equal element and
 * 0 otherwise, so ShareableSet.addIfNew reuses only equal elements. sharedNewInstance builds
 * copies through the protected copy constructor.
 */
package com.f1j.util;

public class ShareableSetElement< T extends ShareableSetElement< T > > extends IndexableImpl< T > {
    @Override
    public String toString() {
        return "ShareableSetElement : " + super.toString();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public int getReplaceableRanking( final T other ) {
        if ( equals( other ) ) { // TODO: remove?
            return Integer.MAX_VALUE;
        }

        return 0;
    }

    protected ShareableSetElement( final ShareableSetElement< T > sharedSetElement, final CopyInfo info ) {
        super( sharedSetElement, info );
    }

    public ShareableSetElement() { // TODO: delete
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T sharedNewInstance( final CopyInfo info ) {
        return ( T )new ShareableSetElement< T >( this, info );
    }
}
