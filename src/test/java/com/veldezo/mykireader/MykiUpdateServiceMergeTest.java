/*
 * Checks how MykiUpdateService merges the cards a fetch returns into the rows stored for one user.
 * Two accounts are written and both users are updated once; then ann's account is rewritten and
 * updated again, and the stored rows are compared with the second list.
 */
package com.veldezo.mykireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.gen.User;
import com.veldezo.mykireader.service.MykiUpdateService;

import org.junit.Test;

public class MykiUpdateServiceMergeTest extends AppTestBase {

    private static final String FUTURE = "31 Dec 2030";

    /**
     * Starts the service with a User that carries only a username and a password and a null id.
     */
    private void update(String username) {
        Intent intent = new Intent(app, MykiUpdateService.class);
        intent.putExtra(MykiUpdateService.USER, new User(null, username, "pw"));
        runUpdate(intent);
    }

    @Test
    public void mergeInsertsUpdatesDeletesAndMovesCards() throws Exception {
        writeAccounts("ann", new String[]{cardJson("A1", "$1.00", FUTURE, ""), cardJson("A2", "$2.00", FUTURE, "")},
                "bob", new String[]{cardJson("B1", "$3.00", FUTURE, "")});
        update("bob");
        // bob is updated first, so B1 is stored under bob before it appears in ann's list.
        update("ann");
        MykiCard kept = card("A2");
        // A title set locally must survive the later update of A2.
        kept.setTitle("Work");
        kept.update();
        assertTrue(card("A1").getIsFavourite());

        // The second list drops A1, changes A2's balance, moves B1 over from bob, and adds A3 and
        // an already expired A4, while bob's account becomes empty.
        writeAccounts("ann", new String[]{cardJson("A2", "$9.99", FUTURE, ""), cardJson("B1", "$3.00", FUTURE, ""),
                        cardJson("A3", "$4.00", FUTURE, ""), cardJson("A4", "$5.00", "01 Jan 2020", "")},
                "bob", new String[]{});
        update("ann");

        long ann = card("A2").getUserId();
        assertNull("gone from the account", card("A1"));
        assertEquals("updated in place", "$9.99", card("A2").getBalance());
        assertEquals("Work", card("A2").getTitle());
        assertEquals("now this user's", ann, (long) card("B1").getUserId());
        // Counting the rows with MykiId B1 shows the move reassigns the existing row instead of
        // adding a copy.
        assertEquals("and no longer the other's", 1, DaoSingleton.getSingletonInstance(app).getMykiCardDao()
                .queryBuilder().where(com.veldezo.mykireader.gen.MykiCardDao.Properties.MykiId.eq("B1")).count());
        assertNull("expired, so not inserted", card("A4"));
        MykiCard inserted = card("A3");
        // New cards get the default title, both notifications on, and thresholds of 5 and 1.
        assertEquals(app.getString(R.string.default_myki_title), inserted.getTitle());
        assertTrue(inserted.getNotifyOnLowBalance() && inserted.getNotifyOnPassExpiry());
        assertEquals(5, inserted.getLowBalanceThreshold());
        assertEquals(1, inserted.getPassExpiryThreshold());
        // A1, the favourite, is gone, so the merge must leave exactly one new favourite.
        int favourites = 0;
        for (MykiCard myki : cardsOfLoggedInUser()) {
            favourites += myki.getIsFavourite() ? 1 : 0;
        }
        assertEquals("a favourite is set when the old one went", 1, favourites);
    }
}
