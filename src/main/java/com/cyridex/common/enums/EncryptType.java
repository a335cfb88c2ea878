/*
 * Labels for the schemes a stream may use; toString yields the descriptive label, not the constant
 * name.
 */
package com.cyridex.common.enums;

public enum EncryptType {
    DAHUA("dahua 加密"),
    AES("aes 加密"),
    UN("未加密");

    private final String type;

    EncryptType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
