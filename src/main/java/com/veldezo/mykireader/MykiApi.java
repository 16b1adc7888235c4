package com.veldezo.mykireader;

import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.model.FaqSection;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * The card service's REST interface, at the address in the api_url string.
 */
public interface MykiApi {

    /**
     * The bound List<MykiCard> is the type Retrofit reads the answer as.
     */
    @FormUrlEncoded
    @POST("/mykis")
    void getMykiCardsFromServer(@Field("username") String username, @Field("password") String password,
                                Callback<? extends List<MykiCard>> callback);

    @GET("/faqs")
    void getFaqs(Callback<ArrayList<FaqSection>> callback);
}
