/*
 * Holds a recipient row's key and type, as RecipientData.record builds them from the id and type
 * columns.
 */
package io.pelvilin.clientdata.recipient;

public record RecipientRecord(RecipientKey key, Type type) {

    public enum Type {
        CONTACT, GROUP
    }

    public boolean isGroup() {
        return type == Type.GROUP;
    }
}
