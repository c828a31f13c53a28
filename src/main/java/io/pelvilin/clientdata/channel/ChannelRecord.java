/*
 * Pairs a channel's recipient with whether that channel is pinned, as ChannelData.findAll reads
 * it.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.recipient.RecipientRecord;

public record ChannelRecord(RecipientRecord recipient, boolean pinned) {
}
