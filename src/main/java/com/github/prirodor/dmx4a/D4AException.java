/*
 * Checked exception carrying an ID from D4AConstant. Only package code can construct it, and its
 * text is kept both as the message and as getInformation().
 */
package com.github.prirodor.dmx4a;

public class D4AException extends Exception {
    int mExceptionID = D4AConstant.DMX_EXCEPTION_ID_UNKNOWN;
    String mInformation;

    D4AException(int exceptionID, String information) {
        super(information);
        this.mExceptionID = exceptionID;
        this.mInformation = information;
    }

    public int getExceptionID() {
        return mExceptionID;
    }

    public String getInformation() {
        return mInformation;
    }
}
