/*
 * Fields of a hello message, built by SignalVerifier.verify only after its field and Ed25519
 * signature checks pass.
 */
package ru.zalrira.imbridge.client.security;

import java.util.List;
import java.util.UUID;

public record TrustedSignal(int protocol, long issuedAt, String nonce, String clientChallenge, UUID playerUuid,
                            String docsVersion, String minecraftVersion, String mapUrl, List<String> allowedMapHosts) {
}
