/*
 * Measures request latency for a fixed set of ten hardware ids and reports it as JSON. runTests
 * turns lock discovery off and chains four rounds on CompletableFutures: simultaneous then
 * sequential with scanning off, then simultaneous then sequential after scanning is turned back
 * on. When a round finishes, its timings are summarized, passed to the observer and stored under
 * keys picked by isScanning. A final stage assembles the report and calls onTestsComplete. The
 * static requestFactory must be set before runTests, and the static testsRunning flag stops a
 * second run from starting while one is in progress.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.lockstasy.requests.LockDepotLatencyTestRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import java9.util.concurrent.CompletableFuture;
import java9.util.concurrent.CompletionStage;
import java9.util.function.BiConsumer;
import java9.util.function.Consumer;
import java9.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectivityTestSuite {

    /**
     * Calls arrive in run order: scanningDisabled, then for each round a start call followed by
     * onTimingsResults, with scanningEnabled before the third round and onTestsComplete last.
     */
    public interface TestingProgressCallbacks {
        void simultaneousTestStart();
        void sequentialTestStart();
        void scanningEnabled();
        void scanningDisabled();
        /**
         * averageResponseTime is -1 when every request in the round was lost.
         */
        void onTimingsResults(int receivedRequests, int lostRequests, double averageResponseTime);
        void onTestsComplete(JSONObject resultsJson);
    }

    /**
     * Shared by all instances; while it is null, runTests refuses to start.
     */
    private static RequestFactory requestFactory;
    /**
     * Each round sends one request per id, so a round is complete after ten results; the ids are
     * distinct, which the map-size checks rely on.
     */
    private static final int[] testingHardwareIds = {100, 1000, 1001, 1002, 1003, 1004, 1005, 10000, 60000, 69000};
    /**
     * Static, so it blocks overlapping runs across all instances, not just this one.
     */
    private static boolean testsRunning = false;
    private TestingProgressCallbacks observer;
    /**
     * Read by the recording stages to decide which result keys a round's timings go under.
     */
    private boolean isScanning;
    /**
     * Receives the summary and both per-scanning objects only once the whole chain has finished.
     */
    private JSONObject latencyTestResults;
    private JSONObject scanningOffResults;
    private JSONObject scanningOnResults;
    private JSONObject averageResponseTimeResults;

    static void setRequestFactory(RequestFactory factory) {
        requestFactory = factory;
    }

    /**
     * Returns true as soon as the chain is scheduled; results come back asynchronously through the
     * observer, and false means nothing was started.
     */
    public boolean runTests(final TestingProgressCallbacks observerToNotify) {
        if (!ConnectivityTestSuite.testsRunning && ConnectivityTestSuite.requestFactory != null) {
            this.observer = observerToNotify;
            ConnectivityTestSuite.testsRunning = true;

            // Fresh objects per run, so keys from an earlier run never leak into this report.
            this.latencyTestResults = new JSONObject();
            this.scanningOffResults = new JSONObject();
            this.scanningOnResults = new JSONObject();
            this.averageResponseTimeResults = new JSONObject();

            // turn LD off here
            turnScanningOff();
            // Seeding with a completed future makes the first round start at once, on the calling
            // thread.
            CompletableFuture<Void> cf = doSimultaneousRequestsTestsAndRecordResultsAfter(CompletableFuture.<Void>completedFuture(null));
            cf = doSequentialRequestsTestsAndRecordResultsAfter(cf);
            // turn LD on here
            CompletableFuture<Void> lastCf = doSimultaneousRequestsTestsAndRecordResultsAfter(cf.thenRun(new Runnable() {
                    @Override
                    public void run() {
                        turnScanningOn();
                    }
                }));
            // whenComplete runs on success or failure; an exception in any stage skips the
            // remaining rounds and arrives here as failure.
            doSequentialRequestsTestsAndRecordResultsAfter(lastCf).whenComplete(new BiConsumer<Void, Throwable>() {
                @Override
                public void accept(Void unused, Throwable failure) {
                    if (failure != null) {
                        Logger.error(ConnectivityTestSuite.class, failure.getMessage());
                        // If the chain failed before the thenRun stage, discovery is still off, so
                        // it is restored here.
                        if (!isScanning) {
                            turnScanningOn();
                        }
                    }
                    try {
                        // After a failure, the report still contains whatever rounds recorded
                        // before it.
                        latencyTestResults.put("tests_summary", averageResponseTimeResults);
                        latencyTestResults.put("scanning_disabled", scanningOffResults);
                        latencyTestResults.put("scanning_enabled", scanningOnResults);
                        JSONObject resultsJson = new JSONObject();
                        resultsJson.put("latency_tests", latencyTestResults);
                        // Cleared before notifying, so the observer may start another run from
                        // within onTestsComplete.
                        ConnectivityTestSuite.testsRunning = false;
                        observerToNotify.onTestsComplete(resultsJson);
                    } catch (JSONException e) {
                        Logger.error(ConnectivityTestSuite.class, e.getMessage());
                    }
                }
            });

            return true;
        }

        return false;
    }

    private void turnScanningOff() {
        // isScanning and the observer are updated together with the discovery state so later
        // recording picks the right keys.
        Teleporte.getInstance().stopLockDiscovery();
        this.isScanning = false;
        this.observer.scanningDisabled();
    }

    private void turnScanningOn() {
        Teleporte.getInstance().startLockDiscovery();
        this.isScanning = true;
        this.observer.scanningEnabled();
    }

    /**
     * The round starts when f completes. isScanning is read when the timings arrive, not when the
     * round is scheduled.
     */
    private CompletableFuture<Void> doSimultaneousRequestsTestsAndRecordResultsAfter(CompletableFuture<Void> f) {
        // thenCompose waits for the inner round future, so the recording below runs only after all
        // ten timings are in.
        CompletableFuture<Map<Integer, Double>> simultaneousCf = f.thenCompose(new Function<Void, CompletionStage<Map<Integer, Double>>>() {
            @Override
            public CompletionStage<Map<Integer, Double>> apply(Void unused) {
                return doSimultaneousRequestsTests();
            }
        });
        return simultaneousCf.thenAccept(new Consumer<Map<Integer, Double>>() {
            @Override
            public void accept(Map<Integer, Double> timings) {
                try {
                    if (isScanning) {
                        // The summary call also reports this round's counts to the observer
                        // through onTimingsResults.
                        averageResponseTimeResults.put("scanning_enabled_simultaneous", constructSummaryJsonFromTimingsAndNotifyObserver(timings));
                        scanningOnResults.put("simultaneous_requests", constructResultsJsonFromTimings(timings));
                    } else {
                        averageResponseTimeResults.put("scanning_disabled_simultaneous", constructSummaryJsonFromTimingsAndNotifyObserver(timings));
                        scanningOffResults.put("simultaneous_requests", constructResultsJsonFromTimings(timings));
                    }
                } catch (JSONException e) {
                    Logger.error(ConnectivityTestSuite.class, e.getMessage());
                }
            }
        });
    }

    private CompletableFuture<Void> doSequentialRequestsTestsAndRecordResultsAfter(CompletableFuture<Void> f) {
        // Mirrors the simultaneous variant, but stores results under the sequential keys.
        CompletableFuture<Map<Integer, Double>> sequentialCf = f.thenCompose(new Function<Void, CompletionStage<Map<Integer, Double>>>() {
            @Override
            public CompletionStage<Map<Integer, Double>> apply(Void unused) {
                return doSequentialRequestsTests();
            }
        });
        return sequentialCf.thenAccept(new Consumer<Map<Integer, Double>>() {
            @Override
            public void accept(Map<Integer, Double> timings) {
                try {
                    if (isScanning) {
                        averageResponseTimeResults.put("scanning_enabled_sequential", constructSummaryJsonFromTimingsAndNotifyObserver(timings));
                        scanningOnResults.put("sequential_requests", constructResultsJsonFromTimings(timings));
                    } else {
                        averageResponseTimeResults.put("scanning_disabled_sequential", constructSummaryJsonFromTimingsAndNotifyObserver(timings));
                        scanningOffResults.put("sequential_requests", constructResultsJsonFromTimings(timings));
                    }
                } catch (JSONException e) {
                    Logger.error(ConnectivityTestSuite.class, e.getMessage());
                }
            }
        });
    }

    /**
     * Sends all ten requests without waiting between them; the returned future completes when the
     * last callback arrives, in whatever order they come.
     */
    private CompletableFuture<Map<Integer, Double>> doSimultaneousRequestsTests() {
        this.observer.simultaneousTestStart();
        final CompletableFuture<Map<Integer, Double>> allRequestsFinishedFuture = new CompletableFuture<>();
        // Every request in the round is created for the user's first membership.
        final TwsMembership membership = Teleporte.getInstance().getUser().getTwsAccount().getTwsMemberships().get(0);
        final Map<Integer, Double> timings = new HashMap<>();
        for (final int hardwareId : ConnectivityTestSuite.testingHardwareIds) {
            LockDepotLatencyTestRequest request = (LockDepotLatencyTestRequest)requestFactory
                    .create(RequestFactory.Type.LOCK_DEPOT_LATENCY_TEST, membership);
            request.sendRequest(hardwareId, new LockDepotLatencyTestRequest.Callback() {
                @Override
                public void timingResult(double duration, int statusCode) {
                    // Only HTTP 302 counts as a successful response; any other status stores -1.0,
                    // which both JSON builders treat as a lost request.
                    timings.put(hardwareId, statusCode == HttpURLConnection.HTTP_MOVED_TEMP ? duration : -1.0);
                    // The map holds one entry per distinct id, so its size reaches ten only when
                    // every request has reported.
                    if (timings.size() == ConnectivityTestSuite.testingHardwareIds.length) {
                        allRequestsFinishedFuture.complete(timings);
                    }
                }
            });
        }
        return allRequestsFinishedFuture;
    }

    /**
     * Sends one request at a time; each id's request is sent only after the previous request's
     * callback has fired.
     */
    private CompletableFuture<Map<Integer, Double>> doSequentialRequestsTests() {
        this.observer.sequentialTestStart();
        final CompletableFuture<Map<Integer, Double>> allRequestsFinishedFuture = new CompletableFuture<>();
        final TwsMembership membership = Teleporte.getInstance().getUser().getTwsAccount().getTwsMemberships().get(0);
        // Completed seed, so the first request is sent while the chain is being built.
        CompletionStage<Void> stage = CompletableFuture.completedFuture(null);
        final Map<Integer, Double> timings = new HashMap<>();
        for (final int hardwareId : ConnectivityTestSuite.testingHardwareIds) {
            // The loop only links stages; each stage sends one request and returns a future that
            // stays pending until that request's callback.
            stage = stage.thenCompose(new Function<Void, CompletionStage<Void>>() {
                @Override
                public CompletionStage<Void> apply(Void unused) {
                    final CompletableFuture<Void> thisRequest = new CompletableFuture<>();
                    LockDepotLatencyTestRequest request = (LockDepotLatencyTestRequest) requestFactory
                            .create(RequestFactory.Type.LOCK_DEPOT_LATENCY_TEST, membership);
                    request.sendRequest(hardwareId, new LockDepotLatencyTestRequest.Callback() {
                        @Override
                        public void timingResult(double duration, int statusCode) {
                            timings.put(hardwareId, statusCode == HttpURLConnection.HTTP_MOVED_TEMP ? duration : -1.0);
                            // Completing this future lets the chain send the next id's request.
                            thisRequest.complete(null);
                            // True only after the tenth id's callback, which ends the round.
                            if (timings.size() == ConnectivityTestSuite.testingHardwareIds.length) {
                                allRequestsFinishedFuture.complete(timings);
                            }
                        }
                    });
                    return thisRequest;
                }
            });
        }
        return allRequestsFinishedFuture;
    }

    /**
     * Averages only non-lost timings. Example: eight successes totalling 400.0 and two -1.0
     * entries give 8 received, 2 lost, "50.00ms", "8/10" and "2/10".
     */
    private JSONObject constructSummaryJsonFromTimingsAndNotifyObserver(final Map<Integer, Double> timings) {
        JSONObject json = new JSONObject();
        double totalDuration = 0;
        int receivedRequests = 0;
        int lostRequests = 0;
        try {
            Iterator<Double> it = timings.values().iterator();
            while (it.hasNext()) {
                double duration = it.next();
                // Exact comparison works because lost requests store the literal sentinel -1.0.
                if (duration != -1.0) {
                    receivedRequests++;
                    totalDuration+=duration;
                } else {
                    lostRequests++;
                }
            }
            // With no successes, dividing would be zero by zero, so a message is stored and the
            // observer gets -1 instead.
            if (receivedRequests == 0) {
                json.put("average_successful_response_time", "All requests lost!");
                this.observer.onTimingsResults(receivedRequests, lostRequests, -1);
            } else {
                double averageResponseTime = totalDuration/receivedRequests;
                json.put("average_successful_response_time",
                        String.format("%.2fms", averageResponseTime));
                this.observer.onTimingsResults(receivedRequests, lostRequests, averageResponseTime);
            }
            // Denominators are the map size, which is ten for a completed round.
            json.put("received_requests", String.format("%d/%d", receivedRequests, timings.size()));
            json.put("lost_requests", String.format("%d/%d", lostRequests, timings.size()));
        } catch (JSONException e) {
            Logger.error(ConnectivityTestSuite.class, e.getMessage());
        }
        return json;
    }

    /**
     * One object per id, in HashMap iteration order rather than the order of testingHardwareIds.
     * Example: id 1000 with 12.3 becomes request "/locks/1000", duration "12.30ms".
     */
    private JSONArray constructResultsJsonFromTimings(final Map<Integer, Double> timings) {
        JSONArray jsonArray = new JSONArray();
        try {
            Iterator<Map.Entry<Integer, Double>> it = timings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Double> requestResult = it.next();
                JSONObject json = new JSONObject();
                json.put("request", String.format("/locks/%d", requestResult.getKey()));
                // The -1.0 sentinel becomes the text "Request lost" instead of a formatted time.
                json.put("duration", requestResult.getValue() == -1.0 ? "Request lost"
                        : String.format("%.2fms", requestResult.getValue()));
                jsonArray.put(json);
            }
        } catch (JSONException e) {
            Logger.error(ConnectivityTestSuite.class, e.getMessage());
        }
        return jsonArray;
    }
}
