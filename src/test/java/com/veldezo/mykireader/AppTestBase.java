/*
 * Shared base for the Robolectric tests. Before each test it clears the DAO singleton and the
 * purchase state, restores the card service's JSON data from STUB_DATA, and makes sure the Python
 * card service is listening. Robolectric only records the services the app starts, so serveUntil
 * keeps starting queued services and idling the main looper until a condition holds. logIn,
 * openCards and runUpdate build on serveUntil. The remaining helpers read stored cards through
 * DaoSingleton and text from the cards pages.
 */
package com.veldezo.mykireader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldezo.mykireader.activity.LoginActivity;
import com.veldezo.mykireader.activity.MykiCardsActivity;
import com.veldezo.mykireader.adapter.MykiPagerAdapter;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.gen.MykiCardDao;
import com.veldezo.mykireader.utility.IabHelper;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.utility.Utility;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: the card service stand-in on api_url's port, the services
 * the app starts, the main looper; and resets what outlives one test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Resolved against the working directory, like the script path below, so tests must run from
     * the module directory.
     */
    public static final String STUB_DATA = "stubs/card_service_data.json";

    /**
     * Static, so one process and one data file serve every test in the JVM; each test rewrites the
     * data instead.
     */
    private static Process sCardService;
    private static File sDataFile;

    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive each test's Application, so without this DaoSingleton would keep
        // the session of an earlier test.
        Field instance = DaoSingleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Utility.setIsUpgraded(false);
        IabHelper.clearPurchasesForTest();
        // Undoes earlier tests' edits; on the very first test sDataFile is still null, so this
        // write is skipped and startCardService copies the file instead.
        writeCardData(new String(Files.readAllBytes(Paths.get(STUB_DATA)), StandardCharsets.UTF_8));
        startCardService();
    }

    /** Starts the card service stand-in once, at api_url's port, over a data file of its own. */
    public static synchronized void startCardService() throws Exception {
        // The temporary data file is created only once; later calls reuse it, even after
        // stopCardService.
        if (sDataFile == null) {
            sDataFile = File.createTempFile("card_service", ".json");
            sDataFile.deleteOnExit();
            Files.copy(Paths.get(STUB_DATA), sDataFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // A running process is reused; one that was stopped or has exited is replaced.
        if (sCardService != null && sCardService.isAlive()) {
            return;
        }
        // Output is discarded, so nothing has to read the child's pipe.
        sCardService = new ProcessBuilder("python3", "stubs/card_service.py", "--port", "8642", "--data", sDataFile.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Kills the child when the JVM exits; a hook is added for each process started.
        Runtime.getRuntime().addShutdownHook(new Thread(sCardService::destroy));
        // Polls for a listening socket up to 100 times, 50 ms apart, so it waits about 5 seconds
        // before failing.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("localhost", 8642)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("card service stand-in did not start");
    }

    public static synchronized void stopCardService() throws Exception {
        if (sCardService != null) {
            sCardService.destroy();
            sCardService.waitFor();
            sCardService = null;
        }
    }

    /**
     * Does nothing before the first startCardService, when there is no data file yet.
     */
    public static void writeCardData(String json) throws Exception {
        if (sDataFile != null) {
            Files.write(sDataFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One card as the card service answers it. */
    public static String cardJson(String mykiId, String balance, String expiry, String pass) {
        // Values are inserted without JSON escaping, so they must not contain quotes or
        // backslashes.
        return "{\"mykiId\": \"" + mykiId + "\", \"accountHolder\": \"Test Holder\", \"balance\": \"" + balance
                + "\", \"type\": \"Full Fare\", \"status\": \"Active\", \"expiry\": \"" + expiry
                + "\", \"inProgress\": \"$0.00\", \"pass\": \"" + pass
                + "\", \"lastTransactionDate\": \"16 Dec 2026 07:55:40 AM\", \"passNotYetActive\": \"\"}";
    }

    /** The card service's data: pairs of a username (its password is "pw") and its cards. */
    public static void writeAccounts(Object... usersAndCards) throws Exception {
        // Arguments alternate a username and a String[] of card JSON, so ("a", new String[]{c1})
        // gives one account "a" with cards [c1]. An odd count fails at usersAndCards[i + 1], and a
        // non-array there fails the cast; the faqs list is always empty.
        StringBuilder json = new StringBuilder("{\"faqs\": [], \"accounts\": [");
        for (int i = 0; i < usersAndCards.length; i += 2) {
            json.append(i > 0 ? ", " : "").append("{\"username\": \"").append(usersAndCards[i])
                    .append("\", \"password\": \"pw\", \"cards\": [")
                    .append(String.join(", ", (String[]) usersAndCards[i + 1])).append("]}");
        }
        writeCardData(json.append("]}").toString());
    }

    public static String readCardData() throws Exception {
        // Reads sDataFile directly, so this fails with a NullPointerException before the first
        // startCardService.
        return new String(Files.readAllBytes(sDataFile.toPath()), StandardCharsets.UTF_8);
    }

    /** Creates and starts a service the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runService(Intent intent) {
        try {
            // The intent must name its component explicitly, since the service class is loaded by
            // that name.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Runs onCreate, then onStartCommand once with flags 0 and start id 1; the service is
            // not destroyed here.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs MykiUpdateService on the intent and waits until it has stored an update. */
    public static void runUpdate(Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        // Completion is detected by a change in the stored last-updated time, so an update that
        // ends without writing it makes serveUntil time out.
        long before = SharedPreferencesHandler.getLastUpdated(application);
        runService(intent);
        serveUntil(() -> SharedPreferencesHandler.getLastUpdated(application) != before);
    }

    /** Runs the started services and the main looper until done holds, or fails after a while. */
    public static void serveUntil(BooleanSupplier done) {
        Application application = RuntimeEnvironment.getApplication();
        // At most 400 rounds with 25 ms sleeps, so about 10 seconds of waiting plus the work done.
        for (int i = 0; i < 400; i++) {
            Intent service;
            // Draining until empty also runs services that were started by other services in this
            // same round.
            while ((service = shadowOf(application).getNextStartedService()) != null) {
                runService(service);
            }
            // Idling runs posted work, such as ResultReceiver callbacks queued on main-thread
            // handlers.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app did not get there in time");
    }

    /** Logs in through the login form; returns the login screen once it has opened the cards screen. */
    public static ActivityController<LoginActivity> logIn(String username, String password) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.login_username)).setText(username);
        ((EditText) login.get().findViewById(R.id.login_password)).setText(password);
        login.get().findViewById(R.id.login_button).performClick();
        // Peeking leaves the intent for openCards; a failed login never starts one, so the wait
        // times out.
        serveUntil(() -> shadowOf(login.get()).peekNextStartedActivityForResult() != null);
        return login;
    }

    /** Opens the cards screen as the login screen asked for it. */
    public static ActivityController<MykiCardsActivity> openCards(Activity caller) {
        // Takes the intent off the queue, so a login's cards intent can be opened only once.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MykiCardsActivity.class, intent).setup();
    }

    public static ActivityController<MykiCardsActivity> logInAndOpenCards(String username, String password) {
        return openCards(logIn(username, password).get());
    }

    public List<MykiCard> cardsOfLoggedInUser() {
        return DaoSingleton.getSingletonInstance(app).getMykiCardDao().queryBuilder()
                .where(MykiCardDao.Properties.UserId.eq(SharedPreferencesHandler.getLoggedInUserId(app))).list();
    }

    public MykiCard card(String mykiId) {
        MykiCard card = DaoSingleton.getSingletonInstance(app).getMykiCardDao().queryBuilder()
                .where(MykiCardDao.Properties.MykiId.eq(mykiId)).unique();
        if (card != null) {
            // Reloads the row, so changes written after the entity was first loaded are seen.
            card.refresh();
        }
        return card;
    }

    /** The view of the pager's page at index, as MykiPagerAdapter holds it. */
    public static View page(Activity cards, int index) {
        ViewPager pager = (ViewPager) cards.findViewById(R.id.pager);
        return ((MykiPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
