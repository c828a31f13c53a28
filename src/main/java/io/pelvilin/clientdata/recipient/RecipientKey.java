/*
 * Wraps the numeric id of a recipient row; every lookup binds id() as the query parameter.
 */
package io.pelvilin.clientdata.recipient;

public record RecipientKey(long id) {
}
