// Stands in for the Signal service and for our primary phone, which can't be had here: a small HTTP
// server on localhost that keeps encrypted storage items and a manifest, and prints sync messages.
package io.pelvilin.stubs;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import org.whispersystems.signalservice.api.storage.SignalStorageCipher;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;
import org.whispersystems.signalservice.internal.storage.*;

/**
 * Keeps one account's manifest and items in memory only, unlike the Signal service, so all state
 * is lost when the process ends.
 */
public final class SignalServiceStandIn {

    private final String password = HexFormat.of().formatHex(random(16));
    private final String auth = "Basic " + Base64.getEncoder().encodeToString(("standin:" + password).getBytes());
    private final Map<ByteString, StorageItem> items = new HashMap<>();
    private StorageManifest manifest;
    private final HttpServer server;
    /** The sync messages received, oldest first. */
    public final List<SyncMessage> messages = new ArrayList<>();

    /** Usage: port, storage key (hex), file of StorageRecords, one a line in protobuf text format. */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new StorageKey(HexFormat.of().parseHex(args[1])), read(Path.of(args[2])));
    }

    public static List<StorageRecord> read(Path file) throws IOException {
        List<StorageRecord> records = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            records.add(TextFormat.parse(line, StorageRecord.class));
        }
        return records;
    }

    /** Seeds manifest version 1 with the records, each encrypted under a random id and record ikm. */
    public static SignalServiceStandIn start(int port, StorageKey storageKey, List<StorageRecord> records) throws IOException {
        SignalServiceStandIn standIn = new SignalServiceStandIn(port);
        byte[] ikm = random(32);
        ManifestRecord.Builder manifestRecord = ManifestRecord.newBuilder().setVersion(1).setRecordIkm(ByteString.copyFrom(ikm));
        for (StorageRecord record : records) {
            byte[] raw = random(16);
            byte[] value = SignalStorageCipher.encrypt(storageKey.deriveItemKey(raw, ikm), record.toByteArray());
            standIn.items.put(ByteString.copyFrom(raw), StorageItem.newBuilder().setKey(ByteString.copyFrom(raw)).setValue(ByteString.copyFrom(value)).build());
            // The record's oneof field numbers equal the manifest's types.
            manifestRecord.addIdentifiersBuilder().setRaw(ByteString.copyFrom(raw)).setTypeValue(record.getRecordCase().getNumber());
        }
        byte[] value = SignalStorageCipher.encrypt(storageKey.deriveManifestKey(1), manifestRecord.build().toByteArray());
        standIn.manifest = StorageManifest.newBuilder().setVersion(1).setValue(ByteString.copyFrom(value)).build();
        standIn.server.start();
        System.out.println("Listening on http://localhost:" + standIn.port());
        return standIn;
    }

    private SignalServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        System.out.println(request);
        byte[] body = exchange.getRequestBody().readAllBytes(), out = new byte[0];
        int status = 200;
        // Storage credentials and messages are answered without an Authorization header here,
        // while the Signal service requires account credentials for both.
        if (request.equals("GET /v1/storage/auth")) {
            out = ("{\"username\":\"standin\",\"password\":\"" + password + "\"}").getBytes();
        } else if (request.startsWith("PUT /v1/messages/")) {
            // The Signal service takes a JSON list of encrypted envelopes at this path; this stub
            // parses the body as one plain SyncMessage.
            messages.add(SyncMessage.parseFrom(body));
            System.out.println("Sync message: " + TextFormat.shortDebugString(messages.get(messages.size() - 1)));
        } else if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (request.equals("GET /v1/storage/manifest/version/" + manifest.getVersion())) {
            status = 204;
        } else if (request.startsWith("GET /v1/storage/manifest")) {
            out = manifest.toByteArray();
        } else if (request.equals("PUT /v1/storage/read")) {
            StorageItems.Builder found = StorageItems.newBuilder();
            ReadOperation.parseFrom(body).getReadKeyList().stream().filter(items::containsKey).forEach(key -> found.addItems(items.get(key)));
            out = found.build().toByteArray();
        } else if (request.equals("PUT /v1/storage")) {
            WriteOperation write = WriteOperation.parseFrom(body);
            if (write.getManifest().getVersion() != manifest.getVersion() + 1) {
                status = 409;
            } else {
                // Delete keys and the clear-all flag of the write are ignored, so items are only
                // ever added or replaced, while the Signal service applies them.
                write.getInsertItemList().forEach(item -> items.put(item.getKey(), item));
                manifest = write.getManifest();
            }
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
