/*
 * Runs client-side ImTrust reporting for a bridge session. It sends a baseline report after
 * activation, with repeats blocked for 60 s after a success. It sends runtime samples, the first 8
 * s after activation and each later one 30 s after the previous sample finishes. It also runs
 * server-started full checks, which show progress on an ImTrustCheckScreen. runtimeGeneration acts
 * as a session epoch: activation, invalidation and disconnect bump it, and every async stage
 * captures it and uses current() to drop stale work. Collection runs through supplyAsync, while
 * RPC sends and screen changes are posted to the class_310.method_1551() executor.
 */
package ru.zalrira.imbridge.client.trust;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_310;

import ru.zalrira.imbridge.client.BridgeSession;
import ru.zalrira.imbridge.client.ImBridgeClient;
import ru.zalrira.imbridge.client.net.BridgeRpcClient;
import ru.zalrira.imbridge.client.ui.ImTrustCheckScreen;

public final class ImTrustClient {
    private static final ImTrustClient INSTANCE = new ImTrustClient();
    // 0 = idle; otherwise the generation whose baseline is currently being submitted.
    private final AtomicLong baselineSubmitting = new AtomicLong();
    /**
     * Set by compareAndSet when a check starts, so only one full check runs at a time.
     */
    private final AtomicBoolean fullCheckRunning = new AtomicBoolean();
    /**
     * Session epoch; current() discards any work tagged with an older value.
     */
    private final AtomicLong runtimeGeneration = new AtomicLong();
    /**
     * Wall-clock ms of the last successful baseline; 0 means none, which disables the 60 s
     * throttle.
     */
    private volatile long lastSubmittedAt;
    private volatile String lastState = "not-sent";
    private volatile String lastError = "";
    /**
     * Empty when no full check is active; finish events and check stages compare against it.
     */
    private volatile String activeCheckId = "";
    /**
     * Screen of the running or just-finished full check; closing code acts only while it still
     * holds the same instance.
     */
    private volatile ImTrustCheckScreen checkScreen;

    private ImTrustClient() {
    }

    public static ImTrustClient get() { return INSTANCE; }

    public void onSessionActivated() {
        // The epoch is bumped before the baseline reads it, so chains from an earlier activation
        // fail current() and stop.
        long generation = runtimeGeneration.incrementAndGet();
        submitBaselineAsync();
        scheduleRuntimeSample(generation, 8_000L);
    }

    public void onSessionInvalidated() {
        runtimeGeneration.incrementAndGet();
        activeCheckId = "";
        fullCheckRunning.set(false);
        closeCurrentCheck();
        // Resetting to 0 lets a new baseline start while an old future is pending; that old
        // future's compareAndSet(generation, 0) then fails and leaves the new owner alone.
        baselineSubmitting.set(0L);
        // Zeroing lifts the 60 s throttle, so the next activation resubmits at once.
        lastSubmittedAt = 0L;
        lastState = "session-rotated";
        lastError = "";
    }

    /**
     * Same reset as onSessionInvalidated, except that the state returns to "not-sent".
     */
    public void onDisconnected() {
        runtimeGeneration.incrementAndGet();
        baselineSubmitting.set(0L);
        activeCheckId = "";
        fullCheckRunning.set(false);
        closeCurrentCheck();
        lastSubmittedAt = 0L;
        lastState = "not-sent";
        lastError = "";
    }

    private boolean current(long generation) {
        // The two conditions are read separately, not as one atomic snapshot.
        return runtimeGeneration.get() == generation && BridgeSession.get().isActive();
    }

    private void closeCurrentCheck() {
        ImTrustCheckScreen screen = checkScreen;
        // The field is cleared at once, but the display is changed only on the executor, and only
        // if field_1755 still holds this screen, so a screen opened meanwhile is left alone.
        checkScreen = null;
        class_310.method_1551().execute(() -> {
            if (screen != null && class_310.method_1551().field_1755 == screen) {
                class_310.method_1551().method_1507(null);
            }
        });
    }

