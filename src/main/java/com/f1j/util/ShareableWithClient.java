/*
 * A shareable type that can make a destination copy for a borrowing client under a CopyInfo and
 * return its borrowing client.
 */
package com.f1j.util;

public interface ShareableWithClient<
    TShareableConst extends ShareableConst< TShareableConst, TConst >,
    TCopyable extends Copyable< TCopyable, TConst >,
    TConst extends CopyableConst< TConst >,
    TClient extends ShareableConst
> extends Shareable< TShareableConst, TCopyable, TConst > {

    TShareableConst makeDstCopyForClient( TClient borrowingClient, CopyInfo info );

    TClient getBorrowingClient();

}
