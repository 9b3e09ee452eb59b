/*
 * Three constants, each carrying an integer code of -1, 0 or 1.
 */
package com.framework.net;

public enum HttpResponseDataKind {
    NoData(-1),
    Cache(0),
    HttpRequest(1);
    
    private int kindCode;

    private HttpResponseDataKind(int kindCode) {
        this.kindCode = kindCode;
    }

    public int getKindCode() {
        return this.kindCode;
    }

    /**
     * Enum constants are singletons, so this changes the code for every user in the process.
     */
    public void setKindCode(int kindCode) {
        this.kindCode = kindCode;
    }
}