    // Sends the request from the client thread; completes with an empty object if the session generation changed.
    private CompletableFuture<JsonObject> requestForSession(long generation, String action, JsonObject report) {
        CompletableFuture<JsonObject> result = new CompletableFuture<>();
        class_310.method_1551().execute(() -> {
            // The epoch is rechecked on the executor because the session may change between
            // posting and running; the empty object makes callers' success checks fail without
            // raising an error.
            if (!current(generation)) {
                result.complete(new JsonObject());
                return;
            }
            // The RPC outcome, including any failure, is passed into result unchanged.
            BridgeRpcClient.get().request(action, report).whenComplete((response, error) -> {
                if (error != null) result.completeExceptionally(error);
                else result.complete(response);
            });
        });
        return result;
    }

    private void scheduleRuntimeSample(long generation, long delayMs) {
        CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS).execute(() -> {
            // Exits before collecting, so a stale chain ends without sending a sample.
            if (runtimeGeneration.get() != generation || !BridgeSession.get().isActive()) return;
            CompletableFuture.supplyAsync(ImTrustCollector::collectRuntimeSample)
                    .thenCompose(report -> current(generation)
                            ? requestForSession(generation, "imtrust:runtime/submit", report)
                            : CompletableFuture.completedFuture(new JsonObject()))
                    .whenComplete((response, error) -> {
                        // Failures are logged only at debug level, and the loop continues anyway.
                        if (error != null) ImBridgeClient.LOGGER.debug("ImTrust runtime sample failed: {}", error.toString());
                        // The next sample is scheduled only after this one completes, so samples
                        // never overlap; each gap is 30 s plus collection and RPC time.
                        if (runtimeGeneration.get() == generation && BridgeSession.get().isActive()) {
                            scheduleRuntimeSample(generation, 30_000L);
                        }
                    });
        });
    }

    public void submitBaselineAsync() {
        // For example, lastSubmittedAt = 100,000 and now = 150,000 gives 50,000 < 60,000, so
        // nothing is sent.
        if (lastSubmittedAt > 0L && System.currentTimeMillis() - lastSubmittedAt < 60_000L) return;
        long generation = runtimeGeneration.get();
        // compareAndSet(0, generation) allows one baseline at a time and records which epoch owns
        // the flag.
        if (!current(generation) || !baselineSubmitting.compareAndSet(0L, generation)) return;
        lastState = "collecting-baseline";
        // Graphics info is captured on the calling thread, and the rest of the baseline is
        // collected in the background and merged into it.
        JsonObject graphics = ImTrustCollector.captureGraphicsInfo();
        CompletableFuture.supplyAsync(() -> {
                    JsonObject report = ImTrustCollector.collectBaseline();
                    ImTrustCollector.mergeGraphicsInfo(report, graphics);
                    return report;
                })
                .thenCompose(report -> {
                    if (!current(generation)) return CompletableFuture.completedFuture(new JsonObject());
                    lastState = "sending-baseline";
                    return requestForSession(generation, "imtrust:attestation/submit", report);
                })
                .whenComplete((response, error) -> {
                    // Only the owning epoch releases the flag, and it does so before the current()
                    // check, so a stale completion still frees it if it still owns it.
                    baselineSubmitting.compareAndSet(generation, 0L);
                    if (!current(generation)) return;
                    if (error != null) {
                        lastState = "error";
                        lastError = error.getClass().getSimpleName();
                        ImBridgeClient.LOGGER.debug("ImTrust baseline failed: {}", error.toString());
                    } else if (response != null && response.has("success") && response.get("success").getAsBoolean()) {
                        lastState = "baseline-sent";
                        lastSubmittedAt = System.currentTimeMillis();
                        lastError = "";
                        ImBridgeClient.LOGGER.info("ImTrust baseline submitted successfully.");
                    } else {
                        lastState = "error";
                        // A failure leaves lastSubmittedAt unchanged and so does not start a new
                        // throttle window.
                        lastError = response != null && response.has("error") ? response.get("error").getAsString() : "unknown";
                    }
                });
    }

    public void handleServerEvent(String event, JsonObject payload) {
        if (!BridgeSession.get().isActive()) return;
        if ("imtrust:check/finish".equals(event)) {
            String checkId = payload.has("checkId") ? payload.get("checkId").getAsString() : "";
            // A finish for an unknown or already-ended checkId is ignored.
            if (!activeCheckId.isBlank() && activeCheckId.equals(checkId)) {
                // The epoch and screen are captured now, so the posted tasks act on this check's
                // screen even if the fields change later.
                long generation = runtimeGeneration.get();
                ImTrustCheckScreen finishedScreen = checkScreen;
                boolean success = payload.has("success") && payload.get("success").getAsBoolean();
                class_310.method_1551().execute(() -> {
                    if (current(generation) && finishedScreen != null) {
                        finishedScreen.finish(success, success
                                ? "Сервер принял отчёт. Можно продолжать игру."
                                : "Сервер завершил проверку без полного отчёта.");
                    }
                });
                // Clearing these at once lets a new start be accepted, and the pending stages of
                // startFullCheck see a different activeCheckId and stop.
                fullCheckRunning.set(false);
                activeCheckId = "";
                // Leaves the finish message shown for 1.4 s; the close is skipped if a newer check
                // has replaced checkScreen.
                CompletableFuture.delayedExecutor(1_400L, TimeUnit.MILLISECONDS).execute(() -> class_310.method_1551().execute(() -> {
                    if (!current(generation) || checkScreen != finishedScreen) return;
                    if (class_310.method_1551().field_1755 == finishedScreen) class_310.method_1551().method_1507(null);
                    checkScreen = null;
                }));
            }
            return;
        }
        if (!"imtrust:check/start".equals(event)) return;
        String checkId = payload.has("checkId") ? payload.get("checkId").getAsString() : "";
        // checkId must be 1 to 80 characters long; compareAndSet rejects a start while another
        // full check is running.
        if (checkId.isBlank() || checkId.length() > 80 || !fullCheckRunning.compareAndSet(false, true)) return;
        // A missing deadline defaults to now + 45 s, which always passes the next check.
        long deadline = payload.has("deadline") ? payload.get("deadline").getAsLong() : System.currentTimeMillis() + 45_000L;
        // With a 2 s tolerance and now = 10,000, a deadline of 7,000 is rejected and 8,500 is
        // accepted; the flag is released because no check starts.
        if (deadline < System.currentTimeMillis() - 2_000L) {
            fullCheckRunning.set(false);
            return;
        }
        // A deep copy detaches the probes from the payload before they are used on another thread.
        JsonArray probes = payload.has("classProbes") && payload.get("classProbes").isJsonArray()
                ? payload.getAsJsonArray("classProbes").deepCopy() : new JsonArray();
        // Must be set before startFullCheck, because every stage compares checkId against it.
        activeCheckId = checkId;
        startFullCheck(checkId, probes);
    }

    private void startFullCheck(String checkId, JsonArray probes) {
        long generation = runtimeGeneration.get();
        ImTrustCheckScreen ownScreen = new ImTrustCheckScreen();
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            // The screen opens only if the session and check still match when the posted task
            // runs.
            if (!current(generation) || !checkId.equals(activeCheckId)) return;
            checkScreen = ownScreen;
            checkScreen.updateProgress("Подготовка", "Собираем данные текущего Minecraft-клиента.", 0.03D);
            mc.method_1507(checkScreen);
        });
        JsonObject graphics = ImTrustCollector.captureGraphicsInfo();
        CompletableFuture.supplyAsync(() -> {
            JsonObject report = ImTrustCollector.collectFull(probes, (stage, current, total) -> {
                // Throws CancellationException from the progress callback once the epoch, session
                // or active check changes.
                if (!current(generation) || !checkId.equals(activeCheckId)) throw new CancellationException("Session ended");
                double fraction;
                String title;
                String detail;
                if ("hashing_mods".equals(stage)) {
                    // hashing_mods spans 0.08 to 0.80; for example, 5 of 10 gives 0.08 + 0.72 ×
                    // 0.5 = 0.44, and Math.max(1, total) avoids division by zero.
                    fraction = 0.08D + 0.72D * ((double) current / Math.max(1, total));
                    title = "Проверяем загруженные моды";
                    detail = "Сверяем версии и SHA-256 JAR, уже загруженных клиентом: " + current + " / " + total;
                } else if ("jvm".equals(stage)) {
                    fraction = 0.83D;
                    title = "Проверяем JVM";
                    detail = "Проверяем наличие agent/debugger-флагов без чтения личных файлов.";
                } else {
                    // Any other stage spans 0.88 to 0.95; for example, 1 of 2 gives 0.915.
                    fraction = 0.88D + 0.07D * ((double) current / Math.max(1, total));
                    title = "Проверяем runtime-сигналы";
                    detail = total <= 1 ? "Завершаем проверку." : "Проверка серверных JVM-признаков: " + current + " / " + total;
                }
                updateCheckScreen(generation, ownScreen, title, detail, fraction);
            });
            ImTrustCollector.mergeGraphicsInfo(report, graphics);
            return report;
        }).thenCompose(report -> {
            // A stale check sends nothing and completes with an empty object.
            if (!current(generation) || !checkId.equals(activeCheckId)) return CompletableFuture.completedFuture(new JsonObject());
            // Tags the report with the id of the check it answers.
            report.addProperty("checkId", checkId);
            updateCheckScreen(generation, ownScreen, "Передаём отчёт",
                    "Отправляем результат модератору ZalriRa.", 0.97D);
            return requestForSession(generation, "imtrust:check/submit", report);
        }).whenComplete((response, error) -> {
            // A stale completion returns without touching the screen or the flags.
            if (!current(generation) || !checkId.equals(activeCheckId)) return;
            // Success requires no error and a reply whose success field is true.
            boolean ok = error == null && response != null && response.has("success") && response.get("success").getAsBoolean();
            String detail = ok
                    ? "Проверка завершена. Можно продолжать игру."
                    : "Не удалось передать полный отчёт. Сервер завершит проверку по таймауту.";
            class_310.method_1551().execute(() -> {
                if (current(generation) && checkScreen == ownScreen) ownScreen.finish(ok, detail);
            });
            if (!ok) {
                ImBridgeClient.LOGGER.warn("ImTrust full check {} failed: {}", checkId,
                        error != null ? error.toString() : response == null ? "empty response" : response.toString());
            } else {
                ImBridgeClient.LOGGER.info("ImTrust full check {} submitted successfully.", checkId);
            }
            fullCheckRunning.set(false);
            activeCheckId = "";
            // The screen stays open for 1.3 s after a success and 2.8 s after a failure, and the
            // close is skipped if checkScreen no longer holds this check's screen.
            CompletableFuture.delayedExecutor(ok ? 1_300L : 2_800L, TimeUnit.MILLISECONDS).execute(() -> class_310.method_1551().execute(() -> {
                if (!current(generation) || checkScreen != ownScreen) return;
                if (class_310.method_1551().field_1755 == ownScreen) class_310.method_1551().method_1507(null);
                checkScreen = null;
            }));
        });
    }

    private void updateCheckScreen(long generation, ImTrustCheckScreen screen, String title, String detail, double progress) {
        class_310.method_1551().execute(() -> {
            // Applies the update only while this screen is still checkScreen, so a late update
            // never reaches a newer check's screen.
            if (current(generation) && checkScreen == screen) screen.updateProgress(title, detail, progress);
        });
    }

    public CompletableFuture<JsonObject> statusWithServer() {
        JsonObject local = statusLocal();
        // Without an active session, only local state is returned and no request is made.
        if (!BridgeSession.get().isActive()) return CompletableFuture.completedFuture(local);
        // handle turns an RPC error or an unsuccessful reply into plain local status; on success,
        // the server's data is nested as data.server.
        return BridgeRpcClient.get().request("imtrust:attestation/status", new JsonObject()).<JsonObject>handle((response, error) -> {
            // Local state is read again after the reply, so it reflects changes made while the
            // request was pending.
            JsonObject out = statusLocal();
            if (error == null && response != null && response.has("success") && response.get("success").getAsBoolean()
                    && response.has("data") && response.get("data").isJsonObject()) {
                out.getAsJsonObject("data").add("server", response.getAsJsonObject("data"));
            }
            return out;
        });
    }

    private JsonObject statusLocal() {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        JsonObject data = new JsonObject();
        data.addProperty("automaticBaseline", true);
        // True while any epoch owns the baseline flag; the fields are read one at a time, so the
        // snapshot is not atomic.
        data.addProperty("submitting", baselineSubmitting.get() != 0L);
        data.addProperty("fullCheckRunning", fullCheckRunning.get());
        data.addProperty("state", lastState);
        data.addProperty("lastSubmittedAt", lastSubmittedAt);
        data.addProperty("lastError", lastError);
        data.addProperty("collectionScope", "minecraft-loader-jvm-only");
        data.addProperty("identityKind", "random-installation-id");
        out.add("data", data);
        return out;
    }
}
