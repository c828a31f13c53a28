/*
 * Sends sync messages addressed to our own aci through NetworkAPI, logging each one in protobuf
 * short text form; requestStorageKey is one such message.
 */
package io.pelvilin.equation;

import com.google.protobuf.TextFormat;

import io.pelvilin.equation.net.NetworkAPI;

import java.io.IOException;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;

/** Sends messages to our own other devices through the service, which encrypts them for each. */
public class SignalBridge {

    private static final Logger LOG = Logger.getLogger(SignalBridge.class.getName());
    private final NetworkAPI networkAPI;
    private final ServiceId.Aci self;

    public SignalBridge(NetworkAPI networkAPI, ServiceId.Aci self) {
        this.networkAPI = networkAPI;
        this.self = self;
    }

    public NetworkAPI getNetworkAPI() {
        return networkAPI;
    }

    public void sendSyncMessage(SyncMessage message) throws IOException {
        // The message is logged before it is sent, so a failed send still shows in the log.
        LOG.info("Sending sync message " + TextFormat.shortDebugString(message));
        // The message goes to our own service id, sent by PUT as its serialized protobuf bytes
        // under /v1/messages/.
        networkAPI.sendMessage(self.toServiceIdString(), message.toByteArray());
    }

    /** Asks our other devices for the keys; the answer arrives later, as a message. */
    public void requestStorageKey() throws IOException {
        // The request carries only the type KEYS and no other fields.
        sendSyncMessage(SyncMessage.newBuilder().setRequest(SyncMessage.Request.newBuilder().setType(SyncMessage.Request.Type.KEYS)).build());
    }
}
