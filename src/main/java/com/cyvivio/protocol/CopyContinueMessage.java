/*
 * Signals continuation of a copy and carries no payload of its own; the two constructors differ
 * only in whether a site is given or left empty.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

@SuppressWarnings("WeakerAccess")
public class CopyContinueMessage extends Message {

    public CopyContinueMessage(String cyvivioSite) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public CopyContinueMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }
}
