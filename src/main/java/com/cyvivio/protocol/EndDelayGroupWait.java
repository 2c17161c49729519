/*
 * Names by id a delay group whose wait should end.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

@SuppressWarnings("WeakerAccess")
public class EndDelayGroupWait extends Message {
    private long delayGroupId = -1;

    public EndDelayGroupWait() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * Chains to the no-argument constructor for the empty site, ids and -1 limit, then stores the
     * group id over its -1 default.
     */
    public EndDelayGroupWait(long delayGroupId) {
        this();

        this.delayGroupId = delayGroupId;
    }

    public long getDelayGroupId() {
        return delayGroupId;
    }

    public void setDelayGroupId(long delayGroupId) {
        this.delayGroupId = delayGroupId;
    }
}
