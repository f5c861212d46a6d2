/*
 * Tests the indoor map channel against the venue served by a local CmsServer, MapService's client
 * callbacks under reentrancy and concurrency, and Rx2PublisherCoroutine's handling of requests,
 * errors and cancels. The static host and initAnswer keep one engine and one initPMPMap for every
 * test in the class, since setUp creates them only on its first run. Each test gets a new activity
 * that the engine is reattached to, so screens started during a test land on that test's activity.
 * A test that changes shared state, such as the language, restores it afterwards.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import static org.junit.Assert.assertEquals;
import static com.zenmeria.pmpmap.TestVenue.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.fensara.mapsdk.external.PMPMapSDK;
import com.zenmeria.cmsserver.CmsServer;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.core.RoutingEngine;
import com.zenmeria.sands.activity.POIDetailsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import io.reactivex.subscribers.TestSubscriber;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.channels.ProducerScope;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The indoor map plugin's channel, called as Dart calls it, over MapService and the SDK loaded from
 * the stand-in CMS server. The SDK loads the venue once per process (MapService's process, ended
 * when the map is released), so the tests share one host and its initPMPMap.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginIndoorMapPluginTest {
    /**
     * Static because JUnit creates a new instance for every test, and only a static field carries
     * the host across them.
     */
    private static FlutterHost host;
    /**
     * The answer of the single initPMPMap call, checked by the first test whichever test happened
     * to trigger it.
     */
    private static Object initAnswer;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the first setUp starts the server, points the SDK at it, builds the host and
        // initialises the map; later tests reuse all of it.
        if (host == null) {
            PMPMapSDK.SERVER_URL_PREFIX = CmsServer.start(0, new File("stubs/cms-data")).getUrlPrefix();
            host = new FlutterHost(RuntimeEnvironment.getApplication(), activity);
            initAnswer = FlutterHost.call(host.map, "initPMPMap", FlutterHost.langArgs(1));
        }
        // Reattaching on every test makes the plugin start screens on this test's activity, which
        // shownDetails reads the intent from.
        host.engine.attachToActivity(activity);
    }

    /** Opens the details screen Dart asks for, as Android would; returns its name and category. */
    private List<String> shownDetails(String poiExternalId) {
        // showPoiDetail answers true and starts the details screen on the current activity, so the
        // next started intent is that screen's.
        assertEquals(true, FlutterHost.call(host.map, "showPoiDetail", Collections.singletonMap("poiExternalId", poiExternalId)));
        POIDetailsActivity details = Robolectric.buildActivity(POIDetailsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        return Arrays.asList(((TextView) details.findViewById(R.id.overview)).getText().toString(),
                ((TextView) details.findViewById(R.id.category)).getText().toString());
    }

    @Test
    public void initPMPMapAnswersTrueThenCallsOnPMPMapAvailable() {
        assertEquals(true, initAnswer);
        runUntil(() -> host.dartCalls.contains("onPMPMapAvailable"), 60);
        // The venue on the server holds twelve POIs, P101 to P112.
        assertEquals(12, PMPMapSDK.getPoiList().size());
    }

    @Test
    public void poiDurationsAndDistancesAnswerBeforeAnyScreenOpened() {
        // Routing needs the loaded venue, so the test waits for the map to be available before
        // setting a position.
        runUntil(() -> host.dartCalls.contains("onPMPMapAvailable"), 60);
        RoutingEngine.getShared().onLocationUpdate(300, 300, 1); // at P101, node 2 on L1

        // The answer maps each POI's external id to its distance and duration from the position
        // set above.
        Map<?, ?> answer = (Map<?, ?>) FlutterHost.call(host.map, "getPoiListWithDurationAndDistance", null);

        assertEquals(12, answer.size());
        assertEquals(20, ((Number) ((Map<?, ?>) answer.get("P103")).get("distance")).floatValue(), 0.01); // node 3, 200 px on
        // The duration is expected to equal the distance divided by 1.2, here 20 / 1.2, about
        // 16.67, within 0.01.
        assertEquals(20 / 1.2, ((Number) ((Map<?, ?>) answer.get("P103")).get("duration")).floatValue(), 0.01);
    }

    @Test
    public void getPoiListHoldsTheVenuesPois() throws Exception {
        // getPoiList answers a JSON string whose poiList array holds the POIs in venue order.
        JSONArray pois = new JSONObject((String) FlutterHost.call(host.map, "getPoiList", null)).getJSONArray("poiList");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < pois.length(); i++) {
            ids.add(pois.getJSONObject(i).getString("externalId"));
        }
        assertEquals(Arrays.asList("P101", "P102", "P103", "P104", "P105", "P106", "P107", "P108", "P109", "P110",
                "P111", "P112"), ids);
        JSONObject counter = pois.getJSONObject(0);
        assertEquals("Information Counter", counter.getJSONObject("name").getString("en"));
        assertEquals("\u8a62\u554f\u8655", counter.getJSONObject("name").getString("tc"));
        assertEquals("Services | Facilities", counter.getJSONObject("categoryText").getString("en"));
    }

    @Test
    public void showPoiDetailShowsThatPoi() {
        assertEquals(Arrays.asList("Bean Coffee", "Dining | Cafe"), shownDetails("P102"));
    }

    @Test
    public void theDetailsScreenOpenedWithoutAPoiShowsNone() {
        // Opened without an intent there is no POI id, and the screen shows an empty overview
        // instead of failing.
        POIDetailsActivity details = Robolectric.buildActivity(POIDetailsActivity.class).setup().get();
        assertEquals("", ((TextView) details.findViewById(R.id.overview)).getText().toString());
    }

    @Test
    public void setLangSwitchesTheLanguageOfWhatFollows() {
        // The finally block restores language 1, because later tests share the host and expect
        // English names.
        try {
            assertEquals(true, FlutterHost.call(host.map, "setLang", FlutterHost.langArgs(2)));
            // With langId 2 the same POI's name and category come back in the venue's other
            // language.
            assertEquals(Arrays.asList("\u8c46\u5496\u5561", "\u9910\u98f2 | \u5496\u5561\u5e97"), shownDetails("P102"));
        } finally {
            FlutterHost.call(host.map, "setLang", FlutterHost.langArgs(1));
        }
    }

    @Test
    public void aClientLeavesWhileADataLoggingBroadcastReachesIt() throws Exception {
        // Talks to MapService directly through its binder, as a second client beside the plugin.
        IMapService service = IMapService.Stub.asInterface(host.mapService);
        List<Throwable> failures = new ArrayList<>();
        // The client leaves from inside its own onDataLogging, while the service is still
        // delivering to it; any exception raised by that is recorded, and the test expects none.
        service.joinPMPMap(new IMapClient.Stub() {
            @Override
            public void onInitMapResult(boolean mapServiceAvailable) {
            }

            @Override
            public void onDataLogging(String title, Map dataSources) {
                try {
                    service.leavePMPMap(this);
                } catch (Throwable e) {
                    failures.add(e);
                }
            }
        }, 1, "user-1", "token-1", "android", Activity.class.getName());
        // failures is checked right after logging, so the test relies on the broadcast having
        // reached the client by the time logEvent returns.
        AnalyticsLogger.getInstance().logEvent("Main_Open_Map");
        assertEquals(Collections.emptyList(), failures);
    }

    @Test
    public void dataLoggedOnTwoThreadsAtOnceReachesAClient() throws Exception {
        IMapService service = IMapService.Stub.asInterface(host.mapService);
        // The latch makes the main thread log only once the client is already inside its first
        // callback.
        CountDownLatch firstArrived = new CountDownLatch(1);
        List<String> titles = new CopyOnWriteArrayList<>();
        IMapClient client = new IMapClient.Stub() {
            @Override
            public void onInitMapResult(boolean mapServiceAvailable) {
            }

            @Override
            public void onDataLogging(String title, Map dataSources) {
                titles.add(title);
                if (title.equals("Search_Open")) {
                    firstArrived.countDown();
                    try {
                        Thread.sleep(500); // the main thread logs meanwhile
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        service.joinPMPMap(client, 1, "user-1", "token-1", "android", Activity.class.getName());
        // Search_Open is logged on its own thread, whose callback sleeps for 500 ms, so
        // Main_Open_Map is logged while that delivery is still in progress.
        Thread sdkThread = new Thread(() -> AnalyticsLogger.getInstance().logEvent("Search_Open"));
        sdkThread.start();
        try {
            firstArrived.await();
            AnalyticsLogger.getInstance().logEvent("Main_Open_Map");
        } finally {
            // Joining first makes sure the first delivery has finished before the client leaves
            // and titles is checked.
            sdkThread.join();
            service.leavePMPMap(client);
        }
        // Both titles must arrive, in the order they were logged, with neither lost while the
        // first callback was still running.
        assertEquals(Arrays.asList("Search_Open", "Main_Open_Map"), titles);
    }

    /** A publisher with room for 8 elements, subscribed to by subscriber, running producer if there is one. */
    private static Rx2PublisherCoroutine<Integer> publisher(TestSubscriber<Integer> subscriber,
            Function2<ProducerScope<? super Integer>, Continuation<? super Unit>, Object> producer) {
        // The unconfined dispatcher runs the producer on the calling thread until it suspends, so
        // the assertions right after each request see its effect without waiting.
        Rx2PublisherCoroutine<Integer> publisher = new Rx2PublisherCoroutine<>(subscriber, Dispatchers.getUnconfined(), 8);
        // Subscribing before start lets requests made before any element is offered be counted.
        subscriber.onSubscribe(publisher);
        if (producer != null) {
            publisher.start(producer);
        }
        return publisher;
    }

    @Test
    public void publisherDeliversWhatIsRequestedThenCompletes() {
        // An initial request of 0 holds every element back until request is called.
        TestSubscriber<Integer> subscriber = new TestSubscriber<>(0L);
        publisher(subscriber, (producer, c) -> {
            producer.offer(1);
            producer.offer(2);
            producer.offer(3);
            return Unit.INSTANCE;
        });
        // Two elements pass; the third waits until request(5), after which the finished producer
        // lets the stream complete.
        subscriber.request(2);
        subscriber.assertValues(1, 2).assertNotComplete();
        subscriber.request(5);
        subscriber.assertValues(1, 2, 3).assertComplete();
    }

    @Test
    public void publisherFailsWithTheProducersError() {
        TestSubscriber<Integer> closed = new TestSubscriber<>(1L);
        publisher(closed, (producer, c) -> {
            producer.offer(1);
            // Closing with a cause ends the stream with that error after the delivered element; a
            // producer that throws is checked below to end the same way.
            producer.close(new IllegalStateException("closed"));
            return Unit.INSTANCE;
        });
        closed.assertValues(1).assertErrorMessage("closed");
        TestSubscriber<Integer> thrown = new TestSubscriber<>(1L);
        publisher(thrown, (producer, c) -> {
            producer.offer(1);
            throw new IllegalStateException("thrown");
        });
        thrown.assertValues(1).assertErrorMessage("thrown");
    }

    @Test
    public void publisherCancelledWithAnElementWaitingCompletesOnce() {
        TestSubscriber<Integer> subscriber = new TestSubscriber<>(1L);
        publisher(subscriber, (producer, c) -> {
            producer.offer(1);
            producer.offer(2);
            return Unit.INSTANCE;
        });
        // Element 2 is still waiting for demand when the subscriber cancels; assertComplete also
        // fails on more than one completion, so this checks completion happens exactly once.
        subscriber.cancel();
        subscriber.assertValues(1).assertComplete();
    }

    @Test
    public void publisherTakesRequestsBeforeAnyElementAndACancelAfterThem() {
        TestSubscriber<Integer> subscriber = new TestSubscriber<>(0L);
        // With no producer nothing is ever offered, so requests and a cancel must neither emit nor
        // raise an error.
        publisher(subscriber, null);
        subscriber.request(1);
        subscriber.request(1);
        subscriber.cancel();
        subscriber.assertNoValues().assertNoErrors();
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // Both plugins answer an unknown method with notImplemented.
        assertEquals(FlutterHost.NOT_IMPLEMENTED, FlutterHost.call(host.map, "noSuchMethod", null));
        assertEquals(FlutterHost.NOT_IMPLEMENTED, FlutterHost.call(host.tealium, "noSuchMethod", null));
    }
}
