/*
 * Joins a recipient row with its parsed aci, as EquationManager.getUserByRecipientKey builds it.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import org.signal.libsignal.protocol.ServiceId;

public record UserRecord(RecipientRecord recipient, ServiceId.Aci aci) {
}
