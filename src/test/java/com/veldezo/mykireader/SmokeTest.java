package com.veldezo.mykireader;

import static org.junit.Assert.assertNotNull;

import com.veldezo.mykireader.activity.LoginActivity;
import com.veldezo.mykireader.activity.MykiCardsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {

    @Test
    public void loginOpens() {
        assertNotNull(Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.login_button));
    }

    @Test
    public void cardsOpens() {
        assertNotNull(Robolectric.buildActivity(MykiCardsActivity.class).setup().get().findViewById(R.id.content_frame));
    }
}
