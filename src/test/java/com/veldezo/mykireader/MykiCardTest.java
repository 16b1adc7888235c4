/*
 * Unit tests of the values MykiCard derives from plain pass and expiry strings, run without
 * Android or a database.
 */
package com.veldezo.mykireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldezo.mykireader.gen.MykiCard;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MykiCardTest {

    /**
     * Sets only the pass and the expiry; every other field keeps its default.
     */
    private static MykiCard card(String pass, String expiry) {
        MykiCard card = new MykiCard();
        card.setPass(pass);
        card.setExpiry(expiry);
        return card;
    }

    @Test
    public void passNameAndExpiryComeFromThePassText() {
        // The pass name is the text before the ".", and the pass expiry date is the date after
        // "Valid to"; an empty pass gives "None", an empty date text and -1 days.
        MykiCard card = card("7 Day Zone 1+2.Valid to 31 Dec 2030 11:59:59 PM", "31 Dec 2030");
        assertEquals("7 Day Zone 1+2", card.getPassName());
        assertEquals("31 Dec 2030", card.getPassExpiryDateText());

        MykiCard noPass = card("", "31 Dec 2030");
        assertEquals("None", noPass.getPassName());
        assertEquals("", noPass.getPassExpiryDateText());
        assertEquals(-1, noPass.getNumberOfDaysBeforePassExpiry());

        card.setPassNotYetActive("");
        assertEquals("None", card.getPassNotActiveName());
        assertEquals("", card.getPassNotYetActiveExpiryDateText());
    }

    @Test
    public void daysBeforePassExpiryCountWholeDaysLeft() {
        // A date ten days from now is expected to give 9; the month name is formatted in the
        // default locale.
        String inTenDays = new SimpleDateFormat("dd MMM yyyy").format(new Date(System.currentTimeMillis() + 10L * 24 * 60 * 60 * 1000));
        assertEquals(9, card("Monthly.Valid to " + inTenDays + " 11:59:59 PM", inTenDays).getNumberOfDaysBeforePassExpiry());
    }

    @Test
    public void cardExpiryAndMoneyFields() {
        assertTrue(card("", "01 Jan 2020").isExpired());
        assertFalse(card("", "31 Dec 2030").isExpired());
        assertTrue("an unreadable date counts as expired", card("", "soon").isExpired());
        Locale locale = Locale.getDefault();
        try {
            // With a German default locale, English month names such as "Dec" must still parse for
            // both expiry checks; the finally block restores the locale for other tests.
            Locale.setDefault(Locale.GERMANY);
            assertFalse(card("", "31 Dec 2030").isExpired());
            assertTrue(card("7 Day Zone 1+2.Valid to 31 Dec 2030 11:59:59 PM", "31 Dec 2030").getNumberOfDaysBeforePassExpiry() > 0);
        } finally {
            Locale.setDefault(locale);
        }

        MykiCard card = card("", "31 Dec 2030");
        // A balance with a leading space and a dollar sign parses to 12.5, and an in-progress
        // amount of "$0.00" means no top-up is pending.
        card.setBalance(" $12.50");
        assertEquals(12.5f, card.getBalanceFloat(), 0.001f);
        card.setInProgress("$0.00");
        assertFalse(card.isTopUpInProgress());
        card.setInProgress("$10.00");
        assertTrue(card.isTopUpInProgress());
    }
}
