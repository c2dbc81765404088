package com.galtalin.base.ads;

/**
 * The reward a network grants when a rewarded video completes.
 */
public final class XmRewardItem {

    private final String type;
    private final int amount;

    public XmRewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
